// A small stand-in replacement for the outside script engine library (package script), written for this game:
// the core functions. The game's scripts call only the game's own functions (ScriptFunction), so
// there is nothing here to register.
package script;

public final class CoreLibrary {
    private CoreLibrary() {
    }

    public static void register(ScriptRunner runner) {
    }
}
