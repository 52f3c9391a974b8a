/*
 * MIDlet entry point that holds the game's global state: the settings PropertySet, the three
 * Connection2 objects for the login, resource and game servers, and values read from application
 * properties. startApp does its work once, since it returns early when settings is already loaded.
 * It loads settings from the RMS record or the bundled default, reads the properties, starts
 * UiManager with a canvas, and adds itself and every controller to the command HandlerChain before
 * entering the account flow. initGame later registers the same controller list on the game
 * connection. Static helpers wrap UiManager to load and show screens, windows, popups, alerts,
 * toasts and a number-input box.
 */
package com.ea.product;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AccountController;
import unnamed.ActionWidget;
import unnamed.AuctionController;
import unnamed.BattleController;
import unnamed.ChatController;
import unnamed.CommandHandler;
import unnamed.Connection2;
import unnamed.ConsoleForm;
import unnamed.DataNode;
import unnamed.EaCanvas;
import unnamed.GameCommandHandler;
import unnamed.GuideActionHandler;
import unnamed.HandlerChain;
import unnamed.HttpClient;
import unnamed.MailController;
import unnamed.MapController;
import unnamed.NetUtil;
import unnamed.Panel;
import unnamed.PetController;
import unnamed.PetPanel;
import unnamed.PropertySet;
import unnamed.ResourceCache;
import unnamed.SdkBridge;
import unnamed.Screen2;
import unnamed.Screen;
import unnamed.SkillPanel;
import unnamed.TaskBridge;
import unnamed.UiManager;
import unnamed.Widget;
import unnamed.XmlTextBank;

// 游戏的 MIDlet, 程序从这里启动
public class MainMIDlet extends MIDlet implements CommandListener2 {
    /**
     * Set by the constructor; isDirectMode, isPartnerBuild, getPhoneNumber, openUrl and
     * getCurrentDisplay dereference it, so they work only after the MIDlet has been constructed.
     */
    private static MainMIDlet instance;
    // 设置 (uname, upass, netset, fluxset...): 保存在 rms 的 settings.bprp, 第一次用 jar 中的默认值
    public static PropertySet settings;

    // 登录、资源、游戏服务器的连接
    public static Connection2 loginConnection = new Connection2("登录服务器");
    public static Connection2 resourceConnection = new Connection2("资源服务器");
    public static Connection2 connection = new Connection2("游戏服务器");
    // 资源服务器地址 (服务器推送 resurl)，空串表示与登录服务器相同
    public static String resourceUrl = "";
    // 转发器地址 (服务器推送 pxyurl)
    public static String proxyUrl;

    // 版本、渠道等, 取自 jad 的属性 (MIDlet-Version, Channel, Series, Official-Url, Wap-Host, Promo-Text)
    public static String version = "";
    public static String channel = "";
    public static String series = "";
    public static String userAgent = "";
    public static String officialUrl = "";
    public static String wapHost = "";
    public static String promoText = "";
    public static String testFlag = "0";
    // 已下载资源的版本 (设置 rver)
    public static String resourceVersion = "";

    /**
     * Publishes this instance here and to NetUtil.midlet before the platform calls startApp.
     */
    public MainMIDlet() {
        instance = this;
        NetUtil.midlet = this;
    }

    // 连接登录或资源服务器，地址变了才重新连接
    public static void connect(Connection2 c) {
        // The Login-Server setting is read on every call. The resource connection uses resourceUrl
        // instead once the server has pushed a non-empty one; while resourceUrl is "", it goes to
        // the login server as well.
        String login = NetUtil.getSetting("Login-Server", null);
        c.connect(c == resourceConnection && resourceUrl.length() > 0 ? resourceUrl : login, connectType());
    }

    // 连接选中分区的游戏服务器 (分区记录的 adss)，带上登录得到的用户号
    public static void attachConnection(Connection2 c) {
        c.setUserId(AccountController.instance.userId);
        // The game server address comes from AccountController.instance.version, and the user id
        // is set before connecting.
        c.connect(AccountController.instance.version, connectType());
    }

