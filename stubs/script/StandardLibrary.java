// A small stand-in replacement for the outside script engine library (package script), written for this game:
// the standard functions. The game's scripts call only the game's own
// functions (ScriptFunction), so there is nothing here to register.
package script;

public final class StandardLibrary {
    private StandardLibrary() {
    }

    public static void register(ScriptRunner runner) {
    }
}
