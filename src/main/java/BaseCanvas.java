import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas that hands key presses and releases to the subclass's handlers.
 */
public abstract class BaseCanvas extends Canvas {

    public BaseCanvas() {
        // Full-screen mode gives the canvas the whole display, with no title or command bar.
        setFullScreenMode(true);
    }

    protected void keyPressed(int key) {
        handleKeyPressed(key);
    }

    protected void keyReleased(int key) {
        handleKeyReleased(key);
    }

    public abstract void handleKeyPressed(int key);

    public abstract void handleKeyReleased(int key);
}
