// A small stand-in replacement for the outside script engine library (package script), written for this game:
// the interpreter that runs parsed blocks.
package script;

import java.io.PrintStream;

public final class ScriptRunner {
    /** Names scripts can call: ScriptCallable values. */
    public final ScriptTable globals = new ScriptTable();
    /** Blocks defined by loaded scripts, by name (ScriptBlock values). */
    public final ScriptTable registry = new ScriptTable();

    /** The stream is unused: no function the game's scripts call writes to it. */
    public ScriptRunner(PrintStream out) {
    }

    public static ScriptNumber toValue(int i) {
        return new ScriptNumber(i);
    }

    /** Defines the parsed blocks, replacing blocks of the same name. The other arguments are unused. */
    public void load(ScriptBlock[] blocks, Object unused1, Object unused2, Object unused3) {
        for (int i = 0; i < blocks.length; i++) {
            registry.set(blocks[i].name, blocks[i]);
        }
    }

    /** Runs a block's calls in order. A null block (lookup found nothing) does nothing. */
    public void execute(Object block) {
        if (block == null) {
            return;
        }
        if (!(block instanceof ScriptBlock)) {
            throw new ScriptException("not a script block: " + block);
        }
        run((ScriptBlock) block);
    }

    private void run(ScriptBlock block) {
        for (int i = 0; i < block.calls.length; i++) {
            call(block.calls[i], false);
        }
    }

    /** Performs a call; when wantValue, returns its first result. */
    private Object call(ScriptBlock.Call c, boolean wantValue) {
        Object[] args = new Object[c.args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = c.args[i];
            args[i] = a instanceof ScriptBlock.Call ? call((ScriptBlock.Call) a, true) : a;
        }
        String where = "line " + c.line + " (function " + c.block + "): ";
        Object f = globals.lookup(c.name);
        if (f instanceof ScriptCallable) {
            ScriptContext context = new ScriptContext(args);
            int n;
            try {
                n = ((ScriptCallable) f).invoke(context, args.length);
            } catch (ScriptException e) {
                throw new ScriptException(where + c.name + ": " + e.getMessage());
            }
            if (n < 0 || n > context.resultCount()) {
                throw new ScriptException(where + c.name + " reported " + n + " results but pushed "
                        + context.resultCount());
            }
            if (!wantValue) {
                return null;
            }
            if (n == 0) {
                throw new ScriptException(where + c.name + " returns no value");
            }
            return context.result(context.resultCount() - n);
        }
        if (f != null) {
            throw new ScriptException(where + c.name + " is not a function");
        }
        Object block = registry.lookup(c.name);
        if (!(block instanceof ScriptBlock)) {
            throw new ScriptException(where + "unknown function " + c.name);
        }
        if (args.length > 0 || wantValue) {
            throw new ScriptException(where + "block " + c.name + " takes no arguments and returns no value");
        }
        run((ScriptBlock) block);
        return null;
    }
}
