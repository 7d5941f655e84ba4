/*
 * An enemy actor with the same per-frame loop as ChaseUnit: update moves or animates by state,
 * then decideState picks a random new state from the horizontal distance to the hero. setState
 * prepares the animation via stateTable, the active flag, next action and facing, and passes the
 * facing through setFacing after every change. Its rules differ: a swing can hit on two frames,
 * and a blocked charge stays in the charge state. A charge that reaches its target ends in a
 * strike, and state 4 never starts a charge.
 */
import javax.microedition.lcdui.Graphics;

public class GuardUnit extends Actor {
   /**
    * Same numbers as the literal 58 and 57 cases below, which don't use these names.
    */
   static final byte STATE_STRIKE = 58;
   /**
    * Animation index per state for setAction: the charge (57) reads index 5, which holds 2 like
    * the walk, and the strike (58) reads index 6.
    */
   private byte[] stateTable = new byte[]{0, 1, 2, 3, 4, 2, 5, 0};
   static final byte STATE_CHARGE = 57;
   /**
    * Indicators drawn by paint during the first frames of state 4.
    */
   Indicator bodySprite;
   Indicator headSprite = null;

   /**
    * reset runs last, after initFromData and the indicators, to set stats and the starting state
    * 0.
    */
   public GuardUnit(SpriteData data, SpriteData markerData, GameWorld world) {
      this.bodySprite = null;
      super.initFromData(data, world);
      this.headSprite = new Indicator(markerData, world);
      this.bodySprite = new Indicator(markerData, world);
      this.reset();
   }

   private boolean rollChance(int percent) {
      boolean hit = false;
      int roll = Util.randomInt(100);
      // Rolls 1 to percent hit, so rollChance(5) succeeds 5 times in 100.
      if (roll > 0 && roll <= percent) {
         hit = true;
      }

      return hit;
   }

