import org.junit.BeforeClass;
import org.junit.Test;

import script.ScriptException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Stage scripts: the dialog they open, each function they can call, and their errors. */
public class ScriptTest {
    /**
     * One game, shared by every test in this class.
     */
    static MainCanvas c;

    @BeforeClass
    public static void newGame() {
        c = MenuTest.title();
        Phone.press(Phone.FIRE);
        MenuTest.waitForPlay(c);
    }

    /**
     * Starts stage 1; its opening scene (/d1.sbin) runs on the first frame unless already seen.
     * Once the four saints bring the hero under 50 health, /d3.sbin opens the dialog too.
     */
    static void stageOne(boolean sceneSeen) {
        Phone.run(() -> {
            // Only sceneOneStarted differs between callers; the other flags are cleared so stage 1
            // starts as on a first visit.
            GameWorld.sceneOneStarted = sceneSeen;
            GameWorld.warnedOnce = false;
            GameWorld.passedGate = false;
            c.game.startStage(c, (byte) 1);
        });
        // State 8 counts as arrived as well, since the opening scene may already have opened the
        // dialog.
        Phone.waitFor("stage 1", () -> MainCanvas.screenState == 3 || MainCanvas.screenState == 8);
    }

    @Test
    public void stageScriptOpensDialogThenPlayResumes() {
        stageOne(false);
        int[] v = new int[3];
        Object[] text = new Object[1];
        Phone.run(() -> {
            c.game.getHero().setMaxHealth(100000); // keeps the saints' /d3.sbin away while the hero walks
            c.game.getHero().setHealth(100000);
            v[0] = c.game.getHero().getViewX();
            text[0] = String.join("", MainCanvas.session.lines);
        });
        // the text of f7 in /d1.sbin, wrapped to the installed font's widths
        assertEquals("四武圣：神剑山庄的余孽，竟敢独自找上门来！司马青云：十年旧账，今日先讨一点回来。", text[0]);
        Phone.down(Phone.RIGHT);
        Phone.frames(10);
        Phone.run(() -> {
            v[1] = c.game.getHero().getViewX();
            v[2] = MainCanvas.screenState;
        });
        assertEquals("play waits while the dialog is open", v[0], v[1]);
        assertEquals(8, v[2]);
        Phone.up(Phone.RIGHT);
        // Pressing until the state changes copes with any number of pages.
        while (MenuTest.call(() -> MainCanvas.screenState) == 8) {
            Phone.press(Phone.FIRE); // the pages of /d1.sbin; after the last the dialog closes
        }
        Phone.waitForState(3);
        Phone.down(Phone.RIGHT);
        Phone.waitFor("the hero walking right", () -> c.game.getHero().getViewX() > v[0] + 10);
        Phone.up(Phone.RIGHT);
    }

    @Test
    public void eachScriptFunctionFromAScript() {
        stageOne(true);
        Object[] r = new Object[8];
        Phone.run(() -> {
            // A throwable on the phone's thread is kept in r[6], so it fails the assert below
            // instead of being lost there.
            try {
                GameWorld g = c.game;
                int x0 = g.getPosX();
                // The scripts' three moves add -100, the hero's view x and f8()'s row 3 to the
                // starting x.
                r[0] = x0 - 100 + g.getHero().getViewX() + 3;
                r[1] = String.valueOf(g.getHero().getViewY());
                MainCanvas.session.selected = 3; // the row chosen in an earlier menu
                c.runScript("/t1.sbin");
                r[2] = g.getPosX();
                r[3] = new java.util.ArrayList<Object>(MainCanvas.session.lines);
                r[4] = MainCanvas.session.selected;
                r[5] = (int) MainCanvas.screenState;
            } catch (Throwable t) {
                r[6] = t;
            }
        });
        assertNull(r[6]);
        // mapMove(-100, 0), mapMove(getPlayerAbsoultX(), 0), then (in t2.sbin, which loadScript
        // defined) mapMove(f8(), 0) after f7, which keeps the chosen row 3
        assertEquals(r[0], r[2]);
        // laodAndRunScript ran t3.sbin: f1 shows getPlayerAbsoultY() and resets the row to 0 (its
        // mapMove(f8(), 0) moves nothing), then setGameStatus(3) goes back to play
        assertEquals(java.util.Arrays.asList(r[1]), r[3]);
        assertEquals(0, r[4]);
        assertEquals(3, r[5]);
    }

    @Test
    public void scriptErrorsThroughLoadScript() {
        Object[] r = new Object[3];
        Phone.run(() -> {
            // Each failure is kept and checked after the run, not thrown on the phone's thread.
            try {
                c.loadScript("/missing.sbin");
            } catch (Throwable t) {
                r[0] = t;
            }
            try {
                c.loadScript("/bad.sbin");
            } catch (Throwable t) {
                r[1] = t;
            }
            r[2] = MainCanvas.scriptRunner.registry.lookup("fine");
        });
        assertNull("a missing script is only printed", r[0]);
        // a malformed script is not caught: a ScriptException naming the line. Met in
        // GameWorld.updateStage it would end MicroEmulator's event thread, freezing the game.
        assertTrue(String.valueOf(r[1]), r[1] instanceof ScriptException);
        assertTrue(((Throwable) r[1]).getMessage(), ((Throwable) r[1]).getMessage().contains("line 7"));
        assertNull("nothing of a malformed script is loaded", r[2]);
    }
}
