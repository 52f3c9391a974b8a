/*
 * load tokenizes the script text, and execute interprets the token list directly by recursive
 * descent, one method per precedence level: expr for && and ||, then compare, sum, term and unary.
 * Each parsing method takes a run flag. When run is false, tokens are still consumed so pos stays
 * in step, but no variable is written and callFunction is not invoked. This is how skipped
 * branches, short-circuited operands and statements after a return are passed over. Variables live
 * in a Hashtable that execute recreates, and return sets done, which stops later statements from
 * running.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 脚本解释器. 服务器下发的 NPC 对话, 任务和物品脚本是一串语句:
 * <pre>
 *   r = say("", "要接受任务吗?", "", "y=接受|n=离开");
 *   if (r == "y") { gettask(); } else { sendpt(8, 9, 1, "no"); }
 * </pre>
 * 语句: 赋值 name = expr; 调用 f(a, b); if (expr) {...} else {...}; while (expr) {...}; return expr;
 * 表达式: 整数, "字符串", 变量, 调用, ( ), ! - * / % + - < > <= >= == != && ||.
 * 调用交给 callFunction, 返回值可以赋给变量. // 到行尾是注释.
 */
public abstract class ScriptBase {
    /**
     * Integers for number literals, strings beginning with a quote for string literals, and plain
     * strings for names and one- or two-character operators.
     */
    private Vector tokens;
    /**
     * Index of the next token; the parser only moves it forward, except that while loops reset it
     * to rerun their condition.
     */
    private int pos;
    private Hashtable vars;
    private boolean done;
    /**
     * Value given to return or finish; it stays null when the script ends without either.
     */
    private Object result;

    public abstract Object callFunction(String funcName, Vector params);

    /**
     * 载入脚本代码
     */
    public final void load(String code) {
        tokens = new Vector();
        // A null script gives an empty token list, so execute then returns null at once.
        int n = code == null ? 0 : code.length();
        int i = 0;
        while (i < n) {
            char c = code.charAt(i);
            // Every character up to and including space, control characters among them, counts as
            // whitespace.
            if (c <= ' ') {
                i++;
            } else if (c == '/' && i + 1 < n && code.charAt(i + 1) == '/') {
                while (i < n && code.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '"' || c == '\'') {
                // 字符串以 " 开头存放
                StringBuffer sb = new StringBuffer("\"");
                for (i++; i < n && code.charAt(i) != c; i++) {
                    char d = code.charAt(i);
                    if (d == '\\' && i + 1 < n) {
                        // Any escaped character is taken literally except n, which becomes a
                        // newline, so \" yields a quote and \\ yields a backslash.
                        d = code.charAt(++i);
                        if (d == 'n') {
                            d = '\n';
                        }
                    }
                    sb.append(d);
                }
                // Steps past the closing quote; an unterminated literal simply runs to the end of
                // the code.
                i++;
                tokens.addElement(sb.toString());
            } else if (c >= '0' && c <= '9') {
                int start = i;
                while (i < n && code.charAt(i) >= '0' && code.charAt(i) <= '9') {
                    i++;
                }
                // Only unsigned digit runs are read here; a minus sign becomes its own token and
                // unary applies it.
                tokens.addElement(Integer.valueOf(code.substring(start, i)));
            } else if (isNameChar(c)) {
                int start = i;
                // Names may continue with digits but cannot start with one, since a leading digit
                // is taken as a number; characters above 0x7f count as name characters.
                while (i < n && (isNameChar(code.charAt(i)) || (code.charAt(i) >= '0' && code.charAt(i) <= '9'))) {
                    i++;
                }
                tokens.addElement(code.substring(start, i));
            } else if (i + 1 < n && " == != <= >= && || ".indexOf(" " + code.substring(i, i + 2) + " ") >= 0) {
                tokens.addElement(code.substring(i, i + 2));
                i += 2;
            } else {
                // Everything else becomes a one-character token, including =, (, ), {, }, ; and
                // the comma.
                tokens.addElement(String.valueOf(c));
                i++;
            }
        }
    }

    private static boolean isNameChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c > 0x7f;
    }

