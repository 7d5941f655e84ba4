/*
 * Wraps text into lines by pixel width, and supplies random numbers, percent rolls and image
 * loading.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

    public class Util
{
    
    static Random rng = new Random();
    
    /**
     * Returns where the first line ends. It gives 0 when the whole text fits with no newline, the
     * index just after a newline, or the index of the first character that overflows the width;
     * characters 4 pixels wide with width 10 give 2 for "abcd". When bool is set, the break moves
     * back to just after the last character below '0' or at or above '\200'. An overflowing first
     * character still returns 1.
     */
    public static int wrapIndex(String text, Font font, int width, boolean bool) {
    
        int lastIndex = 0;
        int lineWidth = 0;
        int m = 0;
        do {
            if (m >= text.length()) {
                return 0;
            }
            if (text.charAt(m) == '\n') {
                if (m == 0) {
                    return lastIndex + 1;
                }
                return lastIndex + 2;
            }
            lineWidth += font.charWidth(text.charAt(m));
            if (lineWidth > width) {
                if (bool) {
                    for (int n = lastIndex; n >= 0; n--) {
                        if (text.charAt(n) < '0' || text.charAt(n) >= '\200') {
                            lastIndex = n;
                            break;
                        }
                    }
                }
                return lastIndex + 1;
            }
            lastIndex = m;
            m++;
        } while (true);
    }

    /**
     * Appends each line to vector, dropping the newline that ends it; an empty string adds one
     * empty line.
     */
    public static void splitText(String s, Vector vector, int i, Font font)
    {
        do
        {
            int j = wrapIndex(s, font, i, false);
            if (j == 0)
            {
                vector.addElement(s);
                return;
            }
            String s1;
            if (s.charAt(j - 1) == '\n')
            {
                s1 = s.substring(0, j - 1);
            } else
            {
                s1 = s.substring(0, j);
            }
            vector.addElement(s1);
            s = s.substring(j, s.length());
        } while (true);
    }
    
    /**
     * Draws 0 to 99 and passes on 1 to n, so an n of 50 gives 50 percent and 0 or less never
     * passes.
     */
    public static boolean rollChance(int n)
    {
        boolean bResult = false;
        int r = Util.randomInt(100);
        if (r <= n && r > 0)
            bResult = true;
        
        return bResult;
    }
    
    public static Image loadImage(String path)
    {
         Image mapImage = null;
         try
         {
             mapImage = Image.createImage(path);
         }
         catch (Exception ex1)
         {
             MainCanvas.logForm.append(path + ex1);
             System.out.println(path + ex1);
         }
         return mapImage;
    }
    
    public static int randomInt(int n)
    {
        // A positive n gives 0 to n-1; a negative n gives values from -(|n|-1) to |n|-1; zero
        // throws ArithmeticException.
        return n > 0 ? (rng.nextInt() >>> 1) % n : rng.nextInt() % -n;
    }
}
