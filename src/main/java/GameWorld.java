/*
 * Runs one side-scrolling stage: it loads a three-layer tile map from a resource and keeps a
 * wrap-around off-screen tile buffer in step with the scroll offset. It spawns the hero and
 * enemies from per-stage tables and, each tick, advances scripted story events and stage changes.
 * The world is itself a Box whose posX/posY is the scroll offset, which scrollBy keeps at zero or
 * below. Scrolling moves the world and every sprite with combatPhase below 50 together, so sprite
 * positions stay in screen coordinates. updateStage moves sprites between the static allSprites
 * and activeSprites lists, updates the active ones and then lets the camera follow the hero.
 * Progress and items are kept in MainCanvas records: startStage saves everything before releasing
 * the stage, and restartStage respawns the hero and then loads the saved stats and items onto the
 * new player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld extends Box {
    /**
     * Graphics of mapBuffer, set by createMapBuffer. It is static, so every tile drawn into the
     * ring buffer, by redrawMapBuffer and shiftWindow alike, goes through this one object.
     */
    static Graphics bufferGraphics;
    /**
     * Cell edge in pixels. The map, scroll and collision code below writes the same 20 as a
     * literal, so changing the cell size means changing those literals as well.
     */
    public static final byte tileSize = 20;
    public static final byte blockSize = 20;
    /**
     * Hero start point {x, y} in map pixels. It is copied from spawnTable by loadMap (only while
     * there is no hero) and by resetSpawn, and the type-0 row of every stage table except stage 0
     * reads it.
     */
    int[] spawnPos = new int[2];
    /**
     * Tile index per cell, indexed [column][row] and filled by loadMap. The overlay layer is drawn
     * on top only where its value is above 0.
     */
    private byte[][] groundLayer = null;
    private byte[][] overlayLayer = null;
    /**
     * Boss references set by spawnSprites for type codes 5, 20, 28 and 29. updateStage reads their
     * state in the boss stages and in stage 16, so those stages need the matching spawn rows.
     */
    BossOne tigerBoss = null;
    BossTwo tortoiseBoss = null;
    GuardUnit dragonBoss = null;
    ChaseUnit birdBoss = null;
    /**
     * Buffer column and row that hold map column firstCol and map row firstRow. The buffer is a
     * ring, so buffer column (headCol + k) mod viewCols holds map column firstCol + k, and rows
     * work the same way.
     */
    private int headCol;
    private int headRow;
    /**
     * Map width in cells from the map header. mapRows, its partner, is read first in the file.
     */
    int mapCols;
    SpriteData tigerSheet;
    SpriteData tortoiseSheet;
    SpriteData dragonSheet;
    SpriteData birdSheet;
    SpriteData enemySheet1;
    SpriteData enemySheet2;
    SpriteData enemySheet3;
    SpriteData enemySheet4;
    SpriteData enemySheet5;
    /**
     * Sheet loaded from the pack resources by every constructor call; being static, each new
     * GameWorld replaces the previous one.
     */
    public static SpriteData packData;
    SpriteData playerSheet;
    SpriteData playerSheet2;
    SpriteData playerSheet3;
    SpriteData chestSheet;
    /**
     * Sprite the camera follows, set only through setHero. After a type-0 spawn it is the same
     * object as playerData.
     */
    Actor hero;
    SpriteData effectSheet;
    Image cloudImage;
    /**
     * Static image slot, cleared by releaseImages together with the instance images.
     */
    static Image sharedImage;
    Image mapBuffer;
    Image shadowImage;
    Image frameImage;
    Image hudImage;
    Image fontImage;
    Image iconImage;
    Image portraitImage;
    Image panelImage;
    Image barImage;
    Image mapTiles;
    Image cursorImage;
    Image bannerImage;
    Image buttonImage;
    Image trapImage;
    /**
     * Story flags, static so they keep their values when a new GameWorld is made. Each *EventDone
     * flag makes a stage script start only once and each *Defeated flag makes a boss reward be
     * granted only once. restartStage clears only the five hint flags, and only in stage 0.
     */
    static boolean introSeen;
    static boolean hintSeen;
    static boolean tutorialSeen;
    static boolean comboHintSeen;
    static boolean ultimateHintSeen;
    static boolean tigerEventDone;
    static boolean tigerDefeated;
    static boolean tortoiseEventDone;
    static boolean tortoiseDefeated;
    static boolean dragonEventDone;
    static boolean dragonDefeated;
    static boolean finalEventDone;
    static boolean sceneOneStarted;
    static boolean warnedOnce;
    static boolean passedGate;
    static boolean birdEventDone;
    static boolean birdDefeated;
    /**
     * Buffer size in cells, set by createMapBuffer to the screen size in cells plus 2.
     */
    int viewRows;
    int viewCols;
    /**
     * Current stage. It selects the spawn table, the scripted branch in updateStage and the spawn
     * point in resetSpawn, and savePlayerData stores it in record 1.
     */
    static byte stageId;
    /**
     * First map column and row held in the buffer. updateScrollWindow moves them one cell at a
     * time until they match the map cell at the screen's top-left.
     */
    private int firstCol;
    private int firstRow;
    /**
     * Activation window {minX, maxX, minY, maxY} in screen coordinates. Sprites whose position
     * falls inside are added to activeSprites, and those that leave it are removed.
     */
    int[] scrollBounds;
    static boolean firstLoad;
    /**
     * Tiles per row of the tileset image: its width divided by 20. drawTile and drawBackground
     * need it to turn a tile index into source coordinates.
     */
    private int tilesPerRow;
    /**
     * The player created by the type-0 spawn row. The save and load methods all read or write
     * through it, so it must be set while they run.
     */
    DragonPlayer playerData;
    /**
     * One spawn point per stage or map index 0 to 16, read as spawnTable[index][0]; a larger index
     * throws ArrayIndexOutOfBoundsException.
     */
    private int[][][] spawnTable;
    int mapRows;
    /**
     * Sprites updated each tick, in order. Priority-1 sprites are inserted at the front and all
     * others just before the hero, so the hero is updated after them.
     */
    static Vector activeSprites;
    /**
     * Every sprite spawned for the stage. scrollTiles moves each one, and updateStage drops those
     * that reach state 9.
     */
    static Vector allSprites;
    static byte startMode;


    static {
        // Start-of-process values: stage 0, all story flags cleared, and both sprite Vectors
        // preallocated with capacities 20 and 10.
        stageId = 0;
        firstLoad = true;
        startMode = 1;
        cellIds = null;
        allSprites = new Vector(20);
        activeSprites = new Vector(10);
        sharedImage = null;
        packData = null;
        introSeen = false;
        hintSeen = false;
        tutorialSeen = false;
        comboHintSeen = false;
        ultimateHintSeen = false;
        sceneOneStarted = false;
        warnedOnce = false;
        passedGate = false;
        birdEventDone = false;
        birdDefeated = false;
        tigerEventDone = false;
        tigerDefeated = false;
        tortoiseEventDone = false;
        tortoiseDefeated = false;
        dragonEventDone = false;
        dragonDefeated = false;
        finalEventDone = false;
    }

    /**
     * Clears every image, sheet and sprite reference and sets the default activation window to 60
     * pixels beyond each screen edge. It also loads packData, which replaces any earlier static
     * value each time an instance is made.
     */
    public GameWorld(MainCanvas canvas) {
        this.hero = null;
        this.tigerBoss = null;
        this.dragonBoss = null;
        this.birdBoss = null;
        this.tortoiseBoss = null;
        this.playerData = null;
        this.scrollBounds = new int[4];
        this.spawnPos = new int[2];
        // Row k is the hero start for stage or map index k. Each row holds a single point, so only
        // [k][0] is ever read.
        this.spawnTable = new int[][][]{new int[][]{new int[]{140, 300}}, new int[][]{new int[]{40, 300}},
            new int[][]{new int[]{20, 400}}, new int[][]{new int[]{20, 620}}, new int[][]{new int[]{140, 300}},
            new int[][]{new int[]{20, 740}}, new int[][]{new int[]{20, 620}}, new int[][]{new int[]{20, 240}},
            new int[][]{new int[]{20, 200}}, new int[][]{new int[]{140, 340}}, new int[][]{new int[]{40, 300}},
            new int[][]{new int[]{20, 440}}, new int[][]{new int[]{140, 320}}, new int[][]{new int[]{40, 580}},
            new int[][]{new int[]{40, 760}}, new int[][]{new int[]{220, 320}}, new int[][]{new int[]{40, 300}}
        };
        this.mapTiles = null;
        this.hudImage = null;
        this.fontImage = null;
        this.iconImage = null;
        this.portraitImage = null;
        this.buttonImage = null;
        this.cursorImage = null;
        this.shadowImage = null;
        this.barImage = null;
        this.trapImage = null;
        this.panelImage = null;
        this.cloudImage = null;
        this.bannerImage = null;
        this.frameImage = null;
        this.playerSheet = null;
        this.playerSheet2 = null;
        this.playerSheet3 = null;
        this.tigerSheet = null;
        this.tortoiseSheet = null;
        this.dragonSheet = null;
        this.birdSheet = null;
        this.enemySheet2 = null;
        this.enemySheet3 = null;
        this.enemySheet5 = null;
        this.enemySheet1 = null;
        this.enemySheet4 = null;
        this.effectSheet = null;
        this.chestSheet = null;
        this.mapBuffer = null;
        setScrollBounds(-60, MainCanvas.screenWidth + 60, -60, MainCanvas.screenHeight + 60);
        packData = new SpriteData("/pack.bin", Util.loadImage("/pack.png"));
    }
    /**
     * Collision ids per cell, indexed [column][row] and read by hitsTile. This array is static and
     * shared; clearLevel drops it, but releaseImages does not.
     */
    static byte[][] cellIds = null;


    /**
     * Reports whether a rectangle, placed at an offset from type's position, overlaps any map cell
     * whose cellIds value equals tileId. It converts the rectangle's top-left corner to a cell as
     * (screen − posX)/20 and scans width/20 + 1 extra columns and height/20 + 1 extra rows,
     * clamped to the map. Example: type.posX 130, offsetX −10 and world posX −40 give startCol
     * (130 − 10 + 40)/20 = 8, and a width of 20 gives endCol 8 + 1 + 1 = 10.
     */
    public boolean hitsTile(Box type, int tileId,
                            int offsetX, int offsetY, int width, int height,
                            int boundsHeight) {
        // If the rectangle's far edge, measured from the map origin, lies beyond the map's width
        // or height, the method returns false without scanning.
        if (type.posX + width + offsetX - this.posX <= getWidth() &&
            type.posY + height + offsetY - this.posY <= getHeight()) {
            // When boundsHeight is 36, the start row comes from type.posY alone and offsetY is
            // left out. The other branch includes offsetY; the two branches are otherwise the
            // same.
            if (boundsHeight == 36) {
                // Math.max keeps a rectangle that starts left of or above the map at cell 0, so a
                // negative index is never used.
                int startCol = Math.max(0, (type.posX + offsetX - this.posX) / 20);
                int startRow = Math.max(0, (type.posY - this.posY) / 20);
                int endCol = Math.min(startCol + width / 20 + 1, this.mapCols - 1);
                int endRow = Math.min(startRow + height / 20 + 1, this.mapRows - 1);
                int xOnScreen = this.posX + startCol * 20;
                for (int x = startCol; x <= endCol; x++) {
                    int yOnScreen = this.posY + startRow * 20;
                    for (int y = startRow; y <= endRow; y++) {
                        if (cellIds[x][y] == tileId &&
                            type.overlapsBox(offsetX, offsetY, width, height, xOnScreen, yOnScreen + 12, 20, 20)) {
                            return true;
                        }
                        yOnScreen += 20;
                    }
                    xOnScreen += 20;
                }
            } else {
                int startCol = Math.max(0, (type.posX + offsetX - this.posX) / 20);
                int startRow = Math.max(0, (type.posY + offsetY - this.posY) / 20);
                int endCol = Math.min(startCol + width / 20 + 1, this.mapCols - 1);
                int endRow = Math.min(startRow + height / 20 + 1, this.mapRows - 1);
                int xOnScreen = this.posX + startCol * 20;
                for (int x = startCol; x <= endCol; x++) {
                    int yOnScreen = this.posY + startRow * 20;
                    for (int y = startRow; y <= endRow; y++) {
                        if (cellIds[x][y] == tileId &&
                            type.overlapsBox(offsetX, offsetY, width, height, xOnScreen, yOnScreen + 12, 20, 20)) {
                            return true;
                        }
                        yOnScreen += 20;
                    }
                    xOnScreen += 20;
                }
            }
        }

        return false;
    }

    /**
     * rect holds {offsetX, offsetY, width, height} as bytes, so each value must lie within −128 to
     * 127.
     */
    public boolean hitsTileAt(Box type, int tileId, byte[] rect, int boundsHeight) {
        return hitsTile(type, tileId, rect[0], rect[1], rect[2], rect[3], boundsHeight);
    }

    /**
     * Drops every image and, through releaseSheets, most sprite sheets, then asks for garbage
     * collection. effectSheet, enemySheet4, mapBuffer and packData are kept. Clearing mapTiles
     * makes the next loadMap load the tileset again, and createMapBuffer reuses the kept mapBuffer
     * because it only builds one while mapBuffer is null.
     */
    private void releaseImages() {
        this.mapTiles = null;
        this.hudImage = null;
        this.fontImage = null;
        this.iconImage = null;
        this.portraitImage = null;
        this.buttonImage = null;
        this.cursorImage = null;
        this.shadowImage = null;
        this.barImage = null;
        this.trapImage = null;
        this.panelImage = null;
        this.cloudImage = null;
        this.bannerImage = null;
        this.frameImage = null;
        sharedImage = null;
        releaseSheets();
        System.gc();
    }

    /**
     * Empties both sprite lists and drops all three map layers. hitsTile and the tile drawing code
     * read these arrays, so loadMap must run before they are used again.
     */
    public void clearLevel() {
        allSprites.removeAllElements();
        activeSprites.removeAllElements();
        this.groundLayer = null;
        this.overlayLayer = null;
        cellIds = null;
    }

    private void releaseSheets() {
        this.playerSheet = null;
        this.playerSheet2 = null;
        this.playerSheet3 = null;
        this.tigerSheet = null;
        this.tortoiseSheet = null;
        this.dragonSheet = null;
        this.birdSheet = null;
        this.enemySheet2 = null;
        this.enemySheet3 = null;
        this.enemySheet1 = null;
        this.enemySheet5 = null;
        this.chestSheet = null;
    }

    /**
     * Turns a tile index into its top-left corner in the tileset, reading the tileset row by row.
     * Example: index 7 with tilesPerRow 5 gives u = 7 % 5 × 20 = 40 and v = 7 / 5 × 20 = 20.
     */
    private void drawTile(Graphics g, int x, int y, int tileIndex) {
        int u = tileIndex % this.tilesPerRow * 20;
        int v = tileIndex / this.tilesPerRow * 20;
        drawClipped(g, x, y, this.mapTiles, 20, 20, u, v);
    }

    /**
     * Copies the w×h region at (u, v) of img to (x, y): it clips to the target rectangle and draws
     * the whole image shifted by (−u, −v). Anchor 20 is Graphics.TOP | Graphics.LEFT. The clip
     * stays set afterwards, so a caller that draws freely later must reset it, as paint and
     * drawBackground do.
     */
    public void drawClipped(Graphics g, int x, int y, Image img, int w, int h, int u, int v) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - u, y - v, 20);
    }

    /**
     * Brings the ring buffer in line with the current scroll offset. It works out which map cell
     * sits at the screen's top-left and issues one shiftWindow call per column or row of
     * difference, each guarded by the map edges, so only the newly exposed strips are redrawn.
     */
    public void updateScrollWindow() {
        // Integer division truncates toward zero, so posX −45 gives 45/20 = 2, the map column at
        // the left screen edge. The clamp to 0 covers a positive offset.
        int startCol = Math.max(0, -this.posX / 20);

        int startRow = Math.max(0, -this.posY / 20);

        int dCol = startCol - this.firstCol;

        int dRow = startRow - this.firstRow;

        // Shifting one column per step keeps the ring invariant, since each shift redraws exactly
        // one column. Example: firstCol 0 and startCol 2 give two right shifts.
        if (dCol > 0) {

            for (int i = 0; i < dCol; i++) {

                // The edge test is repeated on every step. Once the buffer already reaches the
                // last map column, the remaining shifts are skipped and firstCol stops growing.
                if (this.firstCol + this.viewCols < this.mapCols) {

                    shiftWindow(1, 0);

                }

            }

        }

        if (dCol < 0) {

            for (int i = 0; i > dCol; i--) {

                // Left shifts stop at column 0, so firstCol never goes negative even if posX would
                // ask for it.
                if (this.firstCol > 0) {

                    shiftWindow(-1, 0);

                }

            }

        }


        if (dRow > 0) {

            for (int i = 0; i < dRow; i++) {

                // Same edge rule for rows: a shift happens only while rows below the buffer remain
                // in the map.
                if (this.firstRow + this.viewRows < this.mapRows) {

                    shiftWindow(0, 1);

                }

            }

        }

        if (dRow < 0) {

            for (int i = 0; i > dRow; i--) {

                // Upward shifts stop at row 0.
                if (this.firstRow > 0) {

                    shiftWindow(0, -1);

                }

            }

        }

        bufferGraphics.setClip(0, 0, this.viewCols, this.viewRows);
    }

    /**
     * Camera follow run at the end of every updateStage with threshold 32. Vertically it pulls a
     * hero above the screen middle back to the middle, and a hero more than 64 pixels below the
     * middle back to that line, while the map has room. Horizontally it scrolls toward a target 30
     * pixels off the middle on the side set by facing, moving at most threshold pixels per call.
     */
    private void followHero(int threshold) {
        if (this.posY < 0 && getHero().getPosY() < MainCanvas.screenHeight >> 1) {

            // Example: screenHeight 320 puts the middle at 160. A hero at y 100 gives scrollBy(0,
            // 60), which moves the map and the sprites down by up to 60, as far as scrollBy's
            // clamp at the top edge allows.
            scrollBy(0, -(getHero().getPosY() - (MainCanvas.screenHeight >> 1)));

        }


        // Runs only while the map has more content below the screen, that is while posY is above
        // −height + screenHeight.
        if (this.posY > -this.height + MainCanvas.screenHeight &&
                getHero().getPosY() > (MainCanvas.screenHeight >> 1) + 64) {

            scrollBy(0, -(getHero().getPosY() - ((MainCanvas.screenHeight >> 1) + 64)));
        }


        // Horizontal follow applies only while the hero is on screen; facing values other than −1
        // and 1 change nothing.
        if (getHero().getPosX() > 0 && getHero().getPosX() < MainCanvas.screenWidth)
            switch (getHero().getFacing()) {
                case -1:
                    // Facing −1 aims for the middle plus 30. Example: screenWidth 240 gives 150,
                    // and a hero at x 100 is 50 short of it. Since 50 is more than the threshold
                    // of 32, the map scrolls right by 32 this tick.
                    int thresholdRight = (MainCanvas.screenWidth >> 1) + 30;
                    int deltaRight = getHero().getPosX() - thresholdRight;
                    if (deltaRight < 0) {
                        if (deltaRight < -threshold) {
                            scrollBy(threshold, 0);
                        } else {
                            scrollBy(-deltaRight, 0);
                        }
                    } else if (deltaRight > 0) {
                        // Past the target, the hero is only pushed back when it is closer than 40
                        // pixels to the right edge, by exactly the overshoot.
                        int maxRight = MainCanvas.screenWidth - 40;
                        if (getHero().getPosX() > maxRight)
                            scrollBy(maxRight - getHero().getPosX(), 0);
                    } else {
                        // When the hero is exactly on the target, the map scrolls left by the
                        // value getAttackDamage returns.
                        scrollBy(-getHero().getAttackDamage(), 0);
                    }
                    break;
                case 1:
                    // Facing 1 mirrors the case above: the target is the middle minus 30, the
                    // scroll goes left, and a hero nearer than 40 pixels to the left edge is
                    // pulled back in.
                    int thresholdLeft = (MainCanvas.screenWidth >> 1) - 30;
                    int deltaLeft = getHero().getPosX() - thresholdLeft;
                    if (deltaLeft > 0) {
                        if (deltaLeft > threshold) {
                            scrollBy(-threshold, 0);
                        } else {
                            scrollBy(-deltaLeft, 0);
                        }
                    } else if (deltaLeft < 0) {
                        int minLeft = 40;
                        if (getHero().getPosX() < minLeft) {
                            scrollBy(minLeft - getHero().getPosX(), 0);
                        }
                    } else {
                        scrollBy(-getHero().getAttackDamage(), 0);
                    }
                    break;
            }
    }

    /**
     * The camera, the stage logic and settleCamera all call methods on the result, so they need a
     * hero. A hero exists from the type-0 spawn until startStage or restartStage clears it.
     */
    public Actor getHero() {
        return this.hero;
    }

    /**
     * Builds the sprites for stageId by passing an inline table of rows {type, x, y, range} to
     * spawnSprites. The first row of every table is type 0, the hero. Stage 0 places the hero at a
     * fixed point; the other stages use spawnPos. A stageId above 16 spawns nothing.
     */
    public void spawnStage() {
        byte stageidx = stageId;
        if (stageidx == 0) {
            spawnSprites(new int[][]{
                    new int[]{0, 60, 300, 0}
            });
            // Stage 0 adds one e1 enemy by hand, with base attack 2 and 600 health, while type-1
            // table rows use attack 16 and keep their default health. Once this enemy leaves
            // allSprites, the list drops below two entries and updateStage moves to stage 1.
            if (this.enemySheet1 == null)
                this.enemySheet1 = new SpriteData("/e1.bin", Util.loadImage("/e1.png"));
            Actor enemy = createEnemy(this.enemySheet1, 460, 300, 60);
            enemy.combatPhase = 1;
            enemy.setBaseAttack(2);
            enemy.setMaxHealth(600);
            enemy.setHealth(enemy.getMaxHealth());
            enemy.setHitbox((byte) -10, (byte) -40, (byte) 20, (byte) 40);
            // The attack box starts at the hitbox's horizontal center, is 44 pixels wide and
            // reaches from 12 pixels below the image top down to the feet. spawnSprites repeats
            // this formula with other widths.
            enemy.setAttackBox((byte) (enemy.hitbox[0] + (enemy.hitbox[2] >> 1)),
                    (byte) -(enemy.getImageHeight() - 12), (byte) 44, (byte) (enemy.getImageHeight() - 12));
            allSprites.addElement(enemy);
        } else if (stageidx == 1) {
            // Stage 1 spawns all four bosses close together, each with sight range 600. Stage 16
            // uses the same rows.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{29, 150, 300, 600},
                    new int[]{5, 120, 300, 600},
                    new int[]{20, 130, 300, 600},
                    new int[]{28, 140, 300, 600}
            });

        }
        // From here the checks are separate ifs instead of else-if; stageidx matches at most one
        // value, so only one table runs.
        if (stageidx == 2) {
            // In this table the fourth value, 80, is the patrol range given to createEnemy. Chest
            // rows (type 19) and arrow rows (type 8) ignore it.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{4, 340, 320, 80},
                    new int[]{4, 440, 320, 80},
                    new int[]{8, 480, 320, 80},
                    new int[]{8, 620, 320, 80},
                    new int[]{4, 300, 160, 80},
                    new int[]{3, 400, 160, 80},
                    new int[]{3, 760, 220, 80},
                    new int[]{4, 840, 220, 80},
                    new int[]{8, 840, 220, 80},
                    new int[]{4, 1100, 220, 80},
                    new int[]{4, 1300, 140, 80},
                    new int[]{3, 1380, 140, 80},
                    new int[]{4, 1460, 140, 80},
                    new int[]{4, 1540, 140, 80},
                    new int[]{4, 1620, 140, 80},
                    new int[]{19, 1620, 140, 80},
                    new int[]{4, 1020, 480, 80},
                    new int[]{4, 1220, 560, 80},
                    new int[]{3, 1340, 560, 80},
                    new int[]{4, 1580, 480, 80},
                    new int[]{4, 1680, 480, 80},
                    new int[]{4, 1680, 700, 80},
                    new int[]{4, 1900, 700, 80},
                    new int[]{4, 2040, 680, 80},
                    new int[]{4, 2240, 680, 80},
                    new int[]{4, 2440, 680, 80},
                    new int[]{4, 1960, 400, 80},
                    new int[]{19, 2260, 480, 80},
                    new int[]{4, 2600, 740, 80},
                    new int[]{4, 2820, 680, 80},
                    new int[]{8, 2580, 420, 80},
                    new int[]{4, 2700, 420, 80},
                    new int[]{4, 2740, 420, 80},
                    new int[]{4, 3440, 240, 80},
                    new int[]{8, 3760, 120, 80},
                    new int[]{4, 4160, 120, 80},
                    new int[]{8, 4260, 120, 80},
                    new int[]{8, 3840, 520, 80},
                    new int[]{4, 3960, 520, 80},
                    new int[]{3, 4060, 520, 80},
                    new int[]{3, 4060, 520, 80},
                    new int[]{19, 3840, 740, 80},
                    new int[]{3, 3940, 740, 80},
                    new int[]{3, 4100, 740, 80},
                    new int[]{4, 4260, 680, 80},
                    new int[]{19, 4380, 320, 80},
                    new int[]{19, 3520, 240, 80}
            });

        }
        if (stageidx == 3) {
            // Mostly type-1 enemies with chests and arrow sprites. Exit happens when the hero
            // passes x 3880 and y 700, checked in updateStage.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{4, 420, 260, 80},
                    new int[]{19, 40, 240, 80},
                    new int[]{4, 520, 260, 80},
                    new int[]{8, 620, 260, 80},
                    new int[]{4, 840, 300, 80},
                    new int[]{1, 380, 540, 80},
                    new int[]{4, 400, 540, 80},
                    new int[]{4, 500, 540, 80},
                    new int[]{19, 100, 840, 80},
                    new int[]{1, 260, 900, 80},
                    new int[]{1, 920, 760, 80},
                    new int[]{1, 1220, 820, 80},
                    new int[]{1, 1420, 640, 80},
                    new int[]{8, 1120, 560, 80},
                    new int[]{1, 1180, 560, 80},
                    new int[]{19, 1020, 440, 80},
                    new int[]{1, 1580, 360, 80},
                    new int[]{1, 1680, 360, 80},
                    new int[]{1, 1780, 460, 80},
                    new int[]{1, 1860, 460, 80},
                    new int[]{8, 1580, 740, 80},
                    new int[]{1, 1660, 740, 80},
                    new int[]{4, 1760, 740, 80},
                    new int[]{1, 1860, 740, 80},
                    new int[]{1, 2240, 660, 80},
                    new int[]{1, 2360, 660, 80},
                    new int[]{1, 2160, 340, 80},
                    new int[]{8, 2400, 260, 80},

                    new int[]{1, 2520, 260, 80},
                    new int[]{4, 2640, 260, 80},
                    new int[]{1, 2720, 260, 80},
                    new int[]{19, 2140, 340, 80},
                    new int[]{19, 2780, 460, 80},
                    new int[]{1, 2720, 660, 80},
                    new int[]{1, 2840, 660, 80},
                    new int[]{19, 2300, 920, 80},
                    new int[]{1, 3040, 840, 80},
                    new int[]{1, 3420, 240, 80},
                    new int[]{1, 3540, 240, 80},

                    new int[]{8, 3640, 240, 80},
                    new int[]{19, 3680, 240, 80},
                    new int[]{1, 3400, 520, 80},
                    new int[]{1, 3500, 520, 80},
                    new int[]{1, 3600, 520, 80},
                    new int[]{1, 3360, 760, 80},
                    new int[]{1, 3720, 760, 80}
            });
        }

        // Stage 4 is the type-20 boss stage; updateStage reads tortoiseBoss here, and this row is
        // what sets it.
        if (stageidx == 4) {

            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{20, 280, 300, 600}


            });
        } else if (stageidx == 5) {
            // This stage uses a patrol range of 50 for its type-2 enemies.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{19, 80, 460, 50},
                    new int[]{19, 80, 280, 50},
                    new int[]{19, 940, 160, 50},
                    new int[]{2, 100, 740, 50},
                    new int[]{2, 160, 740, 50},
                    new int[]{2, 240, 740, 50},
                    new int[]{2, 500, 640, 50},
                    new int[]{2, 600, 640, 50},
                    new int[]{2, 140, 460, 50},
                    new int[]{2, 240, 460, 50},
                    new int[]{2, 280, 460, 50},
                    new int[]{2, 340, 460, 50},
                    new int[]{2, 120, 280, 50},
                    new int[]{2, 560, 280, 50},
                    new int[]{2, 760, 160, 50},
                    new int[]{2, 740, 160, 50},
                    new int[]{2, 860, 160, 50},
                    new int[]{2, 1340, 260, 50},
                    new int[]{2, 1400, 260, 50},
                    new int[]{2, 1700, 320, 50},
                    new int[]{2, 2120, 180, 50},
                    new int[]{2, 2200, 180, 50},
                    new int[]{2, 2280, 180, 50},
                    new int[]{2, 1420, 660, 50},
                    new int[]{2, 1520, 660, 50}
            });
        } else if (stageidx == 6) {
            // Rows with range 0 give type-3 enemies a patrol of zero width around their spawn
            // point; on the type-8 rows the value is ignored.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{8, 320, 580, 0},
                    new int[]{3, 240, 580, 60},
                    new int[]{3, 420, 620, 60},
                    new int[]{3, 600, 380, 60},
                    new int[]{3, 640, 380, 60},
                    new int[]{3, 680, 380, 0},
                    new int[]{3, 731, 340, 60},
                    new int[]{8, 900, 340, 0},
                    new int[]{3, 900, 560, 60},
                    new int[]{3, 920, 560, 60},
                    new int[]{3, 960, 560, 60},
                    new int[]{3, 1020, 560, 60},
                    new int[]{3, 700, 920, 60},
                    new int[]{3, 920, 900, 60},
                    new int[]{3, 960, 900, 60},
                    new int[]{3, 1000, 900, 60},
                    new int[]{8, 1560, 880, 60},
                    new int[]{3, 1500, 880, 60},
                    new int[]{3, 1400, 880, 60},
                    new int[]{3, 1300, 620, 60},
                    new int[]{3, 1020, 360, 60},
                    new int[]{3, 1080, 360, 60},
                    new int[]{3, 1120, 360, 60},
                    new int[]{3, 1160, 360, 60},
                    new int[]{3, 1760, 280, 60},
                    new int[]{3, 1720, 680, 0},
                    new int[]{3, 2000, 680, 0},
                    new int[]{3, 2020, 340, 60},
                    new int[]{3, 2100, 280, 60},
                    new int[]{3, 2120, 440, 60},
                    new int[]{3, 2120, 720, 60}
            });
        } else if (stageidx == 7) {
            // All type-2 enemies. The first row's range of 36 is the only one in this table that
            // differs from 60.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{2, 420, 280, 36},
                    new int[]{2, 380, 280, 60},
                    new int[]{2, 640, 460, 60},
                    new int[]{2, 680, 460, 60},
                    new int[]{2, 720, 460, 60},
                    new int[]{2, 320, 720, 60},
                    new int[]{2, 1440, 100, 60},
                    new int[]{2, 1500, 100, 60},
                    new int[]{2, 1640, 160, 60},
                    new int[]{2, 1720, 320, 60},
                    new int[]{2, 1760, 320, 60},
                    new int[]{2, 1780, 320, 60},
                    new int[]{2, 1240, 660, 60},
                    new int[]{2, 1420, 720, 60},
                    new int[]{2, 1480, 720, 60},
                    new int[]{2, 1540, 720, 60},
                    new int[]{2, 1640, 720, 60},
                    new int[]{2, 1800, 580, 60},
                    new int[]{2, 2060, 720, 60}
            });
        }
        if (stageidx == 8) {
            // A mix of type-3 and type-2 enemies, all with patrol range 60.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{3, 180, 360, 60},
                    new int[]{3, 160, 480, 60},
                    new int[]{3, 240, 480, 60},
                    new int[]{2, 100, 780, 60},
                    new int[]{2, 480, 460, 60},
                    new int[]{2, 580, 680, 60},
                    new int[]{3, 800, 500, 60},
                    new int[]{3, 880, 500, 60},
                    new int[]{3, 1280, 360, 60},
                    new int[]{3, 1360, 360, 60},
                    new int[]{3, 1520, 160, 60},
                    new int[]{2, 1120, 520, 60},
                    new int[]{3, 1180, 680, 60},
                    new int[]{3, 1400, 720, 60},
                    new int[]{3, 1480, 720, 60},
                    new int[]{2, 1560, 720, 60},
                    new int[]{3, 1760, 580, 60}
            });
        }
        if (stageidx == 9) {
            // Stage 9 is the type-28 boss stage, with sight range 500; updateStage reads
            // dragonBoss here.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{28, 280, 340, 500}
            });
        }
        if (stageidx == 10) {
            // Exit of this stage is checked in updateStage at x above 2960 and y above 580.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{3, 560, 440, 60},
                    new int[]{2, 320, 580, 60},
                    new int[]{2, 660, 640, 60},
                    new int[]{3, 860, 640, 60},
                    new int[]{3, 920, 640, 60},
                    new int[]{3, 1060, 720, 60},
                    new int[]{3, 1180, 720, 60},
                    new int[]{2, 1420, 580, 60},
                    new int[]{2, 1540, 580, 60},
                    new int[]{2, 1460, 280, 60},
                    new int[]{2, 2160, 280, 60},
                    new int[]{2, 2480, 240, 60},
                    new int[]{3, 2540, 740, 60},
                    new int[]{3, 2660, 740, 60}
            });
        }
        if (stageidx == 11) {
            // Same enemy types as the stage before, with a different layout.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{3, 1060, 400, 60},
                    new int[]{3, 1160, 400, 60},
                    new int[]{3, 1220, 400, 60},
                    new int[]{3, 940, 120, 60},
                    new int[]{3, 1040, 120, 60},
                    new int[]{3, 1160, 200, 60},
                    new int[]{2, 1280, 200, 60},
                    new int[]{2, 1440, 260, 60},
                    new int[]{2, 1520, 260, 60},
                    new int[]{2, 1580, 260, 60},
                    new int[]{2, 1740, 360, 60},
                    new int[]{2, 1740, 100, 60},
                    new int[]{2, 1980, 180, 60},
                    new int[]{2, 2220, 400, 60},
                    new int[]{3, 2480, 420, 60},
                    new int[]{3, 2540, 420, 60},
                    new int[]{3, 2660, 420, 60},
                    new int[]{2, 2720, 420, 60},
                    new int[]{3, 2680, 160, 60}
            });
        }
        if (stageidx == 12) {
            // Stage 12 is the type-5 boss stage; updateStage reads tigerBoss here.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{5, 280, 320, 600}
            });
        }
        if (stageidx == 13) {
            // Type-1 enemies with chests and arrow sprites, patrol range 80.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{1, 340, 680, 80},
                    new int[]{1, 400, 680, 80},
                    new int[]{1, 420, 420, 80},
                    new int[]{19, 720, 760, 80},
                    new int[]{1, 800, 760, 80},
                    new int[]{8, 60, 320, 80},
                    new int[]{1, 160, 320, 80},
                    new int[]{1, 400, 180, 80},
                    new int[]{1, 600, 260, 80},
                    new int[]{1, 720, 260, 80},
                    new int[]{1, 860, 340, 80},
                    new int[]{8, 1280, 240, 80},
                    new int[]{1, 1000, 780, 80},
                    new int[]{1, 1100, 780, 80},
                    new int[]{1, 1220, 860, 80},
                    new int[]{1, 1420, 800, 80},
                    new int[]{1, 1500, 800, 80},
                    new int[]{19, 1320, 580, 80},
                    new int[]{1, 1380, 580, 80},
                    new int[]{1, 1460, 580, 80},
                    new int[]{1, 1520, 580, 80},
                    new int[]{1, 1640, 740, 80},
                    new int[]{1, 1720, 740, 80},
                    new int[]{19, 1920, 820, 80},
                    new int[]{1, 2080, 860, 80},
                    new int[]{1, 2220, 800, 80},
                    new int[]{1, 2300, 800, 80},
                    new int[]{1, 2160, 560, 80},
                    new int[]{1, 2240, 560, 80}
            });
        }
        if (stageidx == 14) {
            // Adds type-4 enemies to the type-1 layout, patrol range 80.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{1, 140, 760, 80},
                    new int[]{1, 220, 560, 80},
                    new int[]{4, 280, 560, 80},
                    new int[]{4, 400, 560, 80},
                    new int[]{8, 100, 400, 80},
                    new int[]{1, 160, 400, 80},
                    new int[]{1, 620, 260, 80},
                    new int[]{4, 700, 260, 80},
                    new int[]{1, 820, 340, 80},
                    new int[]{4, 900, 340, 80},
                    new int[]{19, 920, 520, 80},
                    new int[]{1, 980, 520, 80},
                    new int[]{1, 1140, 380, 80},
                    new int[]{1, 1240, 300, 80},
                    new int[]{1, 1320, 580, 80},
                    new int[]{1, 1620, 740, 80},
                    new int[]{4, 1680, 740, 80},
                    new int[]{1, 1740, 740, 80},
                    new int[]{1, 1860, 600, 80},
                    new int[]{1, 2000, 500, 80},
                    new int[]{1, 2100, 500, 80},
                    new int[]{1, 2240, 420, 80}
            });
        }
        if (stageidx == 15) {
            // Stage 15 is the type-29 boss stage; updateStage reads birdBoss here.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{29, 320, 320, 600}
            });
        }
        if (stageidx == 16) {
            // The final stage spawns all four bosses. updateStage waits until every one of them
            // reaches state 1.
            spawnSprites(new int[][]{
                    new int[]{0, this.spawnPos[0], this.spawnPos[1], 0},
                    new int[]{29, 150, 300, 600},
                    new int[]{5, 120, 300, 600},
                    new int[]{20, 130, 300, 600},
                    new int[]{28, 140, 300, 600}
            });
        }
    }

    // draws every visible map cell into the off-screen buffer
    public void redrawMapBuffer() {
        // Resets firstCol and firstRow from the current offset, then paints the ground tile and
        // any positive overlay tile for each cell in range. Each cell is drawn at its map pixel
        // position in the buffer; headCol and headRow are left unchanged.
        this.firstCol = Math.max(0, -this.posX / 20);
        this.firstRow = Math.max(0, -this.posY / 20);
        int startCol = Math.max(0, -this.posX / 20);
        int startRow = Math.max(0, -this.posY / 20);
        int endCol = Math.min(this.firstCol + this.viewCols, this.mapCols - 1);
        int endRow = Math.min(this.firstRow + this.viewRows, this.mapRows - 1);
        for (int i = startCol; i <= endCol; i++) {
            for (int j = startRow; j <= endRow; j++) {
                byte tile = this.groundLayer[i][j];
                drawTile(bufferGraphics, i * 20, j * 20, tile);
                byte overlay = this.overlayLayer[i][j];
                if (overlay > 0) {
                    drawTile(bufferGraphics, i * 20, j * 20, overlay);
                }
            }
        }
    }

    /**
     * Sizes the buffer one screen plus two cells in each direction. Example: 240×320 gives 14×18
     * cells and a 280×360 image. Later calls do nothing while a buffer exists, even when a
     * different size is passed.
     */
    public void createMapBuffer(int width, int height) {
        if (this.mapBuffer == null) {
            this.viewCols = width / 20 + 2;
            this.viewRows = height / 20 + 2;
            this.mapBuffer = Image.createImage(this.viewCols * 20, this.viewRows * 20);
            bufferGraphics = this.mapBuffer.getGraphics();
        }
    }

    /**
     * Makes a PursuitSprite at (x, y) whose patrol is anchored at that same point with the given
     * range, and sets its damage to 4. The shared effect sheet is loaded on first use.
     */
    private PursuitSprite createEnemy(SpriteData sheet, int x, int y, int range) {
        if (this.effectSheet == null) {
            this.effectSheet = new SpriteData("/ae.bin", Util.loadImage("/ae.png"));
        }
        PursuitSprite p = new PursuitSprite(sheet, this.effectSheet, this);
        p.setPosition(x, y);
        p.setPatrol(x, y, range);
        p.setDamage(4);
        return p;
    }

    /**
     * Loads map mapIndex from the resource "/map<index>.bin" and picks its tileset. While there is
     * no hero, it also takes the spawn point for this index from spawnTable; an index above 16
     * throws there, before any reading.
     */
    public void loadMap(byte mapIndex) {
        if (this.effectSheet == null) {
            this.effectSheet = new SpriteData("/ae.bin", Util.loadImage("/ae.png"));
        }
        if (getHero() == null) {
            this.spawnPos[0] = this.spawnTable[mapIndex][0][0];
            this.spawnPos[1] = this.spawnTable[mapIndex][0][1];
        }
        InputStream raw = null;
        DataInputStream data = null;
        try {
            raw = getClass().getResourceAsStream(new StringBuffer().append("/map")
                    .append(mapIndex).append(".bin").toString());
            data = new DataInputStream(raw);
            // Tilesets are shared by groups of map indices; map 1 and any unlisted index use a
            // tileset named after the map itself. This only runs while mapTiles is null, so
            // releaseImages, which startStage calls, is what lets the next map get a different
            // tileset.
            if (this.mapTiles == null) switch (mapIndex) {
                case 0:
                case 2:
                case 3:
                case 4:
                    this.mapTiles = Util.loadImage("/map2.png");
                    break;
                case 1:
                    this.mapTiles = Util.loadImage(
                            new StringBuffer().append("/map").append(mapIndex).append(".png").toString());
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    this.mapTiles = Util.loadImage("/map3.png");
                    break;
                case 10:
                case 11:
                case 12:
                    this.mapTiles = Util.loadImage("/map4.png");
                    break;
                case 13:
                case 14:
                case 15:
                    this.mapTiles = Util.loadImage("/map5.png");
                    break;
                case 16:
                    this.mapTiles = Util.loadImage("/map1.png");
                    break;
                default:
                    this.mapTiles = Util.loadImage(
                            new StringBuffer().append("/map").append(mapIndex).append(".png").toString());
                    break;
            }
            // The header holds two big-endian ints, rows and then columns. Three layers of mapCols
            // × mapRows bytes follow, in the order ground, overlay, cellIds. Each layer is stored
            // column by column, because readFully fills one [column] array of mapRows bytes at a
            // time.
            this.mapRows = data.readInt();
            this.mapCols = data.readInt();
            setHeight(this.mapRows * 20);
            setWidth(this.mapCols * 20);
            this.groundLayer = new byte[this.mapCols][this.mapRows];
            this.overlayLayer = new byte[this.mapCols][this.mapRows];
            cellIds = new byte[this.mapCols][this.mapRows];
            for (int i = 0; i < this.groundLayer.length; i++)
                data.readFully(this.groundLayer[i]);
            for (int i = 0; i < this.overlayLayer.length; i++)
                data.readFully(this.overlayLayer[i]);
            for (int i = 0; i < cellIds.length; i++)
                data.readFully(cellIds[i]);
            // Computed after all the reads, so a failed read leaves tilesPerRow at its old value.
            this.tilesPerRow = this.mapTiles.getWidth() / 20;


            raw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Map indices 1, 6, 10, 13 and 16 get a wider activation window of ±600 by ±400. Other
        // maps keep whatever bounds were set before.
        switch (mapIndex) {
            case 1:
            case 6:
            case 10:
            case 13:
            case 16:
                setScrollBounds(-600, 600, -400, 400);
                break;
            default:
                break;
        }
    }

    /**
     * Scrolls the world by (dx, dy), clamped so that posX stays between −width + screenWidth and
     * 0, and posY likewise. Example: width 800, screenWidth 240, posX −500 and dx −100 give
     * max(−560, −600) = −560, so the real shift is −60.
     */
    public void scrollBy(int dx, int dy) {
        int ddx = 0;
        int ddy = 0;

        if (dx < 0)
            ddx = Math.max(-getWidth() + MainCanvas.screenWidth, this.posX + dx) - this.posX;
        if (dx > 0) {
            ddx = Math.min(0, this.posX + dx) - this.posX;
        }
        if (dy < 0) {
            ddy = Math.max(this.posY + dy, -getHeight() + MainCanvas.screenHeight) - this.posY;
        }
        if (dy > 0) {
            ddy = Math.min(this.posY + dy, 0) - this.posY;
        }

        // When the clamp leaves no room, nothing is moved or redrawn. Otherwise sprites move
        // first, and then the buffer strips newly exposed by the move are drawn.
        if (ddx != 0 || ddy != 0) {
            scrollTiles(ddx, ddy);
            updateScrollWindow();
        }
    }

    /**
     * Moves the world and every sprite in allSprites whose combatPhase is below 50 by the same
     * amount, so they keep their screen-space relation to the map. Sprites at 50 or above keep
     * their screen position.
     */
    private void scrollTiles(int dx, int dy) {
        translate(dx, dy);
        int i = allSprites.size();

        for (int j = 0; j < i; j++) {
            Actor g = (Actor) allSprites.elementAt(j);

            if (g.combatPhase < 50) {
                g.translate(dx, dy);
            }
        }
    }

    /**
     * Scrolls by minus the sprite's screen position, which moves the map as far as the clamp lets
     * toward putting the sprite at the top-left. It then repeats settleCamera until a pass reports
     * nothing more to adjust.
     */
    public void centerOn(Actor g) {
        scrollBy(-g.getPosX(), -g.getPosY());
        while (settleCamera()) ;
    }

    /**
     * Same settle loop as centerOn, but after a relative scroll.
     */
    public void scrollAndSettle(int dx, int dy) {
        scrollBy(dx, dy);
        while (settleCamera()) ;
    }

    /**
     * Switches to stage stageIndex. It resets the scroll and ring-buffer state, saves record 1 and
     * every item record while playerData still exists (each save reads it), then drops the player
     * and hero, frees images and sheets, empties both sprite lists and sets screen state 6 on the
     * canvas.
     */
    public void startStage(MainCanvas canvas, byte stageIndex) {
        // Set before saving, so savePlayerData stores the stage being entered and a later
        // loadStageFromRms resumes there.
        stageId = stageIndex;
        MainCanvas.logVisible = false;
        this.posX = 0;
        this.posY = 0;
        this.firstCol = 0;
        this.firstRow = 0;
        this.headCol = 0;
        this.headRow = 0;


        MainCanvas.session = null;

        // The record store is closed on both sides of the eight writes.
        MainCanvas.closeRecordStore();
        savePlayerData();
        saveAll();
        MainCanvas.closeRecordStore();
        this.playerData = null;
        setHero(null);
        releaseImages();
        activeSprites.removeAllElements();
        allSprites.removeAllElements();
        System.gc();
        canvas.setScreenState((byte) 6);
    }

    // the buffer wraps around at headCol/headRow, so it is drawn in four parts
    public final void paint(Graphics g) {
        // Splits the ring buffer at headCol and headRow. Example: viewCols 14 and headCol 3 give
        // rw1 = 220 and rw2 = 60. The first call copies buffer x 60 to 280 to the map's left edge,
        // and the second copies buffer x 0 to 60 to the right of it. Rows are split the same way,
        // giving four copies.
        int rw1 = (this.viewCols - this.headCol) * 20;
        int rh1 = (this.viewRows - this.headRow) * 20;
        int rw2 = this.headCol * 20;
        int rh2 = this.headRow * 20;
        // Screen position of map cell (firstCol, firstRow), which is where the buffer's head cell
        // must be drawn.
        int xOnScreen = this.posX + this.firstCol * 20;
        int yOnScreen = this.posY + this.firstRow * 20;

        drawClipped(g, xOnScreen + 0, yOnScreen + 0, this.mapBuffer, rw1, rh1, rw2, rh2);
        drawClipped(g, xOnScreen + rw1, yOnScreen + 0, this.mapBuffer, rw2, rh1, 0, rh2);
        drawClipped(g, xOnScreen + 0, yOnScreen + rh1, this.mapBuffer, rw1, rh2, rw2, 0);
        drawClipped(g, xOnScreen + rw1, yOnScreen + rh1, this.mapBuffer, rw2, rh2, 0, 0);
        // drawClipped leaves the clip on the last quadrant, so the full screen clip is restored
        // for whatever is drawn next.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Draws the ground layer straight from the tileset onto the screen, bypassing the buffer, and
     * draws no overlay tiles. The range covers one screen plus one cell, clamped to the map, and
     * every stage takes the single default branch.
     */
    public final void drawBackground(Graphics g) {
        switch (stageId) {

            default:
                int l;

                int m;

                int startCol = Math.max(0, (0 - this.posX) / 20);

                int startRow = Math.max(0, (0 - this.posY) / 20);

                int endCol = Math.min(startCol + MainCanvas.screenWidth / 20 + 1, this.mapCols - 1);

                int endRow = Math.min(startRow + MainCanvas.screenHeight / 20 + 1, this.mapRows - 1);

                for (int i = startCol; i <= endCol; i++) {

                    for (int j = startRow; j <= endRow; j++) {
                        byte val = this.groundLayer[i][j];
                        g.setClip(this.posX + i * 20, this.posY + j * 20, 20, 20);
                        l = val % this.tilesPerRow * 20;
                        m = val / this.tilesPerRow * 20;
                        g.drawImage(this.mapTiles, this.posX + i * 20 - l, this.posY + j * 20 - m, 20);
                    }

                }
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                return;
        }
    }

    /**
     * Reads one item written by writeRecord. A marker other than 1 yields null, which is how empty
     * slots come back. On an IOException the item built so far, or null, is returned and the
     * stream is left partway through the item.
     */
    private Item readRecord(DataInputStream in) {
        Item e = null;
        try {
            if (in.readByte() == 1) {
                e = new Item();
                e.name = in.readUTF();
                e.kind = in.readByte();
                e.slot = in.readByte();
                e.count = in.readInt();
                e.a = in.readInt();
                e.b = in.readInt();
                e.c = in.readInt();
                e.d = in.readInt();
                e.e = in.readInt();
                e.description = in.readUTF();
            }
        } catch (IOException err) {
        }
        return e;
    }

    /**
     * Restores only introDone and stageId from record 1. A missing record, or one of a single byte
     * or less, counts as no save and leaves both values unchanged.
     */
    public void loadStageFromRms() {
        byte[] data = MainCanvas.readRecord(1);

        if (data == null) return;
        if (data.length > 1) {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(stream);


                MainCanvas.introDone = dis.readByte();
                dis.readByte();
                // The stage is stored as decimal text. A value that does not parse throws
                // NumberFormatException, which the catch below prints and appends to logForm.
                stageId = (byte) Integer.parseInt(dis.readUTF());


                stream.close();
                dis.close();


            } catch (Exception e) {
                e.printStackTrace();
                MainCanvas.logForm.append(new StringBuffer()
                        .append("readMapDataFromRMS").append(e.toString()).toString());
            }

        }
    }

    /**
     * Record 4 holds inventorySlots[1]: a count byte followed by that many items. If readRecord
     * gives null, the ByteArrayInputStream constructor throws before the list is cleared, so the
     * slot keeps its current items. Empty entries are added as null elements.
     */
    public void loadArmor() {
        try {
            byte[] data = MainCanvas.readRecord(4);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(stream);
// 读取物品数量
            byte itemCount = dis.readByte();
            this.playerData.inventorySlots[1].removeAllElements();
// 读取物品属性
            for (int i = 0; i < itemCount; i++) {
                Item item = readRecord(dis);
                this.playerData.inventorySlots[1].addElement(item);
            }


            stream.close();
            dis.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each record is read independently, so a failure in one leaves the others unaffected. The
     * order does not matter except that loadEquipment recalculates stats from whatever it loaded.
     */
    public void loadAllSaveData() {
        loadArmor();
        loadEquipment();
        loadJewels();
        loadConsumables();
        loadBoots();
        loadAmulets();
        loadWeapons();
    }

    /**
     * Record 2 holds the equipment slots. Every slot is overwritten, with null where an empty slot
     * was saved.
     */
    public void loadEquipment() {
        try {
            byte[] data = MainCanvas.readRecord(2);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(stream);


            // Equipment has no count. The number of slots read is equipmentSlots.length, so it must
            // match the length at save time.
            for (int i = 0; i < this.playerData.equipmentSlots.length; i++) {
                this.playerData.equipmentSlots[i] = readRecord(dis);
            }


            // Derived stats are recalculated only after all slots are filled, so they reflect the
            // complete loaded equipment.
            this.playerData.recalcStats();


            stream.close();
            dis.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the saved stats from record 1 into playerData, which must already exist; restartStage
     * spawns the hero before calling this. Health and mana are set to their loaded maxima, and the
     * saved current values, stage and view position are read and thrown away.
     */
    public void loadPlayerData() {
        byte[] data = MainCanvas.readRecord(1);
        if (data == null) return;

        if (data.length > 1) {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(stream);

                MainCanvas.introDone = dis.readByte();
                dis.readByte();

                dis.readUTF();
                String lvl = dis.readUTF();
                // The level is cast to byte, so saved values above 127 wrap around.
                this.playerData.level = (byte) Integer.parseInt(lvl);
                String exp = dis.readUTF();
                this.playerData.experience = Integer.parseInt(exp);
                String qq = dis.readUTF();
                this.playerData.experienceToNext = Integer.parseInt(qq);
                String hpMax = dis.readUTF();
                this.playerData.setMaxHealth(Integer.parseInt(hpMax));
                dis.readUTF();
                // The health string just read is skipped; health is set to the maximum parsed
                // above.
                this.playerData.setHealth(Integer.parseInt(hpMax));

                String mana = dis.readUTF();

                this.playerData.setMaxMana(Integer.parseInt(mana));
                dis.readUTF();
                // Mana, likewise, comes back full rather than at its saved value.
                this.playerData.setMana(Integer.parseInt(mana));
                String pp = dis.readUTF();

                this.playerData.setBaseAttack(Integer.parseInt(pp));

                dis.readUTF();


                dis.readUTF();

                stream.close();
                dis.close();


            } catch (Exception e) {
                e.printStackTrace();
                MainCanvas.logForm.append(new StringBuffer()
                        .append("readPlayerFromRMS").append(e.toString()).toString());
            }
            // Runs whenever record 1 is longer than one byte, even when the stats above failed to
            // parse.
            loadAllSaveData();
        }
    }

    /**
     * Record 7 holds inventorySlots[4], in the same count-then-items layout as loadArmor.
     */
    public void loadJewels() {
        try {
            byte[] data = MainCanvas.readRecord(7);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(stream);
            byte itemCount = dis.readByte();
            this.playerData.inventorySlots[4].removeAllElements();

            for (int i = 0; i < itemCount; i++) {
                Item item = readRecord(dis);
                this.playerData.inventorySlots[4].addElement(item);
            }


            stream.close();
            dis.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 9 holds the inventory, in the same count-then-items layout. Each item is handed to
     * addItem, so whatever addItem does with the item applies, where the other loaders append
     * straight to a slot.
     */
    public void loadConsumables() {
        try {
            byte[] data = MainCanvas.readRecord(9);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(stream);


            byte itemCount = dis.readByte();
            // Items here go through addItem into inventory instead of a Vector slot.
            this.playerData.inventory.clear();
// 读取物品属性
            for (int i = 0; i < itemCount; i++) {
                Item item = readRecord(dis);
                this.playerData.addItem(item);
            }


            stream.close();
            dis.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 6 holds inventorySlots[3].
     */
    public void loadAmulets() {
        try {
            byte[] data = MainCanvas.readRecord(6);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(stream);


            byte itemCount = dis.readByte();
            this.playerData.inventorySlots[3].removeAllElements();
// 读取物品属性
            for (int i = 0; i < itemCount; i++) {
                Item item = readRecord(dis);
                this.playerData.inventorySlots[3].addElement(item);
            }


            stream.close();
            dis.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 5 holds inventorySlots[2].
     */
    public void loadBoots() {
        try {
            byte[] data = MainCanvas.readRecord(5);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(stream);


            byte itemCount = dis.readByte();
            this.playerData.inventorySlots[2].removeAllElements();
// 读取物品属性
            for (int i = 0; i < itemCount; i++) {
                Item item = readRecord(dis);
                this.playerData.inventorySlots[2].addElement(item);
            }


            stream.close();
            dis.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 3 holds inventorySlots[0].
     */
    public void loadWeapons() {
        try {
            byte[] data = MainCanvas.readRecord(3);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(stream);


            byte itemCount = dis.readByte();
            this.playerData.inventorySlots[0].removeAllElements();
// 读取物品属性
            for (int i = 0; i < itemCount; i++) {
                Item item = readRecord(dis);
                this.playerData.inventorySlots[0].addElement(item);
            }


            stream.close();
            dis.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one sprite per row {type, x, y, range} and appends it to allSprites. Sheets are
     * loaded on first use and shared by every sprite of the same type. Type codes not handled
     * below are skipped. Any exception is printed and stops the rest of the table.
     */
    public void spawnSprites(int[][] spawnData) {
        try {

            for (int i = 0; i < spawnData.length; i++) {

                switch (spawnData[i][0]) {
                    case 0:
                        // The three player sheets are loaded together, keyed on the first one.
                        if (this.playerSheet == null) {
                            this.playerSheet = new SpriteData("/p.bin", Util.loadImage("/p.png"));
                            this.playerSheet2 = new SpriteData("/p2.bin", Util.loadImage("/p2.png"));
                            this.playerSheet3 = new SpriteData("/p3.bin", Util.loadImage("/p3.png"));
                        }
                        if (this.effectSheet == null)
                            this.effectSheet = new SpriteData("/ae.bin", Util.loadImage("/ae.png"));
                        // Each type-0 row makes a new player that replaces playerData and the
                        // hero. setHero also puts it into activeSprites, while the enemies wait
                        // for updateStage to activate them.
                        this.playerData = new DragonPlayer(this.playerSheet, this.playerSheet2, this.playerSheet3, this.effectSheet, this);

                        this.playerData.setFacing(1);
                        this.playerData.setPosition(spawnData[i][1], spawnData[i][2]);
                        setHero(this.playerData);
                        allSprites.addElement(this.playerData);
                        break;
                    case 1:
                        if (this.enemySheet1 == null)
                            this.enemySheet1 = new SpriteData("/e1.bin", Util.loadImage("/e1.png"));
                        PursuitSprite villain1 = createEnemy(this.enemySheet1, spawnData[i][1], spawnData[i][2], spawnData[i][3]);
                        // combatPhase is set to the row's type code. Any value below 50 makes the
                        // sprite move with scrolling and lets updateStage deactivate it.
                        villain1.combatPhase = 1;
                        villain1.setBaseAttack(16);
                        villain1.setHitbox((byte) -10, (byte) -40, (byte) 20, (byte) 40);
                        villain1.setAttackBox((byte) (villain1.hitbox[0] + (villain1.hitbox[2] >> 1)),
                                (byte) -(villain1.getImageHeight() - 12), (byte) 44, (byte) (villain1.getImageHeight() - 12));
                        allSprites.addElement(villain1);
                        break;

                    case 2:
                        if (this.enemySheet4 == null)
                            this.enemySheet4 = new SpriteData("/e4.bin", Util.loadImage("/e4.png"));
                        PursuitSprite villain2 = createEnemy(this.enemySheet4, spawnData[i][1], spawnData[i][2], spawnData[i][3]);
                        villain2.combatPhase = 2;
                        villain2.setBaseAttack(16);
                        villain2.setHitbox((byte) -10, (byte) -40, (byte) 20, (byte) 40);
                        villain2.setAttackBox((byte) (villain2.hitbox[0] + (villain2.hitbox[2] >> 1)),
                                (byte) -(villain2.getImageHeight() - 12), (byte) 44, (byte) (villain2.getImageHeight() - 12));
                        allSprites.addElement(villain2);
                        break;


                    case 3:
                        if (this.enemySheet3 == null)
                            this.enemySheet3 = new SpriteData("/e3.bin", Util.loadImage("/e3.png"));
                        PursuitSprite villain3 = createEnemy(this.enemySheet3, spawnData[i][1], spawnData[i][2], spawnData[i][3]);
                        villain3.combatPhase = 3;
                        // Type 3 uses the same boxes as types 1 and 2 but base attack 21.
                        villain3.setHitbox((byte) -10, (byte) -40, (byte) 20, (byte) 40);
                        villain3.setAttackBox((byte) (villain3.hitbox[0] + (villain3.hitbox[2] >> 1)),
                                (byte) -(villain3.getImageHeight() - 12), (byte) 44, (byte) (villain3.getImageHeight() - 12));
                        villain3.setBaseAttack(21);
                        allSprites.addElement(villain3);
                        break;
                    case 4:
                        if (this.enemySheet2 == null)
                            this.enemySheet2 = new SpriteData("/e2.bin", Util.loadImage("/e2.png"));
                        PursuitSprite villain4 = createEnemy(this.enemySheet2, spawnData[i][1], spawnData[i][2], spawnData[i][3]);
                        villain4.combatPhase = 4;
                        // Type 4 has a wider body, 26 pixels, and a wider attack box, 50 pixels,
                        // with base attack 23.
                        villain4.setHitbox((byte) -13, (byte) -40, (byte) 26, (byte) 40);
                        villain4.setAttackBox((byte) (villain4.hitbox[0] + (villain4.hitbox[2] >> 1)),
                                (byte) -(villain4.getImageHeight() - 12), (byte) 50, (byte) (villain4.getImageHeight() - 12));
                        villain4.setBaseAttack(23);
                        allSprites.addElement(villain4);
                        break;
                    case 5:
                        if (this.tigerSheet == null)
                            this.tigerSheet = new SpriteData("/b1.bin", Util.loadImage("/b1.png"));
                        if (this.effectSheet == null)
                            this.effectSheet = new SpriteData("/ae.bin", Util.loadImage("/ae.png"));
                        // The first boss type faces left. The row's fourth value becomes its
                        // sightRange, and its hitbox spans the full image height.
                        this.tigerBoss = new BossOne(this.tigerSheet, this.effectSheet, this);
                        this.tigerBoss.combatPhase = 5;
                        this.tigerBoss.setPosition(spawnData[i][1], spawnData[i][2]);
                        this.tigerBoss.sightRange = spawnData[i][3];
                        this.tigerBoss.setHitbox((byte) -13, (byte) -this.tigerBoss.getImageHeight(),
                                (byte) 26, (byte) this.tigerBoss.getImageHeight());
                        this.tigerBoss.setAttackBox((byte) (this.tigerBoss.hitbox[0] + (this.tigerBoss.hitbox[2] >> 1)),
                                (byte) -(this.tigerBoss.getImageHeight() - 12), (byte) 66, (byte) (this.tigerBoss.getImageHeight() - 12));
                        this.tigerBoss.setFacing(-1);
                        allSprites.addElement(this.tigerBoss);
                        break;
                    case 8:
                        if (this.enemySheet5 == null)
                            this.enemySheet5 = new SpriteData("/e5.bin", Util.loadImage("/e5.png"));

                        if (this.effectSheet == null)
                            this.effectSheet = new SpriteData("/ae.bin", Util.loadImage("/ae.png"));
                        // Arrow sprites get no patrol, so the row's range value is ignored. Damage
                        // is 4 and the attack box is 50 pixels wide.
                        ArrowSprite arrow = new ArrowSprite(this.enemySheet5, this.effectSheet, this);
                        arrow.combatPhase = 8;
                        arrow.setPosition(spawnData[i][1], spawnData[i][2]);
                        arrow.setDamage(4);
                        arrow.setHitbox((byte) -10, (byte) -arrow.getImageHeight(), (byte) 20, (byte) arrow.getImageHeight());
                        arrow.setAttackBox((byte) (arrow.hitbox[0] + (arrow.hitbox[2] >> 1)),
                                (byte) -(arrow.getImageHeight() - 12), (byte) 50, (byte) (arrow.getImageHeight() - 12));
                        allSprites.addElement(arrow);
                        break;
                    case 11:
                        if (this.trapImage == null)
                            this.trapImage = Image.createImage("/trap.png");
                        Player2 trap = new Player2("/trap.bin", this.trapImage, this);

                        trap.setPriority((byte) 1);
                        trap.combatPhase = 11;
                        trap.setPosition(spawnData[i][1], spawnData[i][2]);
                        allSprites.addElement(trap);
                        break;
                    case 19:
                        if (this.chestSheet == null)
                            this.chestSheet = new SpriteData("/chest.bin", Util.loadImage("/chest.png"));
                        // Chests get priority 1, so updateStage puts them at the front of
                        // activeSprites. They are passable and not solid; setSolid(false) is
                        // called both before and after positioning.
                        Npc chest = new Npc(this.chestSheet, this);
                        chest.setPriority((byte) 1);
                        chest.combatPhase = 19;


                        chest.setSolid(false);
                        chest.setPosition(spawnData[i][1], spawnData[i][2]);

                        chest.setPassable(true);
                        chest.setSolid(false);
                        allSprites.addElement(chest);
                        break;
                    case 20:
                        if (this.tortoiseSheet == null)
                            this.tortoiseSheet = new SpriteData("/b2.bin", Util.loadImage("/b2.png"));
                        if (this.effectSheet == null)
                            this.effectSheet = new SpriteData("/ae.bin", Util.loadImage("/ae.png"));
                        // Unlike the first boss type, this one gets no combatPhase here, so it
                        // keeps whatever value its class starts with.
                        this.tortoiseBoss = new BossTwo(this.tortoiseSheet, this.effectSheet, this);

                        this.tortoiseBoss.setPosition(spawnData[i][1], spawnData[i][2]);
                        this.tortoiseBoss.sightRange = spawnData[i][3];
                        this.tortoiseBoss.setHitbox((byte) -13, (byte) -this.tortoiseBoss.getImageHeight(), (byte) 26,
                                (byte) this.tortoiseBoss.getImageHeight());
                        this.tortoiseBoss.setAttackBox((byte) (this.tortoiseBoss.hitbox[0] + (this.tortoiseBoss.hitbox[2] >> 1)),
                                (byte) -(this.tortoiseBoss.getImageHeight() - 12), (byte) 50, (byte) (this.tortoiseBoss.getImageHeight() - 12));
                        allSprites.addElement(this.tortoiseBoss);
                        break;
                    case 28:
                        if (this.dragonSheet == null)
                            this.dragonSheet = new SpriteData("/b3.bin", Util.loadImage("/b3.png"));
                        if (this.effectSheet == null)
                            this.effectSheet = new SpriteData("/ae.bin", Util.loadImage("/ae.png"));
                        // Attack box width is 60 for this boss and for the type-29 boss, against
                        // 66 for type 5 and 50 for type 20.
                        this.dragonBoss = new GuardUnit(this.dragonSheet, this.effectSheet, this);

                        this.dragonBoss.setPosition(spawnData[i][1], spawnData[i][2]);
                        this.dragonBoss.sightRange = spawnData[i][3];
                        this.dragonBoss.setHitbox((byte) -13, (byte) -this.dragonBoss.getImageHeight(), (byte) 26,
                                (byte) this.dragonBoss.getImageHeight());
                        this.dragonBoss.setAttackBox((byte) (this.dragonBoss.hitbox[0] + (this.dragonBoss.hitbox[2] >> 1)),
                                (byte) -(this.dragonBoss.getImageHeight() - 12), (byte) 60, (byte) (this.dragonBoss.getImageHeight() - 12));
                        allSprites.addElement(this.dragonBoss);
                        break;
                    case 29:
                        if (this.birdSheet == null)
                            this.birdSheet = new SpriteData("/b4.bin", Util.loadImage("/b4.png"));
                        if (this.effectSheet == null)
                            this.effectSheet = new SpriteData("/ae.bin", Util.loadImage("/ae.png"));
                        this.birdBoss = new ChaseUnit(this.birdSheet, this.effectSheet, this);

                        this.birdBoss.setPosition(spawnData[i][1], spawnData[i][2]);
                        this.birdBoss.sightRange = spawnData[i][3];
                        this.birdBoss.setHitbox((byte) -13, (byte) -this.birdBoss.getImageHeight(), (byte) 26,
                                (byte) this.birdBoss.getImageHeight());
                        this.birdBoss.setAttackBox((byte) (this.birdBoss.hitbox[0] + (this.birdBoss.hitbox[2] >> 1)),
                                (byte) -(this.birdBoss.getImageHeight() - 12), (byte) 60, (byte) (this.birdBoss.getImageHeight() - 12));
                        allSprites.addElement(this.birdBoss);
                        break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the current stage from its spawn tables and the saved player record. The order
     * matters: spawnStage must create playerData before loadPlayerData writes into it, and
     * centerOn needs the hero that the stage's type-0 row creates.
     */
    public void restartStage(MainCanvas canvas) {
        switch (stageId) {
            case 0:
                canvas.timer = 0;
                // Only stage 0 clears the timer and the hint flags. The case then falls into
                // default, which ends the switch.
                introSeen = false;
                hintSeen = false;
                tutorialSeen = false;
                comboHintSeen = false;
                ultimateHintSeen = false;
            default:
                break;
        }
        allSprites.removeAllElements();
        activeSprites.removeAllElements();
        this.playerData = null;
        this.tigerBoss = null;
        this.dragonBoss = null;
        this.birdBoss = null;
        this.tortoiseBoss = null;
        this.hero = null;
        this.playerData = null;
        // Resets the world to offset 0 before spawning, so spawn coordinates are taken relative to
        // the map origin.
        setPosition(0, 0);
        spawnStage();
        loadPlayerData();
        MainCanvas.closeRecordStore();
        centerOn(getHero());
        System.gc();
    }

    /**
     * Item layout: byte 1, name as UTF, kind and slot as bytes, count and a..e as ints, then the
     * description as UTF. A null item is written as a single 0 byte so slot positions are kept.
     */
    private void writeRecord(DataOutputStream out, Item r) {
        // An IOException here is ignored and nothing is written in its place, so the next item
        // follows whatever was written before the failure.
        try {
            if (r != null) {
                out.writeByte(1);
                out.writeUTF(r.name);

                out.writeByte(r.kind);
                out.writeByte(r.slot);
                out.writeInt(r.count);
                out.writeInt(r.a);
                out.writeInt(r.b);
                out.writeInt(r.c);
                out.writeInt(r.d);
                out.writeInt(r.e);
                out.writeUTF(r.description);
            } else {
                out.writeByte(0);
            }
        } catch (IOException err) {
        }
    }

    /**
     * Record 1 layout: introDone, one marker byte, then stage, level, exp, expToNext, maxHealth,
     * health, maxMana, mana, base attack, viewX and viewY, each as a UTF decimal string.
     * loadStageFromRms and loadPlayerData read fields in exactly this order, so fields must be
     * added or removed in all three places.
     */
    public void savePlayerData() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(stream);
            // write(int) keeps only the low 8 bits of introDone, matching the readByte in both
            // loaders.
            dos.write(MainCanvas.introDone);
            // Marker byte; both loaders read and ignore it.
            dos.writeByte(100);
            dos.writeUTF(Integer.toString(stageId));
            dos.writeUTF(Integer.toString(this.playerData.level));
            dos.writeUTF(Integer.toString(this.playerData.experience));
            dos.writeUTF(Integer.toString(this.playerData.experienceToNext));
            dos.writeUTF(Integer.toString(this.playerData.getMaxHealth()));
            dos.writeUTF(Integer.toString(this.playerData.getHealth()));
            dos.writeUTF(Integer.toString(this.playerData.getMaxMana()));
            dos.writeUTF(Integer.toString(this.playerData.getMana()));
            dos.writeUTF(Integer.toString(this.playerData.getBaseAttack()));
            dos.writeUTF(Integer.toString(this.playerData.getViewX()));
            dos.writeUTF(Integer.toString(this.playerData.getViewY()));
            // The bytes are taken and written before the streams are closed. An IOException skips
            // the write and is only printed.
            MainCanvas.writeRecord(1, stream.toByteArray());
            dos.close();
            stream.close();
        } catch (IOException err) {
            err.printStackTrace();
        }
    }

    /**
     * Resets the spawn point from the table row for the current stage; the target argument is not
     * read.
     */
    public void resetSpawn(Actor target) {
        byte stageidx = stageId;
        this.spawnPos[0] = this.spawnTable[stageidx][0][0];
        this.spawnPos[1] = this.spawnTable[stageidx][0][1];
    }

    /**
     * Adding a sprite only puts it into activeSprites once, even when it is set again. Passing
     * null clears the hero but leaves the list as it is.
     */
    public void setHero(Actor a) {
        if (a != null) {
            if (!activeSprites.contains(a))
                activeSprites.addElement(a);
            this.hero = a;
        } else {
            this.hero = null;
        }
    }

    /**
     * Values are screen coordinates, in the order minX, maxX, minY, maxY, which is the order
     * updateStage reads them.
     */
    public void setScrollBounds(int minX, int maxX, int minY, int maxY) {
        this.scrollBounds[0] = minX;
        this.scrollBounds[1] = maxX;
        this.scrollBounds[2] = minY;
        this.scrollBounds[3] = maxY;
    }

    /**
     * Moves the ring buffer by one column or row and redraws only the strip that enters. The
     * buffer column or row about to be reused receives the incoming map column or row, and headCol
     * or headRow then moves so the invariant "buffer head holds firstCol/firstRow" still holds.
     * Each call shifts at most one cell per axis.
     */
    private void shiftWindow(int hShift, int vShift) {
        byte pictID;
        int col, row, x, y;

// shift the table

        if (hShift > 0) {  // shift one column to the right
            col = this.headCol;
            // The incoming column is the one just past the buffer's right side, clamped to the
            // last map column.
            int n = Math.min(this.firstCol + this.viewCols, this.mapCols - 1);
            // Buffer rows above headRow hold the later map rows of the ring, so they map to
            // firstRow + row + viewRows − headRow. Example: viewRows 18, headRow 5 and row 2 give
            // firstRow + 15. Rows from headRow down map to firstRow + row − headRow.
            for (row = 0; row < this.headRow; row++) {
                y = this.firstRow + row + this.viewRows - this.headRow;
                pictID = this.groundLayer[n][y];
                drawTile(bufferGraphics, col * 20, row * 20, pictID);
                pictID = this.overlayLayer[n][y];
                if (pictID > 0) drawTile(bufferGraphics, col * 20, row * 20, pictID);
            }
            for (row = this.headRow; row < this.viewRows; row++) {
                y = this.firstRow + row - this.headRow;
                pictID = this.groundLayer[n][y];
                drawTile(bufferGraphics, col * 20, row * 20, pictID);
                pictID = this.overlayLayer[n][y];
                if (pictID > 0) drawTile(bufferGraphics, col * 20, row * 20, pictID);
            }
            // The column just overwritten now holds the rightmost map column, so the head moves
            // one step right, wrapping to 0 after viewCols − 1.
            if (this.headCol >= this.viewCols - 1) this.headCol = 0;
            else this.headCol++;
            this.firstCol++;
        }

        if (hShift < 0) {  // shift one column to the left
            // For a left shift the head moves back first, wrapping to viewCols − 1. The column it
            // lands on, which held the rightmost map column, is repainted with map column firstCol
            // − 1.
            if (this.headCol > 0) this.headCol--;
            else this.headCol = this.viewCols - 1;
            col = this.headCol;
            int n = Math.max(this.firstCol - 1, 0);
            for (row = 0; row < this.headRow; row++) {
                y = this.firstRow + row + this.viewRows - this.headRow;
                pictID = this.groundLayer[n][y];
                drawTile(bufferGraphics, col * 20, row * 20, pictID);
                pictID = this.overlayLayer[n][y];
                if (pictID > 0) drawTile(bufferGraphics, col * 20, row * 20, pictID);
            }
            for (row = this.headRow; row < this.viewRows; row++) {
                y = this.firstRow + row - this.headRow;
                pictID = this.groundLayer[n][y];
                drawTile(bufferGraphics, col * 20, row * 20, pictID);
                pictID = this.overlayLayer[n][y];
                if (pictID > 0) drawTile(bufferGraphics, col * 20, row * 20, pictID);
            }
            this.firstCol--;
        }

        if (vShift > 0) {  // shift one row down
            row = this.headRow;
            // The incoming row is the one just below the buffer, clamped to the last map row. The
            // column mapping mirrors the row mapping used for horizontal shifts.
            int m = Math.min(this.firstRow + this.viewRows, this.mapRows - 1);
            for (col = 0; col < this.headCol; col++) {
                x = this.firstCol + col + this.viewCols - this.headCol;
                pictID = this.groundLayer[x][m];
                drawTile(bufferGraphics, col * 20, row * 20, pictID);
                pictID = this.overlayLayer[x][m];
                if (pictID > 0) drawTile(bufferGraphics, col * 20, row * 20, pictID);
            }
            for (col = this.headCol; col < this.viewCols; col++) {
                x = this.firstCol + col - this.headCol;
                pictID = this.groundLayer[x][m];
                drawTile(bufferGraphics, col * 20, row * 20, pictID);
                pictID = this.overlayLayer[x][m];
                if (pictID > 0) drawTile(bufferGraphics, col * 20, row * 20, pictID);
            }
            // The row just filled becomes the bottom of the ring, so headRow moves down one,
            // wrapping to 0.
            if (this.headRow >= this.viewRows - 1) this.headRow = 0;
            else this.headRow++;
            this.firstRow++;
        }

        if (vShift < 0) {  // shift one row up
            // For an upward shift the head moves up first, and that buffer row receives map row
            // firstRow − 1.
            if (this.headRow > 0) this.headRow--;
            else this.headRow = this.viewRows - 1;
            row = this.headRow;
            int m = Math.max(this.firstRow - 1, 0);
            for (col = 0; col < this.headCol; col++) {
                x = this.firstCol + col + this.viewCols - this.headCol;
                pictID = this.groundLayer[x][m];
                drawTile(bufferGraphics, col * 20, row * 20, pictID);
                pictID = this.overlayLayer[x][m];
                if (pictID > 0) drawTile(bufferGraphics, col * 20, row * 20, pictID);
            }
            for (col = this.headCol; col < this.viewCols; col++) {
                x = this.firstCol + col - this.headCol;
                pictID = this.groundLayer[x][m];
                drawTile(bufferGraphics, col * 20, row * 20, pictID);
                pictID = this.overlayLayer[x][m];
                if (pictID > 0) drawTile(bufferGraphics, col * 20, row * 20, pictID);
            }
            this.firstRow--;
        }
    }

    /**
     * One pass of camera correction. It returns true when this pass asked for a scroll or the hero
     * is in state 6, and centerOn and scrollAndSettle repeat it until it returns false. The
     * vertical target is the screen middle plus 32 from above and plus 64 from below. The
     * horizontal step is the value getAttackDamage returns.
     */
    private boolean settleCamera() {
        int dx, dy;
        boolean retcode = false;

// follow the player's vertical movements

        if (this.posY < 0
                && getHero().getPosY() < (MainCanvas.screenHeight >> 1) + 32) {
            retcode = true;
            // Example: screenHeight 320 and a hero at y 150 give dy = −(150 − 160 − 32) = 42, so
            // the map scrolls down by up to 42.
            dy = -(getHero().getPosY() - (MainCanvas.screenHeight >> 1) - 32);
            scrollBy(0, dy);
        }
        if (this.posY > -this.height + MainCanvas.screenHeight
                && getHero().getPosY() > (MainCanvas.screenHeight >> 1) + 64) {
            retcode = true;
            dy = -(getHero().getPosY() - ((MainCanvas.screenHeight >> 1) + 64));
            scrollBy(0, dy);
        }
        // A hero in state 6 returns true before any horizontal handling.
        if (getHero().getState() == 6)
            return true;

// follow the player's horizontal movements

        switch (getHero().getFacing()) {
            case -1:   // heading left
                // Facing −1: while the map can still scroll and the hero is at or left of the
                // middle, the map scrolls by −2 × step and the pass reports a change. Otherwise it
                // scrolls by −step and reports nothing.
                if (this.posX < 0
                        && getHero().getPosX() <= MainCanvas.screenWidth >> 1) {
                    dx = -getHero().getAttackDamage();
                    scrollBy((dx << 1), 0);
                    retcode = true;
                } else {
                    dx = -getHero().getAttackDamage();
                    scrollBy(dx, 0);
                }
                // A hero within 48 pixels of the right edge scrolls the map back by one step and
                // keeps the loop going.
                if (getHero().getPosX() >= MainCanvas.screenWidth - 48) {
                    dx = getHero().getAttackDamage();
                    scrollBy(dx, 0);
                    retcode = true;
                }
                break;
            case 1:   // heading right
                // Facing 1: while there is map left to the right and the hero is at or past 48
                // pixels left of the middle, the map scrolls by −step.
                if (this.posX > -this.width + MainCanvas.screenWidth
                        && getHero().getPosX() >= (MainCanvas.screenWidth >> 1) - 48) {
                    dx = -getHero().getAttackDamage();
                    scrollBy(dx, 0);
                    retcode = true;
                }
                // A hero within 16 pixels of the left edge scrolls the map by +step, but only when
                // that step would keep posX at or below 0.
                if (getHero().getPosX() <= 16
                        && getPosX() + getHero().getAttackDamage() <= 0) {
                    dx = getHero().getAttackDamage();
                    scrollBy(dx, 0);
                    retcode = true;
                }
                break;
        }
        return retcode;
    }

    /**
     * Runs one tick of stage logic. It first checks this stage's scripted events and exits, then
     * checks the hero's end state, then activates, updates and deactivates sprites, and finally
     * moves the camera. Every branch that starts another stage or changes the screen returns at
     * once, so the sprite update is skipped on that tick.
     */
    public void updateStage(MainCanvas canvas) {
        byte stageidx = stageId;

// scripted events

        switch (stageidx) {

            case 0:
                // Stage 0 ends when allSprites holds fewer than two sprites, that is once the
                // hand-spawned enemy has been removed.
                if (allSprites.size() < 2) {
                    clearLevel();
                    startStage(canvas, (byte) 1);
                    return;
                }
                break;

            case 1:
                // Stage 1's opening script runs only on the first tick, guarded by a static flag.
                if (!sceneOneStarted) {
                    sceneOneStarted = true;
                    canvas.runScript("/d1.sbin");
                }
                // The hero dropping below 50 health runs a second script once.
                if ((getHero().getHealth() < 50) && (!warnedOnce)) {
                    warnedOnce = true;
                    canvas.runScript("/d3.sbin");
                    return;
                }
                // On the tick after the warning, screen state 11 is set with transition 1. Each of
                // these steps returns, so the three steps happen on separate ticks.
                if ((warnedOnce) && (!passedGate)) {
                    passedGate = true;
                    canvas.transitionIndex = 1;
                    canvas.setScreenState((byte) 11);
                    return;
                }
                // Once the gate is passed, the four boss references are dropped. The next stage is
                // entered directly, except that with fontScale 1 and introDone other than 1 the
                // canvas goes to screen state 19 instead.
                if (passedGate) {
                    this.tigerBoss = null;
                    this.tortoiseBoss = null;
                    this.dragonBoss = null;
                    this.birdBoss = null;

                    System.gc();
                    if (MainCanvas.fontScale == 1) {
                        if (MainCanvas.introDone == 1) {
                            startStage(canvas, (byte) 2);
                        } else {
                            canvas.setScreenState((byte) 19);
                        }
                    } else {
                        startStage(canvas, (byte) 2);
                    }
                    return;
                }
                break;



            case 2:
                // Ordinary stages end when the hero's view position passes fixed values. Example:
                // in stage 2, view x above 4400 with view y between 460 and 540.
                if ((getHero().getViewX() > 4400) && (getHero().getViewY() > 460)
                        && (getHero().getViewY() < 540)) {
                    startStage(canvas, (byte) 3);
                    return;
                }


                break;
            case 3:
                if ((getHero().getViewX() > 3880) && (getHero().getViewY() > 700)) {
                    startStage(canvas, (byte) 4);
                    return;
                }

                break;
            case 4:
                if (!tortoiseEventDone) {
                    tortoiseEventDone = true;
                    canvas.runScript("/d6.sbin");
                }

                // A boss in state 1 grants its reward once, through the static defeated flag. This
                // needs tortoiseBoss, which this stage's spawn table creates.
                if ((this.tortoiseBoss.state == 1) &&
                        (!tortoiseDefeated)) {
                    tortoiseDefeated = true;
                    String equipTitle55 = "战神护身符";
                    canvas.grantItem(new Item(equipTitle55, 3, (byte) 3, (byte) 0, (byte) 1, 4, 2, 0, 0, 0, ""),
                            new StringBuffer().append("击败玄武,获得：").append(equipTitle55).toString());
                }
                // After the boss is beaten, the stage ends when the hero's view x comes within 40
                // pixels of the map width.
                if ((tortoiseDefeated) && (getHero().getViewX() > getWidth() - 40)) {
                    startStage(canvas, (byte) 5);

                    return;
                }

                break;
            case 5:
                if ((getHero().getViewX() > 2360) && (getHero().getViewY() > 440)) {
                    startStage(canvas, (byte) 6);
                    return;
                }

                break;
            case 6:
                if ((getHero().getViewX() > 2420) && (getHero().getViewY() > 660)) {
                    startStage(canvas, (byte) 7);
                    return;
                }
                break;
            case 7:
                if ((getHero().getViewX() > 2240) && (getHero().getViewY() > 660)) {
                    startStage(canvas, (byte) 8);
                    return;
                }
                break;
            case 8:
                if ((getHero().getViewX() > 2160) && (getHero().getViewY() > 400)) {
                    startStage(canvas, (byte) 9);
                    return;
                }
                break;
            case 9:
                if (!dragonEventDone) {
                    dragonEventDone = true;
                    canvas.runScript("/d4.sbin");
                }
                // Same pattern as stage 4 for the type-28 boss: script once, reward once when it
                // reaches state 1, then exit near the right edge.
                if ((this.dragonBoss.state == 1) &&
                        (!dragonDefeated)) {
                    dragonDefeated = true;
                    String equipTitle77 = "战神战甲";
                    canvas.grantItem(new Item(equipTitle77, 3, (byte) 1, (byte) 0, (byte) 1, 10, 8, 0, 0, 0, ""),
                            new StringBuffer().append("击败青龙,获得：").append(equipTitle77).toString());
                }
                if ((dragonDefeated) && (getHero().getViewX() > getWidth() - 40)) {
                    startStage(canvas, (byte) 10);
                    return;
                }
                break;
            case 10:
                if ((getHero().getViewX() > 2960) && (getHero().getViewY() > 580)) {
                    startStage(canvas, (byte) 11);
                    return;
                }
                break;
            case 11:
                if ((getHero().getViewX() > 2960) && (getHero().getViewY() > 280)) {
                    startStage(canvas, (byte) 12);
                    return;
                }
                break;
            case 12:
                if (!tigerEventDone) {
                    tigerEventDone = true;
                    canvas.runScript("/d5.sbin");
                }
                // Same pattern for the type-5 boss.
                if ((this.tigerBoss.state == 1) &&
                        (!tigerDefeated)) {
                    tigerDefeated = true;
                    String equipTitle99 = "战神战靴";
                    canvas.grantItem(new Item(equipTitle99, 3, (byte) 2, (byte) 0, (byte) 1, 5, 6, 0, 0, 0, ""),
                            new StringBuffer().append("击败白虎,获得：").append(equipTitle99).toString());
                }
                if ((tigerDefeated) && (getHero().getViewX() > getWidth() - 40)) {
                    startStage(canvas, (byte) 13);
                    return;
                }
                break;
            case 13:
                if ((getHero().getViewX() > 2560) && (getHero().getViewY() > 420)) {
                    startStage(canvas, (byte) 14);
                    return;
                }
                break;
            case 14:
                if ((getHero().getViewX() > 2380) && (getHero().getViewY() > 380)) {
                    startStage(canvas, (byte) 15);
                    return;
                }
                break;
            case 15:
                if (!birdEventDone) {
                    birdEventDone = true;
                    canvas.runScript("/d7.sbin");
                }
                // Same pattern for the type-29 boss.
                if ((this.birdBoss.state == 1) &&
                        (!birdDefeated)) {
                    birdDefeated = true;
                    String equipTitle = "龙泉古剑";
                    canvas.grantItem(new Item(equipTitle, 3, (byte) 0, (byte) 0, (byte) 1, 60, 6, 0, 0, 0, ""),
                            new StringBuffer().append("击败朱雀,获得：").append(equipTitle).toString());
                }
                if ((birdDefeated) && (getHero().getViewX() > getWidth() - 40)) {
                    startStage(canvas, (byte) 16);
                    return;
                }
                break;
            case 16:
                // The ending starts only when all four bosses are in state 1. It loads a resource
                // into the session and sets screen state 8.
                if ((this.tigerBoss.state == 1) && (this.tortoiseBoss.state == 1) &&
                        (this.dragonBoss.state == 1) && (this.birdBoss.state == 1) &&
                        (!finalEventDone)) {
                    finalEventDone = true;
                    MainCanvas.session.loadRes("17.res");
                    MainCanvas.session.release();
                    canvas.setScreenState((byte) 8);
                }

                // When the screen is no longer state 8, the canvas moves to screen state 18.
                if ((finalEventDone) && (MainCanvas.screenState != 8)) {
                    canvas.setScreenState((byte) 18);
                    return;
                }
                break;
        }

        // A hero in state 1 that has reached the last frame of its animation sends the canvas to
        // screen state 12.
        if (getHero().getState() == 1 && getHero().getFrameIndex() >= getHero().getFrameCount() - 1) {
            canvas.setScreenState((byte) 12);
            return;
        }

        for (int i = 0; i < allSprites.size(); i++) {
            Actor g = (Actor) allSprites.elementAt(i);
            // Sprites outside the activation window are left inactive. The window is in screen
            // coordinates, which works because scrolling moves sprites with the map.
            if ((g.posX < this.scrollBounds[0]) || (g.posX > this.scrollBounds[1])) {
                continue;
            }

            if ((g.posY < this.scrollBounds[2]) || (g.posY > this.scrollBounds[3])) {
                continue;
            }

            // A sprite entering the window goes to the front if it has priority 1. Otherwise it is
            // inserted at the hero's index, just before the hero, so the hero is updated after it.
            int g2 = activeSprites.indexOf(g);
            if (g2 < 0) {
                if (g.getPriority() == 1) {
                    activeSprites.insertElementAt(g, 0);
                } else {
                    g2 = activeSprites.indexOf(getHero());
                    activeSprites.insertElementAt(g, g2);
                }
            }
            // A sprite in state 9 is dropped from allSprites. If it is still in activeSprites, the
            // loop below removes it.
            if (g.getState() == 9) {
                allSprites.removeElementAt(i);
            }
        }

        // Each active sprite is updated, then removed once it is outside the window or in state 9.
        // The hero and sprites with combatPhase 50 or more are never removed here.
        for (int j = 0; j < activeSprites.size(); j++) {
            Actor g = (Actor) activeSprites.elementAt(j);
            g.update(canvas);
            if (g.posX < this.scrollBounds[0] || g.posX > this.scrollBounds[1]
                    || g.posY < this.scrollBounds[2] || g.posY > this.scrollBounds[3]
                    || g.getState() == 9)
                if (!g.equals(getHero()) && g.combatPhase < 50) {
                    activeSprites.removeElementAt(j);
                }
        }
        // The camera moves after all sprites have updated, so it follows the hero's position from
        // this tick.
        followHero(32);
    }

    /**
     * Writes inventorySlots[1] to record 4 as a count byte followed by the items. writeByte keeps
     * only the low 8 bits of the size, and loadArmor reads it back as a signed byte.
     */
    public void saveArmor() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(stream);

        try {


            dos.writeByte(this.playerData.inventorySlots[1].size());

            for (int i = 0; i < this.playerData.inventorySlots[1].size(); i++) {
                writeRecord(dos, (Item) this.playerData.inventorySlots[1].elementAt(i));
            }

            MainCanvas.writeRecord(4, stream.toByteArray());


            dos.close();
            stream.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Record numbers: 2 is equipment, 3 to 7 are inventorySlots[0] to [4], 9 is inventory. They must
     * stay paired with the load methods.
     */
    public void saveAll() {
        // Seven item records are written here; savePlayerData writes record 1 separately, and
        // startStage calls both.
        saveEquipment();
        saveArmor();
        saveJewels();
        saveConsumables();
        saveBoots();
        saveAmulets();
        saveWeapons();
    }

    /**
     * Writes one item per equipment slot to record 2, with no count, and a single 0 byte for each
     * empty slot. The bytes are taken before the close, so a failed close is only printed and the
     * record is still written.
     */
    public void saveEquipment() {
        byte[] data = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(stream);
        for (int i = 0; i < this.playerData.equipmentSlots.length; i++) {
            writeRecord(dos, this.playerData.equipmentSlots[i]);
        }
        data = stream.toByteArray();
        try {
            dos.close();
            stream.close();
        } catch (IOException err) {
            err.printStackTrace();
        }
        MainCanvas.writeRecord(2, data);
    }

    /**
     * Writes inventorySlots[4] to record 7 as a count byte followed by the items.
     */
    public void saveJewels() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(stream);

        try {


            dos.writeByte(this.playerData.inventorySlots[4].size());

            for (int i = 0; i < this.playerData.inventorySlots[4].size(); i++) {
                writeRecord(dos, (Item) this.playerData.inventorySlots[4].elementAt(i));
            }

            MainCanvas.writeRecord(7, stream.toByteArray());


            dos.close();
            stream.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the inventory to record 9 as a count byte followed by the items, in the order its
     * enumeration yields them. loadConsumables passes them back through addItem in that same
     * order.
     */
    public void saveConsumables() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(stream);

        try {


            dos.writeByte(this.playerData.inventory.size());

            int i = 0;
            for (Enumeration e = this.playerData.inventory.elements(); e.hasMoreElements(); i++) {
                Item item = (Item) e.nextElement();
                writeRecord(dos, item);
            }

            MainCanvas.writeRecord(9, stream.toByteArray());


            dos.close();
            stream.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes inventorySlots[3] to record 6 as a count byte followed by the items.
     */
    public void saveAmulets() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(stream);

        try {


            dos.writeByte(this.playerData.inventorySlots[3].size());

            for (int i = 0; i < this.playerData.inventorySlots[3].size(); i++) {
                writeRecord(dos, (Item) this.playerData.inventorySlots[3].elementAt(i));
            }

            MainCanvas.writeRecord(6, stream.toByteArray());


            dos.close();
            stream.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes inventorySlots[2] to record 5 as a count byte followed by the items.
     */
    public void saveBoots() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(stream);

        try {


            dos.writeByte(this.playerData.inventorySlots[2].size());

            for (int i = 0; i < this.playerData.inventorySlots[2].size(); i++) {
                writeRecord(dos, (Item) this.playerData.inventorySlots[2].elementAt(i));
            }

            MainCanvas.writeRecord(5, stream.toByteArray());


            dos.close();
            stream.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes inventorySlots[0] to record 3 as a count byte followed by the items.
     */
    public void saveWeapons() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(stream);

        try {


            dos.writeByte(this.playerData.inventorySlots[0].size());

            for (int i = 0; i < this.playerData.inventorySlots[0].size(); i++) {
                writeRecord(dos, (Item) this.playerData.inventorySlots[0].elementAt(i));
            }

            MainCanvas.writeRecord(3, stream.toByteArray());


            dos.close();
            stream.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
