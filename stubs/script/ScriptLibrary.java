// A small stand-in replacement for the outside script engine library (package script), written for this game:
// argument checks for Java functions called by scripts.
package script;

public final class ScriptLibrary {
    private ScriptLibrary() {
    }

    /** A string argument; a number is accepted and given as its decimal text. */
    public static String checkString(Object value) {
        if (value instanceof String || value instanceof ScriptNumber) {
            return value.toString();
        }
        throw new ScriptException("string expected, got " + typeName(value));
    }

    public static ScriptNumber checkNumber(Object value) {
        if (value instanceof ScriptNumber) {
            return (ScriptNumber) value;
        }
        throw new ScriptException("number expected, got " + typeName(value));
    }

    public static void checkArgument(boolean ok, String message) {
        if (!ok) {
            throw new ScriptException(message);
        }
    }

    static String typeName(Object value) {
        if (value == null) {
            return "no value";
        }
        if (value instanceof String) {
            return "string";
        }
        return value instanceof ScriptNumber ? "number" : value.getClass().getName();
    }
}
