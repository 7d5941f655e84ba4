/*
 * Plays the SMS purchase offered after stage 1 twice. A new game reaches stage 0, then the test
 * jumps to stage 1 and pages through its dialogs to the offer (state 19). The first Fire queues
 * three SmsTasks and shows state 20; the emulator's sends fail, so play falls back to the title
 * with nothing counted. Continue brings the offer back, and once every task is marked sent the
 * game moves on to stage 2, counts three sends and saves introDone.
 */
import java.util.function.IntSupplier;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The SMS purchase after stage 1: the offer, the unpaid answer, and the paid way on to stage 2. */
public class PurchaseTest {
    static int read(IntSupplier s) {
        int[] v = new int[1];
        Phone.run(() -> v[0] = s.getAsInt());
        return v[0];
    }

    @Test
    public void unpaidBackToTitleThenPaidOnToStageTwo() {
        MainCanvas c = Phone.start();
        Phone.fast();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("stage 0 play", () -> MainCanvas.screenState == 3);
        Phone.run(() -> c.game.startStage(c, (byte) 1));
        Phone.waitForState(8); // /d1.sbin
        Phone.run(() -> c.game.getHero().setHealth(40)); // as beaten by the four saints
        Phone.press(Phone.FIRE);
        Phone.waitFor("/d3.sbin", () -> GameWorld.warnedOnce && MainCanvas.screenState == 8);
        Phone.press(Phone.FIRE);
        Phone.waitForState(19);
        assertEquals(0, read(() -> MainCanvas.introDone));

        int[] queued = new int[2];
        Phone.run(() -> {
            // The press and both reads share one event-thread turn, so the queue and state 20 are
            // seen before any later frame handles the sends.
            c.keyPressed(Phone.FIRE);
            queued[0] = MainCanvas.smsQueue.size();
            queued[1] = MainCanvas.screenState;
        });
        assertEquals(3, queued[0]);
        assertEquals(20, queued[1]);
        Phone.waitForState(1); // MicroEmulator's SMS does not deliver
        assertEquals(0, read(() -> MainCanvas.smsSent + MainCanvas.introDone));

        Phone.press(Phone.RIGHT); // continue: the saved stage 1, past its scenes, offers again
        Phone.press(Phone.FIRE);
        Phone.waitForState(19);
        Phone.run(() -> {
            c.keyPressed(Phone.FIRE);
            // The statuses are set in the same turn as the press, before any frame checks them.
            for (Object task : MainCanvas.smsQueue) {
                ((SmsTask) task).status = 2; // sent
            }
        });
        Phone.waitFor("stage 2 play", () -> GameWorld.stageId == 2 && MainCanvas.screenState == 3);
        assertEquals(3, read(() -> MainCanvas.smsSent));
        assertEquals("introDone, saved", 1, read(() -> {
            // The first byte of record 1 holds introDone.
            byte saved = MainCanvas.readRecord(1)[0];
            MainCanvas.closeRecordStore();
            return saved;
        }));
    }
}
