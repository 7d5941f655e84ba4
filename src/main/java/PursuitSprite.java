import javax.microedition.lcdui.Graphics;

/** 
 * The Pursuing (Recce) sprite type.
 */
public class PursuitSprite extends Actor {

	Indicator backView  = null;
	Indicator frontView = null;
	
	byte lastState = 0;

	StringBuffer textBuffer = new StringBuffer();
	
	/**
	 * Constructs a new pursuer sprite. All properties are read from the specified SpriteData object.
	 * This data object contains cached properties and animation data.
	 * 
	 * @param data the cached sprite data object
	 * @param indData cached SpriteData for the control indicator
	 * @param world the board instance this belongs to
	 */
	public PursuitSprite(SpriteData data, SpriteData indData, GameWorld world) {
		// The indicators stay null while the base class initialises from data. They are only built
		// afterwards.
		frontView = null;
		backView  = null;
		super.initFromData(data, world);

		frontView = new Indicator(indData, world);
		backView  = new Indicator(indData, world);
		
		initState();
	}

	/**
	 * Returns true when the roll is from 1 to percent, so a roll of 0 never succeeds. For percent
	 * 10, rolls 1 to 10 pass.
	 */
	private boolean rollChance(int percent) {
		boolean result = false;
		
		int roll = Util.randomInt(100);
		if (roll > 0 && roll <= percent) {
			result = true;
		}
		
		return result;
	}

