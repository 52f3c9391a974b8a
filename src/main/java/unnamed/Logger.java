/*
 * Tagged logger: each message is prefixed with the tag and a space, then sent to ConsoleForm's
 * error log for level 0 and to the info log otherwise.
 */
package unnamed;

/***
 * 带标签的日志，写到 ConsoleForm 的日志里。级别 0 为错误，其它为信息。
 */
public final class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger forTag(String tag) {
        return new Logger(tag);
    }

    public final void log(int level, String msg) {
        if (level == 0) {
            ConsoleForm.logError(tag + " " + msg);
        } else {
            ConsoleForm.logInfo(tag + " " + msg);
        }
    }
}
