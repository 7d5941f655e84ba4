/*
 * Plays stages through the real key handlers to check stage 0's hints, an enemy's drop, a stage
 * exit that saves, the first boss's thrown blade and reward, and the ending after the four bosses.
 * One canvas, also stored in PlayTest.c for PlayTest's helpers, is reached by continue once. Each
 * test then starts its stage with stage, which waits for the first played frame and presses
 * through any opening dialog. Most tests act inside PlayTest.eachFrame, repeating an action every
 * frame until a check holds, and read results from the hero, the sprite lists, record 1 or the log
 * lines.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Stage 0, a kill and its drop, a stage exit, a boss's reward and the ending. */
public class StageTest {
    static MainCanvas c;

    static DragonPlayer hero() {
        return c.game.playerData;
    }

    @BeforeClass
    public static void continueIntoPlay() {
        c = PlayTest.c = MenuTest.title();
        PlayTest.dice();
        MenuTest.play(c);
    }

    /** Stage n loaded and its first frame played. */
    static void arrived(int n) {
        // State 3 is play and 8 a dialog, which a stage may open as it arrives.
        Phone.waitFor("stage " + n, () -> GameWorld.stageId == n && c.game.getHero() != null && hero().tickCount > 0
            && (MainCanvas.screenState == 3 || MainCanvas.screenState == 8));
    }

    /** Stage n from its start, past its opening dialog if it has one. */
    static void stage(int n) {
        Phone.run(() -> c.game.startStage(c, (byte) n));
        arrived(n);
        // Each FIRE turns one dialog page until the dialog closes and the state leaves 8.
        while (MenuTest.call(() -> MainCanvas.screenState) == 8) {
            Phone.press(Phone.FIRE);
        }
    }

    static String log() {
        return MenuTest.call(() -> String.join("", MainCanvas.logLines));
    }

    static String savedStage() {
        return MenuTest.call(() -> {
            // After record 1's two leading bytes, the first UTF string is the saved stage.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(MainCanvas.readRecord(1)));
            in.skipBytes(2);
            return in.readUTF();
        });
    }

    static void fire() {
        // Facing right first makes each blow land on a target placed to the hero's right.
        hero().setFacing(1);
        c.keyPressed(Phone.FIRE);
        c.keyReleased(Phone.FIRE);
    }

    /** Holds the right key down until done, looking after every frame. */
    static void walkRightUntil(String what, BooleanSupplier done) {
        PlayTest.eachFrame(what, () -> c.keyPressed(Phone.RIGHT), () -> {
            if (done.getAsBoolean()) {
                // The key is released on the frame the check passes, so the hero stops there.
                c.keyReleased(Phone.RIGHT);
                return true;
            }
            return false;
        });
    }

    @Test
    public void stageZeroHintsDriveTheHeroUntilTheTimerThenItsEnemyFallingStartsStageOne() {
        stage(0);
        // tough enough to outlast the hints' own combo and ultimate
        Actor e = MenuTest.call(() -> (Actor) GameWorld.allSprites.elementAt(1));
        Phone.run(() -> {
            e.setMaxHealth(100000);
            e.setHealth(100000);
        });
        // the slide hint waits for the hero past x 220, where the earlier hints walk it
        Phone.waitFor("the slide hint", () -> GameWorld.tutorialSeen);
        Phone.waitFor("the last hint", () -> GameWorld.ultimateHintSeen);
        assertEquals("9键：发动终结技“苍龙破”", log());
        // keys reach the hero only once the timer passes 390: right turns it right
        for (int timer = 390; timer <= 391; timer++) {
            int at = timer;
            // At 390 the key is ignored and facing stays -1; at 391 it turns the hero to 1.
            assertEquals(timer == 390 ? -1 : 1, (int) MenuTest.call(() -> {
                hero().setFacing(-1);
                c.timer = at;
                c.keyPressed(Phone.RIGHT);
                c.keyReleased(Phone.RIGHT);
                return hero().getFacing();
            }));
        }
        Phone.waitFor("the hero standing", () -> hero().getState() == 0);
        // Once the hero stands, each frame puts the enemy 30 px to its right with 5 health and
        // fires, until its fall moves the game to stage 1.
        PlayTest.eachFrame("stage 1", () -> {
            e.setHealth(5);
            e.setPosition(hero().posX + 30, hero().posY);
            e.setState((byte) 0);
            fire();
        }, () -> GameWorld.stageId == 1);
        arrived(1);
        assertEquals(0, e.getHealth());
    }

