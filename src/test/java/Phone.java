import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * The game on MicroEmulator's MIDP, in this JVM: its headless mode with an in-memory record store
 * runs the MIDlet, and a test drives it by key codes on the display's event thread, as a player
 * does. Each test class runs in its own JVM (see the pom), so each starts from a new phone.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    /** Starts the MIDlet once and waits for its first screen, the music prompt. */
    static MainCanvas start() {
        if (!started) {
            // Headless main runs once per JVM. Later calls only wait for the phone already
            // running.
            started = true;
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", "MIDlet1"});
        }
        waitFor("the music prompt", () -> MIDlet1.mainCanvas != null && MIDlet1.mainCanvas.initialized);
        return MIDlet1.mainCanvas;
    }

    /** Drops the game's frame delay (MainCanvas.frameDelayMs) to 0, so frames run back to back. */
    static void fast() {
        run(() -> {
            try {
                java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("frameDelayMs");
                f.setAccessible(true);
                // frameDelayMs is a byte, hence setByte.
                f.setByte(MIDlet1.mainCanvas, (byte) 0);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Runs r on the display's event thread, between two frames, and waits for it. */
    static void run(Runnable r) {
        final boolean[] done = new boolean[1];
        // callSerially runs r on the thread that handles key events and paints, so the test never
        // acts in the middle of a frame.
        MIDlet1.display.callSerially(() -> {
            try {
                r.run();
            } finally {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // One deadline for the whole wait: an early wake-up only shortens the next wait.
            long end = System.currentTimeMillis() + 10000;
            while (!done[0]) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    fail("the event thread did not answer");
                }
                try {
                    done.wait(left);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** A key pressed and let go. */
    static void press(int key) {
        down(key);
        // Press and release are separate turns, so the game sees the key held between them.
        up(key);
    }

    static void down(int key) {
        run(() -> MIDlet1.mainCanvas.keyPressed(key));
    }

    static void up(int key) {
        run(() -> MIDlet1.mainCanvas.keyReleased(key));
    }

    /** Lets the game run for n frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            run(() -> { });
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 30000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            final boolean[] ok = new boolean[1];
            // Until the MIDlet sets display there is no event thread, so the condition runs here.
            if (MIDlet1.display == null) {
                ok[0] = condition.getAsBoolean();
            } else {
                run(() -> ok[0] = condition.getAsBoolean());
            }
            if (ok[0]) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what + " (screen state " + MainCanvas.screenState + ")");
            }
            try {
                // A short pause between looks lets frames run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitForState(int state) {
        waitFor("screen state " + state, () -> MainCanvas.screenState == state);
    }
}
