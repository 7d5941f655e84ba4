/*
 * An enemy actor whose update runs once per frame in two steps: a switch on the current state
 * moves or animates the unit, then decideState may pick a new state at random from the horizontal
 * distance to the hero. The state step can fall with growing speed, walk, charge to a point near
 * the hero, or play attack animations that can hit the hero on one frame. setState prepares each
 * state: it chooses the animation through stateTable and sets the active flag, next action, facing
 * and a mirrored attack box; states 5 to 7 and unknown values become 4. update stores the game's
 * hero as owner every frame, and setState skips owner-based setup while no owner is set, as when
 * the constructor calls reset.
 */
import javax.microedition.lcdui.Graphics;

public class ChaseUnit extends Actor {
   /**
    * Same numbers as the literal 58 and 57 cases in update, decideState and setState, which don't
    * refer to these names.
    */
   static final byte STATE_STRIKE = 58;
   static final byte STATE_CHARGE = 57;
   /**
    * Animation index per state, passed to setAction by setState: states 0 to 4 use their own
    * index, state 8 shares 4, 58 uses 5, and 57 and one of the walk variants use 6.
    */
   private byte[] stateTable = new byte[]{0, 1, 2, 3, 4, 5, 6};
   /**
    * Two indicator sprites that paint draws only in the first frames of state 4.
    */
   Indicator bodySprite;
   Indicator headSprite = null;

   /**
    * initFromData runs before the indicators are built, and reset comes last so the starting state
    * is set up with stats and sprites in place.
    */
   public ChaseUnit(SpriteData data, SpriteData markerData, GameWorld world) {
      this.bodySprite = null;
      super.initFromData(data, world);
      this.headSprite = new Indicator(markerData, world);
      this.bodySprite = new Indicator(markerData, world);
      this.reset();
   }

   private boolean rollChance(int percent) {
      boolean hit = false;
      int roll = Util.randomInt(100);
      // Rolls 1 to percent hit, e.g. 15 gives 15 in 100.
      if (roll > 0 && roll <= percent) {
         hit = true;
      }

      return hit;
   }

