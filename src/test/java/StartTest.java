import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void musicPromptThenTitleMenu() {
        Phone.start();
        assertEquals(9, MainCanvas.screenState);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(1);
        assertTrue(MainCanvas.soundOn);
    }
}