    @Test
    public void aFallenEnemyDropsAPickupThatAddsAnItem() {
        stage(12);
        Actor e = MenuTest.call(() -> {
            // The tiger is taken out of both sprite lists so that only the spawned enemy, 30 px
            // right of the hero, takes the blows.
            GameWorld.allSprites.removeElement(c.game.tigerBoss);
            GameWorld.activeSprites.removeElement(c.game.tigerBoss);
            c.game.spawnSprites(new int[][] {{1, hero().posX + 30, hero().posY, 80}});
            Actor a = (Actor) GameWorld.allSprites.lastElement();
            a.setHealth(15);
            return a;
        });
        Phone.run(StageTest::fire);
        Phone.waitFor("the first blow", () -> e.getHealth() < 15 && e.getState() == 0 && hero().getState() == 0);
        // The first blow takes 10 of its 15 health, leaving 5.
        assertEquals(5, e.getHealth());
        try {
            // from the second blow every chance comes up, and randomInt(44) draws 1: 金创药
            PlayTest.eachFrame("the enemy gone", () -> {
                PlayTest.roll = 2;
                fire();
            }, () -> e.getState() == 9);
            walkRightUntil("the pickup taken", () -> hero().inventory.containsKey("金创药"));
        } finally {
            // roll goes back to 0 even if a wait fails, so later tests do not see roll 2.
            PlayTest.roll = 0;
        }
        assertEquals(1, MenuTest.call(() -> ((Item) hero().inventory.get("金创药")).count).intValue());
        assertTrue(log().startsWith("获得：金创药   X1"));
    }

    @Test
    public void walkingPastStageTwosExitLoadsStageThreeAndSavesIt() {
        stage(2);
        assertEquals("2", savedStage());
        Phone.run(() -> {
            hero().setFacing(1);
            // These offsets from the map's origin put the hero near the exit on its right;
            // centerOn moves the view with it.
            hero().setPosition(c.game.getPosX() + 4360, c.game.getPosY() + 519);
            c.game.centerOn(hero());
        });
        walkRightUntil("stage 3", () -> GameWorld.stageId == 3);
        arrived(3);
        // Stage 3 is 204 * 20 = 4080 wide.
        assertEquals(204 * 20, c.game.getWidth());
        // Moving to stage 3 rewrote record 1's stage string.
        assertEquals("3", savedStage());
    }

    @Test
    public void theTigerAimsItsBladeAtTheHeroAndFallingGivesItsBoots() {
        stage(12);
        BossOne t = c.game.tigerBoss;
        // its blade, thrown on the retreat's third frame, aims at the hero at 12 px a frame
        BattleUnit[] b = new BattleUnit[1];
        double[] aim = new double[4];
        // Every frame puts the tiger 100 px right of the hero in state 54 until a BattleUnit
        // appears; that unit's damage and searchRange fields hold its x and y steps per frame.
        PlayTest.eachFrame("the blade", () -> {
            t.setPosition(hero().posX + 100, hero().posY);
            t.setState((byte) 54);
        }, () -> {
            for (Object o : GameWorld.allSprites) {
                if (o instanceof BattleUnit) {
                    b[0] = (BattleUnit) o;
                    aim[0] = b[0].damage;
                    aim[1] = b[0].searchRange;
                    aim[2] = hero().posX + 8 - b[0].posX; // thrown leftward, it aims 8 px past the hero's x
                    aim[3] = hero().posY - b[0].posY;
                    return true;
                }
            }
            return false;
        });
        // Aimed at the hero at speed 12, each step must equal 12 times its offset over the
        // distance, to within 1: an offset of (-60, -80), distance 100, gives (-7.2, -9.6).
        double d = Math.hypot(aim[2], aim[3]);
        assertEquals(12 * aim[2] / d, aim[0], 1);
        assertEquals(12 * aim[3] / d, aim[1], 1);
        // felled, the tiger gives its boots to the hero's slot 2 list
        Phone.waitFor("the blade gone, the hero standing", () -> b[0].getState() == 9 && hero().getState() == 0);
        // Each frame sets the tiger to 1 health, 30 px to the hero's right, and hits it until
        // tigerDefeated is set.
        PlayTest.eachFrame("the reward", () -> {
            t.setHealth(1);
            t.setPosition(hero().posX + 30, hero().posY);
            t.setState((byte) 0);
            fire();
        }, () -> GameWorld.tigerDefeated);
        // The reward is appended to slot 2's list, so its last element is the boots, with a 5 and
        // b 6.
        Item boots = MenuTest.call(() -> (Item) hero().inventorySlots[2].lastElement());
        assertEquals("战神战靴 5 6", boots.name + " " + boots.a + " " + boots.b);
        assertEquals("击败白虎,获得：战神战靴", log());
    }

    @Test
    public void theFourBossesDownInStageSixteenBringTheEndingDialogThenTheCongratulations() {
        stage(16);
        Phone.run(() -> {
            // The hero strikes each of the four bosses for its whole health at once, which ends
            // the stage and opens the ending dialog, state 8.
            for (Actor b : new Actor[] {c.game.tigerBoss, c.game.tortoiseBoss, c.game.dragonBoss, c.game.birdBoss}) {
                hero().hit(b, b.getHealth());
            }
        });
        Phone.waitForState(8);
        // The "\A" delimiter makes the scanner return the whole resource; the dialog's joined
        // lines must equal it with its newlines removed.
        String text = new Scanner(getClass().getResourceAsStream("/17.res"), "UTF-8").useDelimiter("\\A").next();
        assertEquals(text.replace("\n", ""), MenuTest.call(() -> String.join("", MainCanvas.session.lines)));
        while (MenuTest.call(() -> MainCanvas.screenState) == 8) {
            Phone.press(Phone.FIRE);
        }
        // After the last page comes state 18, the congratulations; the right soft key then returns
        // to the title, state 1.
        Phone.waitForState(18);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(1);
    }
}
