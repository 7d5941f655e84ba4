// A small stand-in replacement for the outside script engine library (package script), written for this game:
// the arguments and results of one call.
package script;

import java.util.Vector;

public final class ScriptContext {
    private final Object[] args;
    private final Vector results = new Vector();

    ScriptContext(Object[] args) {
        this.args = args;
    }

    /** Argument i (0-based): a String or a ScriptNumber; null when the call has fewer arguments. */
    public Object arg(int i) {
        return i >= 0 && i < args.length ? args[i] : null;
    }

    public void push(Object value) {
        results.addElement(value);
    }

    int resultCount() {
        return results.size();
    }

    Object result(int i) {
        return results.elementAt(i);
    }
}
