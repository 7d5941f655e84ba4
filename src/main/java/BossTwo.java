/*
 * Runs a second boss as a per-frame state machine. update moves and animates it by state and tests
 * the wide strike against the hero, and chooseAction then rolls transitions from the horizontal
 * distance to the hero while standing, running or dashing. setState sets the animation, active
 * flag and facing on entry, and it keeps a damage bonus only for the dash. A jump launches a
 * projectile from projectileData partway through. A strike winds up into a dash that runs until
 * movement is blocked or a retreat roll succeeds.
 */
import javax.microedition.lcdui.Graphics;

public class BossTwo extends Actor {

static final byte STATE_STRIKE = 53;
static final byte STATE_RETREAT = 54;
static final byte STATE_WIDE_STRIKE = 55;
static final byte STATE_DASH = 56;

private byte[] actionFrames={0,1,2,3,4,5,6,7,8};

Indicator backLayer=null;
Indicator frontLayer;
SpriteData projectileData=null;

//Constructor
public BossTwo(final SpriteData actorImage, final SpriteData indicatorImage, final GameWorld game) {

	this.frontLayer=null;
	// The actor data is loaded before the indicators are built, and setup runs last because it
	// reads the image width and enters the standing state.
	super.initFromData(actorImage, game);
	this.backLayer=new Indicator(indicatorImage, game);
	this.frontLayer=new Indicator(indicatorImage, game);
	setup();
}//endconstructor

//100% = 100
//chance = x/100

private boolean rollChance(final int chance)
{
	// True only for a draw from 1 to chance; a draw of 0 never counts.
	boolean result=false;
	int value=Util.randomInt(100);
	if(value>0 && value<=chance) result=true;
	return result;
}

//------------------------------------------------------------
//state logic

public void update(MainCanvas game ) {

//sanity test
if(!isVisibleSprite()) return;
// The owner is reset to the hero every frame, so chooseAction and setState's facing checks measure
// against the hero.
setOwner(game.game.getHero());

switch(this.state)
{
//------------------------------------------------------------
//Standing
case 0:

	advanceFrame();
	// Probes 20 units below: result 1 keeps standing, -1 enters state 1, and any other result
	// switches to state 8 to fall.
	searchRange = 20;
	switch(moveVertical(game.game, searchRange))
		{
		default:
			this.setState((byte) 8);
		break;
		case -1:
			if(getState()!=1) this.setState((byte) 1);
		break;
		case 1:
		break;
		}
break;

//------------------------------------------------------------
//Death
case 1:

	if(getFrameIndex()<(getFrameCount()-1)){
		advanceFrame();
		} //endif

	//Landed
	if(moveVertical(game.game, searchRange)==1)
		{
		break;
		}
	//Keep Falling
	translate(0, searchRange);
	// Speed is capped at maxFallSpeed; e.g. with acceleration 4 and cap 20 the speeds go 0, 4, 8,
	// 12, 16, 20, 20.
	searchRange=((searchRange<maxFallSpeed)?searchRange+fallAcceleration:maxFallSpeed);

break;

//------------------------------------------------------------
//Running
case 2:

	// Running steps by getAttackDamage while moveHorizontal returns 0, and any other result stands
	// the boss; the gravity check below can still replace that state in the same frame.
	advanceFrame();

	//Moving
	if(moveHorizontal(game.game, getAttackDamage())==0)
		{translate(getAttackDamage(), 0);}
	//End Move
	else {this.setState((byte) 0);}

	//Gravity
	searchRange = 20;
	switch(moveVertical(game.game,searchRange))
		{
		default:
			this.setState((byte) 8);
		break;
		case -1:
			if(getState()!=1) this.setState((byte) 1);
		break;
		case 1:
		break;
		}
break;


//------------------------------------------------------------
//Jumping
case 3:
	{
	// The jump starts with whatever searchRange the previous state left, since setState does not
	// set it for state 3.
	switch(moveVertical(game.game, searchRange))
		{
		default:
			translate(0, searchRange);
			searchRange=((searchRange<maxFallSpeed)?searchRange+fallAcceleration:maxFallSpeed);
		break;
		case -1:
			if(getState()!=1) this.setState((byte) 1);
		break;
		case 1:
		break;
		}

	//continue jump animation
	if(getFrameIndex()<(getFrameCount()-1))
		{
		advanceFrame();

		//launch a projectile partway through the jump
		if(getFrameIndex()==(getFrameCount()-6))
			{
			byte[] testFrames={0, 1};
			nextAction=3;

			// Built as a SpriteActor in state 50 that starts 40 units above this actor, with the
			// same position and facing in both branches.
			SpriteActor swipe = new SpriteActor(projectileData, map);
			swipe.setFrameData(testFrames);
			swipe.setOwner(game.game.getHero());

			//facing left
			if(getFacing()==-1)
				{
				swipe.setPosition(getPosX(), (getPosY()-40));
				swipe.setFacing(-1);
				swipe.setState((byte) 50);
				}
			//facing right
			else
				{
				swipe.setPosition(getPosX(), (getPosY()-40));
				swipe.setFacing(1);
				swipe.setState((byte) 50);
				}
			//Add projectile to active sprite layer
			GameWorld.allSprites.addElement(swipe);
			}
		// This break leaves the outer switch, so the else below runs only when the last frame is
		// reached.
		break;
		}

	else
		{
		this.setState((byte) 0);
		}
	}//Endcase - Jump
break;



//------------------------------------------------------------
//Falling
case 4:
case 8:

	switch(moveVertical(game.game, searchRange))
		{
		default:
			translate(0, searchRange);
			searchRange=((searchRange<maxFallSpeed)?searchRange+fallAcceleration:maxFallSpeed);
		break;
		case -1:
			if(getState()!=1) this.setState((byte) 1);
		break;
		case 1:
			// Landing with no health left goes to state 1; otherwise searchRange is zeroed before
			// standing.
			if(getHealth()<=0) {this.setState((byte) 1);}
			else {searchRange=0; this.setState((byte) 0);}
		}

	//--end movement

	if(getFrameIndex()<(getFrameCount()-1)){
		advanceFrame();}

break;
//------------------------------------------------------------
//CASES: combat strikes, dodges

case STATE_STRIKE:

	if(getFrameIndex()<(getFrameCount()-1)){
		advanceFrame();
		}

	else
		{
		// The strike only plays its wind-up, and a finished strike always chains into the dash.
		this.setState(STATE_DASH);
		}
break;

case STATE_RETREAT:

	if(getFrameIndex()<(getFrameCount()-1)){
		advanceFrame();
		}
	else
		{
		this.setState((byte) 0);
		}

break;

case STATE_WIDE_STRIKE:

	if(getFrameIndex()<(getFrameCount()-1)){
		advanceFrame();
		Actor hero=this.getOwner();

		//check for a hit on frame 10
		if(getFrameIndex()==10 && hero.isVisibleSprite() && hero.getState()!=1 && hero.getState()!=13 &&
												hero.isActive() && overlapsBox(posX-30,
											(posY+hitbox[1]),
											(getWidth()+30), (getHeight()+40), (hero.posX+hero.hitbox[0]),
												(hero.posY+hero.hitbox[1]),	hero.hitbox[2], hero.hitbox[3] ))
			{
			// hitLanded records the hit and is cleared again when a jump starts.
			hitLanded=true;
			setOwner(hero);
			hit(getOwner(), getBaseAttack()-getOwner().getDefense());
			}//endif strike p1
		}

	else
		{
		this.setState((byte) 0);
		}

break;

case STATE_DASH:

	advanceFrame();


	// dash
	if(this.moveHorizontal(game.game,  getAttackDamage())==0)
		{translate(getAttackDamage(), 0);}
	else
		{
		this.setState((byte) 0);
		}

break;

//------------------------------------------------------------

} //end switch


chooseAction();



} //end update



//-------------------------------------------------------------------------------------------------
//choose actions

private void chooseAction()
{
switch(this.state)
{
//------------------------------------------------------------
//Standing
case 0:

	int distance0=Math.abs(this.getViewX()-getOwner().getViewX());

	// Bands are (100, sightRange], [60, 100], [20, 60) and [0, 20). Within each band, a later roll
	// happens only when the earlier ones fail.
	if(distance0<=sightRange && distance0>100)
	{
	//roll for action
	if(rollChance(15)){this.setState((byte) 2);}
	else if(rollChance(10)){this.setState((byte) 3);}
	else if(rollChance(5)){this.setState(STATE_STRIKE);}
	else if(rollChance(5)){this.setState((byte) 2);}
	}
	else if(distance0>=60 && distance0<=100)
	{
	//roll for action
	if(rollChance(6)){this.setState((byte) 3);}
	else if(rollChance(5)){this.setState((byte) 2);}
	else if(rollChance(5)){this.setState(STATE_STRIKE);}
	}
	else if(distance0>=20 && distance0<60)
	{
	//roll for action
	if(rollChance(10)){this.setState((byte) 3);}
	else if(rollChance(3)){this.setState(STATE_WIDE_STRIKE);}
	else if(rollChance(5)){this.setState(STATE_STRIKE);}
	}
	else if(distance0>=0 && distance0<20)
	{
	//roll for action
	if(rollChance(5)){this.setState(STATE_WIDE_STRIKE);}
	else if(rollChance(5)){this.setState(STATE_STRIKE);}
	}

break;


//------------------------------------------------------------
//Running
case 2:

	int distance1=Math.abs(this.getViewX()-getOwner().getViewX());

	// Distances of exactly 60 or 100 match no band, and 120 or more keeps running; e.g. 100 fails
	// both the >100 and the <100 tests.
	if(distance1<120 && distance1>100)
	{
	//roll for action
	if(rollChance(10)){this.setState((byte) 3);}
	else if(rollChance(5)){this.setState(STATE_STRIKE);}
	}
	else if(distance1>60 && distance1<100)
	{
	//roll for action
	if(rollChance(8)){this.setState((byte) 3);}
	else if(rollChance(5)){this.setState(STATE_STRIKE);}
	}
	else if(distance1>=0 && distance1<60)
	{
	//roll for action
	if(rollChance(10)){this.setState((byte) 3);}
	else if(rollChance(3)){this.setState(STATE_WIDE_STRIKE);}
	else if(rollChance(5)){this.setState(STATE_STRIKE);}
	}

break;


//------------------------------------------------------------
//case: STATE_DASH
case STATE_DASH:

	int distance3=Math.abs(this.getViewX()-getOwner().getViewX());


	// Beyond 140 the boss turns instead of rolling. Distances of 120 to 140, exactly 60 or 100,
	// and 0 leave the dash running unchanged.
	if(distance3>140){
	//Looking the wrong way...
	this.setFacing(-this.getFacing());
	}

	else if(distance3>100 && distance3<120)
	{
	//roll for action
	if(rollChance(15)){this.setState(STATE_RETREAT);}
	}


	else if(distance3>60 && distance3<100)
	{
	//roll for action
	if(rollChance(10)){this.setState(STATE_RETREAT);}
	}

	else if(distance3>0 && distance3<60)
	{
	//roll for action
	if(rollChance(5)){this.setState(STATE_RETREAT);}
	}

break;


default:
	//------------------------------------------------------------
break;

}//endswitch


}


//-------------------------------------------------------------------------------------------------

public void setup()
{
// Starts with 1000 health and a base attack of 56, with jumpVelocity set to -20 for this boss.
setMaxHealth(1000);
setHealth(getMaxHealth());
combatPhase=20;
this.setWidth(this.getImageWidth());
setBaseAttack(56);
//note: Projectile must be loaded here
projectileData=new SpriteData("/b2w.bin", Util.loadImage("/b2w.png"));
//---------------------

this.jumpVelocity=-20;
setFlashing(true);
setState((byte) 0);
}

/**
 * Empty overrides: move and jump requests made through these calls do nothing, since movement
 * comes from update.
 */
public void applyMove(final int velocity)
{
}
public void applyJump(final int velocity)
{
}

//-------------------------------------------------------------------------------------------------

public void paint(Graphics g)
{
super.paint(g); //Draw

// Indicators are drawn only in state 4, during its first four frames, and not in state 8, which
// uses the same animation.
if(getState()==4) //draw indicators, too
	{
	if(getFrameIndex()<4)
		{
		backLayer.drawAbove(g,this);
		frontLayer.drawBeside(g,this,getOwner());
		}
	}//Indicator displays above and behind Actor image

}//end paint


//-------------------------------------------------------------------------------------------------

public void setState(final byte state)
{
	// actionFrames can be null only before this class's field initializers run, and that case
	// throws.
	if(actionFrames!=null)
	{
		this.state=state;

		switch(state)
		{

		case 0:
			setActive(true);
			nextAction=3;
			setAction(actionFrames[0]); //return to standing pose
			// Unlike the other boss, standing also turns toward the hero on entry: -1 when this
			// view x is at or right of the hero's, otherwise 1.
			if(getOwner()!=null) { if(getViewX()-getOwner().getViewX()>=0) setFacing(-1); else setFacing(1); }

			break;

		case 1:
			setPassable(true);
			nextAction=3;
			setHealth(0);
			setAction(actionFrames[1]);
			break;

		case 2:
			setActive(true);
			nextAction=3;
			setAction(actionFrames[2]);
			if(getOwner()!=null) { if(getViewX()-getOwner().getViewX()>=0) setFacing(-1); else setFacing(1); }
			break;

		case 3:
			setActive(true);
			nextAction=2;
			hitLanded=false;
			setAction(actionFrames[3]);
			if(getOwner()!=null) { if(getViewX()-getOwner().getViewX()>=0) setFacing(-1); else setFacing(1); }

			break;

		case 4:
			nextAction=3;
			setAction(actionFrames[4]);
			break;

    //------------------------------------
		//custom frames & triggers here

		case 8:
			setActive(true);
			nextAction=3;
			setAction(actionFrames[4]);
		break;

		case STATE_STRIKE:
			setActive(false);
			nextAction=2;
			setAction(actionFrames[5]);
			if(getOwner()!=null) { if(getViewX()-getOwner().getViewX()>=0) setFacing(-1); else setFacing(1); }
		break;

		case STATE_RETREAT:
			// Strike, retreat, wide strike and dash all mark the actor inactive until a later
			// state switches it back on.
			setActive(false);
			nextAction=2;
			setAction(actionFrames[6]);
			if(getOwner()!=null) { if(getViewX()-getOwner().getViewX()>=0) setFacing(-1); else setFacing(1); }
		break;

		case STATE_WIDE_STRIKE:
			setActive(false);
			nextAction=2;
			setAction(actionFrames[7]);
		break;

		case STATE_DASH:
			setActive(false);
			// setBonusDamage is called with 8 and then with 2, and the last call leaves 2.
			setBonusDamage(8);
			setBonusDamage(2);
			nextAction=3;
			setAction(actionFrames[8]);
			if(getOwner()!=null) { if(getViewX()-getOwner().getViewX()>=0) setFacing(-1); else setFacing(1); }
		break;

		//-------------------------------------

		default:
			// An unknown state falls back to state 4 through one recursive call.
			setState((byte) 4);
			break;

		}//endswitch

		// Every state except the dash clears the bonus, including state 4 reached through the
		// default branch.
		if(this.state!=STATE_DASH) setBonusDamage(0);
		setFacing(getFacing()); //update facing to account for any changes


	}
	else throw new NullPointerException();

} //end setState()


//end BossTwo
}
