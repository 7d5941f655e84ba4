/*
 * Drives an enemy actor through a per-tick state machine that idles, falls, attacks, recoils from
 * hits and dies, using the result of moveVertical (-1, 1 or anything else) to choose between
 * death, landing and continued falling. Each update runs the current state's step, then
 * steerToward, which turns the actor to face the hero and, once per cycle of actionCounter, starts
 * attack state 3. At the last frame of that attack, a SpriteActor built from arrowData is added to
 * GameWorld.allSprites. setState maps each state to an animation through frameData and applies
 * entry side effects such as the knock-back arc speed or the death reward. paint adds two
 * Indicator overlays only while hit state 4 is active.
 */
import javax.microedition.lcdui.Graphics;

public class ArrowSprite extends Actor {
    SpriteData arrowData = null;
    Indicator backLayer = null;
    Indicator frontLayer = null;

    /**
     * Both Indicator layers are built from data2. initialize must run last, because setState
     * throws unless the frameData it sets is present.
     */
    public ArrowSprite(SpriteData data, SpriteData data2, GameWorld world) {
        this.frontLayer = null;
        super.initFromData(data, world);
        this.backLayer = new Indicator(data2, world);
        this.frontLayer = new Indicator(data2, world);
        initialize();
    }

    public void update(MainCanvas game) {
        byte groundState;
        // A hidden actor, such as one that finished the death sequence and entered state 9, is
        // skipped entirely, including steerToward.
        if (!this.isVisibleSprite()) {
            return;
        }
        // The owner is reset to the hero every tick, so steering, the recoil slide and each
        // spawned arrow all follow the hero.
        setOwner(game.game.getHero());
        switch (this.state) {
            default: {
                break;
            }
            // State 8 is falling, with searchRange as the current fall step. A result of 1 lands
            // the actor, zeroing the speed and returning to idle while health remains, and -1
            // sends it to death state 1.
            case 8: {
                switch (this.moveVertical(game.game, searchRange)) {
                    case -1: {
                        if (this.getState() != 1) {
                            this.setState((byte) 1);
                        }
                        break;
                    }
                    case 1: {
                        if (this.getHealth() <= 0) {
                            this.setState((byte) 1);
                            break;
                        }
                        searchRange = 0;
                        this.setState((byte) 0);
                        break;
                    }
                    default: {
                        this.translate(0, searchRange);
                        // Fall speed grows by fallAcceleration per tick until it reaches maxFallSpeed, then
                        // stays clamped there.
                        searchRange = searchRange < maxFallSpeed ? (searchRange += fallAcceleration) : maxFallSpeed;
                        break;
                    }
                }
                // The fall animation plays once and then holds on its last frame.
                if (this.getFrameIndex() < this.getFrameCount() - 1) {
                    this.advanceFrame();
                    break;
                }
                break;
            }
            // State 4 is the hit recoil. The animation plays to its end while gravity keeps
            // acting, and the actor slides 2 pixels per tick in the hero's facing direction
            // whenever moveHorizontal returns 0. Only after the last frame, and with a ground
            // result of 1, does it go back to idle, or to state 1 if health is gone.
            case 4: {
                groundState = this.moveVertical(game.game, searchRange);
                if (this.getFrameIndex() < this.getFrameCount() - 1) {
                    this.advanceFrame();
                } else {
                    switch (groundState) {
                        case 1: {
                            if (this.getHealth() > 0) {
                                this.setState((byte) 0);
                            } else {
                                this.setState((byte) 1);
                            }
                        }
                    }
                }
                switch (groundState) {
                    case -1: {
                        if (this.getState() != 1) {
                            this.setState((byte) 1);
                        }
                        break;
                    }
                    case 1: {
                        break;
                    }
                    default: {
                        this.translate(0, searchRange);
                        searchRange = searchRange < maxFallSpeed ? (searchRange += fallAcceleration) : maxFallSpeed;
                        break;
                    }
                }
                if (this.moveHorizontal(game.game, 2 * this.getOwner().getFacing()) != 0) break;
                this.translate(2 * this.getOwner().getFacing(), 0);
                break;
            }
            // Idle uses searchRange 20 as a ground probe. Any result other than 1 or -1 starts
            // state 8, whose first fall step is then 20.
            case 0: {
                this.advanceFrame();
                searchRange = 20;
                groundState = this.moveVertical(game.game, searchRange);
                switch (groundState) {
                    case -1: {
                        if (this.getState() != 1) {
                            this.setState((byte) 1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        break;
                    }
                    default: {
                        this.setState((byte) 8);
                    }
                }
                break;
            }
            // Uses the same ground probe as idle, and also moves through moveWithAttack each tick.
            case 2: {
                this.advanceFrame();
                this.moveWithAttack(game);
                searchRange = 20;
                groundState = this.moveVertical(game.game, searchRange);
                switch (groundState) {
                    case -1: {
                        if (this.getState() != 1) {
                            this.setState((byte) 1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        break;
                    }
                    default: {
                        this.setState((byte) 8);
                    }
                }
                break;
            }
            case 3: {
                // Attack state 3 plays its animation once, then returns to idle on the following
                // tick.
                if (this.getFrameIndex() < this.getFrameCount() - 1) {
                    this.advanceFrame();
                    // the arrow is released when the attack animation reaches its last frame
                    if (this.getFrameIndex() == this.getFrameCount() - 1) {
                        // The arrow gets the frame map {0,1} and state 50, and starts just past
                        // this actor's edge. For example, a hitbox width of 20 here and 10 on the
                        // arrow places it 10 + 5 = 15 pixels ahead in the facing direction, and 46
                        // pixels above posY.
                        byte[] newData = new byte[]{0, 1};
                        SpriteActor mActor = new SpriteActor(arrowData, map);
                        mActor.setFrameData(newData);
                        mActor.setOwner(game.game.getHero());
                        if (this.getFacing() == -1) {
                            mActor.setPosition(this.getPosX() - (this.hitbox[2] >> 1) - (mActor.hitbox[2] >> 1), this.getPosY() - 46);
                            mActor.setFacing(-1);
                            mActor.setState((byte) 50);
                        } else {
                            mActor.setPosition(this.getPosX() + (this.hitbox[2] >> 1) + (mActor.hitbox[2] >> 1), this.getPosY() - 46);
                            mActor.setFacing(1);
                            mActor.setState((byte) 50);
                        }
                        // Once added to the shared sprite list, the arrow is not referenced by
                        // this actor again.
                        GameWorld.allSprites.addElement(mActor);
                    }
                } else {
                    this.setState((byte) 0);
                }
                break;
            }
            case 7: {
                // Upward phase of a jump: negative searchRange rises and decelerates by fallAcceleration;
                // once it reaches zero the actor switches to falling.
                if (searchRange < 0) {
                    if (this.getFrameIndex() < this.getFrameCount() - 1) {
                        this.advanceFrame();
                    }
                    this.translate(0, searchRange);
                    searchRange = searchRange < maxFallSpeed ? (searchRange += fallAcceleration) : maxFallSpeed;
                    break;
                }
                this.setState((byte) 8);
                break;
            }
            // State 1 is the death sequence. The animation plays once, and moveVertical's result
            // picks between the landing countdown, a short 6-tick end, or airborne drift.
            case 1: {
                groundState = this.moveVertical(game.game, searchRange);
                if (this.getFrameIndex() < this.getFrameCount() - 1) {
                    this.advanceFrame();
                }
                switch (groundState) {
                    case 1: {
                        // Death bounce: it rises first (searchRange starts at -18 from setState);
                        // once descending and grounded it waits 12 ticks, then hides its sprite and
                        // enters state 9.
                        if (searchRange > 0) {
                            if (++stunTimer != 12) break;
                            stunTimer = 0;
                            this.setVisibleSprite(false);
                            this.setState((byte) 9);
                            break;
                        }
                        // While the speed is not yet positive, the arc continues. From -18 with
                        // fallAcceleration 6, the steps are -18, -12, -6 and 0, after which the
                        // speed becomes 6 and the countdown can start.
                        this.translate(0, searchRange);
                        searchRange = searchRange < maxFallSpeed ? (searchRange += fallAcceleration) : maxFallSpeed;
                        break;
                    }
                    // A result of -1 stops vertical motion and hides the actor after 6 ticks
                    // instead of 12.
                    case -1: {
                        searchRange = 0;
                        if (++stunTimer != 6) break;
                        stunTimer = 0;
                        this.setVisibleSprite(false);
                        this.setState((byte) 9);
                        break;
                    }
                    // Airborne, the actor drifts 6 pixels per tick opposite to its facing unless
                    // moveHorizontal reports a block, and gravity keeps acting.
                    default: {
                        if (this.moveHorizontal(game.game, -this.getFacing() * 6) == 0) {
                            this.translate(-this.getFacing() * 6, 0);
                        }
                        this.translate(0, searchRange);
                        searchRange = searchRange < maxFallSpeed ? (searchRange += fallAcceleration) : maxFallSpeed;
                    }
                }
                break;
            }
            // State 13 is a non-lethal knock-back with the same arc and backward drift as state 1.
            // Once descending and grounded, it waits 32 ticks and returns to idle with its sprite
            // still visible. A result of -1 only zeroes the speed.
            case 13: {
                if (this.getFrameIndex() < this.getFrameCount() - 1) {
                    this.advanceFrame();
                }
                switch (this.moveVertical(game.game, searchRange)) {
                    case 1: {
                        if (searchRange > 0) {
                            if (++stunTimer != 32) break;
                            stunTimer = 0;
                            this.setState((byte) 0);
                            break;
                        }
                        this.translate(0, searchRange);
                        searchRange = searchRange < maxFallSpeed ? (searchRange += fallAcceleration) : maxFallSpeed;
                        break;
                    }
                    case -1: {
                        searchRange = 0;
                        break;
                    }
                    default: {
                        if (this.moveHorizontal(game.game, -this.getFacing() * 6) == 0) {
                            this.translate(-this.getFacing() * 6, 0);
                        }
                        this.translate(0, searchRange);
                        searchRange = searchRange < maxFallSpeed ? (searchRange += fallAcceleration) : maxFallSpeed;
                    }
                }
            }
        }
        // Runs after every state step, but steerToward itself ignores states 1, 13 and 4.
        this.steerToward(this.getOwner());
    }

    /**
     * Affects only visible targets that are outside state 1 and have positive health. After
     * damage, the target enters hit state 4 if still alive, otherwise state 1; the getState check
     * keeps the death entry effects from repeating.
     */
    public void applyPush(Actor target) {
        if (target == null || !target.isVisibleSprite() || target.getState() == 1) {
            return;
        }
        if (target.getHealth() > 0) {
            // Re-applies the target's current facing unchanged.
            target.setFacing(target.getFacing());
            // The value passed is health minus this actor's attack.
            target.applyDamage(target.getHealth() - this.getBaseAttack());
            if (target.getHealth() > 0) {
                target.setState((byte) 4);
            } else if (target.getState() != 1) {
                target.setState((byte) 1);
            }
        }
    }

    public void applyJump(int frameDelta) {
    }

    public void applyMove(int moveDelta) {
    }

    /**
     * Faces the target by comparing x positions, with equal x treated as the target being to the
     * left (-1). While nextAction is 1 and the target is alive and not in state 1, it starts
     * attack state 3. Entering that state sets nextAction to 2, so the attack fires once per
     * counter cycle.
     */
    public void steerToward(Actor target) {
        if (this.getState() == 1 || this.getState() == 13 || this.getState() == 4) {
            return;
        }
        // counts up to 50, then wraps to 0
        this.actionCounter = (byte)(this.actionCounter < 50 ? this.actionCounter + 1 : 0);
        // With the counter running from 0 to 50, the value 30 comes up once every 51 ticks.
        if (this.actionCounter == 30) {
            nextAction = 1;
        }
        if (this.posX - target.posX >= 0) {
            if (nextAction == 1 && target.getHealth() > 0 && target.getState() != 1) {
                this.setState((byte) 3);
            }
            this.setFacing(-1);
        } else if (target.posX - this.posX >= 0) {
            if (nextAction == 1 && target.getHealth() > 0 && target.getState() != 1) {
                this.setState((byte) 3);
            }
            this.setFacing(1);
        }
    }

    /**
     * frameData is indexed by state: states 0, 7 and 8 use animation 0, state 2 uses 1, state 3
     * uses 2, state 4 uses 3, and states 1 and 13 use 4. arrowData is loaded once here and reused
     * for every arrow this actor fires.
     */
    private void initialize() {
        this.combatPhase = 8;
        this.setFlashing(true);
        this.setFrameData(new byte[]{0, 4, 1, 2, 3, 0, 0, 0, 0});
        this.arrowData = new SpriteData("/arrow.bin", Util.loadImage("/arrow.png"));
    }

    /**
     * The two indicators are drawn over the base sprite only in hit state 4, and frontLayer also
     * receives the owner.
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (this.getState() == 4) {
            this.backLayer.drawAbove(g, this);
            this.frontLayer.drawBeside(g, this, this.getOwner());
        }
    }

    /**
     * Stores the state, then applies its entry effects. setPassable is true only for states 1 and
     * 13, and states 3 and 4 move nextAction away from 1 so steerToward does not re-trigger the
     * attack. Any state not listed changes only the state field and facing.
     */
    @Override
    public void setState(byte state) {
        if (frameData == null) {
            throw new NullPointerException();
        }
        this.state = state;
        switch (state) {
            default: {
                break;
            }
            case 0: {
                this.setPassable(false);
                this.setAction(frameData[0]);
                break;
            }
            case 7: {
                this.setPassable(false);
                this.setAction(frameData[7]);
                break;
            }
            case 8: {
                this.setPassable(false);
                // A dying actor entering state 8 keeps its death animation.
                if (this.getHealth() > 0) {
                    this.setAction(frameData[8]);
                }
                break;
            }
            case 3: {
                this.setPassable(false);
                nextAction = 2;
                this.hitLanded = false;
                this.setAction(frameData[3]);
                break;
            }
            case 4: {
                this.setPassable(false);
                nextAction = 3;
                this.setAction(frameData[4]);
                break;
            }
            case 2: {
                this.setPassable(false);
                this.setAction(frameData[2]);
                break;
            }
            case 13: {
                this.setPassable(true);
                searchRange = -18;
                fallAcceleration = 6;
                nextAction = 3;
                this.setAction(frameData[1]);
                break;
            }
            // Each entry into state 1 adds 20 to map.playerData.experience. When
            // Util.rollChance(10) succeeds, it also places a PickupScene in state 7 at the actor's
            // position, which is why callers check getState() != 1 before setting it.
            case 1: {
                this.setPassable(true);
                searchRange = -18;
                fallAcceleration = 6;
                nextAction = 3;
                this.setHealth(0);
                this.setAction(frameData[1]);
                map.playerData.experience += 20;
                if (Util.rollChance(10)) {
                    PickupScene decor = new PickupScene(GameWorld.packData, map);
                    decor.setPosition(this.posX, this.posY);
                    decor.setState((byte) 7);
                    GameWorld.allSprites.addElement(decor);
                }
            }
        }
        // Re-applies the current facing after the animation change.
        this.setFacing(this.getFacing());
    }
}
