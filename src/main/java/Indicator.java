/*
 * Paints an animated marker at a fixed offset above, below or beside another actor. Each draw
 * method needs its own state: a call made in another state only switches to that state and paints
 * nothing, and later calls advance one frame and paint. update is empty, so the marker animates
 * only as often as it is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Indicator extends Actor {

    public Indicator(SpriteData iteminfo, GameWorld dst) {
        super.initFromData(iteminfo, dst);
        initState();
    }

    public Indicator(String path, Image mapImage, GameWorld dst) {
        super.initFromImage(path, mapImage, dst);
        initState();
    }

    public void update(MainCanvas canvas) {
    }

    private void initState() {
        this.combatPhase = 25;
    }

    public void applyMove(int deltaX) {
    }

    public void applyJump(int deltaY) {
    }

    public void drawAbove(Graphics g, Actor actor) {
        if (getState() != 0) {
            setState((byte) 0);
            return;
        }
        advanceFrame();
        super.paintAt(g, actor.posX - 4, actor.posY - 40);
    }

    public void drawBelow(Graphics g, Actor actor) {
        if (getState() != 1) {
            setState((byte) 1);
            return;
        }
        advanceFrame();
        super.paintAt(g, actor.posX - 4, actor.posY + 16);
    }

    /**
     * When the player's facing is 1, transform 0 is used, and any other facing uses transform 2;
     * the paint point is the actor's position moved up 10 pixels.
     */
    public void drawBeside(Graphics g, Actor actor, Actor player) {
        if (getState() == 2) {
            advanceFrame();
            if (player.getFacing() == 1) {
                setTransform(0);
                super.paintAt(g, actor.posX, actor.posY - 10);
                return;
            }
            setTransform(2);
            super.paintAt(g, actor.posX, actor.posY - 10);
            return;
        }
        setState((byte) 2);
    }

    /**
     * Only states 0 to 2 are accepted; any other value leaves both the state and the action
     * unchanged.
     */
    public void setState(byte state) {
        switch (state) {
            case 0:
                setAction(0);
                this.state = 0;
                return;
            case 1:
                setAction(1);
                this.state = 1;
                return;
            case 2:
                setAction(2);
                this.state = 2;
                return;
            default:
                return;
        }
    }
}
