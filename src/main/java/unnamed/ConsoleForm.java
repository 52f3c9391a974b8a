/*
 * Holds a single console Form with its commands and a static error log. getInstance builds the
 * form once, registers it as its own listener and attaches four commands. The listener callbacks,
 * reset and the warning, info and trace loggers have empty bodies. logError formats a line,
 * appends it to the shared LogList and echoes it to standard error.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class ConsoleForm extends Form implements CommandListener, ItemCommandListener {

    private static ConsoleForm instance;

    private static final Command executeCommand = new Command("执行", Command.ITEM, 0);
    private static final Command printLogCommand = new Command("日志打印", Command.SCREEN, 0);
    private static final Command clearLogCommand = new Command("清除日志", Command.SCREEN, 0);
    private static final Command infoCommand = new Command("信息查看", Command.SCREEN, 0);
    private static final Command backCommand = new Command("返回", Command.BACK, 0);

    private static final TextField commandInput = new TextField("命令", "", 10, TextField.ANY);

    /**
     * Shared by every logError call and created with 40. It exists whether or not the form has
     * ever been built.
     */
    private static final LogList logList = new LogList(40);

    static {
        new LogList(20);
    }

    private Vector items;
    private Vector paraList;
    private Vector logMessageQueue;

    /**
     * Lazy singleton: the listener and commands are attached only on first creation, so later
     * calls return the same configured form. executeCommand is not added here.
     */
    public static ConsoleForm getInstance() {
        if (instance == null) {
            instance = new ConsoleForm();
            instance.setCommandListener(instance);

            instance.addCommand(printLogCommand);
            instance.addCommand(clearLogCommand);
            instance.addCommand(infoCommand);
            instance.addCommand(backCommand);
        }
        return instance;
    }

    private ConsoleForm() {
        super("控制台");

        items = new Vector();
        paraList = new Vector();
        logMessageQueue = new Vector();

    }

    public final void setValueProvider(ValueProvider valueProvider) {
    }

    public final void commandAction(Command command, Item item) {
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public static void reset() {
    }

    /**
     * Identity comparison, matching the single-instance use.
     */
    public final boolean equals(Object obj) {
        return this == obj;
    }

    public static void logError(String tag) {
        logError(tag, null);
    }

    /**
     * Builds ">" plus the formatted time, "[ERROR]" and the tag, then " : " and the throwable's
     * message, or its class name when the message is null. Example: tag "Load" with exception
     * message "eof" gives ">" + time + "[ERROR]Load : eof". The stack trace is printed after the
     * line, so both appear together on the console.
     */
    public static void logError(String tag, Throwable throwable) {
        tag = "[ERROR]" + tag;
        StringBuffer sb = new StringBuffer(">");
        sb.append(StringUtil.formatDate("HH:mm:ss:ms", System.currentTimeMillis()));

        if (tag != null) {
            sb.append(tag);
            if (throwable != null) {
                sb.append(" : ");
            }
        }
        if (throwable != null) {
            if (throwable.getMessage() != null) {
                sb.append(throwable.getMessage());
            }
            else {
                sb.append(throwable.getClass().getName());
            }
        }

        String msg = sb.toString();
        logList.addElement(msg);
        System.err.println(msg);
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }


    public static void logWarning(String tag) {
    }

    public static void logWarning(String s, Throwable throwable) {
    }

    public static void logInfo(String s) {
    }

    public static void logInfo(String s, Throwable throwable) {
    }

    public static void logTrace(String s) {
    }

    public static void logTrace(String s, Throwable throwable) {
    }

}
