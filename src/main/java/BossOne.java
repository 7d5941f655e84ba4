/*
 * Runs a boss enemy as a per-frame state machine. update moves and animates the actor for its
 * current state and tests its attack areas against the hero, then chooseAction may roll a new
 * state from the horizontal distance to the hero. setState is the one place where entering a state
 * sets the animation, the active flag, the facing and, for retreat and descend, the vertical speed
 * held in searchRange, which update then accelerates. A combo chains into retreat, then descend,
 * then standing, and the retreat spawns a chasing projectile built from projectileData.
 */
import javax.microedition.lcdui.Graphics;

public class BossOne extends Actor {

static final byte STATE_STRIKE = 53;
static final byte STATE_RETREAT = 54;
static final byte STATE_DESCEND = 55;
static final byte STATE_COMBO = 56;

/**
 * Maps each state to an animation index; setState reads indices 0 to 8.
 */
private byte[] actionFrames={0,1,2,3,4,5,6,7,8};

Indicator backLayer=null;
Indicator frontLayer=null;
SpriteData projectileData=null;

//Constructor

public BossOne(final SpriteData actorImage, final SpriteData indicatorImage, final GameWorld game) {

	this.frontLayer=null;
	// initFromData runs before anything else touches the actor; setup comes last because it reads
	// the image width and enters the standing state.
	super.initFromData(actorImage, game);
	this.backLayer=new Indicator(indicatorImage, game);
	this.frontLayer=new Indicator(indicatorImage, game);
	setup();
	}//endconstructor

//100% = 100
//chance = x/100

private boolean rollChance(final int chance)
{
	// True only for a draw from 1 to chance, and a draw of 0 never counts; e.g. chance 15 accepts
	// the 15 values 1 through 15.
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
// The owner is reset to the hero every frame, so each getOwner() below, in chooseAction and in
// setState's facing checks, refers to the hero.
setOwner(game.game.getHero());

switch(this.state)
{
//------------------------------------------------------------
//Standing
case 0:

	advanceFrame();
	// Probes 20 units below each frame: result 1 keeps standing, -1 enters state 1, and any other
	// result switches to state 8 to start falling.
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

	// Death plays its animation once and holds the last frame, while the body keeps falling until
	// moveVertical reports 1.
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
	// Fall speed grows by fallAcceleration each frame and is held at maxFallSpeed once it gets
	// there; e.g. with acceleration 4 and cap 20 the speeds go 0, 4, 8, 12, 16, 20, 20.
	searchRange=((searchRange<maxFallSpeed)?searchRange+fallAcceleration:maxFallSpeed);

break;

//------------------------------------------------------------
//Running
case 2:

	advanceFrame();
	// The gravity probe after moveWithAttack resets searchRange to 20, which discards any vertical
	// speed left by an earlier state.
	moveWithAttack(game);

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

	// setState does not set searchRange for state 3, so the jump starts with whatever value the
	// previous state left, 20 when coming from standing or running.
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

	if(getFrameIndex()<(getFrameCount()-1)){
		advanceFrame();
		Actor hero=this.getOwner();

		//check for a hit on frame 1
		if(getFrameIndex()==1 && hero.isVisibleSprite() && hero.getState()!=1 && hero.getState()!=13 &&
												hero.isActive() && getOwner().isActive() && overlapsBoxes(attackBox[0], attackBox[1],
											attackBox[2], attackBox[3], (hero.posX+hero.hitbox[0]),
												(hero.posY+hero.hitbox[1]),	hero.hitbox[2], hero.hitbox[3] ))
			{
			// Damage is base attack minus hero defense; e.g. 20 against a defense of 5 deals 15.
			hit(getOwner(), getBaseAttack()-getOwner().getDefense());
			}
		}

	else
		{
		this.setState((byte) 0);
		}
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
			if(getHealth()<=0) {this.setState((byte) 1);}
			else {searchRange=0; this.setState((byte) 0);}
		}

	//--end movement

	if(getFrameIndex()<(getFrameCount()-1)){
		advanceFrame();
		} //endif

break;
//------------------------------------------------------------
//CASES: combat strikes, dodges

case STATE_STRIKE:

	if(getFrameIndex()<(getFrameCount()-1)){
		advanceFrame();

		// move dodge
		moveBy(game, (getFacing() * 12));
		Actor hero=this.getOwner();

		//check for a hit on frames 2, 4, 6 and 8
		if((getFrameIndex()==2 || getFrameIndex()==4 || getFrameIndex()==6 || getFrameIndex()==8)
			 && hero.isVisibleSprite() && hero.getState()!=1 && hero.getState()!=13 &&
												hero.isActive() && overlapsBox((posX+hitbox[0]), (posY+hitbox[1]),
											(getWidth()+20), (getHeight()+30), (hero.posX+hero.hitbox[0]),
												(hero.posY+hero.hitbox[1]),	hero.hitbox[2], hero.hitbox[3] ))
			{
			// Sets the hero's vertical speed to this actor's jumpVelocity and pushes it 20 units
			// in the strike direction before dealing damage.
			hero.searchRange=jumpVelocity;
			hero.moveBy(game, (getFacing() * 20));
			hit(getOwner(), getBaseAttack()-getOwner().getDefense());
			}//endif strike p1
		}

	else
		{
		this.setState((byte) 0);
		}
break;

case STATE_RETREAT:

	// Backs away 12 units per frame; the probe result is ignored here, and landing is left to the
	// descend state.
	moveBy(game, (-getFacing() * 12));
	moveVertical(game.game, searchRange);


	if(getFrameIndex()<(getFrameCount()-1)){
		advanceFrame();
		Actor hero=this.getOwner();

		// A projectile is spawned on the frame where the index reaches 3: it starts 40 units above
		// this actor, faces the same way in either branch, chases the hero and is appended to
		// GameWorld.allSprites.
		if(getFrameIndex()==3 && hero.isVisibleSprite() && hero.getState()!=1 && hero.getState()!=13 &&
												hero.isActive())  {

			byte[] testFrames={0, 1};
			this.nextAction=3;

			BattleUnit swipe = new BattleUnit(projectileData, map);
			swipe.setFrameData(testFrames);
			swipe.setOwner(game.game.getHero());

			//facing left
			if(getFacing()==-1)
				{
				swipe.setPosition(getPosX(), (getPosY()-40));
				swipe.setFacing(-1);
				swipe.setState(BattleUnit.chaseState);
				}
			//facing right
			else
				{
				swipe.setPosition(getPosX(), (getPosY()-40));
				swipe.setFacing(1);
				swipe.setState(BattleUnit.chaseState);
				}
			//Add projectile to active sprite layer
			GameWorld.allSprites.addElement(swipe);
		}

		//keep rising while moving upward
		if(searchRange<0)
			{
			translate(0, searchRange);
			searchRange=((searchRange<maxFallSpeed)?searchRange+fallAcceleration:maxFallSpeed);
			}
	}
	else
		{
		this.setState(STATE_DESCEND);
		}

break;

case STATE_DESCEND:

	if(getFrameIndex()<(getFrameCount()-1)){
		advanceFrame();
		}

	moveBy(game, (-getFacing() * 8));

	switch(moveVertical(game.game, searchRange))
		{
		default:
			translate(0, searchRange);
			searchRange=((searchRange<maxFallSpeed)?searchRange+fallAcceleration:maxFallSpeed);
		break;
		// Unlike the other fall states, a -1 result still moves the actor down after it enters
		// state 1.
		case -1:
			if(getState()!=1) this.setState((byte) 1);
			translate(0, searchRange);
			searchRange=((searchRange<maxFallSpeed)?searchRange+fallAcceleration:maxFallSpeed);
		break;
		case 1:
			if(getHealth()<=0) {this.setState((byte) 1);}
			else {this.setState((byte) 0);}
		break;
		}

break;

case STATE_COMBO:

	// The combo steps only 6 units per frame but tests five even frames, and it pushes the hero 20
	// units without the strike's vertical launch.
	if(getFrameIndex()<(getFrameCount()-1)){
		advanceFrame();

		moveBy(game, (getFacing() * 6));
		Actor hero=this.getOwner();

		//check for a hit on frames 2, 4, 6, 8 and 10
		if((getFrameIndex()==2 || getFrameIndex()==4 || getFrameIndex()==6 ||  getFrameIndex()==8 || getFrameIndex()==10)
		 && hero.isVisibleSprite() && hero.getState()!=1 && hero.getState()!=13 &&
												hero.isActive() && overlapsBox((posX+hitbox[0]), (posY+hitbox[1]),
											(getWidth()+20), (getHeight()+30), (hero.posX+hero.hitbox[0]),
												(hero.posY+hero.hitbox[1]),	hero.hitbox[2], hero.hitbox[3]))

			{
			hero.moveBy(game, (getFacing() * 20));
			hit(getOwner(), getBaseAttack()-getOwner().getDefense());

			}
		}

	else
		{
		this.setState(STATE_RETREAT);
		}

break;
//------------------------------------------------------------

} //end switch



// Runs after the state switch, so a state entered this frame, such as standing after a landing,
// can be replaced by a roll in the same update.
chooseAction();


} //end update



