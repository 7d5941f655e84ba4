// A small stand-in replacement for the outside script engine library (package script), written for this game:
// one parsed block "function NAME() ... end": its calls in order.
package script;

public final class ScriptBlock {
    final String name;
    final Call[] calls;

    ScriptBlock(String name, Call[] calls) {
        this.name = name;
        this.calls = calls;
    }

    /** name(args): each arg is a String, a ScriptNumber or a nested Call. */
    static final class Call {
        final String name;
        final Object[] args;
        final String block;
        final int line;

        Call(String name, Object[] args, String block, int line) {
            this.name = name;
            this.args = args;
            this.block = block;
            this.line = line;
        }
    }
}
