// A small stand-in replacement for the outside script engine library (package script), written for this game:
// a function implemented in Java that scripts can call.
package script;

public interface ScriptCallable {
    /** Reads the arguments from context, pushes results onto it, returns how many it pushed. */
    int invoke(ScriptContext context, int argCount);
}
