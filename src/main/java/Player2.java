/*
 * Runs a ground hazard that hurts the hero on contact. While visible, each update first runs the
 * idle, fall and dying states. Then, whatever the state, every sixth tick it checks whether the
 * hero is active and inside the hazard's attack box, and if so lowers the hero's health by the
 * base attack. The hero is then sent to state 1 if its health is gone, or to state 4 otherwise.
 */
import javax.microedition.lcdui.Image;

public class Player2 extends Actor {

    public Player2(String path, Image mapImage, GameWorld dst) {
        super.initFromImage(path, mapImage, dst);
        this.combatPhase = 11;
        initState();
    }

    public void update(MainCanvas canvas) {
        if (!isVisibleSprite()) {
            return;
        }
        // The owner is reset to the current hero every tick, so the damage check below targets
        // that hero.
        setOwner(canvas.game.getHero());
        // State 0 idles and checks the ground, state 8 falls, and state 1 plays the dying frames
        // before state 9 hides the sprite.
        switch (this.state) {
            case 0:
                advanceFrame();
                // searchRange is reset to 20 on each idle tick, so a new fall begins with a step
                // of 20.
                this.searchRange = 20;
                switch (moveVertical(canvas.game, this.searchRange)) {
                    case -1:
                        if (getState() != 1) {
                            setState((byte) 1);
                        }
                        break;
                    case 1:
                        break;
                    default:
                        setState((byte) 8);
                        break;
                }
                break;
            case 1:
                if (getFrameIndex() < getFrameCount() - 1) {
                    advanceFrame();
                    break;
                }
                // Unlike Npc, this dying state hides the sprite once its last frame has been
                // shown.
                setState((byte) 9);
                break;
            case 8:
                switch (moveVertical(canvas.game, this.searchRange)) {
                    case -1:
                        if (getState() != 1) {
                            setState((byte) 1);
                        }
                        break;
                    case 1:
                        // Landing with health 0 or less starts dying; otherwise the hazard returns
                        // to idle.
                        if (getHealth() <= 0) {
                            setState((byte) 1);
                            break;
                        }
                        setState((byte) 0);
                        break;
                    default:
                        translate(0, this.searchRange);
                        // Fall speed grows by fallAcceleration each tick up to maxFallSpeed; for example
                        // 20 with fallAcceleration 5 and a cap of 30 goes 20, 25, 30, 30.
                        this.searchRange = this.searchRange < this.maxFallSpeed ? this.searchRange + this.fallAcceleration : this.maxFallSpeed;
                        break;
                }
                break;
            default:
                break;
        }
        Actor player = getOwner();
        // Tick counter; contact damage is applied every sixth tick
        this.actionCounter++;
        // For example, a counter at 11 before this tick becomes 12 and the check runs; a counter
        // at 12 becomes 13 and the check is skipped.
        if (this.actionCounter % 6 == 0 && (getOwner().isActive() && overlapsBox(this.attackBox[0], this.attackBox[1], this.attackBox[2], this.attackBox[3], player.posX + player.hitbox[0], player.posY + player.hitbox[1], player.hitbox[2], player.hitbox[3]))) {
            // The argument passed is health minus the attack rather than a plain damage amount, so
            // applyDamage appears to take the resulting health.
            player.applyDamage(player.getHealth() - getBaseAttack());
            if (player.getHealth() <= 0) {
                if (player.getState() != 1) {
                    player.setState((byte) 1);
                }
            } else {
                player.setState((byte) 4);
            }
        }
    }

    public void onInput(MainCanvas canvas) {
    }

    private void initState() {
        setSolid(false);
        setFlashing(false);
        setActive(false);
        setFacing(1);
        setFrameData(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
        // The hitbox is a 6 pixel strip at the bottom, 4 pixels narrower than the image. The
        // attack box spans the full height and starts 2 pixels in. A 24 by 30 image gives hitbox
        // 0, -6, 20, 6 and attack box 2, -30, 20, 30.
        setHitbox((byte) 0, (byte) -6, (byte) (getImageWidth() - 4), (byte) 6);
        setAttackBox((byte) 2, (byte) (-getImageHeight()), (byte) (getImageWidth() - 4), (byte) getImageHeight());
    }

    public void applyMove(int deltaX) {
    }

    public void applyJump(int deltaY) {
    }

    /**
     * The state is stored before the action changes; states other than 0, 1, 8 and 9 are stored
     * with no other effect.
     */
    public void setState(byte state) {
        if (this.frameData != null) {
            this.state = state;
            switch (state) {
                case 0:
                case 8:
                    setAction(this.frameData[0]);
                    return;
                case 1:
                    setAction(this.frameData[1]);
                    return;
                case 9:
                    setVisibleSprite(false);
                    setHealth(0);
                    return;
                default:
                    return;
            }
        } else {
            throw new NullPointerException();
        }
    }
}