   public void update(MainCanvas canvas) {
      if (!this.isVisibleSprite()) {
         return;
      }

      // The hero is re-read every frame, so this frame's distance checks and attacks use the
      // game's current hero.
      this.setOwner(canvas.game.getHero());
      switch(this.state) {
      case 0:
         this.advanceFrame();
         // searchRange doubles as the vertical speed; standing resets it to 20.
         this.searchRange = 20;
         // moveVertical's result picks the next state: -1 sends the unit to state 1, which zeroes
         // health; 1 leaves it standing; 0 or anything else starts a fall in state 8.
         switch(this.moveVertical(canvas.game, this.searchRange)) {
         case -1:
            if (this.getState() != 1) {
               this.setState((byte)1);
            }
            break;
         case 0:
         default:
            this.setState((byte)8);
            break;
         case 1:
         }
         break;
      case 1:
         // State 1 holds its last frame and keeps dropping by searchRange until moveVertical
         // returns 1.
         if (this.getFrameIndex() < this.getFrameCount() - 1) {
            this.advanceFrame();
         }

         if (this.moveVertical(canvas.game, this.searchRange) != 1) {
            this.translate(0, this.searchRange);
            // Fall speed grows by fallAcceleration each frame up to maxFallSpeed, e.g. 20, 20+fallAcceleration, ...
            // maxFallSpeed.
            this.searchRange = this.searchRange < this.maxFallSpeed ? this.searchRange + this.fallAcceleration : this.maxFallSpeed;
         }
         break;
      case 2:
         this.advanceFrame();
         // The value of getAttackDamage serves as the horizontal walking step; a blocked step
         // (non-zero result) sends the unit back to state 0.
         if (this.moveHorizontal(canvas.game, this.getAttackDamage()) == 0) {
            this.translate(this.getAttackDamage(), 0);
         } else {
            this.setState((byte)0);
         }

         // After the step the same ground check as state 0 runs, so walking off an edge switches
         // to state 8.
         this.searchRange = 20;
         switch(this.moveVertical(canvas.game, this.searchRange)) {
         case -1:
            if (this.getState() != 1) {
               this.setState((byte)1);
            }
            break;
         case 0:
         default:
            this.setState((byte)8);
            break;
         case 1:
         }
         break;
      case 3:
         // The attack keeps applying gravity only when moveVertical returns something other than
         // -1 or 1.
         switch(this.moveVertical(canvas.game, this.searchRange)) {
         case -1:
            if (this.getState() != 1) {
               this.setState((byte)1);
            }
            break;
         case 1:
            break;
         default:
            this.translate(0, this.searchRange);
            this.searchRange = this.searchRange < this.maxFallSpeed ? this.searchRange + this.fallAcceleration : this.maxFallSpeed;
         }

         if (this.getFrameIndex() < this.getFrameCount() - 1) {
            this.advanceFrame();
            // Damage is checked on frame 4 only, so one swing hits at most once. The hero must be
            // visible, active, not in state 1 or 13, and overlap the attack box, whose x and y are
            // used as given while the hero's hitbox is offset by its position.
            if (this.getFrameIndex() == 4) {
               Actor other = this.getOwner();
               if (other.isVisibleSprite() && other.getState() != 1 && other.getState() != 13 && other.isActive() && this.overlapsBox(this.attackBox[0], this.attackBox[1], this.attackBox[2], this.attackBox[3], other.posX + other.hitbox[0], other.posY + other.hitbox[1], other.hitbox[2], other.hitbox[3])) {
                  this.hit(this.getOwner(), this.getBaseAttack() - this.getOwner().getDefense());
               }
            }
         } else {
            // Reaching the last frame ends the swing and returns to state 0.
            this.setState((byte)0);
         }
         break;
      case 4:
      case 8:
         // States 4 and 8 share the fall: landing (result 1) ends in state 1 if health is gone,
         // otherwise clears the speed and returns to state 0.
         switch(this.moveVertical(canvas.game, this.searchRange)) {
         case -1:
            if (this.getState() != 1) {
               this.setState((byte)1);
            }
            break;
         case 0:
         default:
            this.translate(0, this.searchRange);
            this.searchRange = this.searchRange < this.maxFallSpeed ? this.searchRange + this.fallAcceleration : this.maxFallSpeed;
            break;
         case 1:
            if (this.getHealth() <= 0) {
               this.setState((byte)1);
            } else {
               this.searchRange = 0;
               this.setState((byte)0);
            }
         }

         if (this.getFrameIndex() < this.getFrameCount() - 1) {
            this.advanceFrame();
         }
         break;
      case 57:
         this.advanceFrame();
         // engaged is set only by setState(57) when an owner exists; without it the unit just
         // animates until decideState leaves the state.
         if (this.engaged) {
            // dx is the signed gap to targetX. For dx < 0 with a step of 12: dx -30 moves 12,
            // while dx -8 moves exactly 8 onto targetX and starts the strike (58); a blocked move
            // or dx 0 returns to state 0.
            int dx = this.getViewX() - this.targetX;
            if (dx > 0) {
               if (dx > -this.getAttackDamage()) {
                  if (this.moveHorizontal(canvas.game, this.getAttackDamage()) == 0) {
                     this.translate(this.getAttackDamage(), 0);
                  } else {
                     this.setState((byte)0);
                  }
               } else if (this.moveHorizontal(canvas.game, -dx) == 0) {
                  this.translate(-dx, 0);
                  this.setState((byte)58);
               } else {
                  this.setState((byte)0);
               }
            } else if (dx < 0) {
               if (-dx > this.getAttackDamage()) {
                  if (this.moveHorizontal(canvas.game, this.getAttackDamage()) == 0) {
                     this.translate(this.getAttackDamage(), 0);
                  } else {
                     this.setState((byte)0);
                  }
               } else if (this.moveHorizontal(canvas.game, -dx) == 0) {
                  this.translate(-dx, 0);
                  this.setState((byte)58);
               } else {
                  this.setState((byte)0);
               }
            } else {
               this.setState((byte)0);
            }
         }
         break;
      case 58:
         if (this.getFrameIndex() < this.getFrameCount() - 1) {
            this.advanceFrame();
            if (this.getFrameIndex() == 4) {
               Actor other = this.getOwner();
               if (other.isVisibleSprite() && other.getState() != 1 && other.getState() != 13 && other.isActive() && this.overlapsBox(this.attackBox[0], this.attackBox[1], this.attackBox[2], this.attackBox[3], other.posX + other.hitbox[0], other.posY + other.hitbox[1], other.hitbox[2], other.hitbox[3])) {
                  // Damage is at least 1 even when the hero's value exceeds this unit's attack
                  // figure.
                  int damage = this.getBaseAttack() - this.getOwner().getDefense();
                  if (damage <= 0) {
                     damage = 1;
                  }

                  // Unlike state 3, the strike changes the hero's health directly instead of
                  // calling hit: applyDamage gets the health left after the damage, e.g. 50 health
                  // and 12 damage passes 38.
                  if (other.getHealth() > 0) {
                     other.setFacing(other.getFacing());
                     other.applyDamage(other.getHealth() - damage);
                     // A hero brought to zero or below goes to state 1; otherwise it goes to state
                     // 4 and this unit calls moveBy with facing times 20, e.g. -20 when facing
                     // left.
                     if (other.getHealth() <= 0) {
                        if (other.getState() != 1) {
                           other.setState((byte)1);
                        }
                     } else {
                        other.setState((byte)4);
                        this.moveBy(canvas, this.getFacing() * 20);
                     }
                  }
               }
            }
         } else {
            this.setState((byte)0);
         }
      }

      // decideState runs on whatever state the movement step left, so a state set above can be
      // replaced in the same frame.
      this.decideState();
   }