//-------------------------------------------------------------------------------------------------
//choose actions

private void chooseAction()
{
// Only standing and running roll new actions; every other state runs until its own end condition.
// Rolls are chained, so a later option is tried only when all earlier rolls fail.
switch(this.state)
{
//------------------------------------------------------------
//Standing
case 0:

	// The absolute horizontal gap in view coordinates; e.g. 240 and 170 give 70, which lands in
	// the 60 to 99 band.
	int distance0=Math.abs(this.getViewX()-getOwner().getViewX());



	if(distance0<=sightRange && distance0>=100)
	{
	//roll for action
	if(rollChance(15)){this.setState((byte) 2);}

	}
	else if(distance0>=60 && distance0<100)
	{
	//roll for action
	if(rollChance(6)){this.setState(STATE_STRIKE);}
	else if(rollChance(5)){this.setState((byte) 2);}

	}
	else if(distance0>=20 && distance0<60)
	{
	//roll for action
	if(rollChance(10)){this.setState((byte) 3);}
	else if(rollChance(3)){this.setState(STATE_COMBO);}
	else if(rollChance(5)){this.setState(STATE_STRIKE);}
	}

	else if(distance0>=0 && distance0<20)
	{
	//roll for action
	if(rollChance(10)){this.setState((byte) 3);}
	else if(rollChance(5)){this.setState(STATE_COMBO);}
	else if(rollChance(5)){this.setState(STATE_STRIKE);}
	}

break;


//------------------------------------------------------------
//Running
case 2:

	// At 120 or more the boss keeps running; re-entering state 2 in the middle band turns it back
	// toward the hero.
	int distance1=Math.abs(this.getViewX()-getOwner().getViewX());

	if(distance1<120 && distance1>=100)
	{
	//roll for action

	if(rollChance(5)){this.setState(STATE_STRIKE);}
	}
	else if(distance1>=60 && distance1<100)
	{
	//roll for action
	if(rollChance(8)){this.setState(STATE_STRIKE);}
	else if(rollChance(5)){this.setState((byte) 2);}
	}
	else if(distance1>=0 && distance1<60)
	{
	//roll for action
	if(rollChance(10)){this.setState((byte) 3);}
	else if(rollChance(3)){this.setState(STATE_COMBO);}
	else if(rollChance(5)){this.setState(STATE_STRIKE);}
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
setMaxHealth(2000);
setHealth(getMaxHealth());
combatPhase=20;
this.setWidth(this.getImageWidth());
setBaseAttack(20);
//note: Projectile must be loaded here
projectileData=new SpriteData("/b1w.bin", Util.loadImage("/b1w.png"));
//---------------------
setFlashing(true);
setState((byte) 0);
}

/**
 * Empty overrides: move and jump requests made through these calls have no effect, since movement
 * comes from the states in update.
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

// Indicators appear only in state 4, during its first four frames; state 8 plays the same
// animation without them.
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
	// actionFrames can be null only before this class's field initializers run, such as inside a
	// superclass constructor, and that case throws.
	if(actionFrames!=null)
	{
		this.state=state;

		switch(state)
		{

		case 0:
			setActive(true);
			nextAction=3;
			setAction(actionFrames[0]); //return to standing pose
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
			// Faces the hero: -1 when this view x is at or right of the hero's, otherwise 1; e.g.
			// 200 against 150 gives 50, so -1.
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
			// Strike and combo keep the actor inactive for their whole run, and the other entered
			// states switch it back on.
			setActive(false);
			nextAction=2;
			setAction(actionFrames[5]);
			if(getOwner()!=null) { if(getViewX()-getOwner().getViewX()>=0) setFacing(-1); else setFacing(1); }
		break;

		case STATE_RETREAT:
			setActive(true);
			searchRange=jumpVelocity-16;
			nextAction=3;
			setAction(actionFrames[7]);
			if(getOwner()!=null) { if(getViewX()-getOwner().getViewX()>=0) setFacing(-1); else setFacing(1); }
		break;

		case STATE_DESCEND:
			searchRange=0;
			setActive(true);
			nextAction=3;
			setAction(actionFrames[8]);
			if(getOwner()!=null) { if(getViewX()-getOwner().getViewX()>=0) setFacing(-1); else setFacing(1); }
		break;


		case STATE_COMBO:

			setActive(false);
			nextAction=2;
			setAction(actionFrames[6]);
		break;


		//-------------------------------------

		default:
			// An unknown state falls back to state 4 through one recursive call, which also sets
			// this.state to 4.
			setState((byte) 4);
			break;

		}//endswitch
		setFacing(getFacing()); //update facing to account for any changes

	}
	else throw new NullPointerException();

} //end setState()


//end BossOne
}
