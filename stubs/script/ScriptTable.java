// A small stand-in replacement for the outside script engine library (package script), written for this game:
// a table of named values (the runner's globals and its registry of script blocks).
package script;

import java.util.Hashtable;

public final class ScriptTable {
    private final Hashtable entries = new Hashtable();

    /** Binds name to value, replacing any earlier value; a null value removes the name. */
    public void set(String name, Object value) {
        if (value == null) {
            entries.remove(name);
        } else {
            entries.put(name, value);
        }
    }

    /** The value bound to name, or null. */
    public Object lookup(String name) {
        return entries.get(name);
    }
}
