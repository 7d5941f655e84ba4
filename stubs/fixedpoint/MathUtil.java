// A small stand-in replacement for the outside library fixedpoint.MathUtil, written for this game:
// 16.16 fixed-point helpers (an int holds value * 65536).
package fixedpoint;

public final class MathUtil {
    private static final int SHIFT = 16;
    private static final int ONE = 1 << SHIFT;

    private MathUtil() {
    }

    public static int toFixed(int i) {
        return i << SHIFT;
    }

    /** Drops the fraction, rounding toward zero: 7.6 gives 7 and -7.6 gives -7. */
    public static int fromFixed(int f) {
        return f / ONE;
    }

    public static int fixedMul(int a, int b) {
        return (int) (((long) a * b) >> SHIFT);
    }

    /** Throws ArithmeticException when b is 0. */
    public static int fixedDiv(int a, int b) {
        return (int) (((long) a << SHIFT) / b);
    }

    /** Square root, rounded down; sqrt(a / 65536) * 65536 = isqrt(a * 65536). */
    public static int fixedSqrt(int a) {
        if (a < 0) {
            throw new IllegalArgumentException("fixedSqrt of negative " + a);
        }
        long n = (long) a << SHIFT;
        long root = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }
}
