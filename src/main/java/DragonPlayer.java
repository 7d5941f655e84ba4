/*
 * Runs a player character as a numeric state machine on top of Actor. applyMove turns key presses
 * into state changes. applyJump handles key releases by clearing MainCanvas.keysPressed flags and
 * ending walks. update runs each tick's movement, landing, ledge, mana and damage logic for the
 * current state. setState is where the sprite sheet, hitbox, frame entry, damage and lock flags
 * change, and both update and applyMove go through it. searchRange carries vertical speed from
 * tick to tick, while doubleJumpUsed and fallDistance span several states; equipment and
 * experience sit alongside, with equip and recalcStats rebuilding stats and update calling levelUp
 * once experience reaches its threshold.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DragonPlayer extends Actor {
  /**
   * Ticks since the last landed hit: every hit resets it to 0, and update clears comboHits while
   * it stays above 20.
   */
  int                        idleTicks;
  SpriteData                 spriteData;

  /**
   * Tick counter for STATE_ULTIMATE: its parity picks the screen shake direction and every fourth
   * value spawns an effect. update wraps it to 0 once it passes 126, which keeps it inside the
   * byte range.
   */
  byte                       blinkCounter;
  /**
   * Indexed by Item.slot; equip and recalcStats only touch entries 0 to 4, and inventorySlots is
   * sized to match this array.
   */
  Item[]                     equipmentSlots;

  /**
   * Experience needed for the next level, starting at 40; levelUp subtracts it from experience and
   * then raises it by the new level times 20.
   */
  int                        experienceToNext;
  /**
   * Sum of the per-tick fall speeds while in state 8; cleared on entering state 8 or STATE_HANG
   * and read when entering state 0.
   */
  int                        fallDistance;
  Indicator                  hurtEffect;
  /**
   * Set only by entering STATE_DOUBLE_JUMP. States 7, 8, STATE_WALL_JUMP and STATE_ULTIMATE leave
   * it unchanged, so a wall jump does not give back a spent double jump.
   */
  private boolean            doubleJumpUsed;
  byte                       level;
  int                        tickCount;
  int                        experience;
  String                     name;
  /**
   * Each box holds x offset, y offset, width and height relative to posX and posY, as the overlap
   * tests read them. init replaces standBox with the array it set as hitbox, so hitbox = standBox
   * later restores that same array.
   */
  protected byte[]           standBox;
  Hashtable                  inventory;
  /**
   * init widens this to the standing width plus 14 and copies the standing height into it.
   */
  protected byte[]           crouchBox;
  Sprite                     ultimateSprite;
  Sprite                     defaultSprite      = null;
  Sprite                     attackSprite       = null;
  /**
   * Scratch box reused by states 14 and 15, which rewrite its y offset and height on entry; hitbox
   * points at it while in those states.
   */
  protected byte[]           tempBox;
  /**
   * Gets "k" appended by key 55 and is emptied when the attack ends in state 3 or when the chain
   * ends in state 18.
   */
  StringBuffer               inputBuffer;
  /**
   * One Vector per equipment slot, holding items that can go on that slot; equip puts the replaced
   * item back here.
   */
  Vector[]                   inventorySlots;
  /**
   * Sums of the a to e fields of the equipped items, rebuilt from zero by recalcStats.
   */
  int                        equipAttack, equipDefense, equipSpeed, equipHit, equipDodge;
  int                        baseSpeed, baseHitRate, baseDodge;
  /**
   * Base value plus equipment total, recomputed by recalcStats.
   */
  int                        speed, hitRate, dodge;

  /**
   * State codes beyond the ones written as plain numbers; they go through the same switch
   * statements in setState and update.
   */
  public static final byte   STATE_ULTIMATE    = 54;
  public static final byte   STATE_HANG        = 50;
  public static final byte   STATE_LEDGE_CLIMB = 51;
  public static final byte   STATE_DOUBLE_JUMP = 53;
  public static final byte   STATE_WALL_JUMP   = 52;

  /**
   * data becomes the default sprite, s2 is shown during the attack states 3, 11, 16, 17 and 18, s3
   * during STATE_ULTIMATE, and effectData feeds the hit effect shown in state 4.
   */
  public DragonPlayer(SpriteData data, SpriteData s2, SpriteData s3, SpriteData effectData,
      GameWorld world) {
    ultimateSprite = null;
    spriteData = null;
    hurtEffect = null;
    doubleJumpUsed = false;
    name = "司马青云";
    tickCount = 0;
    inputBuffer = new StringBuffer();
    idleTicks = 0;
    blinkCounter = 0;
    level = 0;
    experience = 0;
    experienceToNext = 40;

    // Placeholder boxes until init runs; init replaces standBox and rewrites part of crouchBox
    // from the real hitbox.
    standBox = new byte[] {10, 20, 8, 20};
    crouchBox = new byte[] {4, 0, 18, 20};
    tempBox = new byte[] {10, 20, 8, 20};

    // Seven slots, though equip can only fill 0 to 4.
    equipmentSlots = new Item[7];
    inventorySlots = new Vector[equipmentSlots.length];
    inventory = new Hashtable();
    // initFromData has to come first: defaultSprite captures the sprite field it leaves behind,
    // and setState later switches between that sheet and the two built next.
    initFromData(data, world);
    defaultSprite = sprite;
    attackSprite = new Sprite(s2);
    ultimateSprite = new Sprite(s3);
    hurtEffect = new Indicator(effectData, world);
    // init runs last because it sizes the hitbox and attack box from the image dimensions and
    // fills inventorySlots, and both need the steps above.
    init();
  }

  /**
   * Steps down row by row from the feet for up to searchRange rows, looking one step ahead in the
   * facing direction. A hit is either a solid actor or a solid tile with open tiles above
   * it. On a hit, posY moves down by the rows scanned minus one and the method returns 1;
   * otherwise it returns 0.
   */
  private byte scanForLedge(GameWorld map, int velocityY) {
    byte rCode = 0;
    int halfWidth = hitbox[2] >> 1;
    // Probe width is 3 pixels; when facing 1 the tile column is shifted right by that amount to
    // fx2.
    int vX = 3;
    int fx = facing > 0 ? getViewX() + facing * (halfWidth + vX)
        : getViewX() + facing * (halfWidth + vX);
    int fx2 = fx + vX;

    // Rows run from posY + hitbox[1] through that row plus searchRange, inclusive. With
    // searchRange 6 it tests 7 rows; with a negative searchRange it tests none and returns 0.
    int y = posY + hitbox[1];
    int yEnd = y + searchRange;
    // The actor count is read once, so actors added during the scan are not checked.
    int limit = GameWorld.activeSprites.size();

    int s = 0;

    for (; y <= yEnd; y++) {
      for (int ast = 0; ast < limit; ast++) {
        Actor aBlock = (Actor)GameWorld.activeSprites.elementAt(ast);
        if (!aBlock.equals(this) && aBlock.isSolid()
            && overlapsBoxes(fx + map.getPosX(), y, vX, -2, aBlock.posX + aBlock.hitbox[0],
                aBlock.posY + aBlock.hitbox[1], aBlock.hitbox[2], aBlock.hitbox[3])) {
          rCode = 1;
          // s is the number of rows already passed. A hit on the third row (s = 2) moves posY down
          // 1, and a hit on the first row (s = 0) moves it up 1.
          posY += s - 1;
          return rCode;
        }
      }

      // A tile hit needs a solid tile at the row with open tiles 1 and 20 rows above when facing
      // -1, or 1 and 8 rows above at fx2 when facing 1; facing 0 tests no tiles. Rows are made
      // map-relative by subtracting map.getPosY().
      switch (getFacing()) {
        case -1:
          if (getTileAt(fx, y - map.getPosY()) > 0
              && getTileAt(fx, y - map.getPosY() - 1) == 0
              && getTileAt(fx, y - map.getPosY() - 20) == 0) {
            rCode = 1;
            posY += s - 1;
            return rCode;
          }
          break;
        case 1:
          if (getTileAt(fx2, y - map.getPosY()) > 0
              && getTileAt(fx2, y - map.getPosY() - 1) == 0
              && getTileAt(fx2, y - map.getPosY() - 8) == 0) {
            rCode = 1;
            posY += s - 1;
            return rCode;
          }
          break;
        default:
          break;
      }
      s++;
    }
    return rCode;
  }

  /**
   * Returns 1 when the tile on the hitbox top row, 6 pixels past the front edge, is solid, and 0
   * otherwise; actors are not checked. With halfWidth 10, facing 1 probes viewX + 16 and facing -1
   * probes viewX - 16.
   */
  private byte scanForWall(GameWorld map2) {
    byte rCode = 0;
    int halfWidth = hitbox[2] >> 1;
    int vX = 6;
    int fx = facing > 0 ? getViewX() + halfWidth : getViewX() + facing * (halfWidth + vX);
    int fx2 = fx + vX;

    int fy = posY + hitbox[1] - map2.getPosY();
    switch (facing) {
      case -1:
        if (getTileAt(fx, fy) > 0) {
          rCode = 1;
          return rCode;
        }
        break;
      case 1:
        if (getTileAt(fx2, fy) > 0) {
          rCode = 1;
          return rCode;
        }
        break;
      default:
        break;
    }
    return rCode;
  }

  public void setSprite(Sprite sprite) {
    this.sprite = sprite;
  }

  /**
   * For slots 0 to 4, the old item goes back to its slot list, the new one takes its place and
   * stats are rebuilt; any other slot changes nothing. A null item throws before any change; with
   * b true, map.saveAll runs in either case.
   */
  public void equip(Item item, boolean b) throws Exception {
    if (item == null) {
      throw new Exception();
    }

    switch (item.slot) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
        // Passing false leaves saving to the single saveAll at the end. An empty slot holds null,
        // which addItemToSlot ignores.
        addItemToSlot(equipmentSlots[item.slot], false);
        equipmentSlots[item.slot] = null;
        equipmentSlots[item.slot] = item;
        recalcStats();
        break;

      default:
        break;
    }
    if (b)
      map.saveAll();
  }

  /**
   * Returns slot 0, or null when nothing is equipped there.
   */
  public Item getPrimaryItem() {
    return (equipmentSlots[0]);
  }

  private void init() {
    // Frame index for each state, read by setState: entries 0 to 8 serve states 0 to 8, and the
    // rest serve 11, 12, 14, 15, STATE_HANG, STATE_LEDGE_CLIMB, STATE_WALL_JUMP, 16, 17, 18, STATE_DOUBLE_JUMP and
    // STATE_ULTIMATE. setState throws if this table is null.
    setFrameData(new byte[] {0x00, 0x06, 0x02, 0x03,
        0x05, 0x08, 0x07, 0x03,
        0x04, 0x02, 0x07, 0x0f,
        0x08, 0x0d, 0x0a, 0x09,
        0x04, 0x05, 0x01, 0x0e,
        0x00,
    });
    setHealth(100);
    setWidth(getImageWidth());
    setHeight(getImageHeight());
    setDamage(8);
    // The hitbox is 20 wide, centred on posX, and reaches from posY up to the image height minus
    // 10. For a 60-pixel image that is y offset -50 with height 50. The values are cast to byte,
    // so sizes past 127 wrap.
    setHitbox((byte)-10, (byte)(-getImageHeight() + 10), (byte)20,
        (byte)(getImageHeight() - 10));
    // From here standBox and hitbox are the same array, which setState puts back after states 14
    // and 15 swap in tempBox.
    standBox = hitbox;
    // For the 20-pixel hitbox this gives a crouch width of 34.
    crouchBox[2] = (byte)(hitbox[2] + 14);
    crouchBox[3] = hitbox[3];

    // The attack box starts half an image width ahead of posX and is the image width plus 50 wide.
    // A 40-by-60 image gives x 20, width 90, y offset -44 and height 44.
    setAttackBox((byte)((getImageWidth() / 2)), (byte)(-(getImageHeight() - 16)),
        (byte)(getImageWidth() + 50), (byte)(getImageHeight() - 16));
    setFlashing(true);
    // Slots 0 to 4 start with one placeholder item each; slots 5 and 6 start empty.
    for (int i = 0; i < inventorySlots.length; i++) {
      inventorySlots[i] = new Vector(4);
      if (i != 6 && i != 5) {
        inventorySlots[i]
            .addElement(new Item("卸下", 8, (byte)0, (byte)0,
                (byte)1, 0, 0, 0, 0, 0, ""));
      }
    }
    // Sheet for the TiledBackground effects that STATE_ULTIMATE spawns.
    spriteData = new SpriteData("/dragonMagic.bin", Util.loadImage("/dragonMagic.png"));
  }

  /**
   * Both items go through addItem, so calling this again raises the counts of the existing
   * entries, capped at 100, instead of adding new ones.
   */
  public void addStartingItems() {
    addItem(new Item("疗伤药", 5, (byte)6, (byte)0,
        (byte)2, 20, 0, 0, 0, 0, ""));
    addItem(new Item("内力药", 6, (byte)6, (byte)0,
        (byte)2, 20, 0, 0, 0, 0, ""));
  }

  /**
   * Only a move out of state 14 into 0, 3 or 11 can be refused, and only when hasHeadroom finds no
   * room above. A refusal makes setState return before it changes anything.
   */
  private boolean canEnterState(byte s) {
    boolean canEnter = true;
    if (getState() == 14
        && (s == 0 || s == 3 || s == 11)) {
      if (!hasHeadroom(map)) {
        canEnter = false;
      }
    }
    return canEnter;
  }

  public void applyMove(int keyCode) {
    // Input is ignored while the sprite is hidden and in state 1.
    if (isVisibleSprite() && state != 1) {
      // Positive codes 49 to 57 are the MIDP character codes of the digit keys '1' to '9'; each
      // case also accepts a negative device key code.
      switch (keyCode) {
        case -5:
        case 53:
          // An attack starts unless nextAction is 2, which the attack states set, or the player is
          // hurt (4) or already in an attack state.
          if (nextAction != 2 && getState() != 4
              && getState() != 3 && getState() != 11
              && getState() != 16 && getState() != 17
              && getState() != 18) {
            setState((byte)3);
          }
          break;
        case -4:
        case 54:
          // Facing changes even when the state does not. From state 14 the key costs 5 mana to
          // enter 15, and from STATE_HANG it drops into a walk.
          setFacing(1);
          switch (getState()) {
            case 0:
              setState((byte)2);
              break;
            case 14:
              int mana = 5;
              if (getState() != STATE_ULTIMATE && getMana() - mana >= 0) {
                setState((byte)15);
                setMana(getMana() - mana);
              }
              break;
            case STATE_HANG:
              setState((byte)2);
              break;
            default:
              break;
          }
          break;
        case -3:
        case 52:
          setFacing(-1);
          switch (getState()) {
            case 0:
              setState((byte)2);
              break;
            case 14:
              int mana = 5;
              if (getState() != STATE_ULTIMATE && getMana() - mana >= 0) {
                setState((byte)15);
                setMana(getMana() - mana);
              }
              break;
            case STATE_HANG:
              setState((byte)2);
              break;
            default:
              break;
          }
          break;
        case -2:
        case 56:
          // Needs 5 mana and is refused while jumping, falling, double jumping or in attack 3 or
          // 11, so it can start from idle, a walk or a crouch.
          if (getState() != 7 && getState() != 8
              && getState() != 3 && getState() != 11
              && getState() != STATE_DOUBLE_JUMP) {
            int mana = 5;
            if (getState() != STATE_ULTIMATE && getMana() - mana >= 0) {
              setState((byte)15);
              setMana(getMana() - mana);
            }
          }
          break;

        // Up key. From the ground it starts a jump (7). In the air, a solid tile ahead sends the
        // player into STATE_WALL_JUMP with facing reversed. Otherwise it enters STATE_DOUBLE_JUMP, but only
        // once per airborne spell: doubleJumpUsed is set by STATE_DOUBLE_JUMP and cleared by most other
        // states.
        case -1:
        case 50:
          switch (getState()) {
            case 0:
            case 2:
            case 12:
              setState((byte)7);
              break;
            case 7:
            case 8:
            case STATE_WALL_JUMP:
              if (scanForWall(map) > 0) {
                setState(STATE_WALL_JUMP);
                facing = getFacing() > 0 ? -1 : 1;
                break;
              }
              if (!doubleJumpUsed) {
                setState(STATE_DOUBLE_JUMP);
              }
              break;
            case 14:
              setState((byte)0);
              break;
            case 15:
              setState((byte)14);
              break;
            case STATE_HANG:
              setState(STATE_LEDGE_CLIMB);
              break;
            default:
              break;
          }
          break;
        // Diagonal jump key: it acts like Up but first faces left, so both the jump and a ledge
        // climb head left; key 51 mirrors it to the right.
        case 49:
          switch (getState()) {
            case 0:
            case 2:
            case 12:
              setFacing(-1);
              setState((byte)7);
              searchRange = jumpVelocity;
              break;
            case 7:
            case 8:
            case STATE_WALL_JUMP:
              if (scanForWall(map) > 0) {
                setState(STATE_WALL_JUMP);
                facing = getFacing() > 0 ? -1 : 1;
                break;
              }
              if (!doubleJumpUsed) {
                setState(STATE_DOUBLE_JUMP);
              }
              break;
            case 14:
              setState((byte)0);
              break;
            case 15:
              setState((byte)14);
              break;
            case STATE_HANG:
              setFacing(-1);
              setState(STATE_LEDGE_CLIMB);
              break;
            default:
              break;
          }
          break;
        case 51:
          switch (getState()) {
            case 0:
            case 2:
            case 12:
              setFacing(1);
              setState((byte)7);
              searchRange = jumpVelocity;
              break;
            case 7:
            case 8:
            case STATE_WALL_JUMP:
              if (scanForWall(map) > 0) {
                setState(STATE_WALL_JUMP);
                facing = getFacing() > 0 ? -1 : 1;
                break;
              }
              if (!doubleJumpUsed) {
                setState(STATE_DOUBLE_JUMP);
              }
              break;
            case 14:
              setState((byte)0);
              break;
            case 15:
              setState((byte)14);
              break;
            case STATE_HANG:
              setFacing(1);
              setState(STATE_LEDGE_CLIMB);
              break;
            default:
              break;
          }
          break;
        case 55:
          // The "k" is appended whether or not the attack below starts.
          inputBuffer.append("k");
          int mana = 40;
          // Needs 40 mana and a state that is not airborne or attacking; state 11 then chains to
          // 16, 17 and 18 in update.
          if (nextAction != 2 && getState() != 7
              && getState() != 8 && getState() != STATE_DOUBLE_JUMP
              && getState() != 3 && getState() != 11
              && getState() != STATE_WALL_JUMP && getState() != 16
              && getState() != 17 && getState() != 18
              && getMana() - mana >= 0) {
            setState((byte)11);
            setMana(getMana() - mana);
          }
          break;
        case 57:
          // Needs at least 100 mana and spends all 100 at once.
          int mana2 = 100;
          if (getState() != STATE_ULTIMATE && getMana() - mana2 >= 0) {
            setState(STATE_ULTIMATE);
            setMana(getMana() - mana2);
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Key release handler: it always clears flag 0 plus the flag for the released key, and releasing
   * left or right turns a walk (2 or 12) back into idle. Flags used here: 1 for 50, 2 for 56, 3
   * for 52, 4 for 54, 5 for 53 and 20, 8 for 48, 9 for 35; 49 and 51 clear their side flag and
   * flag 1.
   */
  public void applyJump(int keyCode) {
    MainCanvas.keysPressed[0] = false;
    switch (keyCode) {
      case 50:
      case -1:
        MainCanvas.keysPressed[1] = false;
        break;
      case 56:
      case -2:
        MainCanvas.keysPressed[2] = false;
        break;
      case 52:
      case -3:
        if (getState() == 2) {
          setState((byte)0);
        } else if (getState() == 12) {
          setState((byte)0);
        }
        MainCanvas.keysPressed[3] = false;
        break;
      case 54:
      case -4:
        if (getState() == 2) {
          setState((byte)0);
        } else if (getState() == 12) {
          setState((byte)0);
        }
        MainCanvas.keysPressed[4] = false;
        break;
      case 53:
      case -5:
      case 20:
        MainCanvas.keysPressed[5] = false;
        break;
      case -6:
      case 21:
      case -21:
        MainCanvas.keysPressed[6] = false;
        break;
      case -7:
      case 22:
      case -22:
        MainCanvas.keysPressed[7] = false;
        break;
      case 48:
        MainCanvas.keysPressed[8] = false;
        break;
      case 49:
        MainCanvas.keysPressed[3] = false;
        MainCanvas.keysPressed[1] = false;
        break;
      case 51:
        MainCanvas.keysPressed[4] = false;
        MainCanvas.keysPressed[1] = false;
        break;
      case 35:
        MainCanvas.keysPressed[9] = false;
        break;
      default:
        break;
    }
  }

  public void paint(Graphics g) {
    // Drawing the effect after super.paint keeps it on top of the player.
    super.paint(g);
    if (getState() == 4) {
      hurtEffect.drawAbove(g, this);
    }

  }

  public void addItemToSlot(Item item, boolean b) {
    // A null item is ignored, which equip relies on for empty slots; item.slot must be 0 to 6 or
    // the array index throws.
    if (item != null) {
      inventorySlots[item.slot].addElement(item);
      if (b)
        map.saveAll();
    }
  }

  public void addItem(Item item) {
    // Items merge by name. A duplicate adds its count to the stored item, capped at 100, and the
    // passed object is dropped; 95 stored plus 20 gives 100. A new name stores the passed object
    // itself, so later merges change that object.
    if (inventory.containsKey(item.name)) {
      Item existingItem = (Item)inventory.get(item.name);
      existingItem.count += item.count;
      if (existingItem.count > 100) {
        existingItem.count = 100;
      }
    } else {
      inventory.put(item.name, item);
    }
  }

  public void levelUp(byte l, MainCanvas context) {
    // Level 100 and above returns with nothing changed.
    if (l >= 100) {
      return;
    }
    // Subtracting before the threshold grows keeps the leftover. Going to level 1 with 45
    // experience leaves 5 and raises the threshold from 40 to 60; level 2 then needs 100.
    experience -= experienceToNext;
    level = l;
    experienceToNext += level * 20;
    StringBuffer levelUpMsg = new StringBuffer();
    levelUpMsg.append("等级上升到：");
    levelUpMsg.append(level);

    // Replaces any pending log text with the level message, wrapped to the screen width minus 40.
    MainCanvas.logLines.removeAllElements();
    Util.splitText(levelUpMsg.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40,
        MainCanvas.smallFont);
    context.resetLogAnimation();
    // Max health grows by 4 per level on top of its current value, while max mana is rebuilt as
    // 100 plus 4 per level. Both are refilled before savePlayerData runs, so the save holds the
    // refilled values.
    setMaxHealth(getMaxHealth() + level * 4);
    setMaxMana(100 + level * 4);
    setHealth(getMaxHealth());
    setMana(getMaxMana());

    context.game.savePlayerData();

    MainCanvas.closeRecordStore();

  }

  /**
   * Lifts the player 20 pixels, then tests the active actors with overlapsWithY and the two tiles
   * just above the hitbox's top corners. Each return path moves back down 20, so posY ends where
   * it started.
   */
  private boolean hasHeadroom(GameWorld map2) {
    /* 向上移动 */
    translate(0, -20);
    for (int bC = 0; bC < GameWorld.activeSprites.size(); bC++) {
      Actor currAst = (Actor)GameWorld.activeSprites.elementAt(bC);
      if (overlapsWithY(currAst, searchRange)) {
        translate(0, 20);
        return false;
      }
    }
    int cX = posX + hitbox[0] - map2.getPosX();
    int cY = posY + hitbox[1] - map2.getPosY();
    int cX2 = cX + hitbox[2];
    if (getTileAt(cX, cY - 1) > 0 || getTileAt(cX2, cY - 1) > 0) {
      translate(0, 20);
      return false;
    }
    translate(0, 20);
    return true;

  }

  public void setState(byte nS) {
    // The frame table check and canEnterState run before state is written, so a refused change
    // leaves the old state, sprite and hitbox in place.
    if (frameData == null)
      throw new NullPointerException();
    if (!canEnterState(nS)) {
      return;
    }
    state = nS;

    // Picks the sprite sheet first, so the setAction below uses the right one. Attack states
    // are also marked inactive.
    switch (nS) {
      case 3:
      case 11:
      case 16:
      case 17:
      case 18:
        setActive(false);
        setSprite(attackSprite);
        break;
      case STATE_ULTIMATE:
        setActive(false);
        setSprite(ultimateSprite);
        break;
      default:
        setActive(true);
        setSprite(defaultSprite);
        break;
    }
    switch (nS) {
      case 0:
        engaged = false;
        doubleJumpUsed = false;
        searchRange = 0;
        // Restores the standing box after states 14 and 15 swapped in tempBox.
        hitbox = standBox;
        // nextAction 3 lifts the attack lock that applyMove checks.
        nextAction = 3;
        setAction(frameData[0]);
        // Entering state 0 after a long fall hurts the player. fallDistance adds up the fall speed
        // during state 8, and more than 330 costs 30.
        if (fallDistance > 330) {
          fallDistance = 0;
          hit(this, 30);
        }
        break;
      case 1:
        doubleJumpUsed = false;
        hitbox = standBox;
        nextAction = 3;
        // Entering state 1 forces health to 0.
        this.setHealth(0);
        setAction(frameData[1]);
        break;
      case 2:
        doubleJumpUsed = false;
        hitbox = standBox;
        nextAction = 3;
        setAction(frameData[2]);
        break;
      case 3:
        doubleJumpUsed = false;
        hitbox = standBox;
        // nextAction 2 blocks a new attack from applyMove until the swing ends; hitLanded false
        // starts the swing with no hit recorded.
        nextAction = 2;
        hitLanded = false;
        setAction(frameData[3]);
        break;
      case 4:
        doubleJumpUsed = false;
        hitbox = standBox;
        nextAction = 3;
        setAction(frameData[4]);
        break;
      case 5:
        doubleJumpUsed = false;
        hitbox = standBox;
        setAction(frameData[5]);
        break;
      case 6:
        doubleJumpUsed = false;
        hitbox = standBox;
        nextAction = 3;
        setBonusDamage(80);
        setAction(frameData[6]);
        break;
      case 7:
        hitbox = standBox;
        // update moves the jump upward only while searchRange is negative, so jumpVelocity is the
        // starting vertical speed.
        searchRange = jumpVelocity;
        setBonusDamage(2);
        nextAction = 3;
        setAction(frameData[7]);
        break;
      case 8:
        // A fall starts at speed 0 with its distance cleared.
        fallDistance = 0;
        hitbox = standBox;
        searchRange = 0;
        nextAction = 3;
        if (getHealth() > 0) {
          setAction(frameData[8]);
        }
        break;
      case 11:
        doubleJumpUsed = false;
        hitbox = standBox;
        nextAction = 2;
        // State 11 uses entry 9 of the frame table.
        setAction(frameData[9]);
        break;
      case 12:
        doubleJumpUsed = false;
        hitbox = standBox;
        setAction(frameData[10]);
        break;
      case 14:
        doubleJumpUsed = false;

        setAction(frameData[11]);
        // For a 60-pixel image the box becomes y offset -45 with height 45, against -50 and 50
        // when standing; x offset and width are copied from the current hitbox.
        int hitCrack = getImageHeight() - 15;

        tempBox[0] = hitbox[0];
        tempBox[1] = (byte)-hitCrack;
        tempBox[2] = hitbox[2];
        tempBox[3] = (byte)hitCrack;

        hitbox = tempBox;
        break;
      case 15:
        doubleJumpUsed = false;
        int mH = getImageHeight() - 15;
        setBonusDamage(12);
        setAction(frameData[11]);

        tempBox[0] = hitbox[0];
        tempBox[1] = (byte)-mH;
        tempBox[2] = hitbox[2];
        tempBox[3] = (byte)mH;
        hitbox = tempBox;
        // This second setAction overrides the one above, so state 15 shows entry 12.
        setAction(frameData[12]);
        break;
      case 16:
        doubleJumpUsed = false;
        hitbox = standBox;
        nextAction = 2;
        setAction(frameData[16]);
        break;
      case 17:
        doubleJumpUsed = false;
        hitbox = standBox;
        nextAction = 2;
        setAction(frameData[17]);
        break;
      case 18:
        doubleJumpUsed = false;
        hitbox = standBox;
        nextAction = 2;
        setAction(frameData[18]);
        break;
      case STATE_DOUBLE_JUMP:
        hitbox = standBox;
        searchRange = jumpVelocity;
        // This is the only line that sets doubleJumpUsed.
        doubleJumpUsed = true;
        nextAction = 3;
        setAction(frameData[19]);

        break;
      case STATE_HANG:
        fallDistance = 0;
        doubleJumpUsed = false;
        hitbox = standBox;
        nextAction = 3;
        setAction(frameData[13]);
        break;
      case STATE_LEDGE_CLIMB:
        doubleJumpUsed = false;
        // The climb starts moving up 36 per tick, and update slows it by fallAcceleration each
        // tick.
        searchRange = -36;
        hitbox = standBox;
        nextAction = 3;
        setAction(frameData[14]);
        break;
      case STATE_WALL_JUMP:
        // Starts from jumpVelocity minus 10 and leaves doubleJumpUsed as it was, so a spent double
        // jump stays spent.
        searchRange = jumpVelocity - 10;
        hitbox = standBox;
        nextAction = 3;
        setAction(frameData[15]);
        break;
      case STATE_ULTIMATE:
        hitbox = standBox;
        nextAction = 3;
        setAction(frameData[20]);
        break;
      default:
        break;
    }

    // Only states 15 and 7 keep the bonus set above; every other state ends with bonus 0.
    if (state != 15 && this.state != 7) {
      setBonusDamage(0);
    }

    // Contact damage is 3 in state 12 and 8 in every other state.
    if (this.state == 12) {
      setDamage(3);
    } else {
      setDamage(8);
    }

    // Reapplies the current facing after the sprite and action have changed.
    setFacing(getFacing());
  }

  /**
   * Rebuilt from zero on each call, so repeated calls never stack. Empty slots add nothing and
   * slots 5 and 6 are never read. Attack starts from getBaseAttack, while the other stats start
   * from their base fields.
   */
  public void recalcStats() {
    equipAttack = 0;
    equipDefense = 0;
    equipSpeed = 0;
    equipHit = 0;
    equipDodge = 0;
    if (equipmentSlots[0] != null) {
      equipAttack += equipmentSlots[0].a;
      equipDefense += equipmentSlots[0].b;
      equipSpeed += equipmentSlots[0].c;
      equipHit += equipmentSlots[0].d;
      equipDodge += equipmentSlots[0].e;
    }
    if (equipmentSlots[1] != null) {
      equipAttack += equipmentSlots[1].a;
      equipDefense += equipmentSlots[1].b;
      equipSpeed += equipmentSlots[1].c;
      equipHit += equipmentSlots[1].d;
      equipDodge += equipmentSlots[1].e;
    }
    if (equipmentSlots[2] != null) {
      equipAttack += equipmentSlots[2].a;
      equipDefense += equipmentSlots[2].b;
      equipSpeed += equipmentSlots[2].c;
      equipHit += equipmentSlots[2].d;
      equipDodge += equipmentSlots[2].e;
    }
    if (equipmentSlots[3] != null) {
      equipAttack += equipmentSlots[3].a;
      equipDefense += equipmentSlots[3].b;
      equipSpeed += equipmentSlots[3].c;
      equipHit += equipmentSlots[3].d;
      equipDodge += equipmentSlots[3].e;
    }
    if (equipmentSlots[4] != null) {
      equipAttack += equipmentSlots[4].a;
      equipDefense += equipmentSlots[4].b;
      equipSpeed += equipmentSlots[4].c;
      equipHit += equipmentSlots[4].d;
      equipDodge += equipmentSlots[4].e;
    }
    attack = getBaseAttack() + equipAttack;
    defense = baseDefense + equipDefense;
    speed = baseSpeed + equipSpeed;
    hitRate = baseHitRate + equipHit;
    dodge = baseDodge + equipDodge;
  }

  public void update(MainCanvas ctx) {
    // Levels up at most once per tick. Experience 130 against a threshold of 40 drops to 90 with
    // threshold 60, then to 30 with threshold 100 on the next tick.
    if (experience >= experienceToNext) {
      levelUp((byte)(level + 1), ctx);
    }
    // idleTicks cycles through 0 to 101. Above 20, comboHits is reset.
    if (idleTicks++ > 100) {
      idleTicks = 0;
    }
    if (idleTicks > 20) {
      comboHits = 0;
    }

    // Mana regenerates only while the state is not 1.
    if (state != 1) {
      if (this.tickCount++ > 1000) {
        this.tickCount = 0;
      }
      // 每200帧回复内力
      if (this.tickCount % 200 == 0) {
        // Adds 20, capped at the maximum: 95 with a maximum of 104 becomes 104.
        mana = mana + 20 >= getMaxMana() ? getMaxMana() : mana + 20;
      }
    }
    // Only the hero reacts here: holding the key behind flag 4 or 6 while idle starts a walk.
    if (this.equals(ctx.game.getHero())
        && ((MainCanvas.keysPressed[4] || MainCanvas.keysPressed[6]) && getState() == 0)) {
      setState((byte)2);
    }
    switch (state) {
      case 0:
        // Standing probes 20 pixels down. A result of -1 kills, 1 keeps standing, and anything
        // else steps 2 pixels forward and starts a fall.
        advanceFrame();
        searchRange = 20;
        switch (moveVertical(ctx.game, searchRange)) {
          case -1:
            if (getState() != 1)
              setState((byte)1);
            break;
          case 1:
            break;
          default:
            posX += 2 * getFacing();
            setState((byte)8);
            break;
        }
        break;
      case 1:
        // The death animation stops on its last frame while the body keeps falling.
        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
        }
        switch (moveVertical(ctx.game, searchRange)) {
          case -1:
            if (getState() != 1)
              setState((byte)1);
            break;
          case 1:
            break;
          default:
            translate(0, searchRange);
            // Falling speed grows by fallAcceleration each tick up to maxFallSpeed.
            searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
            break;
        }
        break;
      case 2:
        advanceFrame();
        // When engaged, the walk steers toward targetX, and reaching it exactly returns to state
        // 0; otherwise moveWithAttack moves the player.
        if (engaged) {
          int diffX = getViewX() - targetX;
          if (diffX > 0) {

            if (diffX > -getAttackDamage()) {
              if (moveHorizontal(ctx.game, getAttackDamage()) == 0) {
                translate(getAttackDamage(), 0);
              }
            } else {
              if (moveHorizontal(ctx.game, -diffX) == 0) {
                translate(-diffX, 0);
                setState((byte)0);
              }

            }

          } else if (diffX < 0) {
            if (-diffX > getAttackDamage()) {
              if (moveHorizontal(ctx.game, getAttackDamage()) == 0) {
                translate(getAttackDamage(), 0);
              }
            } else {
              if (moveHorizontal(ctx.game, -diffX) == 0) {
                translate(-diffX, 0);
                setState((byte)0);
              }
            }
          } else {
            setState((byte)0);
          }
        } else {
          moveWithAttack(ctx);
        }

        searchRange = 20;
        switch (moveVertical(ctx.game, searchRange)) {
          case -1:
            if (getState() != 1)
              setState((byte)1);
            break;
          case 1:
            break;
          default:
            /* 检查是否在空中 */
            translate(0, 20);
            // Probes again 20 lower, and only when that also finds nothing does the walk turn into
            // a fall. Any other result keeps the 20-pixel shift, so walking off a step of up to 20
            // snaps down onto it.
            if (moveVertical(ctx.game, searchRange) == 0) {
              translate(0, -20); // 恢复到原位置
              setState((byte)8);
            }
            break;
        }
        break;
      case 3:
        // On the ground the last frame ends the attack in state 0; in the air it ends in state 8,
        // and the player keeps falling meanwhile. Both paths clear the lock and the input buffer.
        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
        }

        switch (moveVertical(ctx.game, searchRange)) {
          case -1:
            if (getState() != 1)
              setState((byte)1);
            break;
          case 1:
            if (getFrameIndex() == getFrameCount() - 1) {
              nextAction = 3;
              inputBuffer.delete(0, inputBuffer.length());
              setState((byte)0);
            }
            break;
          default:
            if (getFrameIndex() == getFrameCount() - 1) {
              nextAction = 3;
              inputBuffer.delete(0, inputBuffer.length());
              setState((byte)8);
            }
            translate(0, searchRange);
            searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;

            break;
        }

        // 伤害处理
        for (int s = 0; s < GameWorld.activeSprites.size(); s++) {
          Actor aBlock = (Actor)GameWorld.activeSprites.elementAt(s);
          // Only frame 1 deals damage. It hits actors with nonzero combatPhase that are visible,
          // active and not in state 1 or 13, and only when the attack box overlaps them. Damage is
          // attack minus the target's defense, and each hit raises comboHits.
          if (aBlock.combatPhase != 0 && aBlock.isVisibleSprite()
              && aBlock.getState() != 1
              && aBlock.getState() != 13 && aBlock.isActive()
              && (getFrameIndex() == 1
                  && overlapsBox(attackBox[0], attackBox[1], attackBox[2], attackBox[3],
                      aBlock.posX + aBlock.hitbox[0], aBlock.posY + aBlock.hitbox[1],
                      aBlock.hitbox[2], aBlock.hitbox[3]))) {
            comboHits++;
            idleTicks = 0;
            hitLanded = true;
            setOwner(aBlock);
            hit(getOwner(), getAttack() - getOwner().getDefense());
          }
        }
        break;

      case 4:
        // The vertical result is read once and used both to end the hurt animation and to keep
        // falling.
        byte collisionResult = moveVertical(ctx.game, searchRange);

        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
        } else {
          // At the last frame, landing ends in state 1 when health is 0 or less and in state 0
          // otherwise; a result of -1 kills directly.
          switch (collisionResult) {
            case -1:
              if (getState() != 1)
                setState((byte)1);
              break;
            case 1:
              if (getHealth() <= 0) {
                setState((byte)1);
              } else {
                setState((byte)0);
              }
              break;
            default:
              break;
          }
        }

        switch (collisionResult) {
          case -1:
          case 0:
            /* 未接触地面 */
            translate(0, searchRange);
            searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
            break;
          default:
            break;
        }
        break;
      case 5:
        // Plays once, then returns to idle; losing the ground still switches to state 8 in the
        // same tick.
        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
        } else {
          setState((byte)0);
        }
        searchRange = 20;
        switch (moveVertical(ctx.game, searchRange)) {
          case -1:
            if (getState() != 1)
              setState((byte)1);
            break;
          case 1:
            break;
          default:
            setState((byte)8);
            break;
        }
        break;
      case 6:
        // Each tick before the last frame advances the animation. On frame 3 it also dashes by
        // getAttackDamage and deals 100 to every other actor in the box between the attack edge
        // and the body centre; the break below skips the reset.
        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
          int midX = getPosX() + hitbox[0] + (hitbox[2] >> 1);
          int midY = getPosY();
          switch (getFacing()) {
            case -1:
              if (getFrameIndex() == 3) {
                if (moveHorizontal(ctx.game, getAttackDamage()) != 1
                    && getPosX() > 0) {
                  translate(getAttackDamage(), 0);
                }
                int absAttackBoxX = getPosX() + (attackBox[0] + 8);
                int absAttackBoxY = midY;
                int absAttackBoxWidth = midX - absAttackBoxX;
                byte absAttackBoxHeight = attackBox[3];
                int limit = GameWorld.activeSprites.size();
                for (int s = 0; s < limit; s++) {
                  Actor currAst = (Actor)GameWorld.activeSprites.elementAt(s);
                  if (!currAst.equals(this)
                      && overlapsBoxes(absAttackBoxX, absAttackBoxY, absAttackBoxWidth,
                          absAttackBoxHeight, currAst.getPosX() + currAst.hitbox[0],
                          currAst.getPosY() + currAst.hitbox[1], currAst.hitbox[2],
                          currAst.hitbox[3])) {
                    hit(currAst, 100);
                  }
                }
              }
              break;
            case 1:
              if (getFrameIndex() == 3) {
                if (moveHorizontal(ctx.game, getAttackDamage()) != 1
                    && getPosX() < (MainCanvas.screenWidth - hitbox[2])) {
                  translate(getAttackDamage(), 0);
                }
                int absAttackBoxX = getPosX() + (attackBox[0] + attackBox[2] - 8);

                int limit = GameWorld.activeSprites.size();
                for (int s = 0; s < limit; s++) {
                  Actor aBlock = (Actor)GameWorld.activeSprites.elementAt(s);
                  if (!aBlock.equals(this)
                      && overlapsBoxes(midX, midY, absAttackBoxX - midX,
                          attackBox[3], aBlock.getPosX() + aBlock.hitbox[0],
                          aBlock.getPosY() + aBlock.hitbox[1], aBlock.hitbox[2],
                          aBlock.hitbox[3])) {
                    hit(aBlock, 100);
                  }
                }
              }
              break;
            default:
              break;
          }
          break;
        }
        // Reached only once the animation is already on its last frame.
        setState((byte)0);
        break;

      case 7:
      case STATE_DOUBLE_JUMP:
        // Air control: the hero moves 10 pixels in the facing direction per tick while a direction
        // flag or the Up flag is held.
        if ((MainCanvas.keysPressed[4] || MainCanvas.keysPressed[6] || MainCanvas.keysPressed[1]
            || MainCanvas.keysPressed[3]) && this.equals(ctx.game.getHero())) {
          moveBy(ctx, getFacing() * 10); // 空中移动
        }
        // The player rises while speed is negative. If speed starts at -12 and fallAcceleration is
        // 3, the player rises 12, 9, 6 and 3 pixels and switches to state 8 on the fifth tick;
        // touching anything also ends the rise.
        if (searchRange < 0) {
          if (getFrameIndex() < getFrameCount() - 1) {
            advanceFrame();
          }
          switch (moveVertical(ctx.game, searchRange)) {
            case -1:
            case 1:
              setState((byte)8);
              break;
            default:
              translate(0, searchRange);
              searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
              break;
          }
          break;
        }
        setState((byte)8);
        break;
      case 8: // 落地
        if ((MainCanvas.keysPressed[4] || MainCanvas.keysPressed[6] || MainCanvas.keysPressed[1]
            || MainCanvas.keysPressed[3]) && this.equals(ctx.game.getHero())) {
          moveWithAttack(ctx);
        }
        switch (moveVertical(ctx.game, searchRange)) {
          case -1:
            if (getState() != 1)
              setState((byte)1);
            break;
          case 1:
            // Landing with no health left ends in death; otherwise state 0 is entered, which
            // applies fall damage.
            if (getHealth() <= 0) {
              setState((byte)1);
              break;
            }
            setState((byte)0);
            break;
          default:
            // While falling, a ledge found ahead puts the player into STATE_HANG and skips the
            // frame advance below for this tick.
            switch (scanForLedge(map, searchRange)) {
              case 1:
                setState(STATE_HANG);
                return;
              default:
                // With fallAcceleration 2 and the cap not reached, n ticks give fallDistance
                // n(n+1). So 17 ticks give 306 and 18 give 342, which is over the 330 damage
                // limit.
                translate(0, searchRange);
                searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
                // Adds fall speed to fallDistance, which state 0 checks for fall damage.
                fallDistance += searchRange;
                break;
            }
            break;
        }

        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
        }
        break;
      case 11:
        // State 11 chains into 16, then 17, then 18, each at its animation's last frame, and 18
        // returns to 0. The damage frames are 2 here, 1 in 16, 1, 3 and 5 in 17, and 2 and 3 in
        // 18.
        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
        }
        if (getFrameIndex() == getFrameCount() - 1) {
          setState((byte)16);
        }
        // 伤害处理
        for (int s = 0; s < GameWorld.activeSprites.size(); s++) {
          Actor aBlock = (Actor)GameWorld.activeSprites.elementAt(s);
          if (aBlock.combatPhase != 0 && aBlock.isVisibleSprite()
              && aBlock.getState() != 1
              && aBlock.getState() != 13 && aBlock.isActive()
              && (getFrameIndex() == 2
                  && overlapsBox(attackBox[0], attackBox[1], attackBox[2], attackBox[3],
                      aBlock.posX + aBlock.hitbox[0], aBlock.posY + aBlock.hitbox[1],
                      aBlock.hitbox[2], aBlock.hitbox[3]))) {
            comboHits++;
            idleTicks = 0;
            hitLanded = true;
            setOwner(aBlock);
            hit(getOwner(), getAttack() - getOwner().getDefense());
          }
        }
        break;
      case 12:
        // Same as walking, but with contact damage 3 set by setState and no step-down probe before
        // falling.
        advanceFrame();
        moveWithAttack(ctx);

        searchRange = 20;
        switch (moveVertical(ctx.game, searchRange)) {
          case -1:
            if (getState() != 1)
              setState((byte)1);
            break;
          case 1:
            break;
          default:
            setState((byte)8);
            break;
        }
        break;
      case 14:
        // Holds while on the ground and falls into state 8 once the ground is lost.
        advanceFrame();
        searchRange = 20;
        switch (moveVertical(ctx.game, searchRange)) {
          case -1:
            if (getState() != 1)
              setState((byte)1);
            break;
          case 1:
            break;
          default:
            setState((byte)8);
            break;
        }
        break;
      case 15:
        // Plays once and drops back to state 14, moving the whole time.
        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
        } else {
          setState((byte)14);
        }
        moveWithAttack(ctx);

        searchRange = 20;
        switch (moveVertical(ctx.game, searchRange)) {
          case -1:
            if (getState() != 1)
              setState((byte)1);
            break;
          case 1:
            break;
          default:
            setState((byte)8);
            break;
        }
        for (int s = 0; s < GameWorld.activeSprites.size(); s++) {
          Actor aBlock = (Actor)GameWorld.activeSprites.elementAt(s);
          // hitLanded is reset for each actor, so damage applies only to targets the hitbox
          // overlaps in this same pass.
          hitLanded = false;// 是否已攻击到对象
          if (aBlock.combatPhase != 0 && aBlock.isVisibleSprite()
              && aBlock.getState() != 1
              && aBlock.getState() != 13 && aBlock.isActive()) {

            if (overlapsBox(hitbox[0], hitbox[1], hitbox[2], hitbox[3],
                aBlock.posX + aBlock.hitbox[0], aBlock.posY + aBlock.hitbox[1],
                aBlock.hitbox[2], aBlock.hitbox[3])) {
              comboHits++;
              idleTicks = 0;
              hitLanded = true;
              setOwner(aBlock);
            }

            // A touched target with health left takes applyDamage and moves to state 13, or to
            // state 1 once its health is 0 or less.
            if (hitLanded == true && aBlock.getHealth() > 0) {
              aBlock.setFacing(aBlock.getFacing());
              aBlock.applyDamage(aBlock.getHealth() - getAttack() - 10 + getOwner().getDefense());
              if (aBlock.getHealth() <= 0) {
                if (aBlock.getState() != 1)
                  aBlock.setState((byte)1);
              } else {
                if (aBlock.getState() != 13)
                  aBlock.setState((byte)13);
              }
            }
          }
        }
        break;
      case 16:
        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
        }
        if (getFrameIndex() == getFrameCount() - 1) {
          setState((byte)17);
        }
        // 伤害处理
        for (int s = 0; s < GameWorld.activeSprites.size(); s++) {
          Actor aBlock = (Actor)GameWorld.activeSprites.elementAt(s);
          if (aBlock.combatPhase != 0 && aBlock.isVisibleSprite()
              && aBlock.getState() != 1
              && aBlock.getState() != 13 && aBlock.isActive()
              && (getFrameIndex() == 1
                  && overlapsBox(attackBox[0], attackBox[1], attackBox[2], attackBox[3],
                      aBlock.posX + aBlock.hitbox[0], aBlock.posY + aBlock.hitbox[1],
                      aBlock.hitbox[2], aBlock.hitbox[3]))) {
            comboHits++;
            idleTicks = 0;
            hitLanded = true;
            setOwner(aBlock);
            hit(getOwner(), getAttack() - getOwner().getDefense());
          }
        }
        break;
      case 17:
        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
        }
        if (getFrameIndex() == getFrameCount() - 1) {
          setState((byte)18);
        }
        // 伤害处理
        for (int s = 0; s < GameWorld.activeSprites.size(); s++) {
          Actor aBlock = (Actor)GameWorld.activeSprites.elementAt(s);
          if (aBlock.combatPhase != 0 && aBlock.isVisibleSprite()
              && aBlock.getState() != 1
              && aBlock.getState() != 13 && aBlock.isActive()
              && ((getFrameIndex() == 1 || getFrameIndex() == 3 || getFrameIndex() == 5)
                  && overlapsBox(attackBox[0], attackBox[1], attackBox[2], attackBox[3],
                      aBlock.posX + aBlock.hitbox[0], aBlock.posY + aBlock.hitbox[1],
                      aBlock.hitbox[2], aBlock.hitbox[3]))) {
            comboHits++;
            idleTicks = 0;
            hitLanded = true;
            setOwner(aBlock);
            hit(getOwner(), getAttack() - getOwner().getDefense());
          }
        }
        break;
      case 18:
        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
        }
        moveWithAttack(ctx);

        // The last frame ends the chain in state 0, clearing the lock and the input buffer.
        if (getFrameIndex() == getFrameCount() - 1) {
          nextAction = 3;

          inputBuffer.delete(0, inputBuffer.length());
          setState((byte)0);
        }
        // 伤害处理
        for (int s = 0; s < GameWorld.activeSprites.size(); s++) {
          Actor aBlock = (Actor)GameWorld.activeSprites.elementAt(s);
          if (aBlock.combatPhase != 0 && aBlock.isVisibleSprite()
              && aBlock.getState() != 1
              && aBlock.getState() != 13 && aBlock.isActive()) {
            // Frames 2 and 3 hit for attack minus defense plus 30.
            if ((getFrameIndex() == 2 || getFrameIndex() == 3) && overlapsBox(attackBox[0],
                attackBox[1], attackBox[2], attackBox[3], aBlock.posX + aBlock.hitbox[0],
                aBlock.posY + aBlock.hitbox[1], aBlock.hitbox[2], aBlock.hitbox[3])) {

              comboHits++;
              idleTicks = 0;
              hitLanded = true;
              setOwner(aBlock);

              hit(getOwner(), getAttack() - getOwner().getDefense() + 30);
            }
            // On the last frame, each overlapping target with health left takes a further
            // applyDamage and moves to state 13, or to state 1 once its health is 0 or less.
            if (getFrameIndex() == getFrameCount() - 1 && ((overlapsBox(attackBox[0],
                attackBox[1], attackBox[2], attackBox[3], aBlock.posX + aBlock.hitbox[0],
                aBlock.posY + aBlock.hitbox[1], aBlock.hitbox[2], aBlock.hitbox[3]))
                && ((aBlock.isVisibleSprite() || aBlock.getState() != 1))
                && aBlock.getHealth() > 0)) {

              aBlock.setFacing(aBlock.getFacing());
              aBlock.applyDamage(aBlock.getHealth() - getAttack() + aBlock.getDefense());
              if (aBlock.getHealth() <= 0) {
                if (aBlock.getState() != 1)
                  aBlock.setState((byte)1);
              } else {
                if (aBlock.getState() != 13)
                  aBlock.setState((byte)13);
              }
            }
          }
        }
        break;
      case STATE_HANG:
        // Hanging freezes position. Only applyMove leaves it: Up enters STATE_LEDGE_CLIMB, and a
        // side key enters a walk.
        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
        }
        break;
      case STATE_LEDGE_CLIMB:
        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
        }
        switch (moveVertical(ctx.game, searchRange)) {
          // In STATE_LEDGE_CLIMB, hitting a ceiling stops upward motion without ending the state.
          case -1:
            searchRange = 0;
            break;
          case 1:
            // Landing ends the climb in state 0; moveWithAttack below lets the player drift
            // sideways during the climb.
            setState((byte)0);
            break;
          default:
            translate(0, searchRange);
            searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
            break;
        }
        moveWithAttack(ctx);
        break;
      case STATE_WALL_JUMP:
        if (getFrameIndex() < getFrameCount() - 1) {
          advanceFrame();
        }
        switch (moveVertical(ctx.game, searchRange)) {
          // 接触地面
          case -1:
          case 1:
            // On contact, a ledge ahead catches the player; otherwise the player lands in state 0.
            switch (scanForLedge(map, searchRange)) {
              case 1:
                setState(STATE_HANG);
                break;
              default:
                setState((byte)0);
                break;
            }
            break;
          default:
            switch (scanForLedge(map, searchRange)) {
              case 1:
                setState(STATE_HANG);
                // Returning here skips the sideways push below.
                return;
              default:
                translate(0, searchRange);
                searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
                break;
            }
            break;
        }
        /* 跳预备后自动移动。 */
        moveBy(ctx, getFacing() * 10);
        break;

      case STATE_ULTIMATE:
        // Only a -1 result is handled, so the player neither falls nor lands during the ultimate.
        searchRange = 20;

        switch (moveVertical(ctx.game, searchRange)) {
          case -1:
            if (getState() != 1)
              setState((byte)1);
            break;
          default:
            break;
        }

        // Plays normally until 6 frames before the end, holding blinkCounter at 0. After that,
        // each tick shakes the screen and loops the tail frames.
        if (getFrameIndex() < getFrameCount() - 6) {
          advanceFrame();
          blinkCounter = 0;
          break;
        }
        // Even and odd counts scroll by the same amounts in opposite directions, so each pair of
        // ticks brings the view back to where it was.
        if (blinkCounter % 2 == 0) {
          map.scrollBy(-10, 20); // 屏幕震动
        } else {
          map.scrollBy(10, -20);
        }

        // From the last frame the index jumps back to 4 from the end before advancing, so the
        // final frames repeat.
        if (getFrameIndex() >= getFrameCount() - 1) {
          setFrameIndex(getFrameCount() - 4);
        }

        advanceFrame();

        if (blinkCounter++ > 126) {
          blinkCounter = 0;
        }
        // Every fourth count adds an effect on the bottom row at x = 10 times the count. With
        // screenWidth 240, effects appear at 40, 80 and so on up to 280, and the one at 280 ends
        // the ultimate.
        if (blinkCounter % 4 == 0) {
          int xX = 40 * blinkCounter / 4;
          TiledBackground tItem = new TiledBackground(spriteData, map);
          tItem.setState((byte)3);
          tItem.setPosition(xX, MainCanvas.screenHeight - 20);

          GameWorld.activeSprites.addElement(tItem);

          if (xX > MainCanvas.screenWidth) {
            setState((byte)0);
          }
        }
        break;
      default:
        break;
    }
  }

}
