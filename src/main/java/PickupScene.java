/**
 * Controls a collectible item drop that jumps, falls, rests and is collected when the hero touches
 * it. The constructor loads sprite data and then init sets flags, the frame table and the hitbox;
 * setState must only run after that, because it throws when frameData is null. Each tick, update
 * moves the pickup by state: 7 rises while drifting, 8 falls, 0 rests and animates. searchRange
 * carries the vertical speed between setState, which seeds it, and update, which applies gravity
 * to it. On overlap with an active hero, update rolls a random reward, adds it to the player data,
 * shows a message in the shared log lines and ends in state 9, which hides the pickup.
 */
public class PickupScene extends Actor {

	/**
	 * initFromData must run before init, because init reads the sprite's frame height and fills
	 * frameData, which setState needs. No starting state is chosen here.
	 */
	public PickupScene(SpriteData data, GameWorld world) {
		super.initFromData(data, world);
		init();
	}

	/**
	 * Runs once per tick. It does nothing after the pickup has been collected, because state 9
	 * hides the sprite.
	 */
	public void update(MainCanvas canvas) {
		if (isVisibleSprite() == false) {
			return;
		}
		// The owner is reset to the current hero on every tick, so the isActive check after the
		// switch always tests that hero.
		Actor hero = canvas.game.getHero();
		setOwner(hero);
		// State 0 only animates, 7 is the rising arc and 8 is the fall. Any other value, 9
		// included, skips movement.
		switch (state) {
			case 0:
				advanceFrame();
				break;
			case 7:
				// The pickup drifts sideways by the hero's facing times 4 on each rising tick. For
				// a facing of 1 that is 4 units a tick, and a negative facing moves it the other
				// way.
				moveBy(canvas, hero.getFacing() * 4);
				// searchRange is the vertical speed here, and a negative value means the pickup is
				// still moving up.
				if (searchRange < 0) {
					if (getFrameCount() < getFrameIndex() - 1) {
						advanceFrame();
					}
					// A result of -1 or 1 ends the rise at once. Switching to state 8 also resets
					// the speed to 0.
					switch (moveVertical(canvas.game, searchRange)) {
						case -1:
						case 1: {
							setState((byte) 8);
							break;
						}
						default: {
							// The pickup moves by the current speed before gravity is added, so
							// the first rising step uses the speed that setState seeded.
							translate(0, searchRange);
							// Speed grows by fallAcceleration each tick and is capped at maxFallSpeed. For
							// example, with fallAcceleration 2 and maxFallSpeed 8, the speeds run -6, -4, -2,
							// 0, 2, 4, 6, 8, 8 and so on.
							searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
							break;
						}
					}
					break;
				}
				// Once gravity has brought the speed to 0 or above, the rise is over. State 8
				// restarts the speed at 0, so the fall begins from rest. For example, a speed of
				// -2 plus an acceleration of 2 gives 0, and the next tick lands here.
				setState((byte) 8);
				break;

			case 8: {
				// While falling, -1 hides the pickup through state 9, 1 sets it down in state 0,
				// and any other result moves it by the current speed.
				switch (moveVertical(canvas.game, searchRange)) {
					case -1: {
						if (getState() != 9) {
							setState((byte) 9);
						}
						break;
					}
					case 1: {
						// After landing, the pickup stays in state 0 and only animates until the
						// hero touches it.
						setState((byte) 0);
						break;
					}
					default: {
						translate(0, searchRange);
						// This uses the same gravity step as the rising branch, so the fall speeds
						// up until it is capped at maxFallSpeed.
						searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
						break;
					}
				}
				break;
			}
			default:
				break;
		}
		// The pickup check runs on every tick and in every state, including the tick on which the
		// fall has just switched the state to 9.
		if (getOwner().isActive()) {
			// Compares the pickup's own hitbox from init with the hero's hitbox shifted by the
			// hero's position.
			if (overlapsBox(hitbox[0], hitbox[1], hitbox[2], hitbox[3], hero.posX + hero.hitbox[0],
							hero.posY + hero.hitbox[1], hero.hitbox[2], hero.hitbox[3])) {
				String msgItem = null;
				String msgEquipment = null;
				// These hints tell the player where to find the reward: info2 points to the item
				// screen of the game menu and info3 to the equipment screen. Each begins with a
				// newline character.
				String info2 = "\n可在游戏菜单物品界面中查看使用";
				String info3 = "\n可在游戏菜单装备界面中查看和更换装备";
				// roll a random reward: consumables below 20, equipment above
				int rand = Util.randomInt(44);
				// Values 0 to 9 give the first consumable and 10 to 19 the second. From 20 upward,
				// each exact value picks one fixed piece of equipment. For example, a roll of 7
				// gives 金创药 and a roll of 22 gives 练功服.
				if (rand < 10) {
					msgItem = "金创药";
					Item newItem =
									new Item(msgItem, 5, (byte) 6, (byte) 0,
													(byte) 1, 40, 0, 0, 0, 0, "");
					// Consumables go through addItem. Equipment below goes through addItemToSlot
					// with true.
					canvas.game.playerData.addItem(newItem);
					StringBuffer sb = new StringBuffer();
					// The message reads as 获得： followed by the name, spaces, X, the item's count
					// and then the hint.
					sb.append("获得：").append(msgItem).append("   X").append(newItem.count).append(info2);
					// logLines is shared and static. Clearing it first means only this reward
					// message is shown, wrapped to screenWidth minus 40 in the small font.
					// resetLogAnimation then restarts its display.
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					// Only the consumable branches save consumables before the record store is closed.
					// The equipment branches just close it.
					canvas.game.saveConsumables();
					MainCanvas.closeRecordStore();
				} else if ((rand >= 10) && (rand < 20)) {
					msgItem = "清心露";
					Item newItem2 =
									new Item(msgItem, 6, (byte) 6, (byte) 0,
													(byte) 1, 40, 0, 0, 0, 0, "");
					canvas.game.playerData.addItem(newItem2);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgItem).append("   X").append(newItem2.count).append(info2);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					canvas.game.saveConsumables();
					MainCanvas.closeRecordStore();
				} else if ((rand == 20)) {
					// Each equipment branch builds one fixed Item and shows the same message
					// pattern with the info3 hint. It closes the record store without calling
					// saveConsumables.
					msgEquipment = "铁剑";
					Item newItem2 =
									new Item(msgEquipment, 2, (byte) 0, (byte) 0, (byte) 1,
													3, 0, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 21)) {
					msgEquipment = "刚剑";
					Item newItem2 =
									new Item(msgEquipment, 2, (byte) 0, (byte) 0, (byte) 1,
													5, 0, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 22)) {
					msgEquipment = "练功服";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 1, (byte) 0, (byte) 1,
													0, 2, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 23)) {
					msgEquipment = "练功靴";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 2, (byte) 0, (byte) 1, 0,
													1, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 24)) {
					msgEquipment = "玉坠";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 3, (byte) 0, (byte) 1,
													1, 1, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 25)) {
					msgEquipment = "玉石项链";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 4, (byte) 0, (byte) 1,
													2, 2, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 26)) {
					msgEquipment = "隐士之袍";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 1, (byte) 0, (byte) 1,
													0, 3, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 27)) {
					msgEquipment = "御风袍";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 1, (byte) 0, (byte) 1,
													0, 4, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 28)) {
					msgEquipment = "武魂铠";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 1, (byte) 0, (byte) 1,
													2, 6, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 29)) {
					msgEquipment = "磐龙铠甲";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 1, (byte) 0, (byte) 1,
													4, 7, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 30)) {
					msgEquipment = "兽纹靴";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 2, (byte) 0, (byte) 1, 1,
													2, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 31)) {
					msgEquipment = "飞燕靴";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 2, (byte) 0, (byte) 1, 2,
													3, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 32)) {
					msgEquipment = "踏云靴";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 2, (byte) 0, (byte) 1, 4,
													4, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 33)) {
					msgEquipment = "五彩云靴";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 2, (byte) 0, (byte) 1, 5,
													5, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 34)) {
					msgEquipment = "狼牙项链";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 4, (byte) 0, (byte) 1,
													4, 2, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 35)) {
					msgEquipment = "梵音锦玉";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 4, (byte) 0, (byte) 1,
													1, 4, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 36)) {
					msgEquipment = "赤玄项链";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 4, (byte) 0, (byte) 1,
													5, 3, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 37)) {
					msgEquipment = "灵木之珠";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 3, (byte) 0, (byte) 1,
													2, 2, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 37)) {
					msgEquipment = "孔雀印记";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 3, (byte) 0, (byte) 1,
													3, 1, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 38)) {
					msgEquipment = "冰珀灵珠";
					Item newItem2 =
									new Item(msgEquipment, 3, (byte) 3, (byte) 0, (byte) 1,
													4, 3, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 39)) {
					msgEquipment = "裂云剑";
					Item newItem2 =
									new Item(msgEquipment, 2, (byte) 0, (byte) 0, (byte) 1,
													8, 0, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 40)) {
					msgEquipment = "太乙剑";
					Item newItem2 =
									new Item(msgEquipment, 2, (byte) 0, (byte) 0, (byte) 1,
													10, 0, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 41)) {
					msgEquipment = "七星剑";
					Item newItem2 =
									new Item(msgEquipment, 2, (byte) 0, (byte) 0, (byte) 1,
													12, 0, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 42)) {
					msgEquipment = "八卦封魔剑";
					Item newItem2 =
									new Item(msgEquipment, 2, (byte) 0, (byte) 0, (byte) 1,
													16, 0, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 43)) {
					msgEquipment = "画影剑";
					Item newItem2 =
									new Item(msgEquipment, 2, (byte) 0, (byte) 0, (byte) 1,
													20, 0, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				} else if ((rand == 44)) {
					msgEquipment = "赤霄剑";
					Item newItem2 =
									new Item(msgEquipment, 2, (byte) 0, (byte) 0, (byte) 1,
													24, 0, 0, 0, 0, "");
					canvas.game.playerData.addItemToSlot(newItem2, true);
					StringBuffer sb = new StringBuffer();
					sb.append("获得：").append(msgEquipment).append("   X").append(newItem2.count).append(info3);
					MainCanvas.logLines.removeAllElements();
					Util.splitText(sb.toString(), MainCanvas.logLines, MainCanvas.screenWidth - 40, MainCanvas.smallFont);
					canvas.resetLogAnimation();
					MainCanvas.closeRecordStore();
				}
				// This runs whichever reward branch was taken, or when the roll matches none of
				// them. State 9 hides the sprite and sets health to 0, so later ticks return early
				// and no second reward can be given.
				setState((byte) 9);
			}
		}
	}

	private void init() {
		// Sets the pickup up as not flashing, not active, not solid and passable, so it doesn't
		// block or fight other actors.
		combatPhase = 30;
		setFlashing(false);
		setActive(false);
		setSolid(false);
		setPassable(true);
		// frameData[0] is the action used in states 7 and 8, and frameData[1] is the action used
		// in state 0.
		setFrameData(new byte[]{0, 1});
		// The box is 4 wide and one frame tall, reaching from the origin up by the frame height.
		// For example, a 16-pixel frame gives offsets 0 and -16 with size 4 by 16. The byte casts
		// keep these values unchanged only for frame heights up to 127.
		setHitbox((byte) 0, (byte) -sprite.getFrameHeight(), (byte) 4, (byte) sprite.getFrameHeight());
	}

	/**
	 * Key input is ignored, so the pickup moves only through update.
	 */
	public void applyMove(int keyMask) {
	}

	/**
	 * Jump input is ignored as well, since the arc is started through setState(7).
	 */
	public void applyJump(int keyMask) {
	}

	/**
	 * Stores the new state and sets up the matching action and vertical speed. It throws
	 * NullPointerException when frameData is null, so it can only be called after init.
	 */
	public void setState(byte val) {
		if (frameData != null) {
			state = val;
			switch (val) {
				case 0: {
					setAction(frameData[1]);
					break;
				}
				case 7: {
					setAction(frameData[0]);
					// The rise starts at jumpVelocity. update treats a negative speed as upward,
					// so a jumpVelocity of 0 or more sends the pickup straight to state 8 on its
					// first tick.
					searchRange = jumpVelocity;
					setAction(frameData[0]);
					break;
				}
				case 8: {
					// Zeroing the speed makes every fall start from rest, whatever speed the rise
					// ended at.
					searchRange = 0;
					setAction(frameData[0]);
					break;
				}
				case 9: {
					// Hiding the sprite makes update return straight away, and health 0 marks
					// the pickup as gone.
					setVisibleSprite(false);
					setHealth(0);
					break;
				}
				default:
					break;
			}
		} else {
			throw new NullPointerException();
		}
		return;
	}
}
