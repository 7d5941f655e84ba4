/*
 * Actor that moves and animates on every update. It switches to state 9 once it leaves the
 * screen's width, and it hits the hero at most once while actionCounter is 0. Both constructors
 * load through the inherited init call and then apply the fixed stats in initActor.
 */
import javax.microedition.lcdui.Image;

public class SpriteActor extends Actor
{
	public SpriteActor(SpriteData data, GameWorld world)
	{
		initFromData(data, world);
		initActor();
	}

	public SpriteActor(String name, Image image, GameWorld world)
	{
		initFromImage(name, image, world);
		initActor();
	}

	public void update(MainCanvas canvas)
	{
		translate(damage, searchRange);
		advanceFrame();
		
		Actor hero = canvas.game.getHero();

		// The hero becomes the owner on every update, so the contact check below tests against it.
		setOwner(hero);

		// Leaving the screen's width sets state 9.
		if (getPosX() < 0 || getPosX() > MainCanvas.screenWidth)
		{
			setState((byte) 9);
		}
		//hit the player once
		if (getOwner().isActive())
		{
			// This actor's hitbox values are passed as they are, while the hero's box is shifted
			// by the hero's position.
			if (overlapsBox(hitbox[0], hitbox[1], hitbox[2], hitbox[3], 
					hero.posX + hero.hitbox[0], hero.posY + hero.hitbox[1], hero.hitbox[2], hero.hitbox[3]))
			{
				// actionCounter is raised after the first hit, so later overlaps do nothing.
				if (actionCounter == 0)
				{
					setState((byte) 9);
					
					actionCounter++;
					hero.applyDamage(hero.getHealth() - getBaseAttack());
					
					if (hero.getHealth()<= 0)
					{
						if (hero.getState() != 1)
						{
							hero.setState((byte) 1);
						}
					}
					else
					{
						hero.setState((byte) 4);
					}
				}
			}
		}
	}

	public void onCollide(MainCanvas canvas)
	{
		
	}

	private void initActor()
	{
		setDamage(12);
		// Hitbox is 32 by 20, starting 16 left of and 20 above the position.
		setHitbox((byte) (-16), (byte) (-20), (byte) 32, (byte) 20);
		setWidth(getImageWidth());
		setHeight(getImageHeight());
		combatPhase = 17;
		setBaseAttack(8);
	}

	public void applyMove(int move)
	{
		
	}

	public void applyJump(int value)
	{
		
	}
	
	public void setState(byte state)
	{
		if (null != frameData)
		{
			this.state = state;

			switch (state)
			{
			case 2:
				setAction(frameData[0]);
				break;
			case SpriteActor.STATE_CHARGE:
				// Charging multiplies damage by the facing, then records state 2 without changing
				// the action.
				damage = getFacing() * damage;
				this.state = 2;
				break;
			case 9:
				setVisibleSprite(false);
				setHealth(0);
				break;
			}

			setFacing(getFacing());
		}
		else
		{
			// Every state change requires frameData, since state 2 reads its first entry.
			throw new NullPointerException();
		}
	}

	public static final byte STATE_CHARGE = 50;
}