   /**
    * Random transitions by horizontal distance to the owner. Each rollChance is a fresh roll, so a
    * later branch runs only when the earlier rolls miss; states other than 0, 2, 4 and 57 are left
    * alone here.
    */
   private void decideState() {
      switch(this.state) {
      case 0:
         int distance = Math.abs(this.getViewX() - this.getOwner().getViewX());
         // Beyond sightRange the unit always switches to walking (state 2).
         if (distance > this.sightRange) {
            this.setState((byte)2);
         } else if (distance <= this.patrolDistance && distance > 100) {
            if (this.rollChance(15)) {
               this.setState((byte)0);
            } else if (this.rollChance(15)) {
               // Facing is set before setState(2), which combines it with the hero's side to
               // choose between the two walk animations.
               if (Util.randomInt(2) == 1) {
                  this.facing = 1;
               } else {
                  this.facing = -1;
               }

               this.setState((byte)2);
            } else if (this.rollChance(30)) {
               this.setState((byte)57);
            }
         } else if (distance > 60 && distance <= 100) {
            if (this.rollChance(15)) {
               this.setState((byte)0);
            } else if (this.rollChance(15)) {
               if (Util.randomInt(2) == 1) {
                  this.facing = 1;
               } else {
                  this.facing = -1;
               }

               this.setState((byte)2);
            } else if (this.rollChance(30)) {
               this.setState((byte)57);
            }
         } else if (distance >= 20 && distance <= 60) {
            if (this.rollChance(5)) {
               this.setState((byte)0);
            } else if (this.rollChance(25)) {
               this.setState((byte)3);
            } else if (this.rollChance(20)) {
               this.setState((byte)58);
            } else if (this.rollChance(15)) {
               if (Util.randomInt(2) == 1) {
                  this.facing = 1;
               } else {
                  this.facing = -1;
               }

               this.setState((byte)2);
            }
         } else if (distance >= 0 && distance < 20) {
            if (this.rollChance(5)) {
               this.setState((byte)0);
            } else if (this.rollChance(25)) {
               this.setState((byte)3);
            } else if (this.rollChance(13)) {
               if (Util.randomInt(2) == 1) {
                  this.facing = 1;
               } else {
                  this.facing = -1;
               }

               this.setState((byte)2);
            }
         }
         break;
      case 2:
         int gap = Math.abs(this.getViewX() - this.getOwner().getViewX());
         // Gaps of exactly 60 or 100, or of 120 and more, match no band and leave the walk
         // unchanged.
         if (gap < 120 && gap > 100) {
            if (this.rollChance(15)) {
               this.setState((byte)0);
            } else if (this.rollChance(20)) {
               this.setState((byte)57);
            }
         } else if (gap > 60 && gap < 100) {
            if (this.rollChance(10)) {
               this.setState((byte)0);
            } else if (this.rollChance(20)) {
               this.setState((byte)57);
            }
         } else if (gap >= 0 && gap < 60) {
            if (this.rollChance(5)) {
               this.setState((byte)0);
            } else if (this.rollChance(5)) {
               this.setState((byte)3);
            }
         }
         break;
      case 4:
         // A unit in state 4 may charge unless the owner is in state 54; the roll comes first, so
         // the owner is checked only on a hit.
         if (this.rollChance(15) && (this.owner != null && this.owner.getState() != 54)) {
            this.setState((byte)57);
         }
         break;
      case 57:
         // About one frame in twenty a charge gives way to walking.
         if (this.rollChance(5)) {
            this.setState((byte)2);
         }
         break;
      default:
         break;
      }

   }

