// A small stand-in replacement for the outside script engine library (package script), written for this game:
// the core functions: print.
package script;

public final class CoreLibrary {
    private CoreLibrary() {
    }

    /** print(a, b, ...): writes the arguments, separated by spaces, as one line to the runner's stream. */
    public static void register(final ScriptRunner runner) {
        runner.globals.set("print", new ScriptCallable() {
            public int invoke(ScriptContext context, int argCount) {
                StringBuffer line = new StringBuffer();
                for (int i = 0; i < argCount; i++) {
                    line.append(i > 0 ? " " : "").append(context.arg(i));
                }
                runner.out.println(line);
                return 0;
            }
        });
    }
}
