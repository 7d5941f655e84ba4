// A small stand-in replacement for the outside library Nokia UI API (com.nokia.mid.ui.DirectUtils),
// written for this game: only the call the game makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    /** Wraps g; drawing through the result goes to g. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
