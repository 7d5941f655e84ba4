import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point. The constructor records the Display and the running instance in statics so that
 * quit() and other classes can reach them without holding a reference.
 */
public class MIDlet1 extends MIDlet {
    static Display display;
    static MainCanvas mainCanvas;
    static MIDlet1 instance;

    public MIDlet1() {
        display = Display.getDisplay(this);        
        instance = this;
        // Made here, not in a static initializer: MicroEmulator finds the MIDlet's images only
        // once the MIDlet exists.
        mainCanvas = new MainCanvas();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    public static void quit() {
        // After notifyDestroyed the instance is cleared, so a second call to quit() would throw a
        // NullPointerException.
        instance.destroyApp(true);
        instance.notifyDestroyed();
                instance = null;
    }

    public void startApp() {        
        display.setCurrent(mainCanvas);
    }
}
