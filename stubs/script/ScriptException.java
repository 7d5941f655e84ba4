// A small stand-in replacement for the outside script engine library (package script), written for this game:
// the error thrown for bad script text, unknown functions and wrong arguments.
package script;

public class ScriptException extends RuntimeException {
    public ScriptException(String message) {
        super(message);
    }
}
