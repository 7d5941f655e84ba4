/*
 * Models a sprite-backed game character on a tile map. Position and size come from Box, and the
 * hit and attack boxes are four-byte arrays of x offset, y offset, width and height relative to
 * posX/posY, while subclasses supply input handling, the per-frame update and setState.
 * moveHorizontal and moveVertical test the path pixel by pixel against GameWorld.cellIds and the
 * actors in GameWorld.activeSprites, and moveBy or moveWithAttack translate only when the path is
 * free. updateCombat, updateEvade and patrol choose facing and state each tick, while hit and
 * applyDamage lower health, queue damage popups that paint draws, and switch to knockback or
 * death. setMap, usually through initFromImage or initFromData, must run before view coordinates
 * are read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor extends Box {

  /**
   * Several names share a value: STATE_DEAD and STATE_STAND are both 1, STATE_IDLE and STATE_LAND
   * both 3, STATE_REST and STATE_NONE both 0. A state test by value therefore matches every name
   * with that number.
   */
  public static final byte STATE_IDLE = 3;
  public static final byte STATE_COAST = 11;
  public static final byte STATE_BURROW = 16;
  public static final byte STATE_FLINCH = 17;
  public static final byte STATE_STUN = 18;
  public static final byte STATE_JUMP = 5;
  public static final byte STATE_SHOOT = 9;
  public static final byte STATE_DEAD = 1;
  public static final byte STATE_BRACE = 13;
  public static final byte STATE_ATTACK = 8;
  public static final byte STATE_KNOCK = 4;
  public static final byte STATE_GUARD = 7;
  public static final byte STATE_DODGE = 12;
  public static final byte STATE_LEAP = 2;
  public static final byte STATE_CAST = 14;
  public static final byte STATE_RELOAD = 15;
  public static final byte STATE_REST = 0;
  public static final byte STATE_SPECIAL = 6;
  public static final byte STATE_TAUNT = 25;
  public static final byte STATE_STAND = 1;

  public static final byte STATE_PARRY = 15;
  public static final byte STATE_WALK = 5;
  public static final byte STATE_ROLL = 6;
  public static final byte STATE_SLIDE = 7;

  public static final byte STATE_CLIMB = 20;
  public static final byte STATE_SWIM = 28;
  public static final byte STATE_FLY = 29;

  public static final byte STATE_SPIN = 9;
  public static final byte STATE_FLINCH_ALT = 17;
  public static final byte STATE_GRAB = 18;
  public static final byte STATE_THROW = 14;
  public static final byte STATE_KNOCK_ALT = 4;
  public static final byte STATE_BRACE_ALT = 13;
  public static final byte STATE_PUSH = 12;
  public static final byte STATE_LAND = 3;
  public static final byte STATE_LEAP_ALT = 2;
  public static final byte STATE_SLAM = 26;
  public static final byte STATE_BURST = 27;
  public static final byte STATE_SUMMON = 24;
  public static final byte STATE_BLIND = 22;
  public static final byte STATE_VANISH = 30;
  public static final byte STATE_NONE = 0;
  public static final byte STATE_SWING = 10;
  public static final byte STATE_DRAW = 8;
  public static final byte STATE_SHIELD = 21;
  public static final byte STATE_COAST_ALT = 11;
  public static final byte STATE_SLEEP = 19;
  public static final byte STATE_BURROW_ALT = 16;
  public int fallAcceleration;
  public int baseDefense;
  public int maxFallSpeed;
  public int jumpVelocity;
  public byte[] frameData;
  public int comboCount;
  int sightRange; // distance at which enemy will engage.
  /**
   * Same layout as hitbox, tested with overlapsBox, which adds posX/posY; setFacing rewrites its x
   * so the box starts at the hitbox centre and extends the way the actor faces.
   */
  protected byte[] attackBox;
  byte comboHits;
  byte nextAction;
  protected byte actionCounter;
  boolean flashing;
  boolean engaged;
  public int score;
  private int baseAttack;
  public int defense;
  public int cooldown;
  public int stunTimer;
  public int health = 100;
  public int maxHealth = 100;
  public int mana = 100;
  public int maxMana = 100;
  /**
   * This class writes it directly only in the constructor and otherwise goes through the abstract
   * setState.
   */
  public byte state;
  byte previousState;
  /**
   * When false, applyDamage still queues a popup but leaves health unchanged.
   */
  private boolean active = true;
  /**
   * Solid actors block both horizontal and downward movement; non-passable actors block only
   * horizontal movement, through overlapsAt.
   */
  private boolean solid;
  boolean hitLanded;
  private boolean passable;
  private boolean attacking;
  /**
   * Four bytes: x offset, y offset, width and height, added to posX/posY by overlapsAt and
   * overlapsWithY; byte storage limits each to -128..127.
   */
  protected byte[] hitbox;
  public int animTick = 0;
  protected byte stateTimer;
  public int defenseBonus = 0;
  /**
   * Set in view coordinates by lunge and setTargetX.
   */
  int targetX;
  public int coins = 0;
  Actor owner;
  public int jumpCount = 0;
  public int attack = 0;
  public int knockback = 0;
  public int ammo = 0;
  public int kills = 0;

  /**
   * 1 faces right and -1 left; setFacing treats any value other than -1 as right, and
   * getAttackDamage multiplies by it.
   */
  public int facing = 1;
  Sprite sprite = null;

  /**
   * Any non-zero value makes moveHorizontal ignore other actors, and a value of 21 also disables
   * the step-up onto low tiles.
   */
  byte combatPhase = 0;
  /**
   * Holds DamagePopup entries added by applyDamage and drained by paint.
   */
  Vector popups;
  public int damage = 6;
  /**
   * The default of -1 disables patrol; patrol acts only for positive values, used as the width of
   * the walk range.
   */
  int patrolStep;

  private int bonusDamage;
  GameWorld map;
  int patrolOrigin;
  byte priority;
  public int searchRange = 0;
  int patrolDistance;
  public int experience = 0;

  /**
   * Construct a new actor with default values.
   */
  public Actor() {
    baseAttack = 10;
    fallAcceleration = 8;
    baseDefense = 9;
    jumpVelocity = -34;
    maxFallSpeed = 32;
    map = null;
    priority = 2;
    owner = null;
    state = STATE_REST;
    attacking = false;
    solid = false;
    active = true;
    passable = false;
    previousState = -1;
    comboHits = 0;
    nextAction = 1;
    actionCounter = 0;
    stateTimer = 0;
    hitLanded = false;
    sightRange = 120;
    engaged = false;
    // Placeholder box until initFromImage or initFromData replaces it with one sized from the
    // sprite frame.
    hitbox = new byte[]{10, 20, 8, 20};
    attackBox = new byte[]{20, 20, 10, 20};
    frameData = null;
    flashing = false;
    popups = new Vector(1);
    patrolStep = -1;
    patrolOrigin = 0;
    patrolDistance = 0;
    targetX = -1;
  }

  /**
   * Lowers target health by power through applyDamage, which takes the new health value rather
   * than the amount. Power of zero or less is raised to 1, so each landed hit costs at least one
   * point. Example: health 40 and power 0 give applyDamage(39) and then STATE_KNOCK.
   */
  public void hit(Actor target, int power) {
    // An invisible or dead target, or one already at zero health, takes no damage.
    if (target == null || !target.sprite.isVisible()) {
      return;
    }
    if (target.getState() == Actor.STATE_DEAD) {
      return;
    }
    if (power <= 0) {
      power = 1;
    }
    if (target.getHealth() > 0) {
      // Re-applies the current facing, which refreshes the sprite transform and recomputes the
      // attack box x from the hitbox.
      target.setFacing(target.getFacing());
      target.applyDamage(target.getHealth() - power);
      // applyDamage sets STATE_DEAD itself only when the new health is below zero; this also
      // covers health landing exactly on zero, which applyDamage stores without a state change.
      if (target.getHealth() <= 0) {
        if (target.getState() != Actor.STATE_DEAD) {
          target.setState(Actor.STATE_DEAD);
        }
      } else {
        target.setState(STATE_KNOCK);
      }
    }
  }

  /**
   * Check whether the actor can move horizontally by dx pixels, testing
   * other actors and map tiles on the way. When blocked, the actor is
   * advanced to just before the obstacle.
   *
   * @param map  the current map
   * @param dx   horizontal displacement (positive to the right)
   * @return 1 if blocked, 0 if the way is free
   */
  public byte moveHorizontal(GameWorld map, int dx) {
    // bottom is the anchor y in view coordinates; the tile probes sample four heights: the hitbox
    // top, 21 pixels up, 10 below the hitbox top, and the anchor row itself.
    int bottom = getViewY();
    int topBlock = bottom - hitbox[3];
    int topHead = bottom - 21;
    int startX = posX;
    int count = GameWorld.activeSprites.size();
    int dir = (dx < 0) ? -1 : 1;
    // The scan covers dx plus half the hitbox width, so the leading edge is tested. Example: dx 3
    // and hitbox width 12 give targetX = startX + 9 and nine scanned columns.
    int targetX = startX + dir * (hitbox[2] >> 1) + dx;
    // idx counts columns already cleared; on a block the actor moves idx - 1 pixels toward the
    // obstacle, so a block in the first or second column leaves posX unchanged.
    int idx = 0;
    for (int x = startX; x != targetX; x += dir) {
      int headX = x + hitbox[0];
      for (int i = 0; i < count; i++) {
        Actor other = (Actor) GameWorld.activeSprites.elementAt(i);
        if (!this.overlapsAt(other, headX)) {
          continue;
        }
        // Any non-zero combatPhase lets this actor pass through other actors.
        if (this.combatPhase != 0) {
          continue;
        }
        // A leaping or pushing actor that meets an attacking actor switches to STATE_PUSH, hands
        // its facing and damage to the other, sets the other to STATE_LEAP, and stops.
        if ((this.getState() == STATE_LEAP || this.getState() == STATE_PUSH) && other.isAttacking()) {
          if (this.getState() != STATE_PUSH) {
            this.setState(STATE_PUSH);
          }
          other.setFacing(this.facing);
          other.setDamage(this.getDamage());
          other.setState(STATE_LEAP);
          if (idx != 0) {
            posX = posX + (idx - 1) * dir;
          }
          return 1;
        }
        // While leaping, a non-passable actor blocks only when it lies ahead in the facing
        // direction; one behind is skipped.
        if (this.getState() == STATE_LEAP && !other.isPassable()) {
          if (posX < other.posX && this.getFacing() > 0) {
            if (idx != 0) {
              posX = posX + (idx - 1) * dir;
            }
            return 1;
          }
          if (posX > other.posX && this.getFacing() < 0) {
            if (idx != 0) {
              posX = posX + (idx - 1) * dir;
            }
            return 1;
          }
        }
      }
      // The hitbox must stay within 0..map.width in view coordinates.
      if (headX - map.getPosX() < 0) {
        if (idx != 0) {
          posX = posX + (idx - 1) * dir;
        }
        return 1;
      }
      if (headX + hitbox[2] - map.getPosX() > map.width) {
        if (idx != 0) {
          posX = posX + (idx - 1) * dir;
        }
        return 1;
      }
      // Probes tiles half a hitbox width ahead of the current column in the direction of travel.
      int tileX = x + dir * (hitbox[2] >> 1) - map.getPosX();
      int result = getTileAt(tileX, topBlock);
      int topTile = getTileAt(tileX, topHead);
      int midTile = getTileAt(tileX, topBlock + 10);
      int headTile = getTileAt(tileX, bottom);
      // A solid tile at any of the three upper probes counts as a wall.
      if (result > 0 || topTile > 0 || midTile > 0) {
        if (idx != 0) {
          posX = posX + (idx - 1) * dir;
        }
        return 1;
      }
      // Only the anchor row is solid, so this is a low obstacle; the first two probes are already
      // known to be non-positive here, so the outcome turns on state and combatPhase.
      if (headTile > 0) {
        if (result <= 0 && topTile <= 0
                && this.state != STATE_SLIDE
                && this.state != STATE_ATTACK
                && this.combatPhase != 21) {
          // step up onto a low obstacle
          if (this.state == STATE_LEAP) {
            // Lifts the actor 20 pixels and reports the way as free, so moveBy then also applies
            // the full dx.
            translate(0, -20);
            return 0;
          }
          if (idx != 0) {
            posX = posX + (idx - 1) * dir;
          }
          return 1;
        }
        if (idx != 0) {
          posX = posX + (idx - 1) * dir;
        }
        return 1;
      }
      idx += 1;
    }
    // No obstacle was met across the scan; the caller is left to translate.
    return 0;
  }

  /**
   * Check vertical movement by dy pixels against map tiles and, when
   * moving down, against other actors. Negative dy moves upward and
   * positive moves downward. When blocked, the actor is moved to just
   * before the obstacle. Returns 1 when movement is blocked, -1 when
   * the bottom of the map is reached, or 0 otherwise.
   */
  public byte moveVertical(GameWorld map, int dy) {
    // Upward: scans from the hitbox top in view coordinates up to dy pixels higher, testing both
    // hitbox edges; a solid tile or a y of 2 or less stops the move.
    if (dy < 0) {
      int left = getViewX() + hitbox[0];
      int right = left + hitbox[2];
      int y = getViewY() + hitbox[1];
      int limit = y + dy;
      int steps = 0;
      for (; y >= limit; y--) {
        if (getTileAt(left, y) > 0 || getTileAt(right, y) > 0 || y <= 2) {
          // Example: dy -5 with a tile found after two clear rows gives steps 2, so posY moves up
          // by 1.
          posY = posY - steps + 1; // align below obstacle
          return 1;
        }
        steps++;
      }
      return 0;
    }
    // Downward: scans world y from posY to posY + dy, checking the map floor (height minus 9),
    // then every solid actor, then tiles under both hitbox edges.
    if (dy > 0) {
      int left = getViewX() + hitbox[0];
      int right = left + hitbox[2];
      int count = GameWorld.activeSprites.size();
      int y = posY;
      int end = y + dy;
      int bottom = map.getHeight() - 9;
      int steps = 0;
      for (; y <= end; y++) {
        // -1 tells the caller the actor reached the bottom of the map.
        if (y >= bottom) {
          posY = posY + steps - 1;
          return -1;
        }
        for (int i = 0; i < count; i++) {
          Actor other = (Actor) GameWorld.activeSprites.elementAt(i);
          // The candidate top is y minus the hitbox height; only solid actors count, through
          // overlapsWithY.
          if (overlapsWithY(other, y - hitbox[3])) {
            posY = posY + steps - 1; // align on top of actor
            return 1;
          }
        }

        // Tile rows convert y to view coordinates by subtracting the map y, matching the view x
        // used for left and right.
        if (getTileAt(left, y - map.getPosY()) > 0 || getTileAt(right, y - map.getPosY()) > 0) {
          posY = posY + steps - 1;
          return 1;
        }
        steps++;
      }

      return 0;
    }
    // A dy of zero moves nothing and reports free.
    return 0;
  }

  /**
   * Test if this actor overlaps another actor at a different x position
   * (the candidate x).
   */
  public boolean overlapsAt(Actor o, int candidateX) {
    // An actor never blocks itself.
    if (o.equals(this)) {
      return false;
    }
    // Only solid or non-passable actors count as obstacles.
    if (o.isSolid() || !o.isPassable()) {
      // This actor's height is shortened by one pixel, so a box that only touches its bottom edge
      // does not count; every other edge is inclusive.
      return overlapsBoxes(
              candidateX,
              this.posY + this.hitbox[1],
              this.hitbox[2],
              this.hitbox[3] - 1,
              o.posX + o.hitbox[0],
              o.posY + o.hitbox[1],
              o.hitbox[2],
              o.hitbox[3]);
    }
    return false;
  }

  /**
   * Test if this actor overlaps another actor at a different y position
   * (the candidate y).
   */
  public boolean overlapsWithY(Actor o, int candidateY) {
    if (o.equals(this)) {
      return false;
    }
    // Passability is not consulted here, unlike overlapsAt.
    if (o.isSolid()) {
      return overlapsBoxes(
              this.posX + this.hitbox[0],
              candidateY,
              this.hitbox[2],
              this.hitbox[3],
              o.posX + o.hitbox[0],
              o.posY + o.hitbox[1],
              o.hitbox[2],
              o.hitbox[3]);
    }
    return false;
  }

  /**
   * World posX minus the map x; a null map throws NullPointerException, so setMap must have run.
   */
  public int getViewX() {
    return posX - getMap().getPosX();
  }

  public int getViewY() {
    return posY - getMap().getPosY();
  }

  public int getBaseAttack() {
    return baseAttack;
  }

  public int getDamage() {
    return damage;
  }

  public int getHealth() {
    return health;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isAttacking() {
    return attacking;
  }

  public byte[] getHitbox() {
    return hitbox;
  }

  public boolean isSolid() {
    return solid;
  }

  public int getFacing() {
    return facing;
  }

  public boolean isFlashing() {
    return flashing;
  }

  public int getFrameIndex() {
    return sprite.getFrameIndex();
  }

  public int getImageHeight() {
    return sprite.getFrameHeight();
  }

  public int getImageWidth() {
    return sprite.getFrameWidth();
  }

  public byte getPriority() {
    return priority;
  }

  public int getMana() {
    return mana;
  }

  public GameWorld getMap() {
    return map;
  }

  public int getMaxHealth() {
    return maxHealth;
  }

  public int getMaxMana() {
    return maxMana;
  }

  public boolean isPassable() {
    return passable;
  }

  /**
   * Signed by facing, so it doubles as a horizontal step: damage 6, bonus 0 and facing -1 give -6.
   */
  public int getAttackDamage() {
    return ((damage + bonusDamage) * getFacing());
  }

  public int getBonusDamage() {
    return bonusDamage;
  }

  public int getFrameCount() {
    return sprite.getFrameCount();
  }

  public int getAttack() {
    return attack;
  }

  public Actor getOwner() {
    return owner;
  }

  public int getDefense() {
    return defense + defenseBonus;
  }

  public byte getState() {
    return state;
  }

  /**
   * Cells are 16 pixels here (shift by 4); an index outside cellIds throws and is returned as -1.
   */
  public final int getTileByPixel(int pixelX, int pixelY) {
    int gridX = pixelX >> 4;
    int gridY = pixelY >> 4;
    try {
      return GameWorld.cellIds[gridX][gridY];
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Builds the sprite, then sizes the box, hitbox and attack box from one frame. Example: a 32 by
   * 40 frame gives hitbox {10, -40, 12, 40} and attack box {16, -34, 24, 34}; values outside
   * -128..127 wrap in the byte casts.
   */
  public void initFromImage(String numberString, Image image, GameWorld map) {
    sprite = new Sprite(numberString, image);
    setMap(map);
    // setFacing runs before the boxes are set, so its attack-box adjustment uses the constructor
    // defaults and is overwritten below; the mirrored transform remains.
    setFacing(-1);
    setWidth(sprite.getFrameWidth());
    setHeight(sprite.getFrameHeight());
    // hitbox 12 pixels wide, centred horizontally, above the anchor
    int hb = 12;
    setHitbox((byte) ((sprite.getFrameWidth() / 2) - hb / 2), (byte) -sprite.getFrameHeight(), (byte) hb, (byte) sprite.getFrameHeight());
    setAttackBox((byte) (sprite.getFrameWidth() / 2), (byte) (-(sprite.getFrameHeight() - 6)),
            (byte) ((sprite.getFrameWidth() / 2) + (sprite.getFrameWidth() / 4)), (byte) (sprite.getFrameHeight() - 6));
  }

   /**
    * Same box layout as initFromImage, with the sprite built from SpriteData instead of an image.
    */
   public void initFromData(SpriteData spriteData, GameWorld map) {
     sprite = new Sprite(spriteData);
     setMap(map);
     setFacing(-1);
     setWidth(sprite.getFrameWidth());
     setHeight(sprite.getFrameHeight());
     // hitbox 12 pixels wide, centred horizontally, above the anchor
     int hb = 12;
     setHitbox((byte) ((sprite.getFrameWidth() / 2) - hb / 2), (byte) -sprite.getFrameHeight(), (byte) hb, (byte) sprite.getFrameHeight());
     setAttackBox((byte) (sprite.getFrameWidth() / 2), (byte) (-(sprite.getFrameHeight() - 6)),
             (byte) ((sprite.getFrameWidth() / 2) + (sprite.getFrameWidth() / 4)), (byte) (sprite.getFrameHeight() - 6));
  }

  public void onSpawn() {
  }

  public void setFrameData(byte[] frames) {
    frameData = frames;
  }

  /**
   * Returns false if this actor, with its top placed at searchRange, overlaps any solid actor.
   * Otherwise it takes npc's hitbox in view coordinates and returns true when the right edge is
   * past the map width or the tiles one pixel below both bottom corners are not solid.
   */
  public boolean isLedgeClear(Actor npc, GameWorld map) {
    int vx, vy;
    for (int i = 0; i < GameWorld.activeSprites.size(); i++) {
      if (overlapsWithY((Actor) GameWorld.activeSprites.elementAt(i),
              searchRange)) {
        return false;
      }
    }
    vx = npc.posX + npc.hitbox[0] - map.getPosX();
    vy = npc.posY + npc.hitbox[1] - map.getPosY();
    int vxe = vx + npc.hitbox[2];
    int vye = vy + npc.hitbox[3];
    if (vxe > map.getWidth()) {
      return true;
    }
    if (getTileAt(vx, vye + 1) <= 0) {
      if (getTileAt(vxe, vye + 1) <= 0) {
        return true;
      }
    }
    return false;
  }

  public boolean isVisibleSprite() {
    return sprite.isVisible();
  }

  public abstract void applyMove(int keyCode);

  public abstract void applyJump(int keyCode);

  public abstract void update(MainCanvas gc);

  public abstract void setState(byte state);

/**
   * AI combat behaviour: when the player is within sight range on roughly the same height,
   * switch to STATE_LAND if the player is inside the attack box, otherwise face the player
   * and move in STATE_LEAP; patrol when the player is out of range.
   */
  public void updateCombat(Actor player, GameWorld map) {
    if (!player.sprite.isVisible()) {
      return;
    }
    if (getState() == STATE_DEAD) {
      return;
    }
    if (getState() == STATE_BRACE) {
      return;
    }
    if (getState() == STATE_KNOCK) {
      return;
    }
    if (getState() == STATE_GUARD) {
      return;
    }
    if (getState() == STATE_ATTACK) {
      return;
    }
    // The counter runs 0 to 30 and wraps, so 25 comes once every 31 calls; only on that tick can
    // an attack start here.
    actionCounter = (byte) (actionCounter < 30 ? actionCounter + 1 : 0);
    if (actionCounter == 25) {
      nextAction = 1;
    }
    // A positive dist means the player is left of this actor. Example: posX 200, player 150 and
    // sightRange 120 give 50 and the left branch. A player in horizontal range but 30 or more
    // pixels away in y gets no action that tick; patrol runs only beyond range or at dist 0.
    int dist = (posX - player.posX);
    if (dist < sightRange && dist > 0) {
      if (Math.abs(posY - player.posY) < 30) {
        // overlapsBox adds this actor's posX/posY to the attackBox offsets.
        if (this.overlapsBox(this.attackBox[0], this.attackBox[1],
                this.attackBox[2], this.attackBox[3],
                player.posX + player.hitbox[0],
                player.posY + player.hitbox[1],
                player.hitbox[2],
                player.hitbox[3])) {
          if (actionCounter == 25) {
            if (getState() != STATE_KNOCK) {
              if (player.getHealth() > 0) {
                this.setState(STATE_LAND);
              }
            }
          }
        } else {
          setFacing(-1);
          if (getState() != STATE_LEAP) {
            setState(STATE_LEAP);
          }
        }
      }
    } else if (dist > -sightRange && dist < 0) {
      if (Math.abs(posY - player.posY) < 30) {
        if (this.overlapsBox(this.attackBox[0], this.attackBox[1],
                this.attackBox[2], this.attackBox[3],
                player.posX + player.hitbox[0],
                player.posY + player.hitbox[1],
                player.hitbox[2],
                player.hitbox[3])) {
          if (actionCounter == 25) {
            if (getState() != STATE_KNOCK) {
              if (player.getHealth() > 0) {
                this.setState(STATE_LAND);
              }
            }
          }
        } else {
          setFacing(1);
          if (getState() != STATE_LEAP) {
            setState(STATE_LEAP);
          }
        }
      }
    } else {
      // getOwner() fills the player argument, but patrol reads only this actor's patrol fields.
      patrol(getOwner(), map);
    }
  }

  /**
   * Works like updateCombat but measures the horizontal gap between the two boxes in view
   * coordinates: within 32 pixels it approaches in STATE_LEAP, within 2 it switches to STATE_LAND
   * when nextAction is 1, and farther away it patrols. It ignores y and does not skip STATE_BRACE.
   */
  public void updateEvade(Actor player, GameWorld map) {
    if (!player.sprite.isVisible()) {
      return;
    }
    if (getState() == STATE_DEAD) {
      return;
    }
    if (getState() == STATE_KNOCK) {
      return;
    }
    if (getState() == STATE_GUARD) {
      return;
    }
    if (getState() == STATE_ATTACK) {
      return;
    }
    // The counter cycles 0 to 22, with nextAction set at 20; every assignment to nextAction in
    // this class stores 1.
    actionCounter = (byte) (actionCounter < 22 ? actionCounter + 1 : 0);
    if (actionCounter == 20) {
      nextAction = 1;
    }

    if (this.getViewX() - player.getViewX() > 0) {// player is to the left
      // The gap is this actor's left edge minus the player's right edge. Example: this at 100 and
      // a player at 60 with width 30 give 10, so the actor leaps toward it facing left.
      if (this.getViewX() - player.getViewX() - player.getWidth() <= 32) {
        if (this.getViewX() - player.getViewX() - player.getWidth() <= 2) {
          if (player.getHealth() > 0) {
            if (nextAction == 1) {
              if (getState() != STATE_KNOCK) {
                this.setState(STATE_LAND);
              }
            }
          }
        } else {
          if (getState() != STATE_LEAP) {
            setState(STATE_LEAP);
          }
          setFacing(-1);
        }
      } else {
        patrol(getOwner(), map);
      }
    } else {
      // Mirror case: the gap runs from this actor's right edge to the player's left edge.
      if (player.getViewX() - this.getViewX() - this.getWidth() <= 32) {
        if (player.getViewX() - this.getViewX() - this.getWidth() <= 2) {
          if (player.getHealth() > 0) {
            if (nextAction == 1) {
              if (getState() != STATE_KNOCK) {
                this.setState(STATE_LAND);
              }
            }
          }
        } else {
          if (getState() != STATE_LEAP) {
            setState(STATE_LEAP);
          }
          setFacing(1);
        }
      } else {
        patrol(getOwner(), map);
      }
    }
  }

  /**
   * targetX is in view coordinates; a zero product of direction and strength counts as facing
   * right.
   */
  public void lunge(int direction, int strength) {
    engaged = true;
    targetX = getViewX() + direction * strength;
    if (getViewX() - targetX > 0) {
      setFacing(-1);
    } else {
      setFacing(1);
    }
    setState(STATE_LEAP);
  }

  /**
   * moveHorizontal may already have shifted posX up to an obstacle when blocked, so translate runs
   * only on a free path.
   */
  public void moveBy(MainCanvas gc, int speed) {
    if (moveHorizontal(gc.game, speed) == 0) {
      this.translate(speed, 0);
    }
  }

  /**
   * Steps by damage plus bonus in the facing direction.
   */
  public void moveWithAttack(MainCanvas gc) {
    if (moveHorizontal(gc.game, this.getAttackDamage()) == 0) {
      this.translate(getAttackDamage(), 0);
    }
  }

  public void advanceFrame() {
    sprite.nextFrame();
  }

  /**
   * Damage numbers are drawn only while flashing and visible. Each paint decrements lifetime,
   * which starts at 5, and the number rises 10 pixels per frame.
   */
  public void paint(Graphics g) {
    sprite.drawAt(g, posX, posY);
    // Popups are drawn at lifetimes 5 down to 0, six paints each, and are removed after the sixth;
    // while not flashing or not visible they stay queued.
    if (sprite.visible && flashing) {

      for (int i = 0; i < popups.size(); i++) {
        DamagePopup p = (DamagePopup) popups.elementAt(i);
        MainCanvas.drawNumber(g, p.value, posX, posY - hitbox[3] - 20 + p.lifetime * 10);
        p.lifetime--;
        if (p.lifetime < 0) {
          // The i-- keeps the loop on the element that slides into the removed slot.
          popups.removeElementAt(i--);
        }
      }

    }
  }

  public void paintAt(Graphics g, int posX2, int posY2) {
    sprite.drawAt(g, posX2, posY2);
  }

  /**
   * Turns and leaps at patrolOrigin and at patrolOrigin + patrolStep in view coordinates; between
   * the bounds, state and facing stay as they are.
   */
  public void patrol(Actor player, GameWorld map) {
    if (patrolStep > 0) {
      if (this.getViewX() <= patrolOrigin) {
        this.setFacing(1);
        this.setState(STATE_LEAP);
      } else if (this.getViewX() >= patrolOrigin + patrolStep) {
        this.setFacing(-1);
        this.setState(STATE_LEAP);
      }
    }
  }

  public void setAttackBox(byte x, byte y, byte width, byte height) {
    attackBox[0] = x;
    attackBox[1] = y;
    attackBox[2] = width;
    attackBox[3] = height;
  }

  public void setAction(int action) {
    sprite.setAction(action);
  }




  public void setBaseAttack(int baseAttack) {
    this.baseAttack = baseAttack;
  }

  public void setDamage(int damage) {
    this.damage = damage;
  }

  /**
   * Clamps only below zero; unlike applyDamage it ignores maxHealth, active and state.
   */
  public void setHealth(int health) {
    if (health < 0) {
      this.health = 0;
    } else {
      this.health = health;
    }
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setAttacking(boolean attacking) {
    this.attacking = attacking;
  }

  public void setHitbox(byte x, byte y, byte width, byte height) {
    hitbox[0] = x;
    hitbox[1] = y;
    hitbox[2] = width;
    hitbox[3] = height;
  }

  public void setSolid(boolean solid) {
    this.solid = solid;
  }

  /**
   * For -1 the attack box ends at the hitbox centre and extends left; otherwise it starts there
   * and extends right. Example: hitbox {10, -40, 12, 40} and attack width 24 give x -8 facing left
   * and 16 facing right.
   */
  public void setFacing(int facing) {
    this.facing = facing;
    if (this.facing == -1) {
      sprite.setTransform(2); // mirrored
      setAttackBox((byte) (hitbox[0] + (hitbox[2] >> 1) - attackBox[2]),
              attackBox[1], attackBox[2], attackBox[3]);
    } else {
      sprite.setTransform(0);
      setAttackBox((byte) (hitbox[0] + (hitbox[2] >> 1)),
              attackBox[1], attackBox[2], attackBox[3]);
    }
  }

  public void setFlashing(boolean flashing) {
    this.flashing = flashing;
  }

  public void setFrameIndex(int frameIndex) {
    sprite.setFrameIndex(frameIndex);
  }

  public void setPriority(byte priority) {
    this.priority = priority;
  }

  public void setMana(int mana) {
    if (mana < 0) {
      this.mana = 0;
    } else {
      this.mana = mana;
    }
  }

  public void setMap(GameWorld map) {
    this.map = map;
  }

  public void setMaxHealth(int maxHealth) {
    if (maxHealth < 0) {
      this.maxHealth = 0;
    } else {
      this.maxHealth = maxHealth;
    }
  }

  public void setMaxMana(int maxMana) {
    if (maxMana < 0) {
      this.maxMana = 0;
    } else {
      this.maxMana = maxMana;
    }
  }

  /**
   * Same facing rule as lunge, but targetX is given directly and the state is left unchanged.
   */
  public void setTargetX(int targetX) {
    engaged = true;
    this.targetX = targetX;
    if (getViewX() - targetX > 0) {
      this.setFacing(-1);
    } else {
      this.setFacing(1);
    }
  }

  public void setPassable(boolean passable) {
    this.passable = passable;
  }

  /**
   * A step above zero enables patrol; distance is stored, but patrol reads only origin and step.
   */
  public void setPatrol(int originX, int distance, int step) {
    this.patrolOrigin = originX;
    this.patrolDistance = distance;
    this.patrolStep = step;
  }

  public void setBonusDamage(int bonusDamage) {
    this.bonusDamage = bonusDamage;
  }

  public void setOwner(Actor owner) {
    this.owner = owner;
  }

  public void setTransform(int transform) {
    sprite.setTransform(transform);
  }

  public void setVisibleSprite(boolean visible) {
    sprite.setVisible(visible);
  }

  /**
   * Uses GameWorld.tileSize, and integer division truncates toward zero, so pixels from
   * -tileSize+1 to -1 map to cell 0. An out-of-range index throws and returns -1; the collision
   * code tests > 0, so -1 and 0 both count as open.
   */
  public final int getTileAt(int pixelX, int pixelY) {
    int gridX = pixelX / GameWorld.tileSize;
    int gridY = pixelY / GameWorld.tileSize;
    try {
      return GameWorld.cellIds[gridX][gridY];
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Takes the new health, not a delta. Example: health 100 and newHealth 94 queue a popup of 6 and
   * store 94. Raising health queues no popup.
   */
  public void applyDamage(int newHealth) {
    if (health - newHealth > 0) {
      popups.addElement(new DamagePopup(health - newHealth));
    }
    if (isActive()) {
      // Below zero clamps to 0 and kills; exactly 0 is stored without a state change, which leaves
      // death to hit.
      if (newHealth < 0) {
        health = 0;
        if (getState() != STATE_DEAD) {
          setState(Actor.STATE_DEAD);
        }
      } else if (newHealth <= getMaxHealth()) {
        this.health = newHealth;
      } else {
        this.health = getMaxHealth();
      }
    }
  }

  /**
   * Takes the resulting mana, clamped to 0..maxMana; unlike setMana it also caps at the maximum.
   */
  public void restoreMana(int newMana) {
    if (newMana < 0) {
      mana = 0;
    } else if (newMana <= getMaxMana()) {
      mana = newMana;
    } else {
      mana = getMaxMana();
    }
  }

  /**
   * value is the health lost; lifetime counts down once per paint, and paint removes the popup
   * once lifetime drops below zero.
   */
  private class DamagePopup {
    int value;
    byte lifetime;

    DamagePopup(int v) {
      lifetime = 5;
      value = 0;
      value = v;
    }
  }
}
