import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The dialog over the game (screen state 8): its text wrapped into lines and shown a page of
 * PAGE_LINES at a time in a panel at the bottom. Fire or the left soft key turns the page, and
 * after the last page play resumes; up and down move selected, the row a script reads with f8.
 */
public class GameSession {
    static final int PAGE_LINES = 4;
    MainCanvas canvas;
    Vector lines = new Vector();
    /** Set to 0 by MainCanvas on entry; text pages are the dialog's only mode. */
    int pageMode;
    /** The page shown. */
    int subPage;
    /** The highlighted row of the page; -1 for none. */
    int selected;

    public void enter(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void setContent(String text) {
        // Empties the lines first, so they hold only the new text.
        lines.removeAllElements();
        // Wraps to the screen width less 20 px, because paint starts each line at x 10.
        Util.splitText(text, lines, MainCanvas.screenWidth - 20, MainCanvas.smallFont);
    }

    /** Reads resource "/" + name as UTF-8 text and shows it. */
    public void loadRes(String name) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            // Collects every byte before decoding, so a multi-byte UTF-8 character is never split.
            // On an IOException the old lines stay.
            while ((read = in.read()) != -1) {
                out.write(read);
            }
            in.close();
            setContent(new String(out.toByteArray(), "UTF-8"));
        } catch (IOException ex) {
        }
    }

    /** Puts the highlight back on the first row. */
    public void reset() {
        selected = 0;
    }

    /** Lets go of the highlight, for text that offers no choice. */
    public void release() {
        selected = -1;
    }

    public void handleKey(int key) {
        switch (key) {
            case -5:
            case -6:
            case '5':
                // subPage moves on first. Once the new page's first line index reaches the line
                // count, no page is left and play (state 3) resumes. With 9 lines, pages 0 to 2
                // are shown, and the third press sets subPage 3, where 12 >= 9. Text with no lines
                // resumes on the first press.
                if (++subPage * PAGE_LINES >= lines.size()) {
                    canvas.setScreenState((byte) 3);
                }
                break;
            case -1:
            case '2':
                selected = Math.max(selected - 1, 0);
                break;
            case -2:
            case '8':
                // Clamped to the last row of this page. A full page gives 3, and the last page of
                // 9 lines (subPage 2) gives min(4, 1) - 1 = 0.
                selected = Math.min(selected + 1, Math.min(PAGE_LINES, lines.size() - subPage * PAGE_LINES) - 1);
                break;
        }
    }

    public void paint(Graphics g) {
        int fontHeight = MainCanvas.smallFont.getHeight();
        // The panel is PAGE_LINES rows plus 4 px tall, with its bottom edge 4 px above the
        // screen's.
        int y = MainCanvas.screenHeight - PAGE_LINES * fontHeight - 8;
        CharacterMenu.drawPanel(g, 0xFEDC87, 0xFFFEA1, 0x562A03, 4, y, MainCanvas.screenWidth - 8, PAGE_LINES * fontHeight + 4);
        g.setFont(MainCanvas.smallFont);
        // Stops early on a short last page.
        for (int i = 0; i < PAGE_LINES && subPage * PAGE_LINES + i < lines.size(); i++) {
            // A selected of -1 matches no row, so nothing is highlighted.
            if (i == selected) {
                g.setColor(0xE59311);
                g.fillRect(4, y + 2 + i * fontHeight, MainCanvas.screenWidth - 10, fontHeight);
            }
            g.setColor(0);
            g.drawString((String) lines.elementAt(subPage * PAGE_LINES + i), 10, y + 2 + i * fontHeight, Graphics.LEFT | Graphics.TOP);
        }
    }
}
