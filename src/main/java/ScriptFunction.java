/*
 * Exposes nine game operations to the script runtime as callable globals. register creates one
 * ScriptFunction per index and stores it under the matching name from FUNCTION_NAMES, and invoke
 * dispatches on that index. Each handler reads its arguments from the ScriptContext and acts on
 * the MainCanvas held in the static game field. It returns the number of values it pushed: 1 for
 * the three getters and 0 for the rest.
 */
import script.ScriptCallable;
import script.ScriptContext;
import script.ScriptLibrary;
import script.ScriptRunner;

public class ScriptFunction implements ScriptCallable {
    /**
     * Each constant is both a slot in FUNCTION_NAMES and an index value that invoke dispatches on.
     */
    private static final int GetSelection = 8;
    private static final int ShowDialog = 7;
    private static final int SetGameStatus = 6;
    private static final int GetPlayerY = 5;
    private static final int GetPlayerX = 4;
    private static final int RunScript = 3;
    private static final int LoadScript = 2;
    private static final int ShowDialogAndReset = 1;
    private static final int MapMove = 0;
    /**
     * Static, so every instance uses the MainCanvas given to the most recent constructor call.
     */
    private static MainCanvas game;
    private int index;
    private static final int FUNCTION_COUNT = 9;
    /**
     * The spellings stored here are the exact global names scripts must call.
     */
    private static final String[] FUNCTION_NAMES = new String[FUNCTION_COUNT];
    private static ScriptFunction[] functions;

    static {
        FUNCTION_NAMES[MapMove] = "mapMove";
        FUNCTION_NAMES[ShowDialogAndReset] = "f1";
        FUNCTION_NAMES[LoadScript] = "loadScript";
        FUNCTION_NAMES[RunScript] = "laodAndRunScript";
        FUNCTION_NAMES[GetPlayerX] = "getPlayerAbsoultX";
        FUNCTION_NAMES[GetPlayerY] = "getPlayerAbsoultY";
        FUNCTION_NAMES[SetGameStatus] = "setGameStatus";
        FUNCTION_NAMES[ShowDialog] = "f7";
        FUNCTION_NAMES[GetSelection] = "f8";
    }

    public ScriptFunction(MainCanvas game, int index) {
        this.index = index;
        this.game=game;
    }

    /**
     * Any index outside 0 to 8 returns 0 without acting.
     */
    public int invoke(ScriptContext context, int argCount) {
        switch (this.index) {
            default:
                return 0;
            case MapMove:
                return mapMove(context, argCount);
            case ShowDialogAndReset:
                return showDialogAndReset(context, argCount);
            case LoadScript:
                return loadScript(context, argCount);
            case RunScript:
                return runScript(context, argCount);
            case GetPlayerX:
                return getPlayerX(context, argCount);
            case GetPlayerY:
                return getPlayerY(context, argCount);
            case SetGameStatus:
                return setGameStatus(context, argCount);
            case ShowDialog:
                return showDialog(context, argCount);
            case GetSelection:
                return getSelection(context, argCount);
        }
    }

    private int showDialogAndReset(ScriptContext context, int argCount) {
        game.session.setContent(ScriptLibrary.checkString(context.arg(0)));
        // Differs from showDialog only in this reset call.
        game.session.reset();
        game.setScreenState((byte) 8);
        return 0;
    }

    /**
     * Pushes the player's view x coordinate as a single result.
     */
    private int getPlayerX(ScriptContext context, int argCount) {
        context.push(ScriptRunner.toValue(game.game.playerData.getViewX()));
        return 1;
    }

    private int getPlayerY(ScriptContext context, int argCount) {
        context.push(ScriptRunner.toValue(game.game.playerData.getViewY()));
        return 1;
    }

    private int runScript(ScriptContext context, int argCount) {
        game.runScript(ScriptLibrary.checkString(context.arg(0)));
        return 0;
    }

    private int showDialog(ScriptContext context, int argCount) {
        game.session.setContent(ScriptLibrary.checkString(context.arg(0)));
        game.setScreenState((byte) 8);
        return 0;
    }

    private int loadScript(ScriptContext context, int argCount) {
        // This is the only handler that checks the argument count before reading context.arg(0).
        ScriptLibrary.checkArgument(argCount >= 1, "not enough args");
        game.loadScript(ScriptLibrary.checkString(context.arg(0)));
        return 0;
    }

    private int mapMove(ScriptContext context, int argCount) {
        // Both arguments must be numbers; they are converted to int and passed to scrollBy in
        // order.
        game.game.scrollBy(ScriptLibrary.checkNumber(context.arg(0)).toInt(), ScriptLibrary.checkNumber(context.arg(1)).toInt());
        return 0;
    }

    /**
     * Must run before scripts call any of these names. Calling it again rebuilds the functions
     * array and sets each global name again.
     */
    public static void register(MainCanvas game, ScriptRunner runtime) {
        functions = new ScriptFunction[FUNCTION_COUNT];
        for (int i = 0; i < FUNCTION_COUNT; i++) {
            functions[i] = new ScriptFunction(game, i);
            runtime.globals.set(FUNCTION_NAMES[i], functions[i]);
        }
    }

    private int setGameStatus(ScriptContext context, int argCount) {
        // The number is narrowed with toByte to match the byte screen state.
        game.setScreenState(ScriptLibrary.checkNumber(context.arg(0)).toByte());
        return 0;
    }

    private int getSelection(ScriptContext context, int argCount) {
        // Pushes the current value of game.session.selected as a single result.
        context.push(ScriptRunner.toValue(game.session.selected));
        return 1;
    }

    /**
     * Returns the script-facing name for this function's index.
     */
    public String toString() {
        return FUNCTION_NAMES[this.index];
    }
}