   public void reset() {
      // The base attack is set twice; only the second value, 28, stays in effect.
      this.setMaxHealth(3000);
      this.setDamage(9);
      // Health is copied from the maximum just set, so a reset unit starts at full 3000.
      this.setHealth(this.getMaxHealth());
      this.combatPhase = 20;
      this.setWidth(this.getImageWidth());
      this.setBaseAttack(10);
      this.setFlashing(true);
      this.setBaseAttack(28);
      // setState(0) runs last, so bonus damage is cleared and the idle animation restarts.
      this.setState((byte)0);
   }

   /**
    * Empty body: move amounts passed to this unit have no effect.
    */
   public void applyMove(int amount) {
   }

   /**
    * Empty body: jump amounts passed to this unit have no effect.
    */
   public void applyJump(int amount) {
   }

   public void paint(Graphics graphics) {
      super.paint(graphics);
      // Indicators show only during frames 0 to 3 of state 4: the head one above this unit, the
      // body one placed relative to this unit and its owner.
      if (this.getState() == 4 && this.getFrameIndex() < 4) {
         this.headSprite.drawAbove(graphics, this);
         this.bodySprite.drawBeside(graphics, this, this.getOwner());
      }

   }

   public void setState(byte newState) {
      // stateTable is null only before this class's field initializers run, e.g. if a superclass
      // constructor calls setState; the throw happens before state is changed.
      if (this.stateTable == null) {
         throw new NullPointerException();
      } else {
         this.state = newState;
         switch(newState) {
         case 0:
            this.setActive(true);
            this.nextAction = 3;
            this.setAction(this.stateTable[0]);
            if (this.getOwner() != null) {
               // A difference of zero or more means the owner is at or left of this unit, so it
               // faces -1.
               if (this.getViewX() - this.getOwner().getViewX() >= 0) {
                  this.setFacing(-1);
               } else {
                  this.setFacing(1);
               }
            }
            break;
         case 1:
            this.setPassable(true);
            this.nextAction = 3;
            this.setHealth(0);
            this.setAction(this.stateTable[1]);
            this.setFacing(this.getFacing());
            break;
         case 2:
            this.setActive(true);
            this.nextAction = 3;
            if (this.getOwner() != null) {
               if (this.getViewX() - this.getOwner().getViewX() >= 0) {
                  // Animation 2 plays when facing points toward the owner and animation 6 when it
                  // points away.
                  if (this.facing > 0) {
                     this.setAction(this.stateTable[6]);
                  } else {
                     this.setAction(this.stateTable[2]);
                  }

                  // With the owner on the left, the attack box is placed to end at the hitbox
                  // centre, otherwise to start there; e.g. hitbox x 10, width 20 and box width 30
                  // give -10 or 20. The byte cast means the result must lie in -128 to 127.
                  this.sprite.setTransform(2);
                  this.setAttackBox((byte)(this.hitbox[0] + (this.hitbox[2] >> 1) - this.attackBox[2]), this.attackBox[1], this.attackBox[2], this.attackBox[3]);
               } else {
                  if (this.facing > 0) {
                     this.setAction(this.stateTable[2]);
                  } else {
                     this.setAction(this.stateTable[6]);
                  }

                  this.sprite.setTransform(0);
                  this.setAttackBox((byte)(this.hitbox[0] + (this.hitbox[2] >> 1)), this.attackBox[1], this.attackBox[2], this.attackBox[3]);
               }
            }
            break;
         case 3:
            this.setActive(true);
            this.nextAction = 2;
            this.hitLanded = false;
            this.setAction(this.stateTable[3]);
            if (this.getOwner() != null) {
               if (this.getViewX() - this.getOwner().getViewX() >= 0) {
                  this.setFacing(-1);
               } else {
                  this.setFacing(1);
               }
            }
            break;
         case 4:
            this.nextAction = 3;
            this.setAction(this.stateTable[4]);
            this.setFacing(this.getFacing());
            break;
         case 5:
         case 6:
         case 7:
         default:
            // States 5 to 7 and any unlisted value recurse into state 4, so the stored state ends
            // up 4.
            this.setState((byte)4);
            this.setFacing(this.getFacing());
            break;
         case 8:
            this.setActive(true);
            this.nextAction = 3;
            this.setAction(this.stateTable[4]);
            break;
         case 57:
            this.setActive(false);
            // Bonus damage of 16 is kept only while in this state; the check after the switch
            // clears it for every other state.
            this.setBonusDamage(16);
            this.nextAction = 3;
            this.setAction(this.stateTable[6]);
            if (this.getOwner() != null) {
               int destX = this.getViewX() + this.getFacing() * 140;
               if (destX < 0) {
                  destX = 0;
               }

               if (destX > this.map.getWidth()) {
                  destX = this.map.getWidth();
               }

               this.engaged = true;
               // targetX sits 20 beyond the owner in the current facing, read before facing is
               // recomputed; e.g. owner at 200 facing 1 gives 220. The unit then turns toward
               // targetX and mirrors the attack box to match.
               this.targetX = this.getOwner().getViewX() + this.getFacing() * 20;
               if (this.getViewX() - this.targetX > 0) {
                  this.facing = -1;
                  this.sprite.setTransform(0);
                  this.setAttackBox((byte)(this.hitbox[0] + (this.hitbox[2] >> 1)), this.attackBox[1], this.attackBox[2], this.attackBox[3]);
               } else {
                  this.facing = 1;
                  this.sprite.setTransform(2);
                  this.setAttackBox((byte)(this.hitbox[0] + (this.hitbox[2] >> 1) - this.attackBox[2]), this.attackBox[1], this.attackBox[2], this.attackBox[3]);
               }
            }
            break;
         case 58:
            this.setActive(false);
            this.nextAction = 2;
            this.setAction(this.stateTable[5]);
            if (this.getOwner() != null) {
               if (this.getViewX() - this.getOwner().getViewX() >= 0) {
                  this.setFacing(-1);
               } else {
                  this.setFacing(1);
               }
            }
         }

         if (this.state != 57) {
            this.setBonusDamage(0);
         }

      }
   }
}
