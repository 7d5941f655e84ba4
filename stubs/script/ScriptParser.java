// A small stand-in replacement for the outside script engine library (package script), written for this game:
// the parser of script text.
package script;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Grammar (UTF-8 text; whitespace and line breaks are free; "--" starts a comment to line end):
 * <pre>
 * script := { "function" NAME "(" ")" { call } "end" }
 * call   := NAME "(" [ arg { "," arg } ] ")"
 * arg    := INTEGER | STRING | call        INTEGER: [-]digits   STRING: "..." with \n \" \\
 * </pre>
 */
public final class ScriptParser {
    private static final int EOF = 0, NAME = 1, NUMBER = 2, STRING = 3, PUNCT = 4;

    private final String src;
    private int pos;
    private int line = 1;
    private int type;
    private String text;
    private int tokenLine;
    private String block;

    private ScriptParser(String src) {
        this.src = src;
    }

    /**
     * Reads and parses a whole script. The registry is where the runner will load the blocks; the
     * parser does not need it. A null stream (missing resource) is an IOException; bad text is a
     * ScriptException naming the line.
     */
    public static ScriptBlock[] parse(InputStream in, ScriptTable registry) throws IOException {
        if (in == null) {
            throw new IOException("script not found (null stream)");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return new ScriptParser(new String(bytes.toByteArray(), "UTF-8")).script();
    }

    private ScriptBlock[] script() {
        Vector blocks = new Vector();
        next();
        while (type != EOF) {
            if (!isName("function")) {
                throw error("expected 'function', found " + describe() + " (statement outside a block?)");
            }
            int start = tokenLine;
            next();
            block = expectName("a function name");
            expect("(", "after function " + block);
            expect(")", "after function " + block + "(");
            Vector calls = new Vector();
            while (!isName("end")) {
                if (type == EOF) {
                    throw new ScriptException("line " + start + ": function " + block + " has no 'end'");
                }
                if (isName("function")) {
                    throw error("missing 'end' of function " + block + " (line " + start + ")");
                }
                calls.addElement(call());
            }
            next();
            ScriptBlock.Call[] array = new ScriptBlock.Call[calls.size()];
            calls.copyInto(array);
            blocks.addElement(new ScriptBlock(block, array));
        }
        ScriptBlock[] array = new ScriptBlock[blocks.size()];
        blocks.copyInto(array);
        return array;
    }

    private ScriptBlock.Call call() {
        int start = tokenLine;
        String name = expectName("a call");
        expect("(", "after " + name);
        Vector args = new Vector();
        if (!isPunct(")")) {
            do {
                args.addElement(arg());
            } while (accept(","));
        }
        if (!accept(")")) {
            throw new ScriptException("line " + start + ": missing ')' in call to " + name + ", found "
                    + describe() + (tokenLine != start ? " on line " + tokenLine : ""));
        }
        Object[] array = new Object[args.size()];
        args.copyInto(array);
        return new ScriptBlock.Call(name, array, block, start);
    }

    private Object arg() {
        Object value;
        if (type == NUMBER) {
            value = ScriptRunner.toValue(Integer.parseInt(text));
        } else if (type == STRING) {
            value = text;
        } else if (type == NAME && !isName("end") && !isName("function")) {
            return call();
        } else {
            throw error("expected a number, a string or a call, found " + describe());
        }
        next();
        return value;
    }

    private boolean isName(String s) {
        return type == NAME && text.equals(s);
    }

    private boolean isPunct(String s) {
        return type == PUNCT && text.equals(s);
    }

    private boolean accept(String punct) {
        if (isPunct(punct)) {
            next();
            return true;
        }
        return false;
    }

    private void expect(String punct, String where) {
        if (!accept(punct)) {
            throw error("expected '" + punct + "' " + where + ", found " + describe());
        }
    }

    private String expectName(String what) {
        if (type != NAME || isName("end") || isName("function")) {
            throw error("expected " + what + ", found " + describe());
        }
        String name = text;
        next();
        return name;
    }

    private String describe() {
        switch (type) {
            case EOF: return "end of file";
            case NUMBER: return "number " + text;
            case STRING: return "a string";
            default: return "'" + text + "'";
        }
    }

    private ScriptException error(String message) {
        return new ScriptException("line " + tokenLine + ": " + message);
    }

    /** Reads the next token into type/text/tokenLine. */
    private void next() {
        int len = src.length();
        while (pos < len) {
            char c = src.charAt(pos);
            if (c == '\n') {
                line++;
                pos++;
            } else if (c <= ' ') {
                pos++;
            } else if (src.startsWith("--", pos)) {
                while (pos < len && src.charAt(pos) != '\n') {
                    pos++;
                }
            } else {
                break;
            }
        }
        tokenLine = line;
        if (pos >= len) {
            type = EOF;
            text = null;
            return;
        }
        int start = pos;
        char c = src.charAt(pos);
        if (c == '_' || Character.isLetter(c)) {
            while (pos < len && (src.charAt(pos) == '_' || Character.isLetterOrDigit(src.charAt(pos)))) {
                pos++;
            }
            type = NAME;
        } else if (Character.isDigit(c) || (c == '-' && pos + 1 < len && Character.isDigit(src.charAt(pos + 1)))) {
            pos++;
            while (pos < len && Character.isDigit(src.charAt(pos))) {
                pos++;
            }
            type = NUMBER;
        } else if (c == '"') {
            type = STRING;
            text = string();
            return;
        } else if (c == '(' || c == ')' || c == ',') {
            pos++;
            type = PUNCT;
        } else {
            throw error("unexpected character '" + c + "'");
        }
        text = src.substring(start, pos);
    }

    private String string() {
        StringBuffer sb = new StringBuffer();
        pos++;
        while (true) {
            char c = pos < src.length() ? src.charAt(pos) : '\n';
            pos++;
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\n') {
                throw error("unterminated string");
            }
            if (c == '\\') {
                char e = pos < src.length() ? src.charAt(pos) : ' ';
                pos++;
                if (e == 'n') {
                    c = '\n';
                } else if (e == '"' || e == '\\') {
                    c = e;
                } else {
                    throw error("unknown escape '\\" + e + "' in string");
                }
            }
            sb.append(c);
        }
    }
}
