/*
 * Checked exception, so callers of execute and finish must handle it; it carries only a message.
 */
package unnamed;

/**
 * 脚本解析或执行出错
 */
public class ScriptException extends Exception {
    public ScriptException(String message) {
        super(message);
    }
}
