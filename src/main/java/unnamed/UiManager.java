/*
 * Static hub of the UI layer. It holds the single canvas, the command handler chain, the localized
 * string table and the registries filled from the controls resource. Command text is parsed into
 * Command2 objects whose arguments may resolve to widgets or their attributes, then dispatched
 * first to the handler chain and otherwise to the built-in !exit and !back names. Popup, window
 * and screen layouts are read from binary resources in the same pattern: skip a header, create
 * widgets by tag, bind them to the first widget of the root type, attach the data node, then wire
 * transitions to child widgets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

public final class UiManager {
    // 命令处理器链
    private static HandlerChain commandHandler = new HandlerChain();

    /**
     * Set once by init and never cleared here; getCanvas and every navigator helper built on it
     * throw IllegalArgumentException while it is still null.
     */
    private static EaCanvas canvas;
    public static boolean enabled = true;
    /**
     * Filled by readWidgets and keyed by each widget's numericId; a later widget with the same id
     * replaces the earlier entry.
     */
    private static Hashtable widgetsByTag = new Hashtable();
    /**
     * TiledImageWidget templates from readTemplates, keyed by numericId and served by getImage.
     */
    private static Hashtable images = new Hashtable();
    /**
     * Only widgets with a non-null name are entered, so getNamedWidget returns null both for
     * unnamed widgets and for unknown names.
     */
    private static Hashtable widgetsByName = new Hashtable();
    /**
     * Null means not loaded: formatString loads it on demand, and clearStrings sets it back to
     * null to force a reload on next use.
     */
    private static Hashtable strings;
    private static String locale;

    // 获取命令处理器链
    public static HandlerChain getCommandHandler() {
        // The same chain instance is returned every time, so handlers added through it are the
        // ones handleCommand dispatches to until resetCommandHandler purges them.
        return commandHandler;
    }

    public static EaCanvas getCanvas() {
        if (canvas == null) {
            throw new IllegalArgumentException("EaCanvas not initialized");
        } else {
            return canvas;
        }
    }

    public static PageContainer getNavigator() {
        return UiManager.getCanvas().getNavigator();
    }

    public static Screen getCurrentScreen() {
        return UiManager.getCanvas().getNavigator().getCurrentPage();
    }

    //检查是否已经初始化了画布
    public static boolean hasCanvas() {
        if (canvas != null) {
            return true;
        }
        return false;
    }

    // 初始化UI管理器
    public static void init(Display display, EaCanvas newCanvas) {
        // A second call throws, so the canvas cannot be replaced. Both worker threads are started
        // before the canvas is stored and made current, and start is called last. With a null
        // display the canvas is recorded and started but not shown.
        if (canvas != null) {
            throw new IllegalArgumentException("EaCanvas could be defined only once");
        } else {
            if (!WorkerThread.MAIN_WORKER_FIELD.isRunning()) {
                WorkerThread.MAIN_WORKER_FIELD.start();
            }

            if (!WorkerThread.INC_WORKER.isRunning()) {
                WorkerThread.INC_WORKER.start();
            }

            canvas = newCanvas;
            if (display != null) {
                display.setCurrent(newCanvas);
            }

            newCanvas.start();
        }
    }

    // 重置命令处理链
    public static void resetCommandHandler() {
        // Purges the shared chain in place, so references already obtained through
        // getCommandHandler stay valid.
        commandHandler.purge();
    }

    public static ScrollPane findLayer(Widget widget) {
        // The walk begins at the parent, so a ScrollPane passed in is never returned for itself;
        // null means there is no enclosing ScrollPane.
        for (Widget ancestor = widget.parent; ancestor != null; ancestor = ancestor.parent) {
            if (ancestor instanceof ScrollPane) {
                return (ScrollPane) ancestor;
            }
        }

        return null;
    }

    /**
     * Returns true when a handler in the chain accepts the command, or when its name is !exit or
     * !back, even if no canvas exists to act on. Any other unhandled name, or a null command,
     * yields false. The built-in names are checked only after the chain declines, so a handler can
     * take them over.
     */
    public static boolean handleCommand(Command2 command) {
        if (command != null) {
            //检查命令处理链中是否有匹配的处理器
            if (!commandHandler.dispatch(command.getName(), command.getArgs())) {
                //检查是否是exit命令
                if ("!exit".equals(command.getName())) {
                    if (canvas != null) {
                        canvas.getMidlet().exit();
                    }
                    return true;
                    //检查是否是back命令
                } else if ("!back".equals(command.getName())) {
                    if (canvas != null) {
                        PageContainer pager = canvas.getNavigator();
                        // !back navigates only when a cached page exists; otherwise it is still
                        // reported as handled.
                        if (pager.getTopCachedPage() != null) {
                            pager.setPage(pager.getTopCachedPage());
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * The first token is the command name and each remaining token is one argument, resolved
     * segment by segment on the dots. For open(#menu,5), the argument #menu becomes the navigator
     * widget named menu if one is found, while 5 stays the String "5". An empty string yields
     * null.
     */
    public static Command2 parseCommand(String command, Widget widget) {
        if (command.length() == 0) {
            return null;
        }
        Tokenizer tokenizer = new Tokenizer(command, "(,)");
        String name = null;
        if ((name = tokenizer.nextToken().trim()) != null) {
            Command2 command1 = new Command2(name);
            // Sized from the tokens left after the name, so each argument gets one slot.
            Object[] args = new Object[tokenizer.countTokens()];
            int index = 0;
            while (tokenizer.hasMoreTokens()) {
                Object value = null;
                String arg = tokenizer.nextToken().trim();
                // Cleared by a this segment or by any #name segment, found or not; while it stays
                // set, an argument that does not resolve falls back to its raw text.
                boolean flag = true;
                // 参数按"."分段解析：this、#名称或属性名
                Widget testWidget = null;
                Tokenizer tokenizer1 = new Tokenizer(arg, ".");

                while (tokenizer1.hasMoreTokens()) {
                    value = null;
                    String fieldName = tokenizer1.nextToken();
                    // this is accepted only as the first reference; after that it is treated as an
                    // attribute name.
                    if (testWidget == null && "this".equals(fieldName)) {
                        flag = false;
                        testWidget = widget;
                        continue;
                    }

                    if (fieldName != null && fieldName.startsWith("#")) {
                        flag = false;
                        Widget nextWidget;
                        if (testWidget == null) {
                            // A leading #name is searched from the navigator; later #names are
                            // searched inside the widget reached so far.
                            nextWidget = canvas != null ? canvas.getNavigator().findByName(fieldName.substring(1)) : null;
                        } else {
                            nextWidget = testWidget.findByName(fieldName.substring(1));
                        }

                        if (nextWidget != null) {
                            testWidget = nextWidget;
                            continue;
                        }
                    }

                    // There is nothing to resolve against, for example a plain literal such as 5,
                    // or a #name that was not found as the first segment, so the loop stops and
                    // the fallback below decides the value.
                    if (testWidget == null) {
                        break;
                    }

                    // Attribute names are matched in lower case. A Widget attribute descends
                    // further. A Command2 attribute is returned at once, in place of the command
                    // being built. Any other value, or null, ends the widget chain.
                    Object attribute = testWidget.getAttribute(fieldName.toLowerCase());
                    if (attribute != null) {
                        if (attribute instanceof Widget) {
                            testWidget = (Widget) attribute;
                            continue;
                        }

                        if (attribute instanceof Command2) {
                            return (Command2) attribute;
                        }
                    }

                    testWidget = null;
                    value = attribute;
                }

                // Examples: this.title whose attribute is the String Hi yields Hi; a bare this
                // yields the calling widget; an attribute that resolves to null after this leaves
                // null in the slot.
                if (value == null) {
                    if (flag) {
                        value = arg;
                    } else if (testWidget != null) {
                        value = testWidget;
                    }
                }

                args[index++] = value;
            }

            command1.setArgs(args);
            return command1;
        }
        return null;
    }

    //本地化字符串处理
    private static boolean initStrings() {
        // strings gets an empty table before loading, so the null check in loadStringsFrom does
        // not call back here. A missing message file still leaves an empty, non-null table, and
        // formatString then returns keys unchanged.
        locale = UiManager.getLocale();
        strings = new Hashtable();
        UiManager.loadStringsFrom("/mesg.bprp");
        if (strings != null) {
            return true;
        }
        return false;
    }

    private static boolean loadStringsFrom(String path) {
        if (strings == null) {
            UiManager.initStrings();
        }

        // Relative paths are made absolute, so mesg.bprp becomes /mesg.bprp.
        if (path != null && !path.startsWith("/")) {
            path = "/".concat(path);
        }

        PropertySet set;
        try {
            // If the cached model is not a PropertySet, or loading throws, the exception is
            // printed and the current table is kept.
            if ((set = (PropertySet) ResourceCache.instance.getModel(path)) != null) {
                strings = set.getTable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (strings != null) {
            return true;
        }
        return false;
    }

    public static final void clearStrings() {
        strings = null;
    }

    public static final String getString(String key) {
        return UiManager.formatString(key, null);
    }

    private static String getLocale() {
        // The property is read once and cached; if reading it throws, locale stays null and the
        // read is tried again on the next call.
        if (locale == null) {
            try {
                locale = System.getProperty("microedition.locale");
            } catch (Exception e) {
            }
        }
        return locale;
    }

    public static final String formatString(String key, Object[] params) {
        // Any lookup miss returns the key unchanged and unformatted, so getString("title") with no
        // entry gives title.
        if (strings == null && !UiManager.initStrings()) {
            return key;
        }
        String value;
        if ((value = (String) strings.get(key)) != null) {
            return StringUtil.format(value, params);
        }
        return key;
    }

    public static void showPopup(Panel popup) {
        UiManager.getCanvas().getNavigator().notifyChild(popup);
    }

    public static void showPopupTimed(Panel popup, int timeout) {
        popup.setSelectedIndex(30000);
        UiManager.getCanvas().getNavigator().notifyChild(popup);
    }

    public static Panel loadPopup(String path, DataNode typeNode) {
        // Any parse error is logged and null is returned; the stream is closed in every case, and
        // a failure to close it is ignored.
        DataInputStream stream = new DataInputStream(ResourceCache.openResourceStream(path));

        Panel popup = null;
        try {
            try {
                popup = readPopup(stream, typeNode);
            } catch (Exception e) {
                ConsoleForm.logError("loadPopupBox " + path, e);
            }
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // if we couldn't close the stream, there isn't too much
                // we can do about it, hopefully the underlying system
                // processes are in better shape, a system programmer
                // should do a post mordem on the system
            }
        }

        return popup;
    }

    private static Panel readPopup(DataInputStream stream, DataNode typeNode) {
        Panel panel = null;
        try {
            // Header: two ints and two bytes are read and discarded before the widget count.
            int len = stream.readInt();
            len = stream.readInt();
            len = stream.readByte();
            len = stream.readByte();
            // At most 255 widgets, each a type byte followed by its own data. An unknown type
            // makes createWidget return null, readSelf then throws, and the catch below ends
            // parsing with whatever panel was bound so far.
            int count = stream.readUnsignedByte();
            for (int i = 0; i < count; ++i) {
                int type = stream.readUnsignedByte();
                Widget widget = createWidget(type);
                widget.readSelf(stream);
                // The first Panel in the stream becomes the root. Widgets read before it are
                // parsed but attached nowhere, and the root itself is registered as its own child.
                if (panel == null && widget instanceof Panel) {
                    panel = (Panel) widget;
                }
                if (panel != null) {
                    if (widget instanceof ListView) {
                        panel.accept((ListView) widget, typeNode);
                    } else {
                        //绑定完成
                        panel.registerChild(widget);
                    }
                }
            }
            if (typeNode != null) {
                typeNode.attachComponent(panel, true);
            }
            // Transition records hold an area id, an event target (-1 for the area widget itself,
            // see findChildWidget), a transition tag and then the transition's own data. load
            // reads that data before any widget is matched.
            count = stream.readUnsignedByte();
            for (int i = 0; i < count; ++i) {
                int actionArea = stream.readShort();
                int eventType = stream.readShort();
                Transition handler = createTransition(stream.readUnsignedByte());
                if (handler != null) {
                    handler.load(stream);
                }
                Widget target = findChildWidget(panel, actionArea, eventType);
                if (target != null) {
                    target.registerHandler(handler);
                }
            }
            // A trailing int is read and discarded.
            len = stream.readInt();
        } catch (Exception e) {
            ConsoleForm.logError("loadPopupBox ", e);
        }
        return panel;
    }

    public static void showWindow(Screen2 window) {
        UiManager.getCanvas().getNavigator().notifyChild(window);
    }

    public static Screen2 loadWindow(String path, DataNode typeNode) {
        // As with loadPopup, errors end up logged and null is returned, and the stream is always
        // closed.
        DataInputStream inputStream = new DataInputStream(ResourceCache.openResourceStream(path));

        Screen2 screen = null;
        try {
            try {
                screen = readWindow(inputStream, typeNode);
            } catch (Exception e) {
                ConsoleForm.logError("loadWindow " + path, e);
            }
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // if we couldn't close the stream, there isn't too much
                // we can do about it, hopefully the underlying system
                // processes are in better shape, a system programmer
                // should do a post mordem on the system
            }
        }

        return screen;
    }

    /**
     * Same record layout as readPopup, rooted at the first Screen2. Here every widget from the
     * root on, ListViews included, goes to registerElement, and ListViews are first passed to open
     * with the data node.
     */
    private static Screen2 readWindow(DataInputStream stream, DataNode typeNode) {
        Screen2 window = null;
        try {
            int len = stream.readInt();
            len = stream.readInt();
            len = stream.readByte();
            len = stream.readByte();
            int count = stream.readUnsignedByte();
            for (int i = 0; i < count; ++i) {
                int type = stream.readUnsignedByte();
                Widget widget = createWidget(type);
                widget.readSelf(stream);
                if (window == null && widget instanceof Screen2) {
                    window = (Screen2) widget;
                }
                if (window != null) {
                    if (widget instanceof ListView) {
                        window.open(((ListView) widget), typeNode);
                    }
                    //绑定完成
                    window.registerElement(widget);
                }
            }
            if (typeNode != null) {
                typeNode.attachComponent(window, true);
            }
            count = stream.readUnsignedByte();
            for (int i = 0; i < count; ++i) {
                int sourceId = stream.readShort();
                int targetId = stream.readShort();
                Transition t = createTransition(stream.readUnsignedByte());
                if (t != null) {
                    t.load(stream);
                }
                Widget widget = findChildWidget(window, sourceId, targetId);
                if (widget != null) {
                    widget.registerHandler(t);
                }
            }
            len = stream.readInt();
        } catch (Exception e) {
            ConsoleForm.logError("loadWindow ", e);
        }
        return window;
    }

    public static void showScreen(Screen screen) {
        // Closing first runs updateMenus on the outgoing page and resets focus, before the new
        // page is set.
        UiManager.closeCurrentScreen();
        UiManager.getCanvas().getNavigator().setPage(screen);
    }

    public static void closeCurrentScreen() {
        // With no current page, only the focus reset happens.
        Screen screen = UiManager.getCurrentScreen();
        if (screen != null) {
            screen.updateMenus();
        }
        Page.resetFocus();
    }

    public static Screen loadScreen(String path, DataNode typeNode) {
        // There is no catch here, but readScreen logs its own failures, so the result is still
        // null or a partly bound screen.
        DataInputStream stream = new DataInputStream(ResourceCache.openResourceStream(path));

        try {
            return readScreen(stream, typeNode);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // if we couldn't close the stream, there isn't too much
                // we can do about it, hopefully the underlying system
                // processes are in better shape, a system programmer
                // should do a post mordem on the system
            }
        }
    }

    /**
     * Same layout as readPopup, rooted at the first Screen; ListViews go to accept with the data
     * node, and every widget from the root on is passed to unlinkChild.
     */
    private static Screen readScreen(DataInputStream stream, DataNode typeNode) {
        Screen screen = null;
        try {
            int len = stream.readInt();
            len = stream.readInt();
            len = stream.readByte();
            len = stream.readByte();
            int count = stream.readUnsignedByte();
            for (int i = 0; i < count; ++i) {
                int type = stream.readUnsignedByte();
                Widget widget = createWidget(type);
                widget.readSelf(stream);
                if (screen == null && widget instanceof Screen) {
                    screen = (Screen) widget;
                }
                if (screen != null) {
                    if (widget instanceof ListView) {
                        screen.accept(((ListView) widget), typeNode);
                    }
                    //绑定完成
                    screen.unlinkChild(widget);
                }
            }
            if (typeNode != null) {
                typeNode.attachComponent(screen, true);
            }
            count = stream.readUnsignedByte();
            for (int i = 0; i < count; ++i) {
                int sourceId = stream.readShort();
                int targetId = stream.readShort();
                Transition handler = createTransition(stream.readUnsignedByte());
                if (handler != null) {
                    handler.load(stream);
                }
                Widget widget = findChildWidget(screen, sourceId, targetId);
                if (widget != null) {
                    widget.registerHandler(handler);
                }
            }
            len = stream.readInt();
        } catch (Exception e) {
            ConsoleForm.logError("loadScreen", e);
        }
        return screen;
    }

    /**
     * eventAction picks the widget: the root if it equals root.numericId, otherwise the root's
     * child registered under that id. An eventTarget of -1 returns that widget, and any other
     * value is searched below it with findById. Example: for a root with id 5, (5,-1) gives the
     * root and (7,12) gives descendant 12 of child 7. If the child lookup yields null, -1 returns
     * null and any other target throws NullPointerException, which the calling reader catches.
     */
    private static Widget findChildWidget(Widget root, int eventAction, int eventTarget) {
        if (eventAction != root.numericId) {
            if (root instanceof Screen) {
                root = ((Screen) root).getItem(new Integer(eventAction));
            } else if (root instanceof Panel) {
                root = ((Panel) root).getChild(new Integer(eventAction));
            } else if (root instanceof Screen2) {
                root = ((Screen2) root).get(new Integer(eventAction));
            }
        }
        if (eventTarget == -1) {
            return root;
        }
        return root.findById(eventTarget);
    }

    // 创建Widget
    public static Widget createWidget(int tagId) {
        // Tags 13 and 14 share Decoration, which receives the tag; every other tag indexes
        // WidgetTags.tagClasses by reflection. An out-of-range tag or a failed instantiation is
        // logged and gives null.
        try {
            Widget widget;
            switch (tagId) {
                case 13:
                case 14:
                    widget = new Decoration(tagId);
                    break;
                default:
                    widget = (Widget) WidgetTags.tagClasses[tagId].newInstance();
            }
            return widget;
        } catch (Exception e) {
            ConsoleForm.logError("无法识别的WidgetTag " + tagId, e);
        }
        return null;
    }

    public static Transition createTransition(int tagId) {
        try {
            // The tag is an index into Transition.transitionClasses; outside 0 to 4, or when
            // instantiation fails, the error is logged and null is returned.
            return (Transition) Transition.transitionClasses[tagId].newInstance();
        } catch (Exception e) {
            ConsoleForm.logError("无法识别的TransitionTag " + tagId, e);
        }
        return null;
    }

    public static void loadControls(String path) {
        DataInputStream stream = new DataInputStream(ResourceCache.openResourceStream(path));

        try {
            // A header of one int and two bytes is discarded; templates come before widgets
            // because that is their order in the stream.
            int length = stream.readInt();
            length = stream.readByte();
            length = stream.readByte();
            readTemplates(stream);
            readWidgets(stream);
        } catch (Exception e) {
            ConsoleForm.logError("加载控件异常", e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // if we couldn't close the stream, there isn't too much
                // we can do about it, hopefully the underlying system
                // processes are in better shape, a system programmer
                // should do a post mordem on the system
            }
        }
    }

    private static void readTemplates(DataInputStream stream) throws IOException {
        // A short-counted table of image base names, referenced by index from each template below.
        String[] names = new String[stream.readShort()];
        for (int i = 0; i < names.length; ++i) {
            names[i] = stream.readUTF();
        }
        int imageCount = stream.readShort();
        for (int i = 0; i < imageCount; ++i) {
            TiledImageWidget t = new TiledImageWidget();
            t.readTree(stream);
            int imageNameIndex = stream.readShort();
            // Example: index 2 with names[2] = btn gives the resource name btn.cpng; an index past
            // the end of the table throws, and loadControls logs it.
            t.setResourceName(names[imageNameIndex] + ".cpng");
            Widget t1 = t;
            images.put(new Integer(t1.numericId), t1);
        }
    }

    private static void readWidgets(DataInputStream stream) {
        try {
            // Catches its own errors, so widgets registered before a failure stay in both tables.
            int len = stream.readShort();
            for (int i = 0; i < len; ++i) {
                int type = stream.readUnsignedByte();
                Widget widget = createWidget(type);
                widget.readTree(stream);
                Widget loaded = widget;
                widgetsByTag.put(new Integer(loaded.numericId), loaded);
                if (loaded.name != null) {
                    widgetsByName.put(loaded.name, loaded);
                }
            }
        } catch (Exception e) {
            ConsoleForm.logError("加载控件异常", e);
        }
    }

    public static TiledImageWidget getImage(int imageId) {
        return (TiledImageWidget) images.get(new Integer(imageId));
    }

    public static Widget getWidget(int tagId) {
        return (Widget) widgetsByTag.get(new Integer(tagId));
    }

    public static Widget getNamedWidget(String name) {
        return (Widget) widgetsByName.get(name);
    }

    public static Panel getCurrentPopup() {
        return getCurrentScreen().findPanel();
    }

    public static Widget findWidgetInScreen(String name) {
        // Same navigator-wide name search that parseCommand uses for a leading #name.
        return UiManager.getCanvas().getNavigator().findByName(name);
    }
}