    // 连接方式: 设置 netset 在 cmbl 表中的 contype (0 HTTP 直连, 1 HTTP 经转发器, 2 socket)
    private static int connectType() {
        // netset is read on each call, so a changed network setting takes effect on the next
        // connect.
        return XmlTextBank.getConnectType(settings.getString("netset"));
    }

    /**
     * Pushes the current proxyUrl to HttpClient as the relay host; call it after proxyUrl changes.
     */
    public void updateProxy() {
        HttpClient.setRelayHost(proxyUrl);
    }

    // ---- 界面: 界面 (Screen) 换到导航上, 窗口 (Screen2) 和弹出框 (Panel) 显示在当前界面之上 ----

    // 读入并显示界面
    public static Screen showScreen(String name, DataNode data) {
        Screen screen = UiManager.loadScreen(name, data);
        show(screen);
        return screen;
    }

    // 读入并显示窗口
    public static Screen2 openWindow(String name, DataNode data) {
        Screen2 window = UiManager.loadWindow(name, data);
        show(window);
        return window;
    }

    // 读入并显示弹出框
    public static Panel openPanel(String name, DataNode data) {
        Panel panel = UiManager.loadPopup(name, data);
        show(panel);
        return panel;
    }

    /**
     * A Screen replaces the navigator page through UiManager.showScreen. Windows and popups go to
     * the navigator's notifyChild, and a null widget is ignored.
     */
    public static void show(Widget widget) {
        if (widget instanceof Screen) {
            UiManager.showScreen((Screen) widget);
        } else if (widget != null) {
            if (widget instanceof Panel) {
                widget.removeFromParent(); // 已显示的弹出框 (Npc 打开后再 show) 移到最上面, 不重复挂上
            }
            UiManager.getNavigator().notifyChild(widget);
        }
    }

    // 在当前界面 (含其上的窗口和弹出框) 中按名字找
    public static Widget findScreen(String name) {
        Screen page = UiManager.getCurrentScreen();
        // Returns null when there is no current screen; otherwise it returns whatever findByName
        // gives on that screen.
        return page == null ? null : page.findByName(name);
    }

    // 关掉最上面的弹出框
    public static void closePopup() {
        Panel panel = UiManager.getCurrentPopup();
        if (panel != null) {
            panel.removeFromParent();
        }
    }

    // 回到只有主菜单的状态
    public static void clearScreens() {
        UiManager.getNavigator().setPage(null);
    }

    // 提示框 "alert" / 小提示框 "salert": 文字 text, 按钮 bt0..bt2 (文字 lb0..lb2, 确定键执行对应命令)
    public static Panel showAlert(String message, String[] labels, String[] actions) {
        return showAlert("alert", message, labels, actions);
    }

    public static Panel showSmallAlert(String message, String[] labels, String[] actions) {
        return showAlert("salert", message, labels, actions);
    }

    /**
     * The actions array must be at least as long as labels, because each visible button reads
     * actions at the same index. Labels past the third are still written as lb3, lb4 and so on,
     * but they get no button.
     */
    private static Panel showAlert(String name, String message, String[] labels, String[] actions) {
        DataNode data = new DataNode();
        data.setValue("text", message);
        for (int i = 0; i < labels.length; ++i) {
            data.setValue("lb" + i, labels[i]);
        }
        Panel panel = UiManager.loadPopup(name, data);
        // Only bt0 to bt2 are looked up, and a button is shown only when it has a label. For
        // example, two labels show bt0 and bt1 and hide bt2.
        for (int i = 0; i < 3; ++i) {
            Widget button = panel.findByName("bt" + i);
            if (button != null) {
                button.setVisible(i < labels.length);
                if (i < labels.length) {
                    ((ActionWidget) button).setActionName(actions[i]); // 按下后提示框关掉 (ActionWidget.runScript)
                }
            }
        }
        show(panel);
        return panel;
    }

    public static void showMessage(String message) {
        showAlert(message, new String[]{"返回"}, new String[]{"close"});
    }

