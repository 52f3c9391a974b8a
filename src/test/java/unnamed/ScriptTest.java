/*
 * Runs short scripts through ScriptRunner with a host that records each external call as text,
 * then checks the recorded calls or the value execute returns. The calls vector is emptied at the
 * start of every run, so each assertion sees only the calls of the latest script.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

// 服务器下发的脚本语言 (ScriptRunner/ScriptBase): 分支、循环、return、短路, 外部调用交给宿主
public class ScriptTest {
    // 宿主: 记下每次调用 "名字(参数,...)", say 返回 answer
    private static Vector calls = new Vector();

    private static Object run(String code, final Object answer) throws Exception {
        calls.removeAllElements();
        ScriptRunner runner = new ScriptRunner("t", code, null);
        runner.setHost(new DialogListener() {
            // Every function the script calls reaches this host; say gets answer back, and any
            // other name gets null.
            public Object callScript(ScriptRunner r, Object name, Object[] args) {
                StringBuffer call = new StringBuffer().append(name).append('(');
                for (int i = 0; i < args.length; i++) {
                    call.append(i > 0 ? "," : "").append(args[i]);
                }
                calls.addElement(call.append(')').toString());
                return "say".equals(name) ? answer : null;
            }
        });
        return runner.execute();
    }

    /**
     * r holds the host's answer; in the else branch 3 * 4 - 1 gives 11, and "no" + "n" gives non.
     */
    private static final String OFFER = "r = say(\"\", \"接任务?\", \" \", \"y=接受|n=离开\");"
            + " if (r == \"y\") { gettask(); } else { sendpt(8, 9, 3 * 4 - 1, \"no\" + r); } done();";

    @Test
    public void theAnswerPicksTheBranch() throws Exception {
        run(OFFER, "y");
        assertEquals("[say(,接任务?, ,y=接受|n=离开), gettask(), done()]", calls.toString());
        run(OFFER, "n");
        assertEquals("[say(,接任务?, ,y=接受|n=离开), sendpt(8,9,11,non), done()]", calls.toString());
    }

    @Test
    public void returnEndsTheScriptEvenInsideABlock() throws Exception {
        assertEquals(new Integer(5), run("if (1) { a(); return 5; b(); } c();", null));
        assertEquals("[a()]", calls.toString());
        // return fires when i is 2, from inside nested blocks and before the increment, so the
        // loop never runs on to 9.
        assertEquals(new Integer(2), run("i = 0; while (i < 9) { if (i == 2) { return i; } i = i + 1; }", null));
    }

    @Test
    public void loopsAndShortCircuits() throws Exception {
        run("i = 0; while (i < 3) { f(i % 2); i = i + 1; } if (0 && f(9)) { g(); } if (1 || f(9)) { h(!0, -i); }", null);
        // f(9) never runs: && stops at a false left side, || at a true one. i ends at 3, so -i
        // gives -3 and !0 gives 1.
        assertEquals("[f(0), f(1), f(0), h(1,-3)]", calls.toString());
    }

    @Test
    public void aBrokenScriptStopsWithAnError() throws Exception {
        try {
            run("f(1; g();", null);
            fail();
        } catch (ScriptException e) {
            // The syntax error stops the script before it runs, so no call, not even f, is
            // recorded.
            assertEquals("[]", calls.toString());
        }
        try {
            run("x = 1 / 0;", null);
            fail();
        } catch (ScriptException e) {
            // 除数为 0
        }
    }
}