    /**
     * 从头执行脚本, 返回 return 的值
     */
    public final Object execute() throws ScriptException {
        // State is reset on each call, so one loaded script can be executed many times, each with
        // fresh variables.
        pos = 0;
        vars = new Hashtable();
        done = false;
        result = null;
        while (!done && pos < tokens.size()) {
            statement(true);
        }
        done = true;
        return result;
    }

    /**
     * 结束脚本的执行
     */
    public final void finish(Object value) throws ScriptException {
        // Can be called from callFunction to end the script early. The current statement still
        // parses to its end, and enclosing blocks then only parse their remaining statements.
        result = value;
        done = true;
    }

    private void statement(boolean run) throws ScriptException {
        Object t = peek();
        if ("{".equals(t)) {
            pos++;
            // At the end of the tokens peek returns null, which is not "}", so the size check
            // below reports the missing brace.
            while (!"}".equals(peek())) {
                if (pos >= tokens.size()) {
                    throw new ScriptException("缺少 }");
                }
                // return 之后块中余下的语句只解析不执行
                statement(run && !done);
            }
            pos++;
        } else if ("if".equals(t)) {
            pos++;
            // The condition is parsed even when run is false, keeping pos aligned; only the chosen
            // branch executes.
            boolean cond = truth(condition(run));
            statement(run && cond);
            if ("else".equals(peek())) {
                pos++;
                statement(run && !cond);
            }
        } else if ("while".equals(t)) {
            pos++;
            int start = pos;
            // Each pass jumps back to start and re-evaluates the condition. When the condition
            // fails, or nothing is running, pos sits at the body, and the final statement(false)
            // steps over the body once.
            while (truth(condition(run && !done)) && run && !done) {
                statement(true);
                pos = start;
            }
            statement(false);
        } else if ("return".equals(t)) {
            pos++;
            // A bare "return;" yields null.
            Object value = ";".equals(peek()) ? null : expr(run);
            expect(";");
            if (run) {
                finish(value);
            }
        } else {
            // Assignment needs a name followed by a lone "="; since "==" is a single token, "a ==
            // b;" is handled as an expression statement.
            if (pos + 1 < tokens.size() && "=".equals(tokens.elementAt(pos + 1)) && isName(t)) {
                pos += 2;
                Object value = expr(run);
                if (run) {
                    // Assigning null removes the variable because a Hashtable cannot hold null
                    // values; reading it later gives null again.
                    if (value == null) {
                        vars.remove(t);
                    } else {
                        vars.put(t, value);
                    }
                }
            } else {
                expr(run);
            }
            expect(";");
        }
    }

    private Object condition(boolean run) throws ScriptException {
        expect("(");
        Object value = expr(run);
        expect(")");
        return value;
    }

    private Object expr(boolean run) throws ScriptException {
        Object left = compare(run);
        while ("&&".equals(peek()) || "||".equals(peek())) {
            boolean and = "&&".equals(tokens.elementAt(pos++));
            boolean l = truth(left);
            // 短路: 结果已定时右边只解析不执行
            Object right = compare(run && (and ? l : !l));
            // Results are normalised to ONE or ZERO, so "x" || 0 gives 1 rather than "x".
            left = (and ? l && truth(right) : l || truth(right)) ? ONE : ZERO;
        }
        return left;
    }

    private static final Integer ONE = new Integer(1);
    private static final Integer ZERO = new Integer(0);

    private Object compare(boolean run) throws ScriptException {
        Object left = sum(run);
        Object op = peek();
        // Handles at most one comparison: in a < b < c the second < is left over, and the
        // statement then fails with a missing-; error.
        if ("==".equals(op) || "!=".equals(op) || "<".equals(op) || ">".equals(op) || "<=".equals(op) || ">=".equals(op)) {
            pos++;
            Object right = sum(run);
            boolean r;
            if ("==".equals(op) || "!=".equals(op)) {
                // Equality uses equals, so the Integer 1 and the string "1" differ, whereas
                // ordering converts both sides through num.
                r = left == null ? right == null : left.equals(right);
                r = "==".equals(op) ? r : !r;
            } else {
                int d = num(left) - num(right);
                // Example: 3 <= "5" gives d = -2, so the result is ONE.
                r = "<".equals(op) ? d < 0 : ">".equals(op) ? d > 0 : "<=".equals(op) ? d <= 0 : d >= 0;
            }
            return r ? ONE : ZERO;
        }
        return left;
    }

