import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The music prompt, the title and its menu; the exit runs last, as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * This name sorts first, so this test is the one that starts the phone.
     */
    @Test
    public void musicPromptThenTitleMenu() {
        Phone.start();
        assertEquals(9, MainCanvas.screenState);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(1);
        assertTrue(MainCanvas.soundOn);
        // the prompt again, as at the next start: no turns the music off
        Phone.run(() -> MainCanvas.screenState = 9);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, MainCanvas.screenState);
        assertFalse(MainCanvas.soundOn);
    }

    @Test
    public void titleMenuCyclesBothWaysAndExitEndsTheMidlet() throws Exception {
        MainCanvas c = MenuTest.title();
        // Right wraps from entry 4 to 0; left from 0 back to 4.
        int[] right = {1, 2, 3, 4, 0};
        for (int expected : right) {
            Phone.press(Phone.RIGHT);
            assertEquals(expected, MenuTest.cursor(c));
        }
        Phone.press(Phone.LEFT);
        assertEquals(4, MenuTest.cursor(c));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals("entry 3 does nothing", 1, MainCanvas.screenState);
        Phone.press(Phone.RIGHT);
        Phone.down(Phone.FIRE);
        // quit() ran inside the key press; the phone then leaves the MIDlet's events unserved
        assertNull(MIDlet1.instance);
        // stopped is private, so it is read through reflection.
        java.lang.reflect.Field stopped = MainCanvas.class.getDeclaredField("stopped");
        stopped.setAccessible(true);
        assertTrue(stopped.getBoolean(c));
    }
}