   public void update(MainCanvas canvas) {
      if (!this.isVisibleSprite()) {
         return;
      }

      // Owner is refreshed from the game's hero each frame before any state code reads it.
      this.setOwner(canvas.game.getHero());
      switch(this.state) {
      case 0:
         this.advanceFrame();
         this.searchRange = 20;
         // Result 1 keeps the guard standing, -1 sends it to state 1, and any other value starts a
         // fall in state 8 with speed 20.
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
         if (this.getFrameIndex() < this.getFrameCount() - 1) {
            this.advanceFrame();
         }

         // Falls in state 1 while holding the last animation frame, with speed growing toward
         // maxFallSpeed as in state 4.
         if (this.moveVertical(canvas.game, this.searchRange) != 1) {
            this.translate(0, this.searchRange);
            this.searchRange = this.searchRange < this.maxFallSpeed ? this.searchRange + this.fallAcceleration : this.maxFallSpeed;
         }
         break;
      case 2:
         this.advanceFrame();
         // getAttackDamage is the horizontal step; a blocked step returns to state 0, then the
         // ground check may still switch to 1 or 8.
         if (this.moveHorizontal(canvas.game, this.getAttackDamage()) == 0) {
            this.translate(this.getAttackDamage(), 0);
         } else {
            this.setState((byte)0);
         }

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
            // One swing can hit twice, on frames 2 and 6, each time only if the hero is visible,
            // active, not in state 1 or 13 and overlapping the attack box. hit gets base attack
            // minus the hero's defense without a minimum, e.g. 30 − 35 passes -5.
            if (this.getFrameIndex() == 2 || this.getFrameIndex() == 6) {
               Actor other = this.getOwner();
               if (other.isVisibleSprite() && other.getState() != 1 && other.getState() != 13 && other.isActive() && this.overlapsBox(this.attackBox[0], this.attackBox[1], this.attackBox[2], this.attackBox[3], other.posX + other.hitbox[0], other.posY + other.hitbox[1], other.hitbox[2], other.hitbox[3])) {
                  this.hit(this.getOwner(), this.getBaseAttack() - this.getOwner().getDefense());
               }
            }
         } else {
            this.setState((byte)0);
         }
         break;
      case 4:
      case 8:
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

         // Landing with health left clears the fall speed and returns to 0; with none left the
         // guard goes to state 1.
         if (this.getFrameIndex() < this.getFrameCount() - 1) {
            this.advanceFrame();
         }
         break;
      case 57:
         this.advanceFrame();
         if (this.engaged) {
            // dx is the signed gap to targetX; for dx < 0 with a step of 12, dx -8 moves exactly 8
            // and starts the strike. Unlike a walk, a blocked move leaves the guard in state 57
            // without moving, and dx 0 starts the strike at once.
            int dx = this.getViewX() - this.targetX;
            if (dx > 0) {
               if (dx > -this.getAttackDamage()) {
                  if (this.moveHorizontal(canvas.game, this.getAttackDamage()) == 0) {
                     this.translate(this.getAttackDamage(), 0);
                  }
               } else if (this.moveHorizontal(canvas.game, -dx) == 0) {
                  this.translate(-dx, 0);
                  this.setState((byte)58);
               }
            } else if (dx < 0) {
               if (-dx > this.getAttackDamage()) {
                  if (this.moveHorizontal(canvas.game, this.getAttackDamage()) == 0) {
                     this.translate(this.getAttackDamage(), 0);
                  }
               } else if (this.moveHorizontal(canvas.game, -dx) == 0) {
                  this.translate(-dx, 0);
                  this.setState((byte)58);
               }
            } else {
               this.setState((byte)58);
            }
         }
         break;
      case 58:
         if (this.getFrameIndex() < this.getFrameCount() - 1) {
            this.advanceFrame();
            // The strike checks only frame 2 and uses hit like the swing.
            if (this.getFrameIndex() == 2) {
               Actor other = this.getOwner();
               if (other.isVisibleSprite() && other.getState() != 1 && other.getState() != 13 && other.isActive() && this.overlapsBox(this.attackBox[0], this.attackBox[1], this.attackBox[2], this.attackBox[3], other.posX + other.hitbox[0], other.posY + other.hitbox[1], other.hitbox[2], other.hitbox[3])) {
                  this.hit(this.getOwner(), this.getBaseAttack() - this.getOwner().getDefense());
               }
            }
         } else {
            this.setState((byte)0);
         }
      }