    // 几毫秒后自己消失的提示, 可提前 removeFromParent 关掉 (SdkBridge 的等待提示)
    public static Panel showMessage(String message, int ms) {
        DataNode data = new DataNode();
        data.setValue("text", message);
        Panel panel = UiManager.loadPopup("toast", data);
        // The duration in milliseconds is handed to the toast panel through setSelectedIndex.
        panel.setSelectedIndex(ms);
        show(panel);
        return panel;
    }

    // 几秒后自己消失的提示 "toast"
    public static void showToast(String message, int ms) {
        showMessage(message, ms);
    }

    public static void showToast(String message) {
        showToast(message, 2000);
    }

    // 数字输入框 "ninp": 绑定 inputTag (谁要的数), num, title; 确定键发 onac, 命令 nmadd/nmsub 加减
    private static int inputMax;
    /**
     * inputMax and inputTarget are shared by every number box, so opening a new one overwrites
     * both and only the latest box keeps its limit and target.
     */
    private static Widget inputTarget;

    public static Panel showNumberInput(String tag, int value, int max, Widget target, String title) {
        DataNode data = new DataNode();
        data.setValue("inputTag", tag);
        data.setValue("num", String.valueOf(value));
        data.setValue("title", title == null ? "" : title);
        inputMax = max;
        inputTarget = target;
        return openPanel("ninp", data);
    }

    public static int getInputNumber() {
        Panel panel = UiManager.getCurrentPopup();
        // Reads num from the top popup's binding, so the number box must be the current popup.
        // With no popup the result is 0, and a non-numeric num throws NumberFormatException.
        return panel == null ? 0 : Integer.parseInt(panel.getBinding().getString("num"));
    }

    // 输入的数要填到的控件, 没有时为 null
    public static Widget getInputTarget() {
        return inputTarget;
    }

    public static boolean handleInputCommand(Object command, Object[] args) {
        // nmadd gives +1 and nmsub gives -1; any other command returns false to report that it was
        // not handled here.
        int step = "nmadd".equals(command) ? 1 : "nmsub".equals(command) ? -1 : 0;
        if (step == 0) {
            return false;
        }
        int num = getInputNumber() + step;
        // Out-of-range steps are dropped but still reported as handled. With max 5 and num 5,
        // nmadd leaves 5; with num 0, nmsub leaves 0.
        if (num >= 0 && num <= inputMax) {
            UiManager.getCurrentPopup().getBinding().setValue("num", String.valueOf(num));
        }
        return true;
    }

    // 地图上的状态栏 (头像、血条) 在没有弹出框盖住时显示
    public static boolean isStatusVisible() {
        return UiManager.getCurrentPopup() == null;
    }

