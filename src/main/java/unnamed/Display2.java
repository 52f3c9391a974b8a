/*
 * A single display, created lazily by getCurrent, which also starts TaskScheduler on that first
 * call. Pages and popups live on one Desktop. The canvas calls paint, keyEvent and pointerEvent,
 * and each of these, like pushPage, removePage and pushPopup, holds LOCK while it touches the
 * desktop. Pages are parsed from classpath resources by PageParser against a DataModel2. Action
 * strings written as name(args) become events through createEvent and reach the FrameManager
 * through postEvent.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * XML 页面的显示: 页面 (Item2) 和弹出框放在一个 Desktop 上, 画在游戏的画布 (EaCanvas) 上并从它收按键;
 * 页面的动作交给处理者栈 (FrameManager) 中的 PageHandler
 */
public final class Display2 {
    private static Display2 current;
    // 左右软键对调
    public static boolean swapSoftKeys = false;
    /**
     * For a key with no entry, getText returns the key itself, so unknown keys show as written.
     */
    private static final Hashtable texts = new Hashtable();
    // 画布线程 (绘制, 按键) 和网络回调线程改动页面时互斥
    static final Object LOCK = new Object();
    private final Desktop desktop = new Desktop();
    public final FrameManager frames = new FrameManager();
    // 处理者进栈时显示着的页面: 它出栈后栈中还有处理者时再显示 (充值中登录后回到充值的页面)
    private final Hashtable pagesUnder = new Hashtable();

    static {
        texts.put("LOGIN_LOADING", "正在登录，请稍候...");
        texts.put("LOADING_MSG", "正在加载，请稍候...");
        texts.put("REGISTER_LOADING", "正在注册，请稍候...");
        texts.put("PLEASE_SELECT", "请选择");
        texts.put("OK", "确定");
        texts.put("CANCEL", "取消");
    }

    public static Display2 getCurrent() {
        // The first call builds the display and starts the scheduler; every later call reuses the
        // same instance.
        if (current == null) {
            current = new Display2();
            // 文字滚动, 图片动画等任务
            TaskScheduler.instance.start();
        }
        return current;
    }

    public static Display2 current() {
        return getCurrent();
    }

    public final Desktop getDesktop() {
        return this.desktop;
    }

    // 处理者进栈, 它的 onShow 打开自己的页面
    public final void pushPage(PageHandler handler) {
        synchronized (LOCK) {
            if (this.desktop.currentScreen != null) {
                // When no page is showing nothing is recorded, so removing this handler later
                // restores nothing.
                this.pagesUnder.put(handler, this.desktop.currentScreen);
            }
            this.frames.addFrame(handler);
        }
        this.refresh();
    }

    // 处理者出栈, 回到它进栈时显示着的页面; 栈空时页面和弹出框都关掉, 画布回到游戏
    public final void removePage(PageHandler handler) {
        synchronized (LOCK) {
            this.frames.removeFrame(handler);
            Item2 under = (Item2) this.pagesUnder.remove(handler);
            // The covered page is shown again only while other handlers remain. When the stack
            // empties, the desktop's forms are cleared and any page is closed instead.
            if (under != null && this.frames.hasFrames()) {
                under.show();
            }
            if (!this.frames.hasFrames()) {
                this.desktop.formTracker.clearChildren();
                if (this.desktop.currentScreen != null) {
                    this.desktop.clearAll();
                }
            }
        }
        this.refresh();
    }

    // 换页的转场: 不做动画
    public final void setCurrent(Updatable transition) {
    }

    public final void refresh() {
        repaintCanvas();
    }

    static void repaintCanvas() {
        EaCanvas canvas = UiManager.getCanvas();
        if (canvas != null) {
            canvas.refresh();
        }
    }

    public final void requestRepaint(int x, int y, int width, int height) {
        EaCanvas canvas = UiManager.getCanvas();
        if (canvas != null) {
            canvas.repaintRegion(x, y, width, height);
        }
    }

    // ---- 画布 (EaCanvas) 调用 ----

    // 有页面或弹出框时由它们占用画布
    public static boolean isActive() {
        Desktop d = getCurrent().desktop;
        return d.currentScreen != null || d.formTracker.focusChild != null;
    }

    public static void paint(Graphics g, int width, int height) {
        synchronized (LOCK) {
            Desktop d = getCurrent().desktop;
            // Layout runs over the full canvas size before every paint, so a size change takes
            // effect on the next frame.
            d.layout(0, 0, width, height);
            g.setClip(0, 0, width, height);
            d.paint(g);
        }
    }

    // 按键给最上层的页面或弹出框
    public static boolean keyEvent(byte type, int keyCode) {
        synchronized (LOCK) {
            KeyHandler form = getCurrent().desktop.getTopForm();
            // With no page or popup on the desktop, the key is reported as unhandled by returning
            // false.
            return form != null && form.handleKey(type, keyCode);
        }
    }

    public static boolean pointerEvent(byte type, int x, int y) {
        synchronized (LOCK) {
            KeyHandler form = getCurrent().desktop.getTopForm();
            return form != null && form.handleKey(type, x, y);
        }
    }

    // ---- 页面 ----

    public static Widget2 parseWidget(InputStream in, LinkNode context) {
        // Any context that is not a DataModel2 gives the parser a null model.
        return new PageParser(context instanceof DataModel2 ? (DataModel2) context : null).parse(in);
    }

