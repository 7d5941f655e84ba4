// A small stand-in replacement for the outside library Nokia UI API (com.nokia.mid.ui.DirectGraphics),
// written for this game: drawImage with flip/rotate, done through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {
    /** Mirror left to right. May be OR-ed with one rotation. */
    public static final int FLIP_HORIZONTAL = 0x2000;
    /** Rotations are anti-clockwise, in degrees. */
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the whole image rotated anti-clockwise by the manipulation's angle and then, if
     * FLIP_HORIZONTAL is set, mirrored left to right. Anchor 0 means TOP|LEFT.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = toTransform(manipulation);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * MIDP rotates clockwise, so an anti-clockwise quarter turn is TRANS_ROT270. Rotating and then
     * mirroring the result left to right equals MIDP's "mirror, then rotate clockwise" by the same
     * number of degrees, hence the TRANS_MIRROR_ROTn with the same n.
     */
    static int toTransform(int manipulation) {
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        // This stub has no FLIP_VERTICAL (0x4000 in the Nokia UI API), so a manipulation holding
        // it throws here.
        switch (manipulation & ~FLIP_HORIZONTAL) {
            case 0:
                return flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
            case ROTATE_90:
                return flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
            case ROTATE_180:
                return flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case ROTATE_270:
                return flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
            default:
                throw new IllegalArgumentException("unsupported manipulation " + manipulation);
        }
    }
}