    // 客户端版本号: MIDlet-Version 去掉点, 如 1.0.0 为 100
    public static int getVersion() {
        // Keeps only the digits, so 1.2.10 becomes 1210; an empty or digit-free version gives 0.
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < version.length(); ++i) {
            if (Character.isDigit(version.charAt(i))) {
                digits.append(version.charAt(i));
            }
        }
        return digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
    }

    // 界面自己的命令: close 关掉最上面的弹出框
    public boolean invoke(Object command, Object[] args) {
        if ("close".equals(command)) {
            closePopup();
            return true;
        }
        return false;
    }

    private String property(String key) {
        // getAppProperty returns null for a missing attribute, and this maps it to "" so callers
        // can compare or call startsWith without null checks.
        String value = getAppProperty(key);
        return value == null ? "" : value;
    }

    // 电信渠道的版本
    public static boolean isTelecom() {
        return channel.startsWith("ct");
    }

    public static boolean isAndroid() {
        // Case-insensitive substring match on microedition.platform; a missing property counts as
        // not Android.
        String platform = System.getProperty("microedition.platform");
        return platform != null && platform.toLowerCase().indexOf("android") != -1;
    }

    // 第三方登录 (SdkBridge) 在调用的线程中进行, 否则在新线程中
    public static boolean isDirectMode() {
        return "true".equals(instance.property("Direct-Mode"));
    }

    // 合作方的版本
    public static boolean isPartnerBuild() {
        return "true".equals(instance.property("Partner-Build"));
    }

    public static String getPhoneNumber() {
        return instance.property("Phone-Number");
    }

    // 用手机浏览器打开网页
    public static void openUrl(String url) {
        try {
            // platformRequest failures are logged, not rethrown.
            instance.platformRequest(url);
        } catch (Exception e) {
            ConsoleForm.logError("openUrl", e);
        }
    }

    public static Displayable getCurrentDisplay() {
        return instance.getDisplay().getCurrent();
    }

    // 读入大文件前腾出内存
    public static void prepareLoading() {
        System.gc();
        Thread.yield();
    }

    // 资源更新后丢掉缓存中的旧资源, 以后从 rms 读新的
    public static void restartAfterUpdate() {
        ResourceCache.instance.clearModels();
        ResourceCache.instance.clearPools();
    }

    // 表格和资源读完后: 游戏的服务器消息处理器挂到连接上
    public void initGame() {
        // Runs after startApp. The same controllers that handle UI commands are registered here on
        // the game connection for server messages.
        Object[] controllers = controllers();
        for (int i = 0; i < controllers.length; ++i) {
            connection.register(controllers[i]);
        }
        // 本机没有的资源 (如地图) 向资源服务器要
        ResourceCache.instance.server = resourceConnection.createPacket((byte) 101, (byte) 2);
        for (int i = 0; i < unnamed.Player.modelPrefixes.length; i++) { // 角色部件图片的缓存组
            ResourceCache.instance.setPoolSize(unnamed.Player.modelPrefixes[i], 4);
        }
    }

    // 各模块的控制器: 处理界面命令和服务器消息
    private static Object[] controllers() {
        // A new array is built on each call. startApp casts every entry to CommandHandler and
        // initGame registers every entry on the game connection, so each entry must serve both
        // roles.
        return new Object[]{SdkBridge.getInstance(), AccountController.getInstance(), GameCommandHandler.getInstance(), BattleController.getInstance(),
                TaskBridge.getInstance(), PetController.getInstance(), PetPanel.getInstance(), SkillPanel.getInstance(),
                ChatController.getInstance(), MailController.getInstance(), AuctionController.getInstance(),
                GuideActionHandler.getInstance(), MapController.getInstance()};
    }

    public static MainMIDlet getInstance() {
        return instance;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    // 退出程序
    public void exit() {
        // destroyApp does nothing here; notifyDestroyed tells the platform the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }

    // 把设置写入 rms
    public static void saveSettings() {
        // Serialises the whole settings set into the settings.bprp record. Settings changed in
        // memory but not saved here are not read back on the next start.
        ResourceCache.instance.saveRmsRecord("settings.bprp", settings.toBytes());
    }

    protected void startApp() {
        // startApp is also called again when the app resumes from pause. Loaded settings show that
        // start-up already happened, so it is skipped.
        if (settings != null) {
            return;
        }
        InputStream saved = ResourceCache.openStoredResource("settings.bprp");
        // A stored RMS record takes priority over the default settings.bprp model from the jar.
        settings = saved != null ? new PropertySet(saved, true) : (PropertySet) ResourceCache.instance.getModel("settings.bprp");
        ResourceCache.instance.setPoolSize("mt_", 4);
        ResourceCache.instance.setPoolSize("fx_", 4);
        version = property("MIDlet-Version");
        channel = property("Channel");
        series = property("Series");
        officialUrl = property("Official-Url");
        wapHost = property("Wap-Host");
        promoText = property("Promo-Text");
        // System.getProperty returns null when the property is undefined, so unlike the fields
        // above, userAgent can be null.
        userAgent = System.getProperty("microedition.platform");
        // rver defaults to empty when no resource version has been saved.
        resourceVersion = settings.getString("rver", "");
        // 建立画布, 界面从这里开始显示; 界面命令交给各控制器
        UiManager.init(getDisplay(), new EaCanvas(this));
        // This MIDlet is added to the chain first, ahead of the controllers.
        HandlerChain commands = UiManager.getCommandHandler();
        commands.addHandler(this);
        Object[] controllers = controllers();
        for (int i = 0; i < controllers.length; ++i) {
            commands.addHandler((CommandHandler) controllers[i]);
        }
        // The account flow starts only after every command handler is registered.
        AccountController.getInstance().enter();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
