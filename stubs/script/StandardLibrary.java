// A small stand-in replacement for the outside script engine library (package script), written for this game:
// arithmetic, which the call-only language has no syntax for: add(a, b) and sub(a, b).
package script;

public final class StandardLibrary {
    private StandardLibrary() {
    }

    public static void register(ScriptRunner runner) {
        runner.globals.set("add", new Arithmetic(1));
        runner.globals.set("sub", new Arithmetic(-1));
    }

    private static final class Arithmetic implements ScriptCallable {
        private final int sign;

        Arithmetic(int sign) {
            this.sign = sign;
        }

        public int invoke(ScriptContext context, int argCount) {
            ScriptLibrary.checkArgument(argCount == 2, "2 arguments expected, got " + argCount);
            int a = ScriptLibrary.checkNumber(context.arg(0)).toInt();
            int b = ScriptLibrary.checkNumber(context.arg(1)).toInt();
            context.push(ScriptRunner.toValue(a + sign * b));
            return 1;
        }
    }
}