    private static Widget2 load(String path, DataModel2 model) {
        InputStream in = Display2.class.getResourceAsStream(path);
        // A missing resource throws IllegalArgumentException with the path as its message. The
        // finally block closes the stream even when parsing throws.
        if (in == null) {
            throw new IllegalArgumentException(path);
        }
        try {
            return parseWidget(in, model);
        } finally {
            BoolParser.closeStream(in);
        }
    }

    // 读出页面, 调用者 show() 显示它
    public static Item2 showPage(String path, DataModel2 model) {
        // The cast throws ClassCastException if the resource's root element is not an Item2.
        return (Item2) load(path, model);
    }

    // 读出弹出框并显示
    public static PopupBox showPopup(String path, DataModel2 model) {
        PopupBox popup = (PopupBox) load(path, model);
        pushPopup(popup);
        return popup;
    }

    // 提示框: 文字, 左软键 okAction, 右软键 cancelAction (为 null 的不显示)
    public static PopupBox showLoading(String text, int flags, String okAction, String cancelAction) {
        PopupBox popup = new PopupBox();
        popup.setContent(text);
        if (okAction != null) {
            // Each soft key gets its localized label and the action name it will post. A null
            // action leaves that menu item untouched.
            popup.firstMenuItem().setAttribute("text", getText("OK"));
            ((ActionElement) popup.firstMenuItem()).setOnAction(okAction);
        }
        if (cancelAction != null) {
            popup.secondMenuItem().setAttribute("text", getText("CANCEL"));
            ((ActionElement) popup.secondMenuItem()).setOnAction(cancelAction);
        }
        pushPopup(popup);
        return popup;
    }

    // 消息框, 确定键关闭
    public static void showMessage(String text) {
        PopupBox popup = new PopupBox();
        popup.setContent(text);
        // Only the first item is labelled, and no action is set on it.
        popup.firstMenuItem().setAttribute("text", getText("OK"));
        pushPopup(popup);
    }

    private static void pushPopup(Widget2 popup) {
        synchronized (LOCK) {
            // The popup goes on top of the desktop's form stack while LOCK is held; the repaint is
            // requested after the lock is released.
            getCurrent().desktop.pushForm(popup);
        }
        repaintCanvas();
    }

    public static String getText(String key) {
        String text = (String) texts.get(key);
        return text != null ? text : key;
    }

    public static String localize(String key) {
        return getText(key);
    }

    // 属性中的表达式: 原样返回
    public static String evaluate(String expression) {
        return expression;
    }

    // 有焦点控件所在的可滚动容器
    public static EventSink findSink(Widget2 widget) {
        // The search starts at the parent, so a widget that is itself an EventSink is not
        // returned. The result is null when no ancestor is one.
        for (Widget2 w = widget.parent; w != null; w = w.parent) {
            if (w instanceof EventSink) {
                return (EventSink) w;
            }
        }
        return null;
    }

    // ---- 动作 ----

    /**
     * 动作 "name" 或 "name(a, b)": 参数 $id.attr 取页面上 id 为 id 的控件的属性 attr, $item 为动作所在列表项的数据,
     * 其余为字面值。
     * 返回 {name, 参数数组}
     */
    public static Object createEvent(String script, Widget2 source) {
        String s = script.trim();
        // Example: "buy($item, $qty.text, 3)" gives the name "buy" and three arguments: the item
        // key, the text attribute of the widget with id qty, and the string "3".
        int open = s.indexOf('(');
        if (open == -1) {
            return new Object[] { s, new Object[0] };
        }
        Vector args = new Vector();
        // Arguments end at the last ')', so anything after it is ignored. A '(' with no ')' makes
        // lastIndexOf return -1, and substring then throws.
        String list = s.substring(open + 1, s.lastIndexOf(')'));
        Widget2 top = source;
        // $id lookups start from the root of the source's tree, so an id can name any widget on
        // the page.
        while (top != null && top.parent != null) {
            top = top.parent;
        }
        int start = 0;
        // Empty parentheses give no arguments. Commas split the list without regard to quotes, so
        // a literal argument cannot contain a comma.
        while (list.trim().length() > 0 && start <= list.length()) {
            int comma = list.indexOf(',', start);
            String arg = list.substring(start, comma == -1 ? list.length() : comma).trim();
            int dot = arg.indexOf('.');
            if (arg.equals("$item")) {
                args.addElement(itemOf(source));
            } else if (arg.startsWith("$") && dot != -1 && top != null) {
                Widget2 w = top.findItem(arg.substring(1, dot));
                args.addElement(w != null ? w.getAttribute(arg.substring(dot + 1)) : null);
            } else {
                args.addElement(arg);
            }
            if (comma == -1) {
                break;
            }
            start = comma + 1;
        }
        Object[] values = new Object[args.size()];
        args.copyInto(values);
        return new Object[] { s.substring(0, open).trim(), values };
    }

    // 控件所在的列表项的数据 (ListContainer 按列表项生成的控件的 key)
    private static Object itemOf(Widget2 w) {
        // The nearest widget with a key, starting at the widget itself, supplies $item; the result
        // is null when none has one.
        while (w != null && w.key == null) {
            w = w.parent;
        }
        return w != null ? w.key : null;
    }

    // 交给处理者栈, 从最上面的处理者开始
    public static void postEvent(Object event) {
        Object[] e = (Object[]) event;
        // e[0] is the action name and e[1] its argument array; the screen is refreshed after the
        // handlers have run.
        getCurrent().frames.dispatchEvent(e[0], (Object[]) e[1]);
        getCurrent().refresh();
    }
}