	/**
	 * Updates the sprite's state for a single frame.
	 * 
	 * @param game the behaviour instance this belongs to
	 */
	public void update(MainCanvas game) {

		if (!isVisibleSprite()) {
			return;
		}
		// The player is re-assigned as owner every frame, so every owner check below refers to the
		// player.
		setOwner(game.game.playerData);

		
		switch (state) {
		case 0:
			advanceFrame();
			searchRange = 20;
			switch (moveVertical(game.game, searchRange)) {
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
		case 1: {
			byte vertCollision = moveVertical(game.game, searchRange);
			// Advances the animation until the last frame, then holds it there.
			if (getFrameIndex() < getFrameCount() - 1) {
				advanceFrame();
			}
			switch (vertCollision) {
			case -1:
				searchRange = 0;
				stateTimer++;
				// After 6 ticks of this result the sprite is marked dead and moves to state 9.
				if (stateTimer == 6) {
					stateTimer = 0;
					setVisibleSprite(false);
					setState((byte) 9);
				}
				break;
			case 1:
				// A downward step that is still positive counts toward a 12-tick limit before the
				// sprite dies. Otherwise the fall continues.
				if (searchRange > 0) {
					stateTimer++;
					if (stateTimer == 12) {
						stateTimer = 0;
						setVisibleSprite(false);
						setState((byte) 9);
					}
					break;
				}
				translate(0, searchRange);
				// Accelerates the vertical step by fallAcceleration each frame until it reaches maxFallSpeed,
				// then holds it there. From state 1's setup (-18, fallAcceleration 6) the steps are -18,
				// -12, -6, 0, 6 and so on up to the cap.
				searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
				break;
			default:
				// step back against the facing direction
				if (moveHorizontal(game.game, (-getFacing() * 6)) == 0) {
					translate(-getFacing() * 6, 0);
				}
				translate(0, searchRange);
				searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
				break;
			}
			break;
		}
		case 2:
			advanceFrame();
			if (moveHorizontal(game.game, getAttackDamage()) == 0) {
				translate(getAttackDamage(), 0);
			} else {
				setState((byte) 0);
			}
			break;
		case 3:
			switch (moveVertical(game.game, searchRange)) {
			case -1:
				if (getState() != 1) {
					setState((byte) 1);
				}
				break;
			case 1:
				break;
			default:
				translate(0, searchRange);
				searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
				break;
			}
			if (getFrameIndex() < getFrameCount() - 1) {
				advanceFrame();
				Actor owner = getOwner();
				// Touching the owner during the attack sets hitLanded. It also forces the owner
				// into state 4, unless the owner is in mode 1.
				if (getOwner().isActive() && 
					overlapsBox(attackBox[0], attackBox[1], attackBox[2], attackBox[3], 
							owner.posX + owner.hitbox[0], owner.posY + owner.hitbox[1], owner.hitbox[2], owner.hitbox[3])) {
					hitLanded = true;
					if (getOwner().getState() != 1) {
						getOwner().setState((byte) 4);
					}
				}
				if (getOwner().isActive() && hitLanded && 
						getFrameIndex() == getFrameCount() - 1) {	
					// Damage lands once, on the final frame of the attack, and only if contact
					// happened earlier in the swing.
					hit(getOwner(), getBaseAttack() - getOwner().getDefense());
					nextAction = 3;
				}
			} else {
				setState((byte) 0);
			}
			break;
		case 4: {
			// While braced, the sprite is pushed 3 pixels per frame in the owner's facing
			// direction.
			if (moveHorizontal(game.game, getOwner().getFacing() * 3) == 0) {
				translate(getOwner().getFacing() * 3, 0);
			} 
			byte braceVertical = moveVertical(game.game, searchRange);
			if (getFrameIndex() < getFrameCount() - 1) {
				advanceFrame();
			} else {
				switch(braceVertical) {
				case 1:
					// When the last frame ends on a result of 1, zero health leads to state 1 and
					// anything else resumes state 0.
					if (getHealth() <= 0) {
						setState((byte) 1);
					} else {
						setState((byte) 0);
					}	
					break;
				default:
					break;
				}
			}
			switch (braceVertical) {
			case -1:
				if (getState() != 1) {
					setState((byte) 1);
				}
				break;
			case 1:
				break;
			default:
				translate(0, searchRange);
				searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
				break;
			}
			break;
		}
		case 7:
			// Rises while the step is negative. Once it turns non-negative, the sprite enters
			// state 8.
			if (searchRange < 0) {
				if (getFrameIndex() < getFrameCount() - 1) {
					advanceFrame();
				}
				switch (moveVertical(game.game, searchRange)) {
				case -1:
				case 1:
					searchRange = 0;
					break;
				default:
					translate(0, searchRange);
					searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
					break;
				}
			} else {	
				setState((byte) 8);
			}
			break;
		case 8:
			switch (moveVertical(game.game, searchRange)) {
			case -1:
				if (getState() != 1) {
					setState((byte) 1);
				}
				break;
			case 1:
				// Landing with no health sends the sprite to state 1; otherwise the step is reset
				// and it resumes state 0.
				if (getHealth() <= 0) {
					setState((byte) 1);
				} else {
					searchRange = 0;
					setState((byte) 0);
				}
				break;
			default:
				translate(0, searchRange);
				searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
				break;
			}
			if (getFrameIndex() < getFrameCount() - 1) {
				advanceFrame();
			}
			break;
		case 13:
			if (getFrameIndex() < getFrameCount() - 1) {
				advanceFrame();
			}
			switch (moveVertical(game.game, searchRange)) {
			case -1:
				searchRange = 0;
				break;
			case 1:
				if (searchRange > 0) {
					stateTimer++;
					// Waits 32 ticks on this result before returning to state 0.
					if (stateTimer == 32) {
						stateTimer = 0;
						setState((byte) 0);
					}
					break;
				}	
				translate(0, searchRange);
				searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
				break;
			default:
				// step back against the facing direction
				if (moveHorizontal(game.game, (-getFacing() * 6)) == 0) {
					translate(-getFacing() * 6, 0);
				}
				translate(0, searchRange);
				searchRange = searchRange < maxFallSpeed ? searchRange + fallAcceleration : maxFallSpeed;
				break;
			}
			break;
		default:
			break;
		}		
		// update the AI state
		updateAi();
	}
	
	/**
	 * Update the state machine using AI algorithms.
	 */
	private void updateAi() { 
		// AI decisions are skipped entirely while the vertical gap to the owner is over 100.
		if (Math.abs(posY - getOwner().posY) > 100) {
			return;
		}
		int distanceX = posX - getOwner().posX;
		int absDistX  = Math.abs(distanceX);
		switch (state) {
		case 0:
			// The bands are far (beyond sightRange), mid (down to the attack box width), near, and
			// exactly aligned. Each band has its own chance per frame of turning toward the owner
			// and switching state.
			if (absDistX > sightRange) {
				if (rollChance(10)) {
					setFacing(distanceX > 0 ? -1 : 1);
					setState((byte) 2);
				}
			} else if (absDistX <= sightRange && absDistX >= attackBox[2]) {
				if (rollChance(30)) {
					setFacing(distanceX > 0 ? -1 : 1);
					setState((byte) 2);
				}
			} else if (absDistX < attackBox[2] && absDistX > 0) {
				if (rollChance(9)) {	
					setFacing(distanceX > 0 ? -1 : 1);
					Actor owner2 = getOwner();
					// collide with the owner
					if (getOwner().isActive() && getOwner().getState() != 1 &&
							overlapsBox(attackBox[0], attackBox[1], attackBox[2], attackBox[3], 
									owner2.posX + owner2.hitbox[0], owner2.posY + owner2.hitbox[1], owner2.hitbox[2], owner2.hitbox[3])) {
						setState((byte) 3);
					}
				}
			} else if (absDistX == 0) {
				setFacing(Util.randomInt(2) == 1 ? 1 : -1);
				setState((byte) 2);
			}
			break;
		case 2:
			if (absDistX > sightRange) {
				if (rollChance(10)) {
					setFacing(distanceX > 0 ? -1 : 1);
					setState((byte) 0);
				}
			} else if (absDistX <= sightRange && absDistX >= attackBox[2]) {
				if (rollChance(7)) {
					setFacing(distanceX > 0 ? -1 : 1);
					setState((byte) 0);
				}
			} else if (absDistX < attackBox[2] && absDistX > 0) {
				if (rollChance(7)) {	
					setFacing(distanceX > 0 ? -1 : 1);
					setState((byte) 0);
				}
			} 
			break;
		case 4:
			if (rollChance(8)) {	
				setFacing(Util.randomInt(2) == 1 ? 1 : -1);
				setState((byte) 2);
			}
			break;
		default:
			break;
		}
	}
	
	public byte moveHorizontal(GameWorld game, int displaceX) {
		
		int viewY = getViewY();
		// examine the vertical span of the hitbox
		int top   = viewY - hitbox[3];
		int head  = viewY - 21;
				
		int origX = posX;
		int numSprites = GameWorld.activeSprites.size();
		int delta;

		if (displaceX < 0) {
			delta = -1;
		} else {
			delta = 1;
		}
		// Target for the leading edge: half the hitbox width ahead, plus the displacement. With
		// origX 100, width 20 and displaceX -6, limitX is 100 - 10 - 6 = 84.
		int limitX = origX + delta * (hitbox[2] >> 1) + displaceX;

		int excessX = 0;
		
		int worldX;

		int topTile = 0, numTop = 0, footTile = 0;

		// iterate while x-position is not final
		while (origX != limitX) {
			worldX = origX + hitbox[0];
	
			// do collision checks of SPRITE <--> SPRITE
			for (int s = 0; s < numSprites; s++) {
				Actor currActor = (Actor) GameWorld.activeSprites.elementAt(s);
				if (overlapsAt(currActor, worldX)) {
	
					// In modes 2 and 12 an attacking sprite met on the path is knocked into state
					// 2 with this sprite's facing and damage.
					if ((getState() == 2 || getState() == 12)
							&& currActor.isAttacking()) {
						if (getState() != 12) {
							setState((byte) 12);
						}
						currActor.setFacing(facing);
						currActor.setDamage(getDamage());
						currActor.setState((byte) 2);	
						if (excessX > 0) {
							// posX is only committed on a halt. It moves excessX - 1 one-pixel
							// steps, which stops it one pixel short of the column that blocked.
							// When no step was taken, posX is left unchanged.
							posX += (excessX - 1) * delta;
						}
						return 1;
					}
					// In mode 2 the path halts at an unblocked sprite only when that sprite is on
					// the side this one faces.
					if (getState() == 2 && !currActor.isPassable()) {
						// if the opponent is on my right
						if (posX < currActor.posX && getFacing() > 0) {
							if (excessX > 0) {
								posX += (excessX - 1) * delta;
							}
							return 1;
						} 
						// if the opponent is on my left
						if (posX > currActor.posX && getFacing() < 0) {
							if (excessX > 0) {
								posX += (excessX - 1) * delta;
							}
							return 1;
						}
					}
				}
			}	
	
			// if x < mapLeft, roll back and halt
			if (worldX - game.getPosX() < 0) {
				if (excessX > 0) {
					posX += (excessX - 1) * delta;
				}
				return 1;
			}
			// if x > mapRight, roll back and halt
			if (worldX + hitbox[2] - game.getPosX() > game.width) {
				if (excessX > 0) {
					posX += (excessX - 1) * delta;
				}
				return 1;
			}
			
			// shift to map coordinates for tile borders
			worldX = origX + delta * (hitbox[2] >> 1);
			worldX -= game.getPosX();
	
			topTile   = getTileAt(worldX, top);
			numTop    = getTileAt(worldX, head);
			footTile  = getTileAt(worldX, viewY);
			int groundTile = getTileAt(worldX, viewY + 1);
		
			// A non-positive tile just below the feet counts as a ledge, so walking stops before
			// stepping off it.
			if (groundTile <= 0) {
				if (excessX > 0) {
					posX += (excessX - 1) * delta;
				}
				return 1;
			}
	
			// if blocked, roll back and halt
			if (topTile > 0 || numTop > 0) {
				if (excessX > 0) {
					posX += (excessX - 1) * delta;
				}
				return 1;
			}
			// Any positive tile at foot level halts the move, whatever the state or combat phase.
			if (footTile > 0) {
				if (topTile <= 0 && numTop <= 0 && 
						state != 7 && state != 8 && 
						combatPhase != 21) {
					if (excessX > 0) {
						posX += (excessX - 1) * delta;
					}
					return 1;
				}
				if (excessX > 0) {
					posX += (excessX - 1) * delta;
				}
				return 1;
			}
	
			origX += delta;
			excessX++;
		}

		// Returning 0 leaves posX untouched even though the whole path was clear. Callers apply
		// the displacement themselves with translate when they see 0.
		return 0;
	}
	
	/**
	 * Initializes the sprite's state and animation frames.
	 */
	private void initState() {
		previousState = 1;

		setVisibleSprite(true);
		setFrameData(new byte[] { 0,     4,     1,     2,     3,     0,     0,     0,     0,     0     });		
		
		setPassable(false);
	}
	
	/**
	 * Does nothing for this sprite type.
	 *
	 * @param dir unused
	 */
	public void applyMove(int dir) {}
	
	/**
	 * Does nothing for this sprite type.
	 *
	 * @param jumpSpeed unused
	 */
	public void applyJump(int jumpSpeed) {}
	
	/**
	 * Renders the sprite on screen, with optional indicator animations. 
	 * 
	 * @param g the graphics context
	 */
	public void paint(Graphics g) {
		super.paint(g);

		// Indicators are drawn only in mode 4, during its first 5 frames.
		if (getState() == 4 && getFrameIndex() < 5) {
			frontView.drawAbove(g, this);
			backView.drawBeside(g, this, getOwner());
		}
	}
	
	/**
	 * Sets the sprite's current state as well as its animation frames.
	 * 
	 * @param state the state (mode) index
	 */
	public void setState(byte state) {
		// frameData must be set first, which initState does in the constructor. Any state change
		// before that throws.
		if (frameData == null) {
			throw new NullPointerException();
		}
		this.state = state;
		switch (state) {
		case 0:
			setPassable(false);
			setActive(true);
			nextAction = 3;
			setAction(frameData[0]);
			break;
		case 1:
			setPassable(true);
			// Starts an upward step of -18 that the fall code in update then accelerates.
			searchRange = -18;
			fallAcceleration = 6;
			nextAction = 3;
			setHealth(0);
			setAction(frameData[1]);
			// Every entry into state 1 adds 20 coins. Outside stage 0 it also has a chance to
			// spawn a coin pickup at the sprite's position.
			map.playerData.coins = map.playerData.coins + 20;
			if (GameWorld.stageId != 0 && Util.rollChance(10)) {
				PickupScene coin = new PickupScene(GameWorld.packData, map);
				coin.setPosition(posX, posY);
				coin.setState((byte) 7);
				GameWorld.allSprites.addElement(coin);
			}
			break;
		case 2:
			setPassable(false);
			nextAction = 3;
			setAction(frameData[2]);
			break;
		case 3:
			setPassable(false);
			nextAction = 2;
			hitLanded = false;
			setAction(frameData[3]);
			break;
		case 4:
			setPassable(false);
			nextAction = 3;
			setAction(frameData[4]);
			break;
		case 5:
			setAction(frameData[5]);
			break;
		case 7:
			setPassable(false);
			setBonusDamage(2);
			nextAction = 3;
			setAction(frameData[7]);
			break;
		case 8:
			setPassable(false);
			searchRange = 0;
			nextAction = 3;
			// With no health, the current frames are kept instead of switching to the landing
			// animation.
			if (getHealth() > 0) {
				setAction(frameData[8]);
			}
			break;
		case 11:
			setPassable(false);
			nextAction = 2;
			setAction(frameData[9]);
			break;
		case 13:
			setPassable(true);
			searchRange = -18;
			fallAcceleration = 6;
			nextAction = 3;
			setAction(frameData[1]);
			break;
		default:
			break;
		}
		// Re-applies the current facing after the frame index change.
		setFacing(getFacing());
	}
}
