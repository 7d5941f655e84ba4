/*
 * Drives the title menu and the in-game menu by key codes through Phone, and checks the screen
 * state after each step. call runs a Callable on the event thread and rethrows anything it throws
 * as an AssertionError on the test thread. title, select, play and menu chain these calls into the
 * paths into play and back out through the game menu. The tests check that new game asks (state
 * 16) before cutting the save, that help scrolls and goes back to whichever screen opened it, and
 * that the game menu toggles the music.
 */
import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** New game, help and the music toggle; its helpers serve the other classes too. */
public class MenuTest {
    /** f's value, computed on the event thread; what it throws fails the test. */
    @SuppressWarnings("unchecked")
    static <T> T call(Callable<T> f) {
        // Slot 0 takes the result and slot 1 whatever was thrown, since the lambda can only write
        // into an effectively final array. Phone.run waits for the event thread, so both slots are
        // settled before they are read.
        Object[] out = new Object[2];
        Phone.run(() -> {
            try {
                out[0] = f.call();
            } catch (Throwable t) {
                out[1] = t;
            }
        });
        if (out[1] != null) {
            throw new AssertionError(out[1]);
        }
        return (T) out[0];
    }

    /** The phone at the title menu (music off if it was at the prompt). */
    static MainCanvas title() {
        MainCanvas c = Phone.start();
        Phone.fast();
        // At the music prompt (state 9) the right soft key leaves the music off, which
        // gameMenuTogglesTheMusic relies on when it expects soundOn to start false.
        if (MainCanvas.screenState == 9) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.waitForState(1);
        return c;
    }

    static int cursor(MainCanvas c) {
        return call(() -> {
            // The title cursor is kept in subState, which the test can only reach by reflection.
            java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("subState");
            f.setAccessible(true);
            return f.getInt(c);
        });
    }

    /** Moves the title cursor right to entry and selects it. */
    static void select(MainCanvas c, int entry) {
        // Each press moves the cursor one entry right, and the cursor is read again before the
        // next press.
        while (cursor(c) != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    static void waitForPlay(MainCanvas c) {
        // Besides state 3, this waits for c.game and its hero to exist, because later helpers such
        // as menu and the other classes' hero() dereference them.
        Phone.waitFor("play", () -> MainCanvas.screenState == 3 && c.game != null && c.game.getHero() != null);
    }

    /** From the title: continue, into play. */
    static void play(MainCanvas c) {
        select(c, 1);
        waitForPlay(c);
    }

    /** In play: opens the character menu, goes left to its system tab and selects entry of the game menu. */
    static void menu(MainCanvas c, int entry) {
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, MainCanvas.screenState);
        Phone.press(Phone.LEFT);
        // The entries used here are 1 for the music toggle, 2 for help and 3 for going back to the
        // title.
        while (call(() -> MainCanvas.menuSelection) != entry) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void newGameAsksBeforeDeletingTheSaveThenPrologueLoadsStageZero() {
        MainCanvas c = title();
        // a save on the phone, and the start-up's own check finding it
        assertFalse(call(() -> {
            // The store is closed after a five-byte record 1 is written, so initRecordStore opens
            // it again and finds the save; firstLoad is then false.
            MainCanvas.writeRecord(1, new byte[] {0, 100, 0, 1, '5'});
            MainCanvas.closeRecordStore();
            return GameWorld.firstLoad = c.initRecordStore();
        }));
        select(c, 0);
        Phone.waitForState(16);
        // Declining at the prompt returns to the title with the five-byte record untouched.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, MainCanvas.screenState);
        assertEquals(5, (int) call(() -> MainCanvas.readRecord(1).length));
        select(c, 0);
        Phone.waitForState(16);
        // Confirming leads to state 15, sets firstLoad and cuts record 1 to one byte.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(15, MainCanvas.screenState);
        assertTrue(GameWorld.firstLoad);
        assertEquals(1, (int) call(() -> {
            byte[] r = MainCanvas.readRecord(1);
            MainCanvas.closeRecordStore();
            return r.length;
        }));
        waitForPlay(c);
        assertEquals(0, GameWorld.stageId);
        assertEquals(2, (int) call(() -> c.game.playerData.inventory.size()));
        menu(c, 3);
        assertEquals(1, MainCanvas.screenState);
        assertNull(c.game);
    }

    @Test
    public void helpScrollsWithinItsTextAndGoesBackWhereItWasOpened() {
        MainCanvas c = title();
        select(c, 2);
        Phone.waitFor("help text", () -> MainCanvas.screenState == 2 && c.textLines.size() > 0);
        int line = MainCanvas.smallFont.getHeight();
        for (int i = 0; i < 30; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(0, c.helpScroll);
        Phone.press(Phone.DOWN);
        // One press down scrolls three lines.
        assertEquals(-3 * line, c.helpScroll);
        for (int i = 0; i < 30; i++) {
            Phone.press(Phone.DOWN);
        }
        // Scrolling stops where the text plus two lines of margin ends exactly at the bottom of
        // the screen.
        assertEquals(MainCanvas.screenHeight, (c.textLines.size() + 2) * line + c.helpScroll);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, MainCanvas.screenState);

        play(c);
        menu(c, 2);
        assertEquals(2, MainCanvas.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, MainCanvas.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, MainCanvas.screenState);
        menu(c, 3);
        assertEquals(1, MainCanvas.screenState);
    }

    @Test
    public void gameMenuTogglesTheMusic() {
        MainCanvas c = title();
        play(c);
        assertFalse(MainCanvas.soundOn);
        menu(c, 1);
        assertTrue(MainCanvas.soundOn);
        // Fire toggles the music again, because the selection is still on entry 1, and the
        // character menu stays open.
        Phone.press(Phone.FIRE);
        assertFalse(MainCanvas.soundOn);
        assertEquals(7, MainCanvas.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        menu(c, 3);
        assertEquals(1, MainCanvas.screenState);
    }
}
