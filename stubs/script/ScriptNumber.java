// A small stand-in replacement for the outside script engine library (package script), written for this game:
// the script number type, a whole number (int).
package script;

public final class ScriptNumber {
    private final int value;

    ScriptNumber(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /** Keeps the low 8 bits, like a (byte) cast. */
    public byte toByte() {
        return (byte) value;
    }

    public String toString() {
        return Integer.toString(value);
    }
}