      // decideState sees the state left by the movement step, so it can replace a state set this
      // same frame.
      this.decideState();
   }

   private void decideState() {
      // Per-frame random transitions; each rollChance is a fresh roll, so a later branch runs only
      // when the earlier ones miss. Only states 0, 2 and 57 change here.
      switch(this.state) {
      case 0:
         int distance = Math.abs(this.getViewX() - this.getOwner().getViewX());
         // Between 100 and sightRange: walk 15%, else charge 0.85 × 0.05 ≈ 4.3%.
         if (distance <= this.sightRange && distance > 100) {
            if (this.rollChance(15)) {
               this.setState((byte)2);
            } else if (this.rollChance(5)) {
               this.setState((byte)57);
            }
         } else if (distance >= 60 && distance <= 100) {
            if (this.rollChance(5)) {
               this.setState((byte)2);
            } else if (this.rollChance(5)) {
               this.setState((byte)57);
            }
         } else if (distance >= 20 && distance < 60) {
            if (this.rollChance(5)) {
               this.setState((byte)3);
            } else if (this.rollChance(10)) {
               this.setState((byte)57);
            } else if (this.rollChance(5)) {
               this.setState((byte)2);
            }
         } else if (distance >= 0 && distance < 20) {
            if (this.rollChance(5)) {
               this.setState((byte)3);
            } else if (this.rollChance(3)) {
               this.setState((byte)2);
            }
         }
         break;
      case 2:
         int gap = Math.abs(this.getViewX() - this.getOwner().getViewX());
         // Gaps of exactly 60 or 100, or 120 and up, fall in no band, so the walk goes on.
         if (gap < 120 && gap > 100) {
            if (this.rollChance(10)) {
               this.setState((byte)57);
            }
         } else if (gap > 60 && gap < 100) {
            if (this.rollChance(8)) {
               this.setState((byte)57);
            }
         } else if (gap >= 0 && gap < 60 && this.rollChance(5)) {
            this.setState((byte)3);
         }
         break;
      case 57:
         // A charge turns into a walk about once in twenty frames.
         if (this.rollChance(5)) {
            this.setState((byte)2);
         }
         break;
      default:
         break;
      }

   }

   public void reset() {
      this.setMaxHealth(1000);
      this.setHealth(this.getMaxHealth());
      this.combatPhase = 20;
      this.setWidth(this.getImageWidth());
      // Guard keeps 30 for its attack and sets no damage value here.
      this.setBaseAttack(30);
      this.setFlashing(true);
      // setState(0) runs last, which clears bonus damage and restarts the idle animation.
      this.setState((byte)0);
   }

   public void applyMove(int amount) {
   }

   public void applyJump(int amount) {
   }

   public void paint(Graphics graphics) {
      super.paint(graphics);
      // Indicators appear only while in state 4 and before frame 4.
      if (this.getState() == 4 && this.getFrameIndex() < 4) {
         this.headSprite.drawAbove(graphics, this);
         this.bodySprite.drawBeside(graphics, this, this.getOwner());
      }

   }

   public void setState(byte newState) {
      // stateTable is null only before field initializers have run, so a setState call from a
      // superclass constructor throws before state changes.
      if (this.stateTable == null) {
         throw new NullPointerException();
      } else {
         this.state = newState;
         switch(newState) {
         // Unlike the walk, attack and charge, state 0 leaves facing as it was.
         case 0:
            this.setActive(true);
            this.nextAction = 3;
            this.setAction(this.stateTable[0]);
            break;
         case 1:
            this.setPassable(true);
            this.nextAction = 3;
            this.setHealth(0);
            this.setAction(this.stateTable[1]);
            break;
         case 2:
            this.setActive(true);
            this.nextAction = 3;
            this.setAction(this.stateTable[2]);
            // Walk, attack and charge turn toward the owner: a difference of zero or more means it
            // is at or left of this guard, giving facing -1.
            if (this.getOwner() != null) {
               if (this.getViewX() - this.getOwner().getViewX() >= 0) {
                  this.setFacing(-1);
               } else {
                  this.setFacing(1);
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
            break;
         case 5:
         case 6:
         case 7:
         // 5 to 7 and unknown values recurse into state 4, which ends as the stored state.
         default:
            this.setState((byte)4);
            break;
         case 8:
            this.setActive(true);
            this.nextAction = 3;
            this.setAction(this.stateTable[4]);
            break;
         case 57:
            this.setActive(false);
            this.setBonusDamage(16);
            this.nextAction = 3;
            this.setAction(this.stateTable[5]);
            if (this.getOwner() != null) {
               if (this.getViewX() - this.getOwner().getViewX() >= 0) {
                  this.setFacing(-1);
               } else {
                  this.setFacing(1);
               }
            }

            // The charge point lies 140 ahead in the new facing, clamped to the map: e.g. x 50
            // facing -1 gives -90, stored as 0.
            if (this.getOwner() != null) {
               int destX = this.getViewX() + this.getFacing() * 140;
               if (destX < 0) {
                  destX = 0;
               }

               if (destX > this.map.getWidth()) {
                  destX = this.map.getWidth();
               }

               this.setTargetX(destX);
            }
            break;
         case 58:
            this.setActive(false);
            this.nextAction = 2;
            this.setAction(this.stateTable[6]);
         }

         // Bonus damage 16 from the charge is cleared on any other state.
         if (this.state != 57) {
            this.setBonusDamage(0);
         }

         this.setFacing(this.getFacing());
      }
   }
}
