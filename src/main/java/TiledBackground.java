/*
 * Animates a screen-wide attack effect and paints a vertical column of 64 pixel tiles. drawTiled
 * stacks tiles from a base position upward. update acts only in state 3: while the animation has
 * more than six frames left, it damages and flags every qualifying active sprite every third tick.
 * It sets state 9 after the last frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledBackground extends Actor {

    int frameCounter = 0;
    Image tileImage = null;

    public TiledBackground(SpriteData iteminfo, GameWorld dst) {
        super.initFromData(iteminfo, dst);
        initState();
    }

    public TiledBackground(String path, Image mapImage, GameWorld dst) {
        super.initFromImage(path, mapImage, dst);
        initState();
    }

    /**
     * Nothing is painted for an actor in state 1, or before setImage supplies the tiles. With
     * screenHeight 320, repeatCount is 5: one base tile at alignY and four more from 64 to 256
     * pixels above it. An even var uses source offsets 0 and 64, an odd var 128 and 192.
     */
    public void drawTiled(Actor actor, Graphics g, int alignX, int alignY, int var) {
        if (actor.getState() == 1) {
            return;
        }
        if (this.tileImage == null) {
            return;
        }
        int repeatCount = MainCanvas.screenHeight / 64;
        if (var % 2 == 0) {
            MainCanvas.drawClippedImage(g, alignX, alignY, this.tileImage, 64, 64, 0, 0);
            for (int i = repeatCount - 1; i > 0; i--) {
                MainCanvas.drawClippedImage(g, alignX, alignY - (i * 64), this.tileImage, 64, 64, 64, 0);
            }
            return;
        }
        MainCanvas.drawClippedImage(g, alignX, alignY, this.tileImage, 64, 64, 128, 0);
        for (int i2 = repeatCount - 1; i2 > 0; i2--) {
            MainCanvas.drawClippedImage(g, alignX, alignY - (i2 * 64), this.tileImage, 64, 64, 192, 0);
        }
    }

    public void update(MainCanvas mainCanvas) {
        switch (this.state) {
            case 3:
                // frameCounter cycles 0, 1, 2: a value of 2 becomes 0 and anything else goes up by
                // one, so it reaches 2 on every third tick.
                int i = this.frameCounter;
                this.frameCounter = i + 1;
                this.frameCounter = i >= 2 ? 0 : this.frameCounter;
                // The last six frames of the animation hit nothing.
                if (getFrameIndex() < getFrameCount() - 6) {
                    for (int j = 0; j < GameWorld.activeSprites.size(); j++) {
                        Actor ns = (Actor) GameWorld.activeSprites.elementAt(j);
                        // A target must not be in state 1, must be active, must have a non-zero
                        // combatPhase, and must stand strictly inside the screen width and between
                        // -60 and screenHeight on y.
                        if (!(ns.getState() == 1 || !ns.isActive() || ns.combatPhase == 0 || ns.posX <= 0 || ns.posX >= MainCanvas.screenWidth || ns.posY <= -60 || ns.posY >= MainCanvas.screenHeight)) {
                            if (ns.getState() != 4) {
                                ns.setState((byte) 4);
                            }
                            if (this.frameCounter >= 2) {
                                if (ns.getHealth() > 0) {
                                    // The value passed is health minus 99 and minus the player's
                                    // attack, as with other applyDamage callers.
                                    ns.applyDamage((ns.getHealth() - 99) - mainCanvas.game.playerData.getAttack());
                                }
                                if (ns.getHealth() <= 0) {
                                    if (ns.getState() != 1) {
                                        ns.setState((byte) 1);
                                    } else {
                                        ns.setState((byte) 4);
                                    }
                                } else {
                                    ns.setState((byte) 4);
                                    // A survivor is put in state 4 and given a negative
                                    // searchRange, for example -9 when fallAcceleration is 5.
                                    ns.searchRange = -this.fallAcceleration - 4;
                                    moveBy(mainCanvas, 20);
                                }
                            }
                        }
                        ns = null;
                    }
                }
                if (getFrameIndex() < getFrameCount() - 1) {
                    advanceFrame();
                    return;
                } else {
                    setState((byte) 9);
                    return;
                }
            default:
                return;
        }
    }

    public void onLateUpdate(MainCanvas mainCanvas) {
    }

    private void initState() {
        this.combatPhase = 10;
        setActive(false);
        setBaseAttack(50);
        setPriority((byte) 3);
    }

    public void applyMove(int deltaX) {
    }

    public void applyJump(int deltaY) {
    }

    public void setImage(Image tileImg) {
        this.tileImage = tileImg;
    }

    /**
     * Only stores the state; no action or visibility changes here.
     */
    public void setState(byte state) {
        this.state = state;
    }
}
