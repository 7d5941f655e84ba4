/*
 * Runs a standing npc that can fall, die and drop loot. In update, states 0 and 4 idle and probe
 * the ground with moveVertical. State 8 falls with growing speed until it lands. State 2 moves
 * with an attack and then returns to 0. State 1 plays the dying frames, rolls drops on its first
 * frame and finally asks for state 9. setState maps each state to an action from frameData and
 * hides the npc in state 9 only when it is active.
 */
import javax.microedition.lcdui.Image;

public class Npc extends Actor {

    public Npc(SpriteData iteminfo, GameWorld dst) {
        super.initFromData(iteminfo, dst);
        this.combatPhase = 9;
        initState();
    }

    public Npc(String path, Image mapImage, GameWorld dst) {
        super.initFromImage(path, mapImage, dst);
        this.combatPhase = 9;
        initState();
    }

    /**
     * An npc already hidden by state 9 is skipped entirely.
     */
    public void update(MainCanvas mainCanvas) {
        if (!isVisibleSprite()) {
            return;
        }
        switch (this.state) {
            case 0:
            case 4:
                advanceFrame();
                this.searchRange = 20;
                // The probe always starts from 20. A result of 1 keeps the npc idle, -1 moves it
                // to dying state 1 unless it is already there, and 0 or any other value starts a
                // fall in state 8.
                switch (moveVertical(mainCanvas.game, this.searchRange)) {
                    case -1:
                        if (getState() != 1) {
                            setState((byte) 1);
                            break;
                        } else {
                            return;
                        }
                    case 0:
                    default:
                        setState((byte) 8);
                        break;
                    case 1:
                        return;
                }
                return;
            case 1:
                break;
            case 2:
                moveWithAttack(mainCanvas);
                this.searchRange = 20;
                // setState(0) always runs after the probe, so this state lasts one tick even when
                // -1 first requested state 9.
                switch (moveVertical(mainCanvas.game, this.searchRange)) {
                    case -1:
                        setState((byte) 9);
                        break;
                    case 1:
                        break;
                    default:
                        translate(0, this.searchRange);
                        this.searchRange = this.searchRange < this.maxFallSpeed ? this.searchRange + this.fallAcceleration : this.maxFallSpeed;
                        break;
                }
                setState((byte) 0);
                return;
            case 8:
                // searchRange here is the fall step left by the previous tick. Landing with a
                // result of 1 goes to dying state 1 when health is 0 or less, and to idle
                // otherwise.
                switch (moveVertical(mainCanvas.game, this.searchRange)) {
                    case -1:
                        if (getState() != 1) {
                            setState((byte) 1);
                        }
                        break;
                    case 0:
                    default:
                        translate(0, this.searchRange);
                        this.searchRange = this.searchRange < this.maxFallSpeed ? this.searchRange + this.fallAcceleration : this.maxFallSpeed;
                        break;
                    case 1:
                        if (getHealth() <= 0) {
                            setState((byte) 1);
                            break;
                        } else {
                            setState((byte) 0);
                            break;
                        }
                }
                advanceFrame();
                return;
            default:
                return;
        }
        // The dying animation advances until its last frame. With a one-frame animation the index
        // is already the last one, so no drop is rolled.
        if (getFrameIndex() < getFrameCount() - 1) {
            // Drops happen on the first frame of the dying animation
            if (getFrameIndex() == 0) {
                switch (this.combatPhase) {
                    case 9:
                        // randomInt(4) yields 0 to 3 with equal odds. A 1 drops one pickup and a 2
                        // drops the other, marked with combatPhase 27, each 10 pixels right of the
                        // npc; 0 and 3 drop nothing.
                        int r = Util.randomInt(4);
                        if (r == 1) {
                            ItemPickup pickup = new ItemPickup("/itb.bin", Util.loadImage("/itb.png"), this.map);
                            pickup.setPosition(this.posX + 10, this.posY);
                            GameWorld.allSprites.addElement(pickup);
                        }
                        if (r != 2) {
                            break;
                        }
                        ItemPickup pickup2 = new ItemPickup("/itm.bin", Util.loadImage("/itm.png"), this.map);
                        pickup2.combatPhase = 27;
                        pickup2.setPosition(this.posX + 10, this.posY);
                        GameWorld.allSprites.addElement(pickup2);
                        break;
                    case 19:
                        // The item goes straight into the player's items: the first potion on a 50
                        // percent roll, otherwise the second on another 50 percent roll, giving
                        // 50, 25 and 25 percent for first, second and nothing. Each award rewrites
                        // the log with the item and its count, wrapped to screenWidth minus 40,
                        // restarts the log animation and saves consumables.
                        Item qi = null;
                        String text2 = null;
                        if (Util.rollChance(50)) {
                            text2 = "金创药";
                            qi = new Item(text2, 5, (byte) 6, (byte) 0, (byte) 1, 40, 0, 0, 0, 0, "");
                            mainCanvas.game.playerData.addItem(qi);
                            StringBuffer sb = new StringBuffer();
                            sb.append("获得：");
                            sb.append(text2);
                            sb.append("   X");
                            sb.append(qi.count);
                            MainCanvas.logLines.removeAllElements();
                            Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
                            mainCanvas.resetLogAnimation();
                            mainCanvas.game.saveConsumables();
                            MainCanvas.closeRecordStore();
                        } else if (Util.rollChance(50)) {
                            text2 = "清心露";
                            qi = new Item(text2, 6, (byte) 6, (byte) 0, (byte) 1, 40, 0, 0, 0, 0, "");
                            mainCanvas.game.playerData.addItem(qi);
                            StringBuffer sb2 = new StringBuffer();
                            sb2.append("获得：");
                            sb2.append(text2);
                            sb2.append("   X");
                            sb2.append(qi.count);
                            MainCanvas.logLines.removeAllElements();
                            Util.splitText(sb2.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
                            mainCanvas.resetLogAnimation();
                            mainCanvas.game.saveConsumables();
                            MainCanvas.closeRecordStore();
                            break;
                        }
                        break;
                }
            }
            advanceFrame();
            return;
        }
        // Once on the last frame, combatPhase 19 stays there and remains visible; any other phase
        // requests state 9.
        switch (this.combatPhase) {
            case 19:
                return;
            default:
                setState((byte) 9);
                return;
        }
    }

    private void initState() {
        setHealth(10);
        setSolid(true);
        setAttacking(false);
        setFacing(1);
        // Entry 0 is the idle action and entry 1 the dying action, as used by setState.
        setFrameData(new byte[]{0, 1, 1, 1, 1, 0, 0, 0, 0});
        // The hitbox leaves out the top 6 pixels of the image, so a 40 pixel tall, 30 wide image
        // gives 0, -34, 30, 34.
        setHitbox((byte) 0, (byte) (-(getImageHeight() - 6)), (byte) (getImageWidth() - 0), (byte) (getImageHeight() - 6));
    }

    public void applyMove(int deltaX) {
    }

    public void applyJump(int deltaY) {
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    /**
     * States 2 and 4 keep the current action and only change the state; frameData must be set, or
     * NullPointerException is thrown.
     */
    public void setState(byte state) {
        if (this.frameData != null) {
            switch (state) {
                case 0:
                case 8:
                    setAction(this.frameData[0]);
                    break;
                case 1:
                    setAction(this.frameData[1]);
                    break;
                case 9:
                    // An inactive npc ignores the request for state 9 and stays visible.
                    if (!isActive()) {
                        return;
                    }
                    setVisibleSprite(false);
                    setHealth(0);
                    break;
            }
            this.state = state;
            return;
        }
        throw new NullPointerException();
    }
}