    private Object sum(boolean run) throws ScriptException {
        Object left = term(run);
        while ("+".equals(peek()) || "-".equals(peek())) {
            boolean plus = "+".equals(tokens.elementAt(pos++));
            Object right = term(run);
            // + concatenates when either side is a string: 1 + "2" gives "12", and 1 + 2 gives 3.
            if (plus && (left instanceof String || right instanceof String)) {
                left = String.valueOf(left) + right;
            } else {
                left = new Integer(plus ? num(left) + num(right) : num(left) - num(right));
            }
        }
        return left;
    }

    private Object term(boolean run) throws ScriptException {
        Object left = unary(run);
        while ("*".equals(peek()) || "/".equals(peek()) || "%".equals(peek())) {
            Object op = tokens.elementAt(pos++);
            int r = num(unary(run));
            // When not running, the right operand is consumed but left is kept, so skipped code
            // never raises the zero-divisor error.
            if (!run) {
                continue;
            }
            if (r == 0 && !"*".equals(op)) {
                throw new ScriptException("除数为 0");
            }
            // Division truncates toward zero as in Java, so -7 / 2 gives -3 and -7 % 2 gives -1.
            left = new Integer("*".equals(op) ? num(left) * r : "/".equals(op) ? num(left) / r : num(left) % r);
        }
        return left;
    }

    private Object unary(boolean run) throws ScriptException {
        if ("!".equals(peek())) {
            pos++;
            // ! always yields ONE or ZERO; !"" gives 1 because the empty string counts as false.
            return truth(unary(run)) ? ZERO : ONE;
        }
        if ("-".equals(peek())) {
            pos++;
            return new Integer(-num(unary(run)));
        }
        Object t = next();
        if (t instanceof Integer) {
            return t;
        }
        String s = (String) t;
        // Only string-literal tokens start with a quote, so stripping it gives the literal's text.
        if (s.charAt(0) == '"') {
            return s.substring(1);
        }
        if ("(".equals(s)) {
            Object value = expr(run);
            expect(")");
            return value;
        }
        if (!isName(s)) {
            throw new ScriptException("无法识别 " + s);
        }
        if (!"(".equals(peek())) {
            // An unset variable reads as null, which truth treats as false and num as 0.
            return run ? vars.get(s) : null;
        }
        pos++;
        Vector params = new Vector();
        while (!")".equals(peek())) {
            // Each argument is a full expression, so f(a, b + 1) passes two values; a token other
            // than , or ) after an argument raises an error.
            params.addElement(expr(run));
            if (",".equals(peek())) {
                pos++;
            } else if (!")".equals(peek())) {
                throw new ScriptException(s + " 的参数缺少 )");
            }
        }
        pos++;
        // The function is called only when running, after all arguments have been evaluated left
        // to right.
        return run ? callFunction(s, params) : null;
    }

    private static boolean isName(Object t) {
        return t instanceof String && isNameChar(((String) t).charAt(0));
    }

    private static boolean truth(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).intValue() != 0;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        // Other values are true unless null or empty, so the string "0" is true while the Integer
        // 0 is false.
        return v != null && !"".equals(v);
    }

    private static int num(Object v) throws ScriptException {
        if (v instanceof Integer) {
            return ((Integer) v).intValue();
        }
        if (v == null) {
            return 0;
        }
        try {
            // Strings of digits convert, so "12" * 2 gives 24.
            return Integer.parseInt(v.toString());
        } catch (NumberFormatException e) {
            throw new ScriptException("不是数字: " + v);
        }
    }

    private Object peek() {
        // Returns null past the end instead of throwing, so lookahead comparisons simply fail.
        return pos < tokens.size() ? tokens.elementAt(pos) : null;
    }

    private Object next() throws ScriptException {
        if (pos >= tokens.size()) {
            throw new ScriptException("脚本意外结束");
        }
        return tokens.elementAt(pos++);
    }

    private void expect(String token) throws ScriptException {
        // Consumes the token before comparing it and throws through next when the input has ended.
        if (!token.equals(next())) {
            throw new ScriptException("缺少 " + token);
        }
    }
}
