/*
 * A pickup sprite waits in state 0 until the hero touches it and then removes itself. Each update
 * makes the hero the owner and animates. It then tests the pickup's attack box against the hero's
 * hitbox, offset by the hero's position. A hit while the hero is active moves the pickup to state
 * 9, which hides it and sets its health to zero.
 */
import javax.microedition.lcdui.Image;

public class ItemPickup extends Actor {

    /**
     * Created before the image data is loaded; update reads its kind, but every kind takes the
     * same path.
     */
    Item reward;

    public ItemPickup(String path, Image mapImage, GameWorld dst) {
        this.reward = new Item();
        super.initFromImage(path, mapImage, dst);
        initState();
    }

    public void update(MainCanvas canvas) {
        setOwner(canvas.game.getHero());
        Actor player = getOwner();
        switch (this.state) {
            case 0:
                advanceFrame();
                if (getOwner().isActive() && overlapsBox(this.attackBox[0], this.attackBox[1], this.attackBox[2], this.attackBox[3], player.posX + player.hitbox[0], player.posY + player.hitbox[1], player.hitbox[2], player.hitbox[3])) {
                    switch (this.reward.kind) {
                        default:
                            setState((byte) 9);
                            return;
                    }
                }
                return;
            case 1:
                break;
            case 4:
                if (getFrameIndex() < getFrameCount() - 1) {
                    advanceFrame();
                }
                return;
            default:
                return;
        }
        // State 1 plays its animation once and then holds on the last frame, as state 4 does above.
        if (getFrameIndex() < getFrameCount() - 1) {
            advanceFrame();
        }
    }

    public void onIdle(MainCanvas canvas) {
    }

    private void initState() {
        this.combatPhase = 26;
        setHealth(10);
        setSolid(false);
        setActive(false);
        setBaseAttack(20);
        setFrameData(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
        // Both boxes cover the whole image, from its height above posY down to posY, so a 16 by 16
        // image gives 0, -16, 16, 16. The sizes are cast to byte, so they hold only for images up
        // to 127 pixels.
        setHitbox((byte) 0, (byte) (-getImageHeight()), (byte) getImageWidth(), (byte) getImageHeight());
        setAttackBox((byte) 0, (byte) (-getImageHeight()), (byte) getImageWidth(), (byte) getImageHeight());
    }

    public void applyMove(int deltaX) {
    }

    public void applyJump(int deltaY) {
    }

    public void setFacing(int facing) {
    }

    /**
     * The state is stored before the action changes. Every frameData entry is 0, so states 0, 1, 4
     * and 8 all use action 0. setFacing is empty here, so the closing call has no effect, and a
     * missing frameData throws NullPointerException.
     */
    public void setState(byte state) {
        if (this.frameData != null) {
            this.state = state;
            switch (state) {
                case 0:
                case 8:
                    setAction(this.frameData[0]);
                    break;
                case 1:
                    setSolid(false);
                    setAction(this.frameData[1]);
                    break;
                case 4:
                    setAction(this.frameData[4]);
                    break;
                case 9:
                    setVisibleSprite(false);
                    setHealth(0);
                    break;
            }
            setFacing(getFacing());
            return;
        }
        throw new NullPointerException();
    }
}
