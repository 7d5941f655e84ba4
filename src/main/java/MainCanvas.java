/*
 * Runs the whole game on one canvas: the byte screenState selects what paint draws, what run
 * advances and which handler a key press reaches. The loop feeds itself: paint queues run through
 * callSerially, run advances the current state by one step, sleeps for the frame delay and calls
 * repaint, which paints again. setScreenState moves between screens and also resets the fields
 * each target state expects, such as the loading step, transition counters and animation offsets.
 * Saved data lives in one record store that readRecord and writeRecord open on demand and that
 * callers close after each batch. In state 20, run drains a queue of SmsTask objects one task at a
 * time.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import script.CoreLibrary;
import script.ScriptParser;
import script.ScriptRunner;
import script.StandardLibrary;

public class MainCanvas extends BaseCanvas implements Runnable {
    /**
     * Captured on the first paint call and not replaced afterwards.
     */
    static Graphics screenGraphics;
    /**
     * Negative values are device key codes for the arrows, select and soft keys; 35 and 42 are the
     * character codes of '#' and '*'.
     */
    public static final byte KEY_SCROLL_DOWN = -2;
    public static final byte KEY_FIRE = -5;
    public static final byte KEY_LEFT = -3;
    public static final byte KEY_POUND = 35;
    public static final byte KEY_MENU = -8;
    public static final byte KEY_RIGHT = -4;
    public static final byte KEY_SOFT_LEFT = -6;
    public static final byte KEY_SOFT_RIGHT = -7;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_SCROLL_UP = -1;
    /**
     * Maps each title-menu position to its row in the font_menu image.
     */
    static byte[][] buttonMap;
    public static int screenTick;
    /**
     * Pixel pitch of the transition stripes and their full width. It is also the number of frames
     * a transition takes, since the counter moves one pixel per frame.
     */
    int transitionStep;
    public static byte fontScale;
    /**
     * State values are compared against screenState in paint, run and the key handlers. STATE_HELP
     * and STATE_OPTIONS share the value 2, so both select the help screen.
     */
    public static final byte STATE_HELP = 2;
    public static final byte STATE_DIALOG = 8;
    public static final byte STATE_GAME_OVER = 10;
    public static final byte STATE_PAUSE = 4;
    public static final byte STATE_CHARACTER_MENU = 7;
    public static final byte STATE_PROLOGUE = 15;
    public static final byte STATE_END = 18;
    public static final byte STATE_SCENE = 14;
    public static final byte STATE_RESULT = 17;
    public static final byte STATE_OPTIONS = 2;
    public static final byte STATE_LOADING = 6;
    public static final byte STATE_START = 0;
    public static final byte STATE_INTRO = 5;
    public static final byte STATE_MENU = 1;
    public static final byte STATE_CONFIRM = 16;
    public static final byte STATE_CREDITS = 19;
    public static final byte STATE_GAME = 3;
    public static final byte STATE_DEATH = 12;
    public static final byte STATE_RETRY = 13;
    public static final byte STATE_SMS = 20;
    public static final byte STATE_TRANSITION = 11;
    public static final byte STATE_SOUND_PROMPT = 9;
    /**
     * These start at 176x208 and are replaced by the canvas size on the first paint; layout drawn
     * before that uses the defaults.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Labels of the in-game menu. drawMenu rewrites entry 1 on every call to show the current
     * sound setting.
     */
    static String[] menuItems;
    /**
     * Chooses where the right soft key leaves the help screen: the title (state 1) when true, the
     * character menu (state 7) when false.
     */
    boolean helpFromTitle;
    /**
     * While true, the game state draws the sliding log popup over the world. It clears itself
     * after the popup has been shown for about 30 frames.
     */
    public static boolean logVisible;
    /**
     * Read by drawMenu for the label and toggled by the in-game menu. The sound prompt at startup
     * sets it directly.
     */
    static boolean soundOn;
    /**
     * Set when quitting from the title and cleared by showNotify. While it is set, run does
     * nothing and requests no repaint, so the loop stops.
     */
    private boolean stopped = false;
    /**
     * Guards the one-time capture of the Graphics object and the screen size in paint.
     */
    boolean initialized;
    public static final Font largeFont;
    static GameSession session;
    public static Form logForm;
    /**
     * The anim*, bar*, title, scroll and frameTick fields are shared by the prologue, the result
     * popup and the log popup. setScreenState(15), setScreenState(17) and resetLogAnimation zero
     * them before each use.
     */
    int animOffsetY;
    int animX;
    int animStartX;
    int animHeight;
    int animFillHeight;
    public static final Font smallFont;
    /**
     * Target frame length in milliseconds used by run.
     */
    private byte frameDelayMs = 50;
    int barWidth;
    int barHalfWidth;
    int barTop;
    /**
     * Created at loading step 99. Handlers for states 3 and 7 dereference it, so those states must
     * only be reached after loading.
     */
    private CharacterMenu characterMenu;

    /**
     * Cursor in the in-game menu.
     */
    static int menuSelection;
    static int initialSceneId;

    /**
     * Current screen; selects what paint() draws and how keys are handled.
     */
    static byte screenState;

    /**
     * Cursor in the title menu; index into buttonMap[0].
     */
    private int subState;
    Image imageIcon;
    Image imageFrame;
    static Image digitImage;
    static Image imageBanner;
    /**
     * bloodImage and bbImage are loaded in the constructor. drawStatusBar skips drawing when
     * bbImage failed to load.
     */
    Image bloodImage;
    Image titleImage1;
    Image titleImage2;
    Image titleImage3;
    Image titleImage4;
    Image imageSpare;
    Image dragonImage;
    static Image barImage;
    Image menuImage;
    static Image fontMenuImage;
    Image dyImage;
    Image sjImage;
    Image roleImage;
    Image roleBgImage;
    Image bbImage;
    /**
     * Becomes 1 once three messages have been sent in state 20. paint for state 20 shows progress
     * only while it is 0.
     */
    static byte introDone;
    /**
     * Held-key flags indexed so that digit keys map to their digit, arrows to the matching keypad
     * digit (2, 4, 6, 8), select to 10, the left soft key to 11, the right soft key to 12, '*' to
     * 13 and '#' to 14.
     */
    static boolean[] keysPressed;
    Sprite comboSprite;
    /**
     * Progress of the staged loader in run. Values run 0..15, then jump to 98, 99 and 100; paint
     * scales the value to a 60-pixel bar.
     */
    static byte loadStep;
    GameWorld game;
    /**
     * Number of equal-height rows in the font_menu image. drawSelectBar divides the image height
     * by it to cut out one label.
     */
    static byte frameCount;
    static SoundPlayer soundPlayer;
    /**
     * textHeight is the wrapped height of the state-19 text, recomputed each frame. textScroll is
     * its upward scroll offset in pixels, at most 0.
     */
    public short textHeight;
    public short textScroll;
    /**
     * Stays null while closed. readRecord and writeRecord open it on demand, and closeRecordStore
     * sets it back to null.
     */
    static RecordStore recordStore;
    static ScriptRunner scriptRunner = null;
    /**
     * Transition type for state 11: 0 shrinks stripes, 1 grows squares. setScreenState(11) chooses
     * the counter's start value from it.
     */
    byte transitionIndex;
    /**
     * Number of stripe columns, 1 + screenWidth / transitionStep. For example 1 + 176 / 20 = 9
     * columns, covering 180 pixels.
     */
    int stripeCount;
    int transitionCounter;
    private static final byte DEFAULT_SPEED = 3;
    /**
     * Count of queue tasks that reported success in state 20; the progress text shows it.
     */
    static byte smsSent;
    private long frameStart;
    /**
     * Name of the single record store used for all saved data.
     */
    static String recordName;
    /**
     * Vertical offset of the scrolling prologue text. It drops by 2 each frame from 0.
     */
    int scrollOffset;
    /**
     * Makes the one-time startup work in state 9 run only on the first frame.
     */
    boolean audioLoaded;
    Thread gameThread = null;
    /**
     * Multipurpose frame counter. It drives the title blink, the prologue phases and how long
     * popups stay up, and every state that uses it resets it on entry.
     */
    int frameTick;
    int pendingCount;
    /**
     * Stage-0 tutorial clock, advanced once per drawn game frame. It gates the hint sequence and,
     * below 391, blocks hero input on stage 0.
     */
    int timer;
    /**
     * FIFO of SmsTask objects. run processes only the head and removes it once it succeeds or
     * fails.
     */
    static Vector smsQueue;
    /**
     * Wrapped lines of the current log or result popup, filled by showLog and grantItem.
     */
    static Vector logLines;
    /**
     * Wrapped lines shared by the help screen and the prologue. Each of them clears and refills
     * the vector on entry, so they cannot both be shown at once.
     */
    Vector textLines;
    int titleX;
    int whiteX;
    int zhuX;
    int lookX;
    int blueY;
    int whiteY;
    int zhuY;
    int bottomY;
    /**
     * Vertical offset passed to the help screen as its start y, kept between -maxScroll and 0 by
     * handleHelpKey.
     */
    int helpScroll;

    static {
        session = null;
        smsQueue = new Vector<>(3);
        smsSent = 0;
        introDone = 0;
        screenGraphics = null;
        screenTick = 0;
        fontScale = 1;
        screenWidth = 176;
        screenHeight = 208;
        smallFont = Font.getFont(0, 0, 8);
        largeFont = Font.getFont(0, 0, 16);
        soundOn = false;
        // The program starts in the sound prompt, state 9, whose first frame also prepares the
        // record store.
        screenState = 9;
        logVisible = false;
        // Title position i shows row buttonMap[0][i] of the font_menu image. Position 2 therefore
        // shows row 3 and row 2 is never shown.
        buttonMap = new byte[][]{{0, 1, 3, 4, 5}};
        frameCount = 6;
        logLines = new Vector<>(4);
        // One flag for each of the 15 indices listed on keysPressed.
        keysPressed = new boolean[15];
        loadStep = 0;
        digitImage = null;
        barImage = null;
        imageBanner = null;
        fontMenuImage = null;
        recordName = "3";
        logForm = new Form("log");
        menuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
        menuSelection = 0;
        initialSceneId = 1;
        recordStore = null;
    }

    /**
     * Loads the combo sprite first, then the status-bar images. loadImages starts the game thread,
     * so run may execute before the constructor returns.
     */
    public MainCanvas() {
        comboSprite = new Sprite("/lj.bin", Util.loadImage("/lj.png"));
        subState = 0;
        audioLoaded = false;
        textLines = new Vector<>(16);
        helpFromTitle = true;
        game = null;
        initialized = false;
        imageSpare = null;
        dragonImage = null;
        roleImage = null;
        roleBgImage = null;
        menuImage = null;
        dyImage = null;
        sjImage = null;
        titleImage1 = null;
        titleImage2 = null;
        titleImage3 = null;
        titleImage4 = null;
        frameTick = 0;
        pendingCount = 0;
        timer = 0;
        barHalfWidth = 0;
        barTop = 0;
        bbImage = null;
        bloodImage = null;
        imageIcon = null;
        imageFrame = null;
        characterMenu = null;
        textHeight = 0;
        textScroll = 0;
        // The counter starts at full stripe width, so a shrinking transition begins from a fully
        // covered screen.
        transitionStep = 20;
        transitionCounter = transitionStep;
        stripeCount = 0;
        transitionIndex = 0;
        try {
            // Image loading failures are only printed, and construction continues without the
            // images.
            loadImages();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void clearScreen(final Graphics out) {
        out.setColor(0);
        out.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * The field is cleared only when closing succeeds. After a failure the old handle stays in
     * place and later calls try to close it again.
     */
    public static void closeRecordStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (final RecordStoreException ex) {
                logForm.append("closeMyRecordStore=" + ex.toString());
            }
        }
    }

    /**
     * Draws the text eight times in the border colour, offset one pixel in each direction, then
     * once in the text colour on top to make a one-pixel outline. The font is always switched to
     * smallFont.
     */
    public static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int textColor, final int borderColor, final int anchor) {
        g.setFont(smallFont);
        g.setColor(borderColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Lays out the in-game menu items as a centred column. The sound label in entry 1 is refreshed
     * on every call so it follows soundOn without extra bookkeeping.
     */
    public static void drawMenu(final Graphics g, final int x, final int y) {
        final int height = smallFont.getHeight();
        if (soundOn) {
            MainCanvas.menuItems[1] = "\u6e38\u620f\u97f3\u4e50:\u5f00";
        } else {
            MainCanvas.menuItems[1] = "\u6e38\u620f\u97f3\u4e50:\u5173";
        }
        for (int i = 0; i < MainCanvas.menuItems.length; ++i) {
            int color = 0;
            if (MainCanvas.menuSelection == i) {
                // The selected row is marked by its outline colour; its text colour stays white
                // like the others.
                color = 16702599;
            }
            // Each row is spaced by font height plus 8. For example, with a 12-pixel font the rows
            // sit 20 pixels apart, starting 40 pixels above the screen centre.
            drawOutlinedText(g, MainCanvas.menuItems[i], MainCanvas.screenWidth >> 1, (MainCanvas.screenHeight >> 1) - 40 + i * (height + 8), 16777215, color, 17);
        }
    }

    /**
     * Draws the world, then the active actors, the combo counter and the status bar, then runs the
     * stage-0 tutorial. Every state that shows the game behind an overlay calls this, so the
     * tutorial timer advances in those states too.
     */
    private void drawGameScreen(final Graphics g) {
        // When the player state is 54 the world is replaced by black, but actors, combo and status
        // bar are still drawn over it.
        if (game.playerData.getState() == 54) {
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        } else {
            game.paint(g);
        }
        drawActors(g, GameWorld.activeSprites);
        // The combo counter appears from 4 hits on. Digits are 14x20 cells cut from digitImage at
        // x = digit * 14.
        if (game.playerData.comboHits > 3) {
            comboSprite.paint(g);
            if (game.playerData.comboHits >= 10) {
                // For 27 hits, tens = 2 is cut at source x 28 and drawn at posX - 4, and 7 is cut
                // at source x 98 and drawn at posX + 12. Counts of 100 or more would need a tens
                // digit above 9.
                final int tens = game.playerData.comboHits / 10;
                drawClippedImage(g, comboSprite.getPosX() - 4, comboSprite.getPosY() - 26, MainCanvas.digitImage, 14, 20, tens * 14, 0);
                drawClippedImage(g, comboSprite.getPosX() + 12, comboSprite.getPosY() - 26, MainCanvas.digitImage, 14, 20, game.playerData.comboHits % 10 * 14, 0);
            } else {
                drawClippedImage(g, comboSprite.getPosX() + 12, comboSprite.getPosY() - 26, MainCanvas.digitImage, 14, 20, game.playerData.comboHits * 14, 0);
            }
        }
        drawStatusBar(g, 4, 7);
        // Tutorial hints on the first stage, paced by the timer.
        switch (GameWorld.stageId) {
            // Stage 0 is the tutorial. The checks below show one hint at a time, each waiting for
            // the previous flag and a higher timer value.
            case 0: {
                final Actor player = game.getHero();
                // Mana is topped back up to 100 every frame on this stage.
                if (player.getMana() < 100) {
                    player.setMana(100);
                }
                // Once past 1000 the timer wraps to 500, so it never drops back below the 390
                // threshold that unlocks hero input.
                if (this.timer++ > 1000) {
                    this.timer = 500;
                }
                // First hint, shown once when the stage opens. The applyMove argument equals the
                // key code of digit '2'.
                if (!GameWorld.introSeen) {
                    GameWorld.introSeen = true;
                    showLog("\u5de6\u53f3\u952e\u62164\uff0c6\u952e\u79fb\u52a8\n\u4e0a\u952e\u62162\u952e\u8df3\u8dc3");
                    game.playerData.applyMove(50);
                }
                // Near the left edge during the first 50 frames, the player is pushed with move 54
                // and hints are drawn left, right and above the hero.
                if (player.getViewX() < 100 && this.timer < 50) {
                    game.playerData.applyMove(54);
                    final int halfWidth = player.hitbox[2] >> 1;
                    drawKeyHint(g, 4, player.getPosX() - halfWidth - 30, player.getPosY() - (player.hitbox[3] >> 1) - 20);
                    drawKeyHint(g, 6, player.getPosX() + halfWidth + 10, player.getPosY() - (player.hitbox[3] >> 1) - 20);
                    drawKeyHint(g, 2, player.getPosX() - 10, player.getPosY() - player.hitbox[3] - 40);
                    break;
                }
                // Each later hint clamps the timer back to its own threshold, here 80. The next
                // hint therefore counts from that point instead of from a larger drifted value.
                if (GameWorld.introSeen && !GameWorld.hintSeen && this.timer > 80) {
                    GameWorld.hintSeen = true;
                    this.timer = 80;
                    showLog("\u786e\u5b9a\u952e\u62165\u952e\u653b\u51fb");
                    game.playerData.applyMove(53);
                    break;
                }
                // This hint also waits until the hero has walked past view x 220. Until then each
                // frame stops here while the timer keeps growing.
                if (GameWorld.hintSeen && !GameWorld.tutorialSeen && this.timer > 110) {
                    if (player.getViewX() > 220) {
                        GameWorld.tutorialSeen = true;
                        this.timer = 110;
                        showLog("\u4e0b\u952e\u62168\u952e\u6ed1\u94f2\u653b\u51fb\n\u4e5f\u53ef\u7528\u6765\u8eb2\u907f\u653b\u51fb\u548c\u901a\u8fc7\u72ed\u7a84\u5730\u5f62");
                        game.playerData.applyMove(56);
                    }
                    break;
                }
                // This step applies two moves, 52 and 55, the codes of digits '4' and '7'.
                if (!GameWorld.comboHintSeen && GameWorld.tutorialSeen && this.timer > 180) {
                    GameWorld.comboHintSeen = true;
                    this.timer = 180;
                    showLog("7\u952e\uff1a\u4f7f\u7528\u8fde\u7eed\u6280\u201c\u4e7e\u5764\u65e0\u6781\u201d");
                    game.playerData.applyMove(52);
                    game.playerData.applyMove(55);
                    break;
                }
                // Last hint. The timer is not clamped here, so it runs on until it wraps.
                if (GameWorld.comboHintSeen && !GameWorld.ultimateHintSeen && this.timer > 250) {
                    GameWorld.ultimateHintSeen = true;
                    showLog("9\u952e\uff1a\u53d1\u52a8\u7ec8\u7ed3\u6280\u201c\u82cd\u9f99\u7834\u201d");
                    game.playerData.applyMove(57);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The wrapped help text is cached in textLines and rebuilt only when the vector is empty;
     * setScreenState(2) empties it on entry. Lines are centred and stacked from startY, which is
     * helpScroll.
     */
    private void drawHelpScreen(final Graphics g, final int startY) {
        CharacterMenu.drawBox(g, 16702599, 16710719, 5646851, 0, 0, screenWidth, screenHeight);
        g.setFont(smallFont);
        g.setColor(0);
        if (this.textLines.size() == 0) {
            Util.splitText("\n\u64cd\u4f5c\u8bf4\u660e\uff1a\n\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\n\u65b9\u5411\u5de6\u3001\u6570\u5b57\u952e4\uff1a\n\u5411\u5de6\u79fb\u52a8\n\u65b9\u5411\u952e\u53f3\u3001\u6570\u5b57\u952e6\uff1a\n\u5411\u53f3\u79fb\u52a8\n\u65b9\u5411\u952e\u4e0a\u3001\u6570\u5b57\u952e2\uff1a\n\u8df3\u8dc3\n\u65b9\u5411\u952e\u4e0b\u3001\u6570\u5b57\u952e8\uff1a\n\u6ed1\u94f2\uff08\u53ef\u8eb2\u907f\u8fdc\u7a0b\u653b\u51fb\u548c\u901a\u8fc7\u72ed\u7a84\u5730\u5f62\uff09\n\u6570\u5b57\u952e1\u30013\uff1a\n\u659c\u8df3\n\u4e2d\u95f4\u952e\u3001\u6570\u5b57\u952e5\uff1a\n\u653b\u51fb\n\u6570\u5b57\u952e7:\n\u53d1\u52a8\u8fde\u7eed\u6280\u201c\u4e7e\u5764\u65e0\u6781\u201d\n\u6570\u5b57\u952e9:\n\u53d1\u52a8\u7ec8\u6781\u5251\u6280\u201c\u82cd\u9f99\u7834\u201d", this.textLines, screenWidth - 4, smallFont);
        }
        for (int i = 0; i < this.textLines.size(); i++) {
            final String line = (String) this.textLines.elementAt(i);
            // startY is 0 or negative, so scrolling moves the whole block upward and lines above
            // the top are simply off-screen.
            g.drawString(line, screenWidth / 2 - smallFont.stringWidth(line) / 2, startY + i * smallFont.getHeight(), 0);
        }
        final String back = "\u8fd4\u56de";
        CharacterMenu.drawLabel(g, back, screenWidth - smallFont.stringWidth(back), screenHeight - smallFont.getHeight());
    }

    public void drawKeyHint(final Graphics g, final int key, final int x, final int y) {
    }

    /**
     * Paints the animated title backdrop. Its five images are loaded on first use, and the title
     * key handler releases them so they reload on the next visit.
     */
    private void drawTitleBackground(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Reload is keyed on dragonImage alone, so clearing dragonImage makes all five images load
        // again.
        if (dragonImage == null) {
            try {
                dragonImage = Image.createImage("/dragon.png");
                roleImage = Image.createImage("/role.png");
                roleBgImage = Image.createImage("/rolebg.png");
                dyImage = Image.createImage("/dy.png");
                sjImage = Image.createImage("/sj.png");
            } catch (IOException ex) {
            }
        }
        if (dragonImage != null) {
            // The shift binds after the subtraction, so x = (screenWidth - imageWidth) / 2. The
            // role images reuse the dragon width for this centring.
            g.drawImage(dragonImage, MainCanvas.screenWidth - dragonImage.getWidth() >> 1, 0, 20);
            g.drawImage(roleImage, MainCanvas.screenWidth - dragonImage.getWidth() >> 1, MainCanvas.screenHeight - roleImage.getHeight(), 20);
            // Blink cycle: frameTick counts 1..9. The role overlay is drawn on values 5 to 9 and
            // the counter resets at 9, so the overlay shows on 5 frames out of every 9.
            if (frameTick++ > 1000) {
                frameTick = 0;
            }
            if (frameTick > 4) {
                g.drawImage(roleBgImage, MainCanvas.screenWidth - dragonImage.getWidth() >> 1, MainCanvas.screenHeight - roleBgImage.getHeight(), 20);
                if (frameTick > 8) {
                    frameTick = 0;
                }
            }
            // Vertical centring, (screenHeight - height) / 2, again because the shift binds last.
            g.drawImage(dyImage, 0, MainCanvas.screenHeight - dyImage.getHeight() >> 1, 20);
            g.drawImage(sjImage, MainCanvas.screenWidth - sjImage.getWidth(), MainCanvas.screenHeight - sjImage.getHeight(), 20);
        }
    }

    /**
     * Draws the title backdrop, then the menu bar at startY. The bar images load lazily and are
     * skipped entirely if loading failed.
     */
    private void drawMenuScreen(final Graphics g, final int startY) {
        this.drawTitleBackground(g);
        if (fontMenuImage == null) {
            try {
                fontMenuImage = Image.createImage("/font_menu.png");
                barImage = Image.createImage("/bar.png");
                menuImage = Image.createImage("/menua.png");
            } catch (IOException ex) {
            }
        }
        if (fontMenuImage != null) {
            this.drawSelectBar(g, screenWidth - barImage.getWidth() >> 1, startY, this.subState);
        }
    }

    /**
     * Draws the bar centred at x. One label row from font_menu is cut out through buttonMap, then
     * the arrow image is drawn near the left end and again near the right end with transform 2.
     */
    public final void drawSelectBar(final Graphics g, final int x, final int y, final int index) {
        g.drawImage(barImage, x, y, 20);
        final byte row = buttonMap[0][index];
        // Row height = image height / frameCount. For example, with a 120-pixel image each row is
        // 20 pixels, so index 2 maps to row 3 and source y 60.
        drawClippedImage(g, x + (barImage.getWidth() - fontMenuImage.getWidth() >> 1), y + 6, fontMenuImage, fontMenuImage.getWidth(), fontMenuImage.getHeight() / frameCount, 0, row * (fontMenuImage.getHeight() / frameCount));
        final int arrowY = y + (barImage.getHeight() - menuImage.getHeight() >> 1);
        Sprite.drawRegion(g, menuImage, 0, 0, menuImage.getWidth(), menuImage.getHeight(), 0, x + 4, arrowY, 4 | 16);
        Sprite.drawRegion(g, menuImage, 0, 0, menuImage.getWidth(), menuImage.getHeight(), 2, x + barImage.getWidth() - menuImage.getWidth() - 4, arrowY, 4 | 16);
    }

    /**
     * Draws up to three 14x20 digits from digitImage. For 123 it draws 1, 2 and 3 at x, x+14 and
     * x+28. A single digit is drawn at x+14, right-aligned within a two-digit slot.
     */
    public static void drawNumber(final Graphics g, final int value, final int x, final int y) {
        int digitWidth = 14;
        if (value >= 100) {
            final int hundreds = value / 100;
            final int tens = value % 100 / 10;
            drawClippedImage(g, x, y, MainCanvas.digitImage, 14, 20, hundreds * digitWidth, 0);
            drawClippedImage(g, x + digitWidth, y, MainCanvas.digitImage, 14, 20, tens * digitWidth, 0);
            drawClippedImage(g, x + digitWidth * 2, y, MainCanvas.digitImage, 14, 20, value % 10 * digitWidth, 0);
        } else if (value >= 10) {
            final int tens = value / 10;
            drawClippedImage(g, x, y, MainCanvas.digitImage, 14, 20, tens * digitWidth, 0);
            drawClippedImage(g, x + digitWidth, y, MainCanvas.digitImage, 14, 20, value % 10 * digitWidth, 0);
        } else {
            drawClippedImage(g, x + digitWidth, y, MainCanvas.digitImage, digitWidth, 20, value * digitWidth, 0);
        }
    }

    /**
     * Draws the frame image, then the health and mana bars. They come from the top and bottom
     * halves of bloodImage, cropped in width to the current/maximum ratio.
     */
    public void drawStatusBar(final Graphics g, final int x, final int y) {
        if (game.playerData != null && bbImage != null) {
            g.drawImage(bbImage, 0, 0, 20);
            final int barHeight = bloodImage.getHeight() >> 1;
            // Bar width = health * imageWidth / maxHealth. For example, 50 of 100 on an 80-pixel
            // image gives 40 pixels.
            drawClippedImage(g, x + 54, y + 8, bloodImage, this.game.playerData.getHealth() * bloodImage.getWidth() / this.game.playerData.getMaxHealth(), barHeight, 0, 0);
            drawClippedImage(g, x + 54, y + 8 + barHeight, bloodImage, this.game.playerData.getMana() * bloodImage.getWidth() / this.game.playerData.getMaxMana(), barHeight, 0, barHeight);
        }
    }

    /**
     * Shows the width x height region of image starting at (offsetX, offsetY) at screen position
     * (x, y). It clips to the target rectangle and shifts the image back by the offset. The clip
     * is then reset to the full screen, not to the caller's previous clip.
     */
    public static void drawClippedImage(final Graphics g, final int x, final int y, final Image image, final int width, final int height, final int offsetX, final int offsetY) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - offsetX, y - offsetY, 0x10 | 0x4);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Paints the actors in vector order, so later elements appear on top.
     */
    private void drawActors(final Graphics g, final Vector actors) {
        final int size = actors.size();
        for (int i = 0; i < size; i++) {
            ((Actor) actors.elementAt(i)).paint(g);
        }
    }

    /**
     * Screen transition: type 0 shrinks vertical black stripes, type 1 grows
     * black squares; switches to nextState when done.
     */
    public void drawTransition(final Graphics g, final byte type, final byte nextState) {
        switch (type) {
            case 0: {
                // Shrinking type: the counter drops one pixel per frame from transitionStep. When
                // it reaches 0, after 20 frames with a step of 20, the state switches.
                if (this.transitionCounter-- < 0) {
                    this.transitionCounter = 0;
                }
                g.setColor(0);
                for (int i = 0; i < this.stripeCount; ++i) {
                    // One black column every transitionStep pixels, each counter pixels wide,
                    // drawn over the game frame painted just before.
                    g.fillRect(this.transitionStep * i, 0, this.transitionCounter, MainCanvas.screenHeight);
                }
                if (this.transitionCounter == 0) {
                    this.transitionIndex = 0;
                    this.setScreenState(nextState);
                }
                break;
            }
            case 1: {
                if (this.transitionCounter++ >= this.transitionStep) {
                    this.transitionCounter = this.transitionStep;
                }
                g.setColor(0);
                // Growing type: a grid of squares, rows = 1 + screenHeight / step. For example 1 +
                // 208 / 20 = 11, each square growing one pixel per frame up to the full step.
                final int rows = 1 + MainCanvas.screenHeight / this.transitionStep;
                for (int k = 0; k < this.stripeCount; ++k) {
                    for (int l = 0; l < rows; ++l) {
                        g.fillRect(this.transitionStep * k, l * this.transitionStep, this.transitionCounter, this.transitionCounter);
                    }
                }
                // Resetting transitionIndex here means the next entry into state 11 shrinks unless
                // a caller sets the index again first.
                if (this.transitionCounter == this.transitionStep) {
                    this.transitionIndex = 0;
                    this.setScreenState(nextState);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Per-frame game update. It asks the sound player for track "1" in a loop on every frame, then
     * lets the world advance the stage with this canvas.
     */
    private void updatePlay() {
        if (this.game != null) {
            MainCanvas.soundPlayer.play("1", true, 1);
            this.game.updateStage(this);
        }
    }

    /**
     * Builds a "label: value" line, putting a fixed text in place of a null value.
     */
    private String formatLine(final String label, final String value) {
        return String.valueOf(label) + ": " + ((value == null) ? "\u4e0d\u652f\u6301" : value) + "\n";
    }

    /**
     * Adds the item to the player and shows the text in the log popup, wrapped 40 pixels narrower
     * than the screen. It closes the record store afterwards. Does nothing before a game exists.
     */
    public void grantItem(final Item item, final String text) {
        if (this.game != null) {
            this.game.playerData.addItemToSlot(item, true);
            MainCanvas.logLines.removeAllElements();
            Util.splitText(text, MainCanvas.logLines, screenWidth - 40, smallFont);
            resetLogAnimation();
            MainCanvas.closeRecordStore();
        }
    }

    public void hideNotify() {
    }

    /**
     * Opens or creates the store. A new, empty store is filled with ten one-byte records so that
     * writeRecord can later overwrite ids 1..10 with setRecord. Returns true for a fresh store and
     * false if it already held records.
     */
    public boolean initRecordStore() {
        boolean ret = true;
        try {
            recordStore = RecordStore.openRecordStore(MainCanvas.recordName, true);
            // If opening throws, ret keeps its initial true and the error only goes to the log
            // form.
            if (recordStore.getNumRecords() == 0) {
                final byte[] data = new byte[1];
                for (int i = 0; i < 10; ++i) {
                    recordStore.addRecord(data, 0, data.length);
                }
                ret = true;
            } else {
                ret = false;
            }
        } catch (RecordStoreException ex) {
            logForm.append(ex.toString());
        }
        // The store is closed in every case, so readRecord and writeRecord later reopen it on
        // demand.
        MainCanvas.closeRecordStore();
        return ret;
    }

    /**
     * Loads the status-bar images, ignoring failures, then starts the first run() on a new thread.
     * After that the loop continues through callSerially from paint.
     */
    private void loadImages() {
        try {
            bbImage = Image.createImage("/bb.png");
            bloodImage = Image.createImage("/blood.png");
        } catch (IOException e) {
        }
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * In the dialog, the right soft key returns straight to play; every other key goes to the
     * session.
     */
    private void handleDialogKey(final int key) {
        switch (key) {
            case KEY_SOFT_RIGHT: {
                MainCanvas.screenState = 3;
                break;
            }
            default: {
                session.handleKey(key);
                break;
            }
        }
    }

    /**
     * On the ending screen only the right soft key acts, returning to the title.
     */
    private void handleEndingKey(final int key) {
        switch (key) {
            case KEY_SOFT_RIGHT: {
                this.setScreenState((byte) 1);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Scrolls the help text three lines per key press, clamped between 0 and -maxScroll. maxScroll
     * is the text height plus two spare lines, minus the screen height.
     */
    private void handleHelpKey(final int key) {
        // For example, 25 lines with a 12-pixel font on a 208-pixel screen give 27 * 12 - 208 =
        // 116. Scrolling down goes 0, -36, -72, -108, then clamps at -116.
        final int maxScroll = (this.textLines.size() + 2) * MainCanvas.smallFont.getHeight() - MainCanvas.screenHeight;
        switch (key) {
            case KEY_SOFT_RIGHT: {
                // Help opened from the title returns to state 1. Help opened from the in-game menu
                // returns to the character menu (state 7).
                if (helpFromTitle) {
                    MainCanvas.screenState = 1;
                    break;
                }
                MainCanvas.screenState = 7;
                break;
            }
            case KEY_SCROLL_DOWN: {
                this.helpScroll = ((this.helpScroll - 3 * MainCanvas.smallFont.getHeight() > -maxScroll) ? (this.helpScroll - 3 * MainCanvas.smallFont.getHeight()) : (-maxScroll));
                break;
            }
            case KEY_SCROLL_UP: {
                this.helpScroll = ((this.helpScroll + 3 * MainCanvas.smallFont.getHeight() < 0) ? (this.helpScroll + 3 * MainCanvas.smallFont.getHeight()) : 0);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * In-game menu keys. Up and down wrap the selection, and select or the left soft key act on
     * the current item.
     */
    public void handleSelectKey(final int key) {
        switch (key) {
            case KEY_SOFT_RIGHT: {
                MainCanvas.screenState = 3;
                break;
            }
            case KEY_SOFT_LEFT:
            case KEY_FIRE: {
                // Item 0 resumes play, item 1 toggles music, item 2 opens help returning here,
                // item 3 leaves to the title.
                switch (MainCanvas.menuSelection) {
                    case 0: {
                        MainCanvas.screenState = 3;
                        CharacterMenu.releaseImages();
                        break;
                    }
                    case 1: {
                        // Turning sound on starts track "1" looping at once; turning it off stops
                        // the player.
                        MainCanvas.soundOn = !MainCanvas.soundOn;
                        if (MainCanvas.soundOn) {
                            MainCanvas.soundPlayer.play("1", true, 1);
                            break;
                        }
                        MainCanvas.soundPlayer.stopPlayer();
                        break;
                    }
                    case 2: {
                        this.helpFromTitle = false;
                        this.setScreenState((byte) 2);
                        break;
                    }
                    // Leaving to the title clears the level and drops the world. Loading later
                    // rebuilds the world in step 2 because game is null, and the title cursor goes
                    // back to its first entry.
                    case 3: {
                        this.game.clearLevel();
                        this.game = null;
                        System.gc();
                        this.subState = 0;
                        MainCanvas.screenState = 1;
                        CharacterMenu.releaseImages();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case KEY_SCROLL_DOWN: {
                // Post-increment wrap: from the last item (3) the cursor goes to 0. The mirrored
                // check below wraps 0 to 3.
                if (MainCanvas.menuSelection++ >= MainCanvas.menuItems.length - 1) {
                    MainCanvas.menuSelection = 0;
                }
                break;
            }
            case KEY_SCROLL_UP: {
                if (MainCanvas.menuSelection-- <= 0) {
                    MainCanvas.menuSelection = MainCanvas.menuItems.length - 1;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Title menu keys. Left and right move the cursor through the five buttonMap entries with
     * wrap-around, and select acts on the cursor position.
     */
    private void handleTitleKey(final int key) {
        switch (key) {
            case KEY_SOFT_LEFT:
            case KEY_FIRE: {
                switch (this.subState) {
                    case 0: {
                        // Starting a game releases the title images and clears both sprite lists
                        // before the next screen loads its own.
                        this.dragonImage = null;
                        this.roleImage = null;
                        this.roleBgImage = null;
                        MainCanvas.fontMenuImage = null;
                        this.menuImage = null;
                        MainCanvas.barImage = null;
                        GameWorld.activeSprites.removeAllElements();
                        GameWorld.allSprites.removeAllElements();
                        GameWorld.stageId = 0;
                        System.gc();
                        // Position 0 starts a new game on stage 0. With no existing save it goes
                        // straight to the prologue; otherwise it first asks to confirm deleting
                        // the save (state 16).
                        if (GameWorld.firstLoad) {
                            this.setScreenState((byte) 15);
                            break;
                        }
                        this.setScreenState((byte) 16);
                        break;
                    }
                    // Position 1 continues. It loads directly (state 6) unless the store was just
                    // created, in which case the prologue plays first.
                    case 1: {
                        this.dragonImage = null;
                        this.roleImage = null;
                        this.roleBgImage = null;
                        this.dyImage = null;
                        this.sjImage = null;
                        MainCanvas.fontMenuImage = null;
                        this.menuImage = null;
                        MainCanvas.barImage = null;
                        GameWorld.activeSprites.removeAllElements();
                        GameWorld.allSprites.removeAllElements();
                        System.gc();
                        if (GameWorld.firstLoad) {
                            this.setScreenState((byte) 15);
                            break;
                        }
                        this.setScreenState((byte) 6);
                        break;
                    }
                    // Opening help from the title sets helpFromTitle, so the right soft key in
                    // help returns to the title.
                    case 2: {
                        this.helpFromTitle = true;
                        this.setScreenState((byte) 2);
                        break;
                    }
                    // Position 4 stops the music, marks the loop stopped so run no longer
                    // reschedules, and quits.
                    case 4: {
                        if (MainCanvas.soundPlayer != null) {
                            MainCanvas.soundPlayer.stopPlayer();
                        }
                        this.stopped = true;
                        MIDlet1.quit();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case KEY_RIGHT: {
                // Post-increment wrap across buttonMap[0]: from 4 the cursor returns to 0.
                if (this.subState++ >= MainCanvas.buttonMap[0].length - 1) {
                    this.subState = 0;
                }
                break;
            }
            case KEY_LEFT: {
                if (this.subState-- <= 0) {
                    this.subState = MainCanvas.buttonMap[0].length - 1;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Confirming deletes the save, recreates an empty store and goes to the prologue; the right
     * soft key backs out to the title.
     */
    private void handleDeleteConfirmKey(final int key) {
        switch (key) {
            case KEY_SOFT_RIGHT: {
                this.setScreenState((byte) 1);
                break;
            }
            case KEY_SOFT_LEFT: {
                try {
                    MainCanvas.closeRecordStore();
                    // The store is closed first so it can be deleted. initRecordStore then returns
                    // true for the fresh store, which marks the next load as a first load.
                    RecordStore.deleteRecordStore(MainCanvas.recordName);
                    GameWorld.firstLoad = this.initRecordStore();
                } catch (RecordStoreNotFoundException ex) {
                    MainCanvas.logForm.append(ex.toString());
                } catch (RecordStoreException ex2) {
                    MainCanvas.logForm.append(ex2.toString());
                }
                this.setScreenState((byte) 15);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Records held keys in keysPressed, then forwards the raw key code to the hero. Digit keys
     * arrive as character codes 48..57, which is why 54 pairs with right and 52 with left.
     */
    private void handleGameKeyPressed(final int key) {
        switch (key) {
            case KEY_SOFT_RIGHT: {
                // The right soft key only sets its flag here; the left soft key also opens the
                // character menu on its first tab.
                keysPressed[12] = true;
                break;
            }
            case KEY_SOFT_LEFT: {
                keysPressed[11] = true;
                this.characterMenu.tabIndex = 0;
                MainCanvas.screenState = 7;
                break;
            }
            case KEY_FIRE: {
                keysPressed[10] = true;
                break;
            }
            case KEY_RIGHT:
            case 54: {
                keysPressed[6] = true;
                break;
            }
            case KEY_LEFT:
            case 52: {
                keysPressed[4] = true;
                break;
            }
            case KEY_SCROLL_DOWN:
            case 56: {
                keysPressed[8] = true;
                break;
            }
            case KEY_SCROLL_UP:
            case 50: {
                keysPressed[2] = true;
                break;
            }
            case KEY_POUND: {
                keysPressed[14] = true;
                break;
            }
            case KEY_STAR: {
                keysPressed[13] = true;
                break;
            }
            case 48: {
                keysPressed[0] = true;
                break;
            }
            case 49: {
                keysPressed[1] = true;
                break;
            }
            case 51: {
                keysPressed[3] = true;
                break;
            }
            case 53: {
                keysPressed[5] = true;
                break;
            }
            case 55: {
                keysPressed[7] = true;
                break;
            }
            case 57: {
                keysPressed[9] = true;
                break;
            }
            default:
                break;
        }
        // On stage 0 the hero ignores input until the tutorial timer passes 390. Other stages
        // forward every key.
        if (game.getHero() != null) {
            if (GameWorld.stageId != 0) {
                game.getHero().applyMove(key);
            } else if (GameWorld.stageId == 0 && timer > 390) {
                game.getHero().applyMove(key);
            }
        }
    }

    /**
     * After death, the right soft key retries (state 13, handled in run). The left soft key drops
     * the level and returns to the title.
     */
    private void handleDeathKey(final int key) {
        switch (key) {
            case KEY_SOFT_RIGHT: {
                this.setScreenState(STATE_RETRY);
                break;
            }
            case KEY_SOFT_LEFT: {
                this.game.clearLevel();
                this.game = null;
                System.gc();
                this.setScreenState(STATE_MENU);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Dispatch is by state value: each screen state has its own key handler.
     */
    public void handleKeyPressed(final int key) {
        switch (screenState) {
            case STATE_MENU: {
                this.handleTitleKey(key);
                break;
            }
            case STATE_HELP: {
                this.handleHelpKey(key);
                break;
            }
            case STATE_GAME: {
                this.handleGameKeyPressed(key);
                break;
            }
            case STATE_CHARACTER_MENU: {
                this.characterMenu.handleKey(key);
                break;
            }
            case STATE_DIALOG: {
                this.handleDialogKey(key);
                break;
            }
            case STATE_SOUND_PROMPT: {
                this.handleSoundKey(key);
                break;
            }
            case STATE_DEATH: {
                this.handleDeathKey(key);
                break;
            }
            case STATE_CONFIRM: {
                this.handleDeleteConfirmKey(key);
                break;
            }
            case STATE_END: {
                this.handleEndingKey(key);
                break;
            }
            // The purchase screen is handled inline. Confirming queues three send tasks and moves
            // to state 20, where run works through them.
            case STATE_CREDITS: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        this.setScreenState((byte) 1);
                        return;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE: {
                        for (int i = 0; i < 3; ++i) {
                            final SmsTask task = new SmsTask();
                            MainCanvas.smsQueue.addElement(task);
                        }
                        this.setScreenState((byte) 20);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clears the held-key flag set on press, using char literals whose values equal the codes in
     * handleGameKeyPressed. During play it also passes the key to the hero's applyJump.
     */
    public void handleKeyReleased(final int key) {
        switch (key) {
            case KEY_SOFT_RIGHT: {
                keysPressed[12] = false;
                break;
            }
            case KEY_SOFT_LEFT: {
                keysPressed[11] = false;
                break;
            }
            case KEY_FIRE: {
                keysPressed[10] = false;
                break;
            }
            case KEY_RIGHT:
            case '6': {
                keysPressed[6] = false;
                break;
            }
            case KEY_LEFT:
            case '4': {
                keysPressed[4] = false;
                break;
            }
            case KEY_SCROLL_DOWN:
            case '8': {
                keysPressed[8] = false;
                break;
            }
            case KEY_SCROLL_UP:
            case '2': {
                keysPressed[2] = false;
                break;
            }
            case KEY_POUND: {
                keysPressed[14] = false;
                break;
            }
            case KEY_STAR: {
                keysPressed[13] = false;
                break;
            }
            case '0': {
                keysPressed[0] = false;
                break;
            }
            case '1': {
                keysPressed[1] = false;
                break;
            }
            case '3': {
                keysPressed[3] = false;
                break;
            }
            case '5': {
                keysPressed[5] = false;
                break;
            }
            case '7': {
                keysPressed[7] = false;
                break;
            }
            case '9': {
                keysPressed[9] = false;
                break;
            }
            default:
                break;
        }
        switch (MainCanvas.screenState) {
            case 3: {
                if (this.game.getHero() != null) {
                    this.game.getHero().applyJump(key);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The startup prompt: the left soft key turns sound on and the right turns it off, and both go
     * to the title.
     */
    private void handleSoundKey(final int key) {
        switch (key) {
            case KEY_SOFT_RIGHT: {
                soundOn = false;
                this.setScreenState((byte) 1);
                break;
            }
            case KEY_SOFT_LEFT: {
                soundOn = true;
                this.setScreenState((byte) 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the script at path into the shared runner, then runs its "main" block if the script
     * defines one.
     */
    public void runScript(final String path) {
        this.loadScript(path);
        final Object block = MainCanvas.scriptRunner.registry.lookup("main");
        if (block != null) {
            MainCanvas.scriptRunner.execute(block);
        }
    }

    /**
     * Parses the resource with the runner's registry and loads the result. The stream is closed
     * only when no exception occurred.
     */
    public void loadScript(final String path) {
        final InputStream in = this.getClass().getResourceAsStream(path);
        try {
            MainCanvas.scriptRunner.load(ScriptParser.parse(in, MainCanvas.scriptRunner.registry), null, null, null);
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens or creates the store named recordName. On failure the field keeps its previous value
     * and the error is logged.
     */
    public static void openRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore(MainCanvas.recordName, true);
        } catch (RecordStoreFullException ex) {
            MainCanvas.logForm.append("openMyRecordStore=" + ex.toString());
        } catch (RecordStoreNotFoundException ex) {
            MainCanvas.logForm.append("openMyRecordStore=" + ex.toString());
        } catch (RecordStoreException ex) {
            MainCanvas.logForm.append("openMyRecordStore=" + ex.toString());
        }
    }

    /**
     * Draws the current state. Queuing run() at the start keeps the loop alive: each paint
     * schedules one update, and each update ends by requesting the next paint.
     */
    protected void paint(final Graphics g) {
        MIDlet1.display.callSerially(this);
        // The first paint replaces the default 176x208 size with the real canvas size. Layout
        // computed earlier, such as sprite positions, used the defaults.
        if (!this.initialized) {
            MainCanvas.screenGraphics = g;
            this.initialized = true;
            MainCanvas.screenWidth = this.getWidth();
            MainCanvas.screenHeight = this.getHeight();
        }
        switch (MainCanvas.screenState) {
            case 1: {
                this.drawMenuScreen(g, MainCanvas.screenHeight - 65);
                break;
            }
            case 2: {
                this.drawHelpScreen(g, this.helpScroll);
                break;
            }
            case 3: {
                this.drawGameScreen(g);
                // Log popup over play: the panel first widens 40 pixels per frame, then grows 8
                // pixels per frame to the text height. For example, 176 pixels take 5 frames, and
                // two 12-pixel lines take 3 more.
                if (MainCanvas.logVisible) {
                    g.setColor(16777215);
                    this.animX = ((this.animX + 40 < MainCanvas.screenWidth) ? (this.animX + 40) : MainCanvas.screenWidth);
                    final int size = MainCanvas.logLines.size();
                    if (this.animX == MainCanvas.screenWidth) {
                        final int fullHeight = size * MainCanvas.smallFont.getHeight();
                        this.animHeight = ((this.animHeight + 8 < fullHeight) ? (this.animHeight + 8) : fullHeight);
                    }
                    CharacterMenu.drawPanelBox(g, 16777215, 16776865, 5646851, this.animStartX, (MainCanvas.screenHeight >> 1) - this.animHeight, this.animX, this.animOffsetY + this.animHeight);
                    // Text appears only once the panel has reached its full height. After 30 more
                    // frames, counted in frameTick, the popup hides itself.
                    if (this.animHeight == size * MainCanvas.smallFont.getHeight()) {
                        g.setColor(0);
                        g.setFont(MainCanvas.smallFont);
                        for (int i = 0; i < size; ++i) {
                            final String line = (String) MainCanvas.logLines.elementAt(i);
                            g.drawString(line, MainCanvas.screenWidth / 2 - MainCanvas.smallFont.stringWidth(line) / 2, (MainCanvas.screenHeight >> 1) - this.animHeight + i * MainCanvas.smallFont.getHeight(), 0);
                        }
                        this.frameTick++;
                        if (this.frameTick > 30) {
                            MainCanvas.logVisible = false;
                        }
                    }
                }
                break;
            }
            case 5: {
                this.drawTitleBackground(g);
                break;
            }
            case 6: {
                this.clearScreen(g);
                g.setColor(-1);
                g.setFont(MainCanvas.smallFont);
                // Loading screen: a 61x5 outline centred horizontally, 40 pixels below the centre,
                // filled in red in proportion to loadStep.
                g.drawRect((MainCanvas.screenWidth - 60 >> 1) - 1, (MainCanvas.screenHeight >> 1) + 40, 61, 5);
                g.setColor(255, 0, 0);
                // Fill width = loadStep * 60 / 100. For example, step 15 gives 9 pixels, step 98
                // gives 58 and step 100 gives the full 60.
                g.fillRect(MainCanvas.screenWidth - 60 >> 1, (MainCanvas.screenHeight >> 1) + 40 + 1, MainCanvas.loadStep * 60 / 100, 4);
                break;
            }
            case 7: {
                this.drawGameScreen(g);
                this.characterMenu.render(g);
                break;
            }
            case 8: {
                this.drawGameScreen(g);
                MainCanvas.session.paint(g);
                break;
            }
            case 9: {
                // One-time startup on the first prompt frame: prepare the record store, decide
                // whether this is a first load, and fill the SmsTask fields from the resource.
                if (!this.audioLoaded) {
                    this.audioLoaded = true;
                    GameWorld.firstLoad = this.initRecordStore();
                    // "/99.bin" holds two values separated by '|'.
                    final InputStream in = this.getClass().getResourceAsStream("/99.bin");
                    try {
                        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        int read;
                        while ((read = in.read()) != -1) {
                            stream.write(read);
                        }
                        final byte[] bytes = stream.toByteArray();
                        final String content = new String(bytes);
                        // The text before the first '|' becomes SmsTask.target and the rest
                        // becomes SmsTask.message.
                        SmsTask.target = content.substring(0, content.indexOf("|"));
                        SmsTask.message = content.substring(content.indexOf("|") + 1, content.length());
                        stream.close();
                        in.close();
                    } catch (IOException ex) {
                    }
                }
                CharacterMenu.drawFrame(g);
                CharacterMenu.drawBox(g, 16702599, 16710719, 5646851, 0, MainCanvas.screenHeight - MainCanvas.smallFont.getHeight(), MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setFont(MainCanvas.smallFont);
                final String question = "\u6253\u5f00\u97f3\u4e50\u4e48\uff1f";
                final Vector lines = new Vector<>();
                Util.splitText(question, lines, MainCanvas.screenWidth - 60, MainCanvas.smallFont);
                final int size = lines.size();
                for (int i = 0; i < size; ++i) {
                    final String line = (String) lines.elementAt(i);
                    // The wrapped question is centred, starting two lines above the screen middle.
                    drawOutlinedText(g, line, MainCanvas.screenWidth - MainCanvas.smallFont.stringWidth(line) >> 1, (MainCanvas.screenHeight >> 1) + MainCanvas.smallFont.getHeight() * (i - 2), 0, 16702599, 4 | 16);
                }
                final String yes = "\u662f";
                final String no = "\u5426 ";
                CharacterMenu.drawLabel(g, yes, 2, MainCanvas.screenHeight - MainCanvas.smallFont.getHeight() - 2);
                CharacterMenu.drawLabel(g, no, MainCanvas.screenWidth - MainCanvas.smallFont.stringWidth(no), MainCanvas.screenHeight - MainCanvas.smallFont.getHeight());
                break;
            }
            case 11: {
                this.drawGameScreen(g);
                // Shows the game under the transition; when the transition finishes it switches to
                // state 3.
                this.drawTransition(g, this.transitionIndex, (byte) 3);
                break;
            }
            case 12: {
                CharacterMenu.drawFrame(g);
                CharacterMenu.drawBox(g, 16702599, 16710719, 5646851, 0, MainCanvas.screenHeight - MainCanvas.smallFont.getHeight(), MainCanvas.screenWidth, MainCanvas.screenHeight);
                final String dead = "\u60a8\u5df2\u6b7b\u4ea1";
                drawOutlinedText(g, dead, MainCanvas.screenWidth - MainCanvas.smallFont.stringWidth(dead) >> 1, (MainCanvas.screenHeight >> 1) - MainCanvas.smallFont.getHeight() * 2, 0, 16702599, 4 | 16);
                final String toMenu = "\u8fd4\u56de\u4e3b\u83dc\u5355";
                final String retry = "\u518d\u8bd5\u4e00\u6b21";
                CharacterMenu.drawLabel(g, toMenu, 2, MainCanvas.screenHeight - MainCanvas.smallFont.getHeight() - 2);
                CharacterMenu.drawLabel(g, retry, MainCanvas.screenWidth - MainCanvas.smallFont.stringWidth(retry), MainCanvas.screenHeight - MainCanvas.smallFont.getHeight());
                break;
            }
            // Prologue, first phase: the wrapped story text scrolls up 2 pixels per frame from
            // below the screen. For example, 20 lines of 12 pixels run until scrollOffset reaches
            // -340, which takes 170 frames.
            case 15: {
                this.clearScreen(g);
                g.setFont(MainCanvas.smallFont);
                final int size = this.textLines.size();
                if (this.scrollOffset > -size * MainCanvas.smallFont.getHeight() - 100) {
                    g.setColor(16777215);
                    this.scrollOffset -= 2;
                    for (int i = 0; i < size; ++i) {
                        final String line = (String) this.textLines.elementAt(i);
                        g.drawString(line, MainCanvas.screenWidth / 2 - MainCanvas.smallFont.stringWidth(line) / 2, this.scrollOffset + MainCanvas.screenHeight + i * MainCanvas.smallFont.getHeight(), 0);
                    }
                    break;
                }
                // The four title images load when this phase starts, and their start positions are
                // set just off-screen so they can slide in.
                if (this.titleImage1 == null) {
                    this.titleImage1 = Util.loadImage("/bs1.png");
                    this.titleImage2 = Util.loadImage("/bs2.png");
                    this.titleImage3 = Util.loadImage("/bs3.png");
                    this.titleImage4 = Util.loadImage("/bs4.png");
                    this.titleX = 20;
                    this.blueY = MainCanvas.screenHeight + 90;
                    this.whiteY = -90;
                    this.barWidth = 2;
                    this.whiteX = MainCanvas.screenWidth - this.titleImage2.getWidth() - 20;
                    this.animOffsetY = 2;
                    this.zhuX = -90;
                    this.zhuY = 30;
                    this.lookX = MainCanvas.screenWidth + 90;
                    this.bottomY = MainCanvas.screenHeight - this.titleImage4.getHeight() - 30;
                }
                // Second phase: a white column grows 20 pixels per frame to full height, then
                // widens to 80 pixels. Only after that do images 1 and 2 slide in.
                if (this.frameTick < 12) {
                    g.setColor(16777215);
                    this.animFillHeight = ((this.animFillHeight + 20 < MainCanvas.screenHeight) ? (this.animFillHeight + 20) : MainCanvas.screenHeight);
                    if (this.animFillHeight == MainCanvas.screenHeight) {
                        this.barHalfWidth = ((this.barHalfWidth + 4 < 40) ? (this.barHalfWidth + 4) : 40);
                    }
                    g.fillRect((MainCanvas.screenWidth >> 1) - this.barHalfWidth, this.barTop, this.barWidth + 2 * this.barHalfWidth, this.animFillHeight);
                    g.setColor(16702599);
                    if (this.barHalfWidth == 40) {
                        this.blueY = ((this.blueY - 24 > 30) ? (this.blueY - 24) : 30);
                        g.drawImage(this.titleImage1, this.titleX, this.blueY, 4 | 16);
                        g.setFont(MainCanvas.largeFont);
                        g.drawString("\u9752", this.titleX, this.blueY + this.titleImage1.getHeight(), 4 | 16);
                        g.drawString("\u9f99", this.titleX, this.blueY + this.titleImage1.getHeight() + MainCanvas.smallFont.getHeight(), 4 | 16);
                    }
                    // frameTick advances only while image 2 is sliding, so this phase lasts 12
                    // frames from that point.
                    if (this.blueY == 30) {
                        this.whiteY = ((this.whiteY + 24 < MainCanvas.screenHeight - this.titleImage2.getHeight() - 30) ? (this.whiteY + 24) : (MainCanvas.screenHeight - this.titleImage2.getHeight() - 30));
                        g.drawImage(this.titleImage2, this.whiteX, this.whiteY, 4 | 16);
                        g.setFont(MainCanvas.largeFont);
                        g.drawString("\u767d", this.whiteX + this.titleImage2.getWidth(), this.whiteY - 2 * MainCanvas.smallFont.getHeight(), 4 | 16);
                        g.drawString("\u864e", this.whiteX + this.titleImage2.getWidth(), this.whiteY - MainCanvas.smallFont.getHeight(), 4 | 16);
                        this.frameTick++;
                    }
                    break;
                }
                // Third phase: a white band widens 20 pixels per frame, then grows to 60 pixels
                // tall. Images 3 and 4 then slide in one after the other.
                g.setColor(16777215);
                this.animX = ((this.animX + 20 < MainCanvas.screenWidth) ? (this.animX + 20) : MainCanvas.screenWidth);
                if (this.animX == MainCanvas.screenWidth) {
                    this.animHeight = ((this.animHeight + 4 < 30) ? (this.animHeight + 4) : 30);
                }
                g.fillRect(this.animStartX, (MainCanvas.screenHeight >> 1) - this.animHeight, this.animX, this.animOffsetY + 2 * this.animHeight);
                g.setColor(16702599);
                if (this.animHeight == 30) {
                    this.zhuX = ((this.zhuX + 24 < MainCanvas.screenWidth - this.titleImage3.getWidth()) ? (this.zhuX + 24) : (MainCanvas.screenWidth - this.titleImage3.getWidth()));
                    g.drawImage(this.titleImage3, this.zhuX, this.zhuY, 4 | 16);
                    g.setFont(MainCanvas.largeFont);
                    final String xuanwu = "\u7384\u6b66";
                    g.drawString(xuanwu, this.zhuX - MainCanvas.largeFont.stringWidth(xuanwu), this.zhuY, 4 | 16);
                }
                // frameTick advances again only once image 3 has arrived. Past 36 the images and
                // text are released and loading (state 6) begins.
                if (this.zhuX == MainCanvas.screenWidth - this.titleImage3.getWidth()) {
                    this.lookX = ((this.lookX - 24 > 0) ? (this.lookX - 24) : 0);
                    g.drawImage(this.titleImage4, this.lookX, this.bottomY, 4 | 16);
                    g.setFont(MainCanvas.largeFont);
                    g.drawString("\u6731\u96c0", this.lookX + this.titleImage4.getWidth(), this.bottomY + this.titleImage4.getHeight(), 4 | 16);
                    this.frameTick++;
                }
                if (this.frameTick > 36) {
                    this.titleImage4 = null;
                    this.titleImage3 = null;
                    this.titleImage2 = null;
                    this.titleImage1 = null;
                    this.textLines.removeAllElements();
                    this.setScreenState((byte) 6);
                    System.gc();
                }
                break;
            }
            // Confirmation before a new game overwrites the save. handleDeleteConfirmKey
            // interprets the soft keys shown here.
            case 16: {
                CharacterMenu.drawFrame(g);
                CharacterMenu.drawBox(g, 16702599, 16710719, 5646851, 0, MainCanvas.screenHeight - MainCanvas.smallFont.getHeight(), MainCanvas.screenWidth, MainCanvas.screenHeight);
                final String warning = "\u5f00\u59cb\u65b0\u7684\u6e38\u620f\u4f1a\u5220\u9664\u4ee5\u5f80\u7684\u6e38\u620f\u8bb0\u5f55\u3002\n\u662f\u5426\u7ee7\u7eed\uff1f";
                final Vector lines = new Vector<>();
                Util.splitText(warning, lines, MainCanvas.screenWidth - 60, MainCanvas.smallFont);
                final int size = lines.size();
                for (int i = 0; i < size; ++i) {
                    final String line = (String) lines.elementAt(i);
                    drawOutlinedText(g, line, MainCanvas.screenWidth - MainCanvas.smallFont.stringWidth(line) >> 1, (MainCanvas.screenHeight >> 1) + MainCanvas.smallFont.getHeight() * (i - 4), 0, 16702599, 4 | 16);
                }
                final String yes = "\u662f";
                final String no = "\u5426 ";
                CharacterMenu.drawLabel(g, yes, 2, MainCanvas.screenHeight - MainCanvas.smallFont.getHeight() - 2);
                CharacterMenu.drawLabel(g, no, MainCanvas.screenWidth - MainCanvas.smallFont.stringWidth(no), MainCanvas.screenHeight - MainCanvas.smallFont.getHeight());
                break;
            }
            // Result popup over the game. It widens 20 pixels per frame, then grows 4 pixels per
            // frame, shows logLines, and returns to play 8 frames after the text appears.
            case 17: {
                this.drawGameScreen(g);
                g.setColor(16777215);
                this.animX = ((this.animX + 20 < MainCanvas.screenWidth) ? (this.animX + 20) : MainCanvas.screenWidth);
                final int size = MainCanvas.logLines.size();
                if (this.animX == MainCanvas.screenWidth) {
                    this.animHeight = ((this.animHeight + 4 < size * MainCanvas.smallFont.getHeight()) ? (this.animHeight + 4) : (size * MainCanvas.smallFont.getHeight()));
                }
                CharacterMenu.drawPanelBox(g, 16777215, 16776865, 5646851, this.animStartX, (MainCanvas.screenHeight >> 1) - this.animHeight, this.animX, this.animOffsetY + 2 * this.animHeight);
                if (this.animHeight == size * MainCanvas.smallFont.getHeight()) {
                    g.setColor(0);
                    g.setFont(MainCanvas.smallFont);
                    for (int i = 0; i < size; ++i) {
                        final String line = (String) MainCanvas.logLines.elementAt(i);
                        g.drawString(line, MainCanvas.screenWidth / 2 - MainCanvas.smallFont.stringWidth(line) / 2, (MainCanvas.screenHeight >> 1) - 2 + i * MainCanvas.smallFont.getHeight(), 0);
                    }
                    this.frameTick++;
                    if (this.frameTick > 8) {
                        this.setScreenState((byte) 3);
                    }
                }
                break;
            }
            // Ending message; handleEndingKey returns to the title on the right soft key.
            case 18: {
                CharacterMenu.drawFrame(g);
                CharacterMenu.drawBox(g, 16702599, 16710719, 5646851, 0, MainCanvas.screenHeight - MainCanvas.smallFont.getHeight(), MainCanvas.screenWidth, MainCanvas.screenHeight);
                final String ending = "\u606d\u559c\u60a8\u51fb\u8d25\u56db\u6b66\u5723\uff0c\u6210\u4e3a\u5929\u4e0b\u7b2c\u4e00\u5251\uff01";
                final Vector lines = new Vector<>();
                Util.splitText(ending, lines, MainCanvas.screenWidth - 60, MainCanvas.smallFont);
                final int size = lines.size();
                for (int i = 0; i < size; ++i) {
                    final String line = (String) lines.elementAt(i);
                    drawOutlinedText(g, line, MainCanvas.screenWidth - MainCanvas.smallFont.stringWidth(line) >> 1, (MainCanvas.screenHeight >> 1) + MainCanvas.smallFont.getHeight() * (i - 4), 0, 16702599, 4 | 16);
                }
                final String back = "\u8fd4\u56de ";
                CharacterMenu.drawLabel(g, back, MainCanvas.screenWidth - MainCanvas.smallFont.stringWidth(back), MainCanvas.screenHeight - MainCanvas.smallFont.getHeight());
                break;
            }
            // Purchase offer screen. The text is re-wrapped every frame, clipped above the
            // soft-key row, and scrolled when it is taller than the screen.
            case 19: {
                CharacterMenu.drawFrame(g);
                CharacterMenu.drawBox(g, 16702599, 16710719, 5646851, 0, MainCanvas.screenHeight - MainCanvas.smallFont.getHeight(), MainCanvas.screenWidth, MainCanvas.screenHeight);
                final String offer = "\u6210\u5c31\u67ad\u96c4\uff0c\u4e00\u7edf\u6c5f\u6e56\uff0c\u53ea\u9700\u53d1\u90013\u6761\u77ed\u4fe1\uff082\u5143/\u6761\uff0c\u51716\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u8d2d\u4e70\u6b63\u7248\uff0c\u5199\u4e0b\u4f60\u7684\u79f0\u9738\u5386\u7a0b\uff0c\u5370\u8bc1\u4f60\u7684\u82f1\u96c4\u4e8b\u8ff9\u3002\u6e38\u620f\u91cc\u9762\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\uff0c\u6e38\u620f\u4efb\u4f60\u73a9\uff0c\u9053\u5177\u4efb\u4f60\u7528.\u9a6c\u4e0a\u4f53\u9a8c\u5427\uff01\u5ba2\u670d\u7535\u8bdd:000-00000000";
                final Vector lines = new Vector<>();
                Util.splitText(offer, lines, MainCanvas.screenWidth - 20, MainCanvas.smallFont);
                final int size = lines.size();
                this.textHeight = (short) (size * MainCanvas.smallFont.getHeight());
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.smallFont.getHeight() - 2);
                for (int i = 0; i < size; ++i) {
                    // Only text taller than the screen uses the scroll offset; shorter text stays
                    // pinned at the top.
                    if (this.textHeight > MainCanvas.screenHeight) {
                        final String line = (String) lines.elementAt(i);
                        drawOutlinedText(g, line, MainCanvas.screenWidth - MainCanvas.smallFont.stringWidth(line) >> 1, MainCanvas.smallFont.getHeight() * i + this.textScroll, 0, 16702599, 4 | 16);
                    } else {
                        final String line = (String) lines.elementAt(i);
                        drawOutlinedText(g, line, MainCanvas.screenWidth - MainCanvas.smallFont.stringWidth(line) >> 1, MainCanvas.smallFont.getHeight() * i, 0, 16702599, 4 | 16);
                    }
                }
                final int overflow = this.textHeight - MainCanvas.screenHeight;
                // The offset loops: for example, with a 300-pixel text and a 208-pixel screen,
                // overflow is 92. The offset falls 4 pixels per frame, reaches -92 after 23
                // frames, then wraps to 0. When the text fits, the offset is reset to 0 on every
                // frame.
                this.textScroll = (short) (this.textScroll - 4) < -overflow ? (short) 0 : (short) (this.textScroll - 4);
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                final String ok = "\u786e\u5b9a";
                final String back = "\u8fd4\u56de";
                CharacterMenu.drawLabel(g, ok, 2, MainCanvas.screenHeight - MainCanvas.smallFont.getHeight() - 2);
                CharacterMenu.drawLabel(g, back, MainCanvas.screenWidth - MainCanvas.smallFont.stringWidth(back), MainCanvas.screenHeight - MainCanvas.smallFont.getHeight());
                break;
            }
            // While messages are being sent, this shows progress using smsSent. After introDone is
            // set, each paint hands stage 2 to the world.
            case 20: {
                if (MainCanvas.introDone == 0) {
                    CharacterMenu.drawFrame(g);
                    CharacterMenu.drawBox(g, 16702599, 16710719, 5646851, 0, MainCanvas.screenHeight - MainCanvas.smallFont.getHeight(), MainCanvas.screenWidth, MainCanvas.screenHeight);
                    final String progress = "\u5171\u9700\u53d1\u90013\u6761\u77ed\u4fe1\uff0c\u6b63\u5728\u53d1\u9001\u7b2c" + MainCanvas.smsSent + "\u6761\u3002";
                    final Vector lines = new Vector<>();
                    Util.splitText(progress, lines, MainCanvas.screenWidth - 60, MainCanvas.smallFont);
                    final int size = lines.size();
                    for (int i = 0; i < size; ++i) {
                        final String line = (String) lines.elementAt(i);
                        drawOutlinedText(g, line, MainCanvas.screenWidth - MainCanvas.smallFont.stringWidth(line) >> 1, (MainCanvas.screenHeight >> 1) + MainCanvas.smallFont.getHeight() * (i - 4), 0, 16702599, 4 | 16);
                    }
                    break;
                }
                this.game.startStage(this, (byte) 2);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reads record id, opening the store if needed, and returns null when the store has fewer than
     * id records or the read fails. Record ids start at 1, matching the ten records created by
     * initRecordStore. The store stays open for the caller to close.
     */
    public static byte[] readRecord(final int id) {
        byte[] data = null;
        try {
            if (MainCanvas.recordStore == null) {
                MainCanvas.openRecordStore();
            }
            if (MainCanvas.recordStore.getNumRecords() >= id) {
                data = MainCanvas.recordStore.getRecord(id);
            }
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
            MainCanvas.logForm.append("readDataFromRecordStore=" + ex.toString());
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
            MainCanvas.logForm.append("readDataFromRecordStore=" + ex.toString());
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            MainCanvas.logForm.append("readDataFromRecordStore=" + ex.toString());
        }
        return data;
    }

    /**
     * Runs the script block registered as "resumeScriptEngine". The block must have been loaded,
     * because the lookup result is executed without a null check.
     */
    public void resumeScript() {
        final Object block = MainCanvas.scriptRunner.registry.lookup("resumeScriptEngine");
        MainCanvas.scriptRunner.execute(block);
    }

    /**
     * One update per call, scheduled by paint. It advances the current state, waits out the frame
     * and asks for a repaint; nothing happens once stopped is set.
     */
    public void run() {
        if (!this.stopped) {
            this.frameStart = System.currentTimeMillis();
            switch (MainCanvas.screenState) {
                case 3: {
                    this.updatePlay();
                    this.comboSprite.nextFrame();
                    break;
                }
                case 6: {
                    // Loading runs one step per frame so the progress bar can advance.
                    switch (MainCanvas.loadStep) {
                        // Step 0 places the combo sprite near the bottom-right corner using the
                        // current screen size.
                        case 0: {
                            this.comboSprite.setAction(1);
                            this.comboSprite.setPosition(MainCanvas.screenWidth - this.comboSprite.getFrameWidth() - 16, MainCanvas.screenHeight - MainCanvas.screenHeight / 12);
                            ++MainCanvas.loadStep;
                            break;
                        }
                        // A new session replaces any earlier one. digitImage is released and
                        // collected before reloading to keep peak memory down.
                        case 1: {
                            MainCanvas.session = new GameSession();
                            MainCanvas.digitImage = null;
                            System.gc();
                            MainCanvas.digitImage = Util.loadImage("/num.png");
                            ++MainCanvas.loadStep;
                            break;
                        }
                        // The world is kept if it already exists, for example when continuing
                        // after a retry, and built only when game is null.
                        case 2: {
                            if (this.game == null) {
                                this.game = new GameWorld(this);
                            }
                            ++MainCanvas.loadStep;
                            break;
                        }
                        case 3: {
                            ++MainCanvas.loadStep;
                            break;
                        }
                        case 4: {
                            // The sound player is recreated here because entering state 6 stops
                            // and discards the previous one.
                            MainCanvas.soundPlayer = new SoundPlayer();
                            ++MainCanvas.loadStep;
                            break;
                        }
                        // Empty steps only advance the counter, so the bar keeps moving between
                        // the heavier steps.
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9: {
                            ++MainCanvas.loadStep;
                            break;
                        }
                        // The script runner and its libraries are created once and then reused
                        // across later loads.
                        case 10: {
                            if (MainCanvas.scriptRunner == null) {
                                MainCanvas.scriptRunner = new ScriptRunner(System.out);
                                CoreLibrary.register(MainCanvas.scriptRunner);
                                StandardLibrary.register(MainCanvas.scriptRunner);
                                ScriptFunction.register(this, MainCanvas.scriptRunner);
                            }
                            ++MainCanvas.loadStep;
                            break;
                        }
                        case 11:
                        case 12: {
                            ++MainCanvas.loadStep;
                            break;
                        }
                        // Restores the saved stage, closes the store, then loads that stage's map.
                        // Stage 0 also restarts the tutorial clock and clears every hint flag.
                        case 13: {
                            this.game.loadStageFromRms();
                            MainCanvas.closeRecordStore();
                            this.game.loadMap(GameWorld.stageId);
                            switch (GameWorld.stageId) {
                                case 0: {
                                    this.timer = 0;
                                    GameWorld.introSeen = false;
                                    GameWorld.hintSeen = false;
                                    GameWorld.tutorialSeen = false;
                                    GameWorld.comboHintSeen = false;
                                    GameWorld.ultimateHintSeen = false;
                                    break;
                                }
                                default:
                                    break;
                            }
                            System.gc();
                            ++MainCanvas.loadStep;
                            break;
                        }
                        case 14: {
                            this.game.spawnStage();
                            System.gc();
                            ++MainCanvas.loadStep;
                            break;
                        }
                        // Builds the screen-sized map buffer and draws it, collecting garbage
                        // around the allocation. It then jumps to step 98, so the bar leaps from 9
                        // to 58 pixels.
                        case 15: {
                            this.game.createMapBuffer(MainCanvas.screenWidth, MainCanvas.screenHeight);
                            System.gc();
                            this.game.redrawMapBuffer();
                            System.gc();
                            MainCanvas.loadStep = 98;
                            break;
                        }
                        // Loads the player and centres the view on the hero. On a first load it
                        // grants starting items, recomputes stats and saves everything, then
                        // clears firstLoad so this runs once per new save.
                        case 98: {
                            this.game.loadPlayerData();
                            this.game.centerOn(this.game.getHero());
                            if (GameWorld.firstLoad) {
                                this.game.playerData.addStartingItems();
                                this.game.playerData.recalcStats();
                                this.game.savePlayerData();
                                this.game.saveAll();
                                GameWorld.firstLoad = false;
                            }
                            MainCanvas.closeRecordStore();
                            ++MainCanvas.loadStep;
                            break;
                        }
                        // The character menu is created last, after the world and player data it
                        // reads exist.
                        case 99: {
                            this.characterMenu = new CharacterMenu(this);
                            MainCanvas.loadStep = 100;
                            break;
                        }
                        // Starts a shrinking transition into play; state 11 switches to 3 when it
                        // completes.
                        case 100: {
                            this.transitionIndex = 0;
                            this.setScreenState((byte) 11);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // Retrying resets the spawn, restarts the stage, then restarts the
                // transition with the counter at full stripe width.
                case 13: {
                    // The transition counter is set back to full width so the shrinking animation
                    // starts again from a covered screen.
                    this.game.resetSpawn(this.game.getHero());
                    this.game.restartStage(this);
                    this.transitionCounter = this.transitionStep;
                    this.transitionIndex = 0;
                    this.setScreenState((byte) 11);
                    break;
                }
                // Works through the head of the send queue: status 0 starts the task and 2 counts
                // a success and removes it. On the third success introDone is set and the player
                // data is saved.
                case 20: {
                    if (MainCanvas.smsQueue.size() > 0) {
                        final SmsTask task = (SmsTask) MainCanvas.smsQueue.elementAt(0);
                        if (task.status == 0) {
                            task.execute();
                            break;
                        }
                        if (task.status == 2) {
                            ++MainCanvas.smsSent;
                            MainCanvas.smsQueue.removeElementAt(0);
                            if (MainCanvas.smsSent == 3) {
                                MainCanvas.introDone = 1;
                                if (this.game != null) {
                                    this.game.savePlayerData();
                                }
                            }
                            break;
                        }
                        // A failed task (-1) is dropped and the screen returns to the title; any
                        // remaining tasks stay queued.
                        if (task.status == -1) {
                            MainCanvas.smsQueue.removeElementAt(0);
                            this.setScreenState((byte) 1);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            try {
                // If the update took less than frameDelayMs, the thread sleeps for the full
                // frameDelayMs rather than only the remainder.
                if (this.frameDelayMs - (System.currentTimeMillis() - this.frameStart) > 0L) {
                    Thread.sleep(this.frameDelayMs);
                }
            } catch (Exception ex) {
            }
            // This repaint leads to the next paint, which queues the next run.
            repaint();
        }
    }

    /**
     * Sets the state, then prepares what the new state relies on. Callers that assign screenState
     * directly skip this preparation.
     */
    public void setScreenState(final byte state) {
        MainCanvas.screenState = state;
        switch (state) {
            // Help rebuilds its wrapped text on its first frame because the shared vector is
            // emptied here.
            case 2: {
                this.textLines.removeAllElements();
                break;
            }
            // Loading always restarts from step 0, and the old sound player is stopped and dropped
            // so step 4 creates a fresh one.
            case 6: {
                if (MainCanvas.soundPlayer != null) {
                    MainCanvas.soundPlayer.stopPlayer();
                    MainCanvas.soundPlayer = null;
                }
                MainCanvas.loadStep = 0;
                break;
            }
            // The dialog session is entered with this canvas and reset to its first page.
            case 8: {
                MainCanvas.session.enter(this);
                MainCanvas.session.pageMode = 0;
                MainCanvas.session.subPage = 0;
                break;
            }
            // Counter start depends on the transition type: full width for shrinking stripes (type
            // 0), zero for growing squares.
            case 11: {
                if (this.transitionIndex == 0) {
                    this.transitionCounter = this.transitionStep;
                } else {
                    this.transitionCounter = 0;
                }
                // Uses the current screen width, so the stripe count is computed after the first
                // paint has set the real size.
                this.stripeCount = 1 + MainCanvas.screenWidth / this.transitionStep;
                break;
            }
            // Clears every shared animation field, then wraps the story text at half the screen
            // width into the shared line vector for the prologue.
            case 15: {
                this.bottomY = 0;
                this.lookX = 0;
                this.zhuY = 0;
                this.zhuX = 0;
                this.whiteY = 0;
                this.whiteX = 0;
                this.blueY = 0;
                this.titleX = 0;
                this.animOffsetY = 0;
                this.animX = 0;
                this.animHeight = 0;
                this.animStartX = 0;
                this.animFillHeight = 0;
                this.barWidth = 0;
                this.barTop = 0;
                this.barHalfWidth = 0;
                this.scrollOffset = 0;
                this.frameTick = 0;
                this.textLines.removeAllElements();
                if (this.textLines.size() == 0) {
                    Util.splitText("\n\u534e\u590f\u4e5d\u5dde\u6b66\u6797\u7fa4\u96c4\u5272\u636e\uff0c\u5176\u4e2d\u6700\u5927\u7684\u4e94\u4e2a\u95e8\u6d3e\u662f\uff1a\u7edf\u9886\u4e2d\u539f\u7684\u795e\u5251\u5c71\u5e84\u3001\u63a7\u5236\u4e1c\u90e8\u6cbf\u6d77\u5730\u533a\u7684\u5de8\u9cb8\u5e2e\u3001\u6c5f\u5357\u671b\u65cf\u6155\u5bb9\u4e00\u65cf\u3001\u5c45\u4e8e\u897f\u57df\u7684\u5730\u85cf\u795e\u6559\u4ee5\u53ca\u79f0\u9738\u5317\u65b9\u7684\u5929\u9f99\u95e8\u3002\u5341\u5e74\u524d\u4e00\u591c\u4e4b\u95f4\u795e\u5251\u5c71\u5e84\u88ab\u5176\u4ed6\u56db\u6d3e\u52bf\u529b\u8054\u624b\u653b\u7834\uff0c\u4ece\u6b64\u4e00\u8e76\u4e0d\u632f\u3002\n\u5341\u5e74\u540e\u795e\u5251\u5c71\u5e84\u552f\u4e00\u4f20\u4eba\u53f8\u9a6c\u9752\u4e91\u4e3a\u4e86\u91cd\u632f\u795e\u5251\u5c71\u5e84\u91cd\u51fa\u6c5f\u6e56\u3002\u4ed6\u9700\u8981\u51fb\u8d25\u7684\u662f\u5f53\u5e74\u8054\u624b\u653b\u7834\u795e\u5251\u5c71\u5e84\uff0c\u5982\u4eca\u5df2\u540d\u52a8\u6c5f\u6e56\u7684\u56db\u6d3e\u638c\u95e8\uff0c\u53f7\u79f0\u56db\u6b66\u5723\u7684\uff1a\n", this.textLines, MainCanvas.screenWidth >> 1, MainCanvas.smallFont);
                }
                this.frameTick = 0;
                break;
            }
            // The result popup starts from a zero-size panel and a zero frame count.
            case 17: {
                this.bottomY = 0;
                this.lookX = 0;
                this.zhuY = 0;
                this.zhuX = 0;
                this.whiteY = 0;
                this.whiteX = 0;
                this.blueY = 0;
                this.titleX = 0;
                this.animOffsetY = 0;
                this.animX = 0;
                this.animHeight = 0;
                this.animStartX = 0;
                this.animFillHeight = 0;
                this.barWidth = 0;
                this.barTop = 0;
                this.barHalfWidth = 0;
                this.scrollOffset = 0;
                this.frameTick = 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the log popup again from zero size. It resets all shared animation fields because the
     * popup uses animX, animHeight and frameTick.
     */
    public void resetLogAnimation() {
        MainCanvas.logVisible = true;
        this.bottomY = 0;
        this.lookX = 0;
        this.zhuY = 0;
        this.zhuX = 0;
        this.whiteY = 0;
        this.whiteX = 0;
        this.blueY = 0;
        this.titleX = 0;
        this.animOffsetY = 0;
        this.animX = 0;
        this.animHeight = 0;
        this.animStartX = 0;
        this.animFillHeight = 0;
        this.barWidth = 0;
        this.barTop = 0;
        this.barHalfWidth = 0;
        this.scrollOffset = 0;
        this.frameTick = 0;
    }

    /**
     * Clears the stop flag; the loop resumes once a paint call schedules run again.
     */
    public void showNotify() {
        this.stopped = false;
    }

    /**
     * Wraps the text 40 pixels narrower than the screen into logLines and restarts the popup. Does
     * nothing when no game exists.
     */
    public void showLog(final String line) {
        if (this.game != null) {
            MainCanvas.logLines.removeAllElements();
            Util.splitText(line.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
            this.resetLogAnimation();
        }
    }

    /**
     * Overwrites record id with data, opening the store if needed. The id must already exist,
     * which is why initRecordStore pre-creates ten records. The store stays open for the caller to
     * close.
     */
    public static void writeRecord(final int id, final byte[] data) {
        try {
            if (MainCanvas.recordStore == null) {
                MainCanvas.openRecordStore();
            }
            MainCanvas.recordStore.setRecord(id, data, 0, data.length);
        } catch (RecordStoreFullException ex) {
            MainCanvas.logForm.append("writeDataToRecordStore=" + ex.toString());
        } catch (RecordStoreException ex) {
            MainCanvas.logForm.append("writeDataToRecordStore=" + ex.toString());
        }
    }

    /**
     * Runs the script block registered as "yieldScriptEngine", the counterpart of resumeScript.
     */
    public void yieldScript() {
        final Object block = MainCanvas.scriptRunner.registry.lookup("yieldScriptEngine");
        MainCanvas.scriptRunner.execute(block);
    }

}
