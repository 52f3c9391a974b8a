/*
 * Runs the client's account flow: the splash, the loading screen, the main menu, login,
 * registration, password change and settings screens, and the server replies that go with them.
 * Start-up is a chain of timed events. enter shows the splash, which posts 257. reset(257) opens
 * the loading screen, which posts 513 and starts run on a new thread. tick(513) moves the bar
 * until run has set 100, and reset(513) builds the main menu. UI commands arrive as strings in
 * invoke, server packets arrive in tryHandle and tryHandleDefault, and both share the static
 * credentials. Alerts hold extra payload bytes in pendingSendData until a matching sendpt command
 * sends them. A set of paging and widget helpers for list screens shares pageIndex, pageCount and
 * pageSize.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * One instance serves as UI command handler, packet handler, timed task and loading thread, and
 * all of these roles read the same fields.
 */
public final class AccountController implements com.ea.product.CommandListener2, Task, ModuleNames, PacketHandler, CommandHandler, Runnable {
    /**
     * Read once, when the class is initialised, from MainMIDlet.connection. It is the game
     * connection used by sendpt (when the connection type is not 1) and by spinput.
     */
    private static Connection2 connection = MainMIDlet.connection;
    /**
     * Set by getInstance. goMainMenu and the 253 reply use it directly, so getInstance must have
     * run before either is reached.
     */
    public static AccountController instance = null;
    public int mode = 1;
    public String text = "";
    /**
     * Shared by the tick thread and the run thread. Ticks add one at a time up to 99, run raises
     * it to fixed floors, and only run sets 100. So tick(513) can only report completion after
     * loading has finished.
     */
    private int loadProgress = 10;
    /**
     * Replaced by the user id in the 259 and 260 login and registration replies, then passed to
     * the login connection.
     */
    public int userId = 10001;
    /**
     * Filled by handleBattle while the battle screen is showing, so that alert packets are not
     * shown over it.
     */
    public Vector pendingPackets = new Vector();
    /**
     * Both are loaded from settings when the setg screen opens, and the chnet and chflux commands
     * flip them. They are null until setg has been shown, but those commands only run while setg
     * is on the screen stack.
     */
    private String netSetting;
    private String fluxSetting;
    /**
     * Comes from packet 249 and is used as the title of the menu that tick(769) opens.
     */
    private String channelTag;
    // extra data that arrived with an alert, keyed by its "sendpt(...)" command
    private Hashtable pendingSendData = new Hashtable();
    /**
     * Static, so they outlive screen changes. They are set by lgon, regt, sendLogin, run (from
     * saved settings) and reply 264, and cleared by the -5/259 registration error.
     * hasNoCredentials reads them to choose the main menu buttons.
     */
    private static String userName = "";
    private static String password = "";
    /**
     * No code here assigns these. They are sent as the last two strings of the register and login
     * packets.
     */
    private static String loginParam = "";
    private static String loginSuffix = "";
    /**
     * Set by reply 259 so that the next area list (261) shows the registration welcome message
     * once; then it is cleared.
     */
    private boolean showRegResult = false;
    public String version;
    /**
     * 0 means no update is running. 1 means the auup progress panel is open, and in that case
     * reply 25857 drives the panel and restarts the client when it is done.
     */
    private byte updateMode;
    /**
     * Paging is 1-based. pageIndex is the current page, pageCount is the total set by
     * formatPageInfo, and pageSize is the per-page count used to compute offsets.
     */
    int pageIndex;
    int pageCount;
    private int pageSize;
    /**
     * Compared by identity only, in isOtherThanFocus and isFocusItem. This class only ever resets
     * it to null.
     */
    private DataNode focusItem;

    /**
     * Lazy singleton with no locking; the first caller creates the instance.
     */
    public static AccountController getInstance() {
        if (instance == null) {
            instance = new AccountController();
        }
        return instance;
    }

    /**
     * The isTelecom result is not used. The visible effect is the splash screen and the 257 event
     * it schedules.
     */
    public final void enter() {
        MainMIDlet.isTelecom();
        showSplash();
    }

    /**
     * Dispatches a UI command string with its arguments, which arrive as strings or widgets. It
     * returns true when the command was handled; a false return covers both unknown commands and
     * validation failures.
     */
    public final boolean invoke(Object command, Object[] args) {
        // Opens the update page with the channel, the series and "apk" or "jad" depending on the
        // platform, then exits the app. It returns false both on success and on error.
        if ("upclient".equals(command)) {
            try {
                MainMIDlet.openUrl("http://d.gameportal.example:3010/wap/modify.jsp?svid=150&cnl=" + MainMIDlet.channel + "&series=" + MainMIDlet.series + "&j=" + (MainMIDlet.isAndroid() ? "apk" : "jad"));
                MainMIDlet.getInstance().exit();
                return false;
            } catch (Exception e) {
                return false;
            }
        } else if ("sendpt".equals(command)) {
            byte connectionType = Byte.parseByte(args[1].toString());
            Packet packet = connectionType == 1 ? MainMIDlet.loginConnection.createPacket(connectionType, Byte.parseByte(args[2].toString())) : connection.createPacket(connectionType, Byte.parseByte(args[2].toString()));
            packet.type = Byte.parseByte(args[0].toString());

            byte[] data;
            try {
                // Rebuilds the alert action text exactly as handleAlert stored it. For example,
                // args "3","1","5" give the key "sendpt(3,1,5)", which matches a button action
                // written without spaces. The payload is written once and then removed, so a
                // second press sends the packet without it.
                String key = "sendpt(".concat(args[0].toString()).concat(",").concat(args[1].toString()).concat(",").concat(args[2].toString()).concat(")");
                if ((data = (byte[]) this.pendingSendData.get(key)) != null && data.length > 0) {
                    packet.bundle.writer.write(data);
                    this.pendingSendData.remove(key);
                }
            } catch (Exception e) {
                // A failure while attaching the payload is only logged; the packet is still sent.
                ConsoleForm.logError("sendpt", e);
            }

            packet.send();
            return true;
        } else if ("jwap".equals(command)) {
            MainMIDlet.openUrl("http://".concat(String.valueOf(String.valueOf(MainMIDlet.wapHost))));
            MainMIDlet.getInstance().exit();
            return true;
        } else if ("offc".equals(command)) {
            if (MainMIDlet.officialUrl.indexOf("?") != -1) {
                MainMIDlet.openUrl("http://".concat(String.valueOf(String.valueOf(MainMIDlet.officialUrl))));
            } else {
                StringBuffer url;
                (url = new StringBuffer()).append("http://").append(MainMIDlet.officialUrl).append("").append("?cnl=").append(MainMIDlet.channel);
                MainMIDlet.openUrl(url.toString());
            }

            return true;
        } else if ("offcpas".equals(command)) {
            MainMIDlet.openUrl("http://user.gamecenter.example/PassModify.Aspx");
            return true;
        } else if ("sinput".equals(command)) {
            // args are the default text, the hint, the max length, the connection type and the
            // packet type; the last three are numeric strings.
            String defaultText = (String) args[0];
            String hint = (String) args[1];
            int maxLength = Integer.parseInt((String) args[2]);
            int connectionType = Integer.parseInt((String) args[3]);
            int packetType = Integer.parseInt((String) args[4]);
            InputField input;
            (input = new InputField()).setDefaultText(defaultText);
            input.setMaxLength(maxLength);
            input.setHint(hint);
            // Builds the submit command, for example "spinput(this,2,9)". spinput casts its first
            // argument to InputField, so "this" must resolve to the input field itself.
            StringBuffer submit;
            (submit = new StringBuffer())
                    .append("spinput(this,")
                    .append(connectionType)
                    .append(",")
                    .append(packetType)
                    .append(")");
            input.setOnSubmit(submit.toString());
            input.activate();
            return true;
        } else if ("spinput".equals(command)) {
            InputField input = (InputField) args[0];
            int connectionType = Integer.parseInt((String) args[1]);
            int packetType = Integer.parseInt((String) args[2]);
            String value = input.getText();
            if ("".equals(value)) {
                return false;
            } else {
                connection.createPacket((byte) connectionType, (byte) packetType).writeString(value).send();
                return true;
            }
        } else if ("go".equals(command)) {
            String screen = (String) args[0];
            // Every screen other than the two main menus is pushed with a freshly built binding;
            // the main menus rebuild the screen stack instead.
            if (!"main".equals(screen) && !"mainuc".equals(screen)) {
                DataNode attributes;
                // Prefills the login form with the stored credentials; null becomes "".
                if ("lgon".equals(screen) || "lgonuc".equals(screen)) {
                    attributes = new DataNode();
                    attributes.setValue("acct", userName == null ? "" : userName);
                    attributes.setValue("pswd", password == null ? "" : password);
                    MainMIDlet.showScreen(screen, attributes);
                    return true;
                } else if ("abut".equals(screen)) {
                    attributes = new DataNode();
                    // Picks the telecom about-text variant or the standard one, with the client
                    // version filled in.
                    attributes.setValue("_about", MainMIDlet.isTelecom() ? UiManager.formatString("about_msg_ct", new String[]{MainMIDlet.version}) : UiManager.formatString("about_msg", new String[]{MainMIDlet.version}));
                    MainMIDlet.showScreen("abut", attributes);
                    return true;
                } else if ("help".equals(screen)) {
                    (attributes = new DataNode()).setValue("_help", UiManager.getString("help_msg"));
                    MainMIDlet.showScreen("help", attributes);
                    return true;
                } else if ("exit".equals(screen)) {
                    attributes = new DataNode();
                    StringBuffer message = new StringBuffer();
                    // Chooses among three exit messages; the telecom variant and the default both
                    // add the promo text after a line break.
                    if (MainMIDlet.isPartnerBuild()) {
                        message.append("更多精彩尽在仙侠传说");
                    } else if (MainMIDlet.isTelecom()) {
                        message.append("是否退出游戏?").append("<br/>").append(MainMIDlet.promoText);
                    } else {
                        message.append("更多精彩尽在星游网").append("<br/>").append(MainMIDlet.promoText);
                    }

                    attributes.setValue("_exit", message.toString());
                    MainMIDlet.showScreen("exit", attributes);
                    return true;
                } else if ("setg".equals(screen)) {
                    attributes = new DataNode();
                    this.netSetting = MainMIDlet.settings.getString("netset");
                    this.fluxSetting = MainMIDlet.settings.getString("fluxset");
                    // The network combo shows "wap" only when the saved value's combo text is
                    // "cmwap"; any other value shows "net".
                    attributes.setValue("netset", XmlTextBank.getComboText(this.netSetting).equals("cmwap") ? "wap" : "net");
                    attributes.setValue("fluxset", XmlTextBank.getComboText(this.fluxSetting));
                    MainMIDlet.showScreen("setg", attributes);
                    return true;
                } else if ("xgmm".equals(screen) || "xgmmuc".equals(screen)) {
                    MainMIDlet.showScreen(screen, (DataNode) null);
                    return true;
                } else if (!"regt".equals(screen) && !"regtuc".equals(screen)) {
                    if ("rsld".equals(screen)) {
                        this.showRelogin();
                        return true;
                    }
                    return false;
                } else {
                    attributes = new DataNode();
                    MainMIDlet.showScreen(screen, attributes);
                    return true;
                }
            } else {
                // The main menu clears the screen stack, so back navigation cannot return to the
                // login or settings screens. The screen is loaded directly rather than through
                // showScreen.
                MainMIDlet.clearScreens();
                Widget mainScreen = UiManager.loadScreen(screen, new DataNode());
                Label versionLabel;
                if ((versionLabel = (Label) mainScreen.findByName("_ver")) != null) {
                    versionLabel.setText(new StringBuffer().append("V").append(MainMIDlet.version).toString());
                }

                String[] shown;
                String[] hidden;
                // With no saved credentials, quick-register and register are shown and quick-login
                // is hidden; once both a name and a password exist, the choice is reversed.
                if (hasNoCredentials()) {
                    shown = new String[]{"qregt", "regr"};
                    hidden = new String[]{"quik"};
                } else {
                    shown = new String[]{"quik"};
                    hidden = new String[]{"qregt", "regr"};
                }

                applyEnabled(mainScreen, shown, hidden);
                MainMIDlet.show(mainScreen);
                return true;
            }
        } else if ("quik".equals(command)) {
            // Connects first, because sendLogin writes straight to the login connection. The
            // stored credentials are used as they are; the quik button is only visible when both
            // are present.
            MainMIDlet.connect(MainMIDlet.loginConnection);
            this.sendLogin(userName, password);
            return true;
        } else if ("lgon".equals(command)) {
            // The account is checked before the password, so at most one "please enter" message
            // appears. Credentials are stored before connecting so later replies can save them.
            if (args[0] != null && !"".equals(args[0].toString())) {
                if (args[1] != null && !"".equals(args[1].toString())) {
                    userName = (String) args[0];
                    password = (String) args[1];
                    MainMIDlet.connect(MainMIDlet.loginConnection);
                    this.sendLogin(userName, password);
                    return true;
                } else {
                    MainMIDlet.showMessage(UiManager.formatString("input_mes", new String[]{"密码"}));
                    return false;
                }
            } else {
                MainMIDlet.showMessage(UiManager.formatString("input_mes", new String[]{"uc_id"}));
                return false;
            }
        } else if ("wjmm".equals(command)) {
            DataNode attributes;
            (attributes = new DataNode()).setValue("desc", UiManager.getString("wjmm_mes_uc"));
            MainMIDlet.showScreen("xgmmuc", attributes);
            return true;
        } else if ("etpd".equals(command)) {
            // Checks the three fields in the order they are sent. Command 1/6 then carries them on
            // the login connection.
            if (args[0] != null && !"".equals(args[0].toString())) {
                if (args[1] != null && !"".equals(args[1].toString())) {
                    if (args[2] != null && !"".equals(args[2].toString())) {
                        MainMIDlet.connect(MainMIDlet.loginConnection);
                        MainMIDlet.loginConnection.createPacket((byte) 1, (byte) 6).writeString(args[0].toString()).writeString(args[1].toString()).writeString(args[2].toString()).send();
                        return true;
                    } else {
                        MainMIDlet.showMessage(UiManager.formatString("input_mes", new String[]{"新密码"}));
                        return false;
                    }
                } else {
                    MainMIDlet.showMessage(UiManager.formatString("input_mes", new String[]{"原密码"}));
                    return false;
                }
            } else {
                MainMIDlet.showMessage(UiManager.formatString("input_mes", new String[]{"用户名"}));
                return false;
            }
        } else if ("regt".equals(command)) {
            if (args[0] != null && !"".equals(args[0].toString())) {
                if (args[1] != null && !"".equals(args[1].toString())) {
                    // Stores the credentials before sending so that reply 259 can save the
                    // password. The packet uses the same field layout as the login packet built by
                    // sendLogin, with command 3 in place of 4.
                    MainMIDlet.connect(MainMIDlet.loginConnection);
                    userName = args[0].toString();
                    password = args[1].toString();
                    MainMIDlet.loginConnection.createPacket((byte) 1, (byte) 3).writeString(userName).writeString(password).writeString(this.buildStatusQuery()).writeString(loginParam).writeString(loginSuffix).send();
                    return true;
                } else {
                    MainMIDlet.showMessage(UiManager.formatString("input_mes", new String[]{"密码"}));
                    return false;
                }
            } else {
                MainMIDlet.showMessage(UiManager.formatString("input_mes", new String[]{"用户名"}));
                return false;
            }
        } else if ("reset".equals(command)) {
            // Writes the account into the binding of an open register screen. If that screen is
            // not on the stack nothing changes, but the command still returns true.
            String account = (String) args[0];
            Widget registerScreen;
            if ((registerScreen = MainMIDlet.findScreen("regt")) != null) {
                DataNode binding = registerScreen.getBinding();
                binding.setValue("acct", account);
            }

            return true;
        } else if ("qregt".equals(command)) {
            MainMIDlet.connect(MainMIDlet.loginConnection);
            // Quick registration sends command 1/7 with no body; the server replies with 263 to
            // prefill the register form.
            MainMIDlet.loginConnection.createPacket((byte) 1, (byte) 7).send();
            return true;
        } else {
            Widget settingsScreen;
            // Every remaining command, clearrms included, only runs while the setg screen is on
            // the stack; otherwise it returns false.
            if ((settingsScreen = MainMIDlet.findScreen("setg")) != null) {
                if ("chnet".equals(command)) {
                    // Toggles between httpd and httpa. Any other saved value is kept, but it is
                    // still saved again.
                    if (this.netSetting.equals("httpd")) {
                        this.netSetting = "httpa";
                    } else if (this.netSetting.equals("httpa")) {
                        this.netSetting = "httpd";
                    }

                    settingsScreen.getBinding().setValue("netset", XmlTextBank.getComboText(this.netSetting).equals("cmwap") ? "wap" : "net");
                    MainMIDlet.settings.setString("netset", this.netSetting);
                    MainMIDlet.saveSettings();
                    return true;
                } else if ("chflux".equals(command)) {
                    if (this.fluxSetting.equals("high")) {
                        this.fluxSetting = "low";
                    } else if (this.fluxSetting.equals("low")) {
                        this.fluxSetting = "high";
                    }

                    settingsScreen.getBinding().setValue("fluxset", XmlTextBank.getComboText(this.fluxSetting));
                    MainMIDlet.settings.setString("fluxset", this.fluxSetting);
                    MainMIDlet.saveSettings();
                    return true;
                } else if ("sset".equals(command)) {
                    MainMIDlet.settings.setString("netset", this.netSetting);
                    MainMIDlet.settings.setString("fluxset", this.fluxSetting);
                    MainMIDlet.saveSettings();
                    UiManager.handleCommand(new Command2("!back"));
                    return false;
                } else {
                    if ("clearrms".equals(command)) {
                        int result;
                        // A result of -1 and a result of 9 each show their own notice. Any other
                        // result shows an alert with a single button whose action is "close".
                        if ((result = ResourceCache.deleteRmsResources()) == -1) {
                            MainMIDlet.showMessage("您缓存已经清除，可以继续游戏，请退到主菜单后进入游戏.");
                        } else if (result == 9) {
                            MainMIDlet.showMessage("您已经清除完缓存，不用再次清除，请退到主菜单后进入游戏.");
                        } else {
                            String message = UiManager.getString("检测到您手机缓存中有被破坏的文件，无法清除缓存，请您记录用户名密码后，删除客户端重新下载");
                            String[] labels = new String[]{"返回"};
                            String[] actions = new String[]{"close"};
                            MainMIDlet.showAlert(message, labels, actions);
                        }

                        return true;
                    }

                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * True when either the name or the password is null or empty. Only both being non-empty counts
     * as having credentials.
     */
    private static boolean hasNoCredentials() {
        return userName != null && !"".equals(userName) && password != null && !"".equals(password) ? false : true;
    }

    /**
     * Stores the credentials and sends command 1/4 on the login connection: name, password, status
     * query, then the two extra strings. Callers either connect first (quik, lgon) or call from
     * replies that arrived on an open connection (259, 25857).
     */
    public final void sendLogin(String name, String pass) {
        // 更新资源后 (25857) 再登录用的也是它们: SdkBridge 的令牌同样记下
        userName = name;
        password = pass;
        MainMIDlet.loginConnection.createPacket((byte) 1, (byte) 4).writeString(name).writeString(pass).writeString(this.buildStatusQuery()).writeString(loginParam).writeString(loginSuffix).send();
    }

    /**
     * 257 reports the splash as done at once. 513 advances the loading bar and returns true only
     * once run has set 100. 769 opens the repeating address-command menu.
     */
    public final boolean tick(int key) {
        switch (key) {
            case 257:
                return true;
            case 513:
                // For example, starting from 10 with run not yet past its first step, each tick
                // adds one. The bar stops at 99 until run writes 100.
                if (this.loadProgress < 99) {
                    ++this.loadProgress;
                }

                Slider slider;
                if ((slider = (Slider) UiManager.getCurrentScreen().findByName("load")) != null) {
                    slider.setRange(this.loadProgress, 100);
                }

                if (this.loadProgress >= 100) {
                    return true;
                }
                break;
            // Returns false after opening the menu, leaving the event scheduled with the period
            // set by packet 249.
            case 769:
                ActionMenu menu;
                (menu = new ActionMenu("地址命令", 2)).setOwner(MainMIDlet.getCurrentDisplay());
                menu.setMidlet((MainMIDlet) MainMIDlet.getInstance());
                menu.show(1, (String) null, false, true);
                menu.setTitle(this.channelTag);
                return false;
            default:
                break;
        }

        return false;
    }

    /**
     * Handles scheduled events. 257 follows the splash, 272 and 273 show an extra screen for three
     * seconds before the splash, and 513 builds the main menu once loading is complete.
     */
    public final void reset(int event) {
        switch (event) {
            case 257:
                this.showRelogin();
                return;
            case 258:
                this.showSplash();
                return;
            case 272:
                MainMIDlet.showScreen("cmcc2", (DataNode) null);
                WorkerThread.INC_WORKER.post(this, 273, 3000L);
                return;
            case 273:
                showSplash();
                return;
            case 513:
                try {
                    // Exceptions while building the main menu are logged under "gomain" and go no
                    // further.
                    goMainMenu();
                    String deviceId;
                    if (MainMIDlet.isAndroid() && hasNoCredentials() && (deviceId = getDeviceId()) != null) {
                        "".equals(deviceId);
                    }

                    return;
                } catch (Exception e) {
                    ConsoleForm.logError("gomain", e);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Goes through invoke so the main menu gets the same credential-based button setup as a user
     * "go" command.
     */
    private static void goMainMenu() {
        instance.invoke("go", new String[]{"mainuc"});
    }

    /**
     * Loads the control definitions while the splash is visible. The 257 event posted after two
     * seconds leads to the loading screen.
     */
    private void showSplash() {
        DataNode attributes;
        (attributes = new DataNode()).setValue("icon", ResourceCache.instance.getModel("feijoy.cpng"));
        MainMIDlet.showScreen("splg", attributes);
        UiManager.loadControls("control.cntl");
        MainMIDlet.isAndroid();
        WorkerThread.INC_WORKER.post(this, 257, 2000L);
    }

    /**
     * loadProgress is not reset here, so showing rsld a second time starts the bar where it
     * stopped. The 513 event and the new loading thread start together.
     */
    private void showRelogin() {
        DataNode attributes;
        (attributes = new DataNode()).setValue("shur", "".equals(MainMIDlet.promoText) ? "" : MainMIDlet.promoText);
        MainMIDlet.showScreen("rsld", attributes);
        WorkerThread.INC_WORKER.post(this, 513);
        (new Thread(this)).start();
    }

    /**
     * Loads the packs, text tables and game state in order. Each step raises loadProgress to a
     * floor without lowering it, so ticks that got ahead are kept. For example, a bar at 30 stays
     * at 30 after the 25 step and then jumps to 35.
     */
    public final void run() {
        MainMIDlet.prepareLoading();
        this.loadProgress = this.loadProgress < 20 ? 20 : this.loadProgress;
        GameObject.setResources(ResourceCache.instance.loadPack("mdata.pack"));
        this.loadProgress = this.loadProgress < 25 ? 25 : this.loadProgress;
        ResourceCache.instance.loadPack("ui.pack");
        this.loadProgress = this.loadProgress < 35 ? 35 : this.loadProgress;
        this.loadProgress = this.loadProgress < 40 ? 40 : this.loadProgress;
        this.loadProgress = this.loadProgress < 55 ? 55 : this.loadProgress;
        ResourceCache.instance.loadPack("face.pack");
        this.loadProgress = this.loadProgress < 75 ? 75 : this.loadProgress;
        XmlTextBank.initTables();
        this.loadProgress = this.loadProgress < 80 ? 80 : this.loadProgress;
        ((MainMIDlet) MainMIDlet.getInstance()).initGame();
        this.loadProgress = this.loadProgress < 90 ? 90 : this.loadProgress;
        MainMIDlet.prepareLoading();
        // The saved credentials are read before progress is set to 100, so the main menu built on
        // completion already sees them in hasNoCredentials.
        userName = MainMIDlet.settings.getString("uname", "");
        password = MainMIDlet.settings.getString("upass", "");
        this.loadProgress = 100;
    }

    /**
     * Handles server replies by command number. It returns true when the packet was consumed; at
     * the end, unknown commands on channel 1 are still consumed.
     */
    public final boolean tryHandle(Packet packet) {
        switch (packet.getCommand()) {
            case 247: {
                // The string is read and discarded.
                packet.readString();
                return true;
            }
            case 248: {
                // The first string is skipped and the second is shown as a toast for three
                // seconds.
                packet.readString();
                MainMIDlet.showToast(packet.readString(), 3000);
                return true;
            }
            case 249: {
                // Reads the start delay, the period and the channel tag. The 769 menu event is
                // scheduled to repeat unless the canvas state is non-null and the tag contains
                // "i139".
                int startDelay = packet.readInt();
                int period = packet.readInt();
                this.channelTag = packet.readString();
                UiManager.getCanvas();
                if (EaCanvas.getCanvasState() == null || this.channelTag.indexOf("i139") == -1) {
                    WorkerThread.INC_WORKER.post(this, 769, period, period, startDelay);
                }

                return true;
            }
            case 250: {
                String config = packet.readString();
                // The body is "key=value" pairs joined by '|', for example "pxyurl=a|pxyup=y".
                // Each entry must contain '=' because the value is read at index 1.
                String[] entries = StringUtil.split(config, '|');

                for (int i = 0; i < entries.length; ++i) {
                    String[] pair = StringUtil.split(entries[i], '=');
                    if ("pxyurl".equals(pair[0])) {
                        MainMIDlet.proxyUrl = pair[1];
                    } else if ("resurl".equals(pair[0])) {
                        // Reconnects the resource connection only when the URL actually changed.
                        if (!MainMIDlet.resourceUrl.equals(pair[1])) {
                            MainMIDlet.resourceUrl = pair[1];
                            MainMIDlet.connect(MainMIDlet.resourceConnection);
                        }
                    } else if (!"logurl".equals(pair[0]) && "pxyup".equals(pair[0]) && "y".equals(pair[1])) {
                        ((MainMIDlet) MainMIDlet.getInstance()).updateProxy();
                    }
                }

                return true;
            }
            // While the battle screen is showing, the alert is queued in pendingPackets instead of
            // being shown.
            case 251:
                if (this.handleBattle(packet)) {
                    return true;
                }

                this.handleAlert(packet);
                return true;
            case 252:
                MainMIDlet.getInstance().exit();
                return true;
            case 253: {
                // Tears down the game state and returns to the main menu; a non-empty message is
                // shown on top.
                String message = packet.readString();
                instance.exitToMainMenu();
                if (!"".equals(message)) {
                    MainMIDlet.showMessage(message);
                }

                return true;
            }
            case 254: {
                String commandText = packet.readString();
                // The server sends a UI command as text, which is parsed without a widget context
                // and run as if the user had issued it.
                UiManager.handleCommand(UiManager.parseCommand(commandText, (Widget) null));
                return true;
            }
            case 259: {
                // Registration succeeded. The id, result byte and name are read, and the id, name
                // and the password from the regt command are saved. A result of 2 logs in at once;
                // any other result goes through sendUpdateRequest.
                this.userId = packet.readInt();
                byte result = packet.readByte();
                userName = packet.readString();
                this.showRegResult = true;
                MainMIDlet.loginConnection.setUserId(this.userId);
                MainMIDlet.settings.setString("uid", String.valueOf(this.userId));
                MainMIDlet.settings.setString("uname", userName);
                MainMIDlet.settings.setString("upass", password);
                MainMIDlet.saveSettings();
                if (result != 2) {
                    this.sendUpdateRequest(result);
                } else {
                    this.sendLogin(userName, password);
                }

                return true;
            }
            case 260: {
                // Login succeeded. One byte is skipped, the credentials are saved, and the next
                // byte picks the update mode.
                this.userId = packet.readInt();
                packet.readByte();
                MainMIDlet.loginConnection.setUserId(this.userId);
                MainMIDlet.settings.setString("uid", String.valueOf(this.userId));
                MainMIDlet.settings.setString("uname", userName);
                MainMIDlet.settings.setString("upass", password);
                MainMIDlet.saveSettings();
                this.sendUpdateRequest(packet.readByte());
                return true;
            }
            case 261: {
                Widget areaScreen = MainMIDlet.showScreen("arlt", (DataNode) null);
                FlowContainer list = (FlowContainer) areaScreen.findByName("lt");
                // Each area is read from the packet stream with the "area" schema. The list shows
                // its name on the left and its rnum byte on the right.
                short count = packet.readShort();
                GameObject[] areas = new GameObject[count];

                for (int i = 0; i < count; ++i) {
                    areas[i] = new GameObject();
                    areas[i].load(packet.bundle.reader, "area");
                    areas[i].setString("left", areas[i].getName());
                    areas[i].setInt("right", areas[i].getByte("rnum"));
                    list.addEntry(areas[i]);
                }

                if (this.showRegResult) {
                    MainMIDlet.showMessage(UiManager.formatString("ucwebreg_mes", new String[]{userName}));
                    this.showRegResult = false;
                }

                return true;
            }
            case 262:
                MainMIDlet.showMessage(UiManager.getString("passworld_mes"));
                return true;
            case 263: {
                String account = packet.readString();
                String pass = packet.readString();
                DataNode attributes;
                (attributes = new DataNode()).setValue("acct", account);
                attributes.setValue("pswd", pass);
                MainMIDlet.showScreen("regt", attributes);
                return true;
            }
            case 264:
                // Credentials pushed by the server are kept only in memory, not saved, before the
                // main menu is shown.
                userName = packet.readString();
                password = packet.readString();
                goMainMenu();
                return true;
            // The layout is client version, resource version, a file count, then for each file its
            // name, its length as an int, and its bytes.
            case 25857: {
                String clientVersion = packet.readString();
                String resourceVersion = packet.readString();
                try {
                    short count = packet.readShort();
                    Panel updatePanel = null;
                    DataNode binding = null;
                    Slider slider = null;
                    // The progress panel exists only when sendUpdateRequest opened it with mode 1;
                    // in mode 0 the files are saved without visible progress.
                    if (this.updateMode == 1) {
                        binding = (updatePanel = (Panel) MainMIDlet.findScreen("auup")).getBinding();
                        (slider = (Slider) updatePanel.findByName("load")).setRange(0, count);
                    }

                    for (int i = 0; i < count; ++i) {
                        String fileName = packet.readString();
                        byte[] data = new byte[packet.readInt()];
                        try {
                            packet.bundle.reader.read(data);
                        } catch (IOException e) {
                            ConsoleForm.logError("readBytes", e);
                        }

                        ResourceCache.instance.saveResource(fileName, data);
                        if (updatePanel != null) {
                            // The label is set after each save with the 0-based index, so with 4
                            // files it reads 0/4 through 3/4. The line after the loop then fills
                            // the bar to 4/4.
                            binding.setValue("text", "文件数量:" + i + "/" + count);
                            slider.setRange(i, count);
                        }
                    }

                    if (updatePanel != null) {
                        slider.setRange(count, count);
                        binding.setValue("text", "重新加载...");
                    }

                    // The new resource version is saved only after every file is written. The data
                    // pack, text tables, controls and strings are then reloaded from the new
                    // files.
                    MainMIDlet.resourceVersion = resourceVersion;
                    MainMIDlet.settings.setString("rver", resourceVersion);
                    MainMIDlet.saveSettings();
                    GameObject.setResources(ResourceCache.instance.loadPack("mdata.pack"));
                    XmlTextBank.initTables();
                    UiManager.loadControls("control.cntl");
                    UiManager.clearStrings();
                    if (this.updateMode == 1) {
                        MainMIDlet.restartAfterUpdate();
                    }

                    // The mode is cleared before logging in again, so the login reply does not
                    // find a stale update in progress.
                    this.updateMode = (byte) 0;
                    this.sendLogin(userName, password);
                    if (updatePanel != null) {
                        updatePanel.removeFromParent();
                    }
                } catch (Exception e) {
                    // Any exception during the update ends in one message that names the client
                    // version to install.
                    MainMIDlet.showMessage("客户端资源更新失败，请您更新最新版客户端：V" + clientVersion + "。如若无法手动更新，请您致电我们的客服！");
                }

                return true;
            }
            default:
                if (packet.channel == 1) {
                    return true;
                } else {
                    return false;
                }
        }
    }

    /**
     * Mode 2 means nothing to update, so nothing is sent. Mode 1 opens the auup panel and records
     * the mode so that reply 25857 drives it. Mode 0 sends the request but leaves updateMode
     * unchanged.
     */
    private void sendUpdateRequest(byte requestMode) {
        if (requestMode == 2) {
            return;
        }

        if (requestMode == 1) {
            DataNode attributes;
            (attributes = new DataNode()).setValue("text", "正在更新资源请稍等");
            MainMIDlet.openPanel("auup", attributes);
        }

        // Command 101/1 on the resource connection carries the status query and a flag that is
        // true only for mode 1.
        MainMIDlet.resourceConnection.createPacket((byte) 101, (byte) 1).writeString(this.buildStatusQuery()).writeBoolean(requestMode == 1).send();
        if (requestMode == 0) {
            return;
        }

        this.updateMode = requestMode;
    }

    /**
     * Fallback for packets by type. Alert types -100 and -101 are shown but still return false.
     * Type -5 with command 259 is a registration error.
     */
    public final boolean tryHandleDefault(Packet packet) {
        switch (packet.type) {
            case -101:
            case -100:
                this.handleAlert(packet);
                break;
            case -5:
                switch (packet.getCommand()) {
                    case 259:
                        // Clears the credentials so the failed account is not used for quick
                        // login, then opens the reer panel with the server's description and
                        // account.
                        userName = "";
                        password = "";
                        String description = packet.readString();
                        String account = packet.readString();
                        DataNode attributes;
                        (attributes = new DataNode()).setValue("_des", description);
                        attributes.setValue("racc", account);
                        MainMIDlet.openPanel("reer", attributes);
                        return true;
                    default:
                        return false;
                }
            default:
                break;
        }

        return false;
    }

    /**
     * The body is style, message, button count, and then a label and action pair for each button.
     * A count of 0 shows a plain message and ignores any bytes that follow.
     */
    private void handleAlert(Packet packet) {
        String style = packet.readString();
        String message = packet.readString();
        short count;
        if ((count = packet.readShort()) == 0) {
            MainMIDlet.showMessage(message);
        } else {
            Vector sendCommands = new Vector();
            String[] labels = new String[count];
            String[] actions = new String[count];

            for (int i = 0; i < count; ++i) {
                labels[i] = packet.readString();
                actions[i] = packet.readString();
                if (actions[i].startsWith("sendpt")) {
                    sendCommands.addElement(actions[i]);
                }
            }

            Widget existing;
            // "small" replaces any open small alert; any other style replaces the regular alert,
            // so only one alert of each kind stays on the stack.
            if ("small".equals(style)) {
                if ((existing = MainMIDlet.findScreen("salert")) != null) {
                    existing.removeFromParent();
                }

                MainMIDlet.showSmallAlert(message, labels, actions);
            } else {
                if ((existing = MainMIDlet.findScreen("alert")) != null) {
                    existing.removeFromParent();
                }

                MainMIDlet.showAlert(message, labels, actions);
            }

            try {
                int available;
                // Whatever bytes are left in the packet become the payload for the sendpt buttons.
                // All of them share one array: two sendpt actions plus "close" give two map
                // entries pointing at the same bytes.
                if ((available = packet.bundle.reader.available()) > 0) {
                    byte[] data = new byte[available];
                    packet.bundle.reader.read(data);
                    int size = sendCommands.size();

                    for (int i = 0; i < size; ++i) {
                        this.pendingSendData.put(sendCommands.elementAt(i).toString(), data);
                    }
                }
            } catch (Exception e) {
                ConsoleForm.logError("procAlert", e);
            }
        }
    }

    /**
     * Resets battle, game, command, pet and cache state, then requests garbage collection and
     * returns to the main menu. Any exception is logged under "exit2MainMenu" and leaves the
     * current screen in place.
     */
    public final void exitToMainMenu() {
        try {
            BattleScene.inBattle = false;
            BattleController.pendingCount = 0;
            GameState.instance.busy = false;
            CommandDispatcher.instance.clearAnswers();
            GameState.instance.release();
            BattleController.instance.clearBattleState();
            GameCommandHandler.instance.clearState();
            PetController.instance.reset();
            ResourceCache.instance.clearModels();
            ResourceCache.instance.clearPools();
            GraphicsUtil.clearCache();
            System.gc();
            Thread.yield();
            goMainMenu();
            return;
        } catch (Exception e) {
            ConsoleForm.logError("exit2MainMenu", e);
        }
    }

    /**
     * Builds the '|'-separated key=value device and client report sent with login, register and
     * update requests. The last three values are system properties whose names come from byte
     * arrays in Constants.
     */
    private String buildStatusQuery() {
        return "ua=" + MainMIDlet.userAgent + "|" + "dua=" + MainMIDlet.series + "|" + "cnl=" + MainMIDlet.channel + "|" + "ver=" + MainMIDlet.version + "|" + "phone=" + MainMIDlet.getPhoneNumber() + "|" + "deviceId=" + getDeviceId() + "|" + "cnet=" + "scket" + "|" + "connecttype=" + ((MIDlet) MainMIDlet.getInstance()).getAppProperty("microedition.connecttype") + "|" + "frame=" + WorkerThread.getSleepInterval() + "|" + "flux=" + MainMIDlet.settings.getString("fluxset") + "|" + "rver=" + MainMIDlet.resourceVersion + "|" + "test=" + MainMIDlet.testFlag + "|" + "deft=" + MainMIDlet.settings.getString("deft") + "|" + "servId=" + getServerId() + "|" + "rua=" + MainMIDlet.settings.getString("rua") + "|" + "osnm=" + getSysProperty(Constants.encodedData5) + "|" + "jvhm=" + getSysProperty(Constants.encodedData6) + "|" + "osus=" + getSysProperty(Constants.encodedData7);
    }

    private static String getDeviceId() {
        return ((MIDlet) MainMIDlet.getInstance()).getAppProperty("microedition.deviceId");
    }

    public static String getServerId() {
        // "151" on Android and "150" elsewhere; it is sent as servId in the status query.
        return MainMIDlet.isAndroid() ? "151" : "150";
    }

    private static String getSysProperty(byte[] encodedName) {
        // The name bytes are turned into a String with the platform's default charset before the
        // lookup.
        return System.getProperty(new String(encodedName));
    }

    /**
     * Returns true and queues the packet only while the current screen's name is "batl"; otherwise
     * the caller handles it.
     */
    public final boolean handleBattle(Packet packet) {
        if ("batl".equals(UiManager.getCurrentScreen().name)) {
            this.pendingPackets.addElement(packet);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Neither method checks bounds; callers are expected to test hasPrevPage or hasNextPage first.
     * Both return the new item offset.
     */
    public final int prevPage() {
        --this.pageIndex;
        return this.pageOffset();
    }

    public final int nextPage() {
        ++this.pageIndex;
        return this.pageOffset();
    }

    /**
     * Offset of the first item on the current page. For example, page 3 with 10 per page gives 20.
     */
    public final int pageOffset() {
        return (this.pageIndex - 1) * this.pageSize;
    }

    /**
     * Sets the page size and recomputes pageCount by rounding up. For example, 25 items at 10 per
     * page gives 2 pages with a remainder of 5, so 3 pages. A total or page size of 0 gives 1.
     */
    public final String formatPageInfo(int total, int perPage) {
        this.pageSize = perPage;
        int pages = 1;
        if (total > 0 && perPage > 0) {
            pages = total / perPage;
            if (total % perPage != 0) {
                ++pages;
            }
        }

        this.pageCount = pages;
        // The index is only clamped down, so dropping from page 3 of 3 to 2 pages shows "2／2". An
        // index below 1 is left as it is.
        if (this.pageIndex > this.pageCount) {
            this.pageIndex = this.pageCount;
        }

        StringBuffer info;
        (info = new StringBuffer()).append("").append(this.pageIndex).append("／").append(this.pageCount);
        return info.toString();
    }

    /**
     * Back to page 1 of 1 with no page size and no focus item, which makes pageOffset 0 until
     * formatPageInfo sets a size.
     */
    public final void resetPaging() {
        this.focusItem = null;
        this.pageIndex = 1;
        this.pageCount = 1;
        this.pageSize = 0;
    }

    public final void clearList(FlowContainer list) {
        if (list != null) {
            list.markDirty();
        }

        this.resetPaging();
    }

    /**
     * hasNextPage and hasPrevPage bound nextPage and prevPage. For example, page 1 of 1 has
     * neither.
     */
    public final boolean hasNextPage() {
        return this.pageIndex < this.pageCount;
    }

    public final boolean hasPrevPage() {
        return this.pageIndex > 1;
    }

    /**
     * True only above three pages; three or fewer returns false.
     */
    public final boolean hasManyPages() {
        return this.pageCount > 3;
    }

    public final boolean isValidPage(int page) {
        return page > 0 && page <= this.pageCount;
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    /**
     * Does nothing when the list is null. A label that is neither a Label nor a TextWidget gets no
     * text, but the page count is still updated and the list is still marked dirty.
     */
    public final void updatePageLabel(FlowContainer list, int total, int perPage, Widget label) {
        if (list != null) {
            String info = this.formatPageInfo(total, perPage);
            if (label != null) {
                if (label instanceof Label) {
                    ((Label) label).setText(info);
                } else if (label instanceof TextWidget) {
                    ((TextWidget) label).setText(info);
                }
            }

            list.markDirty();
        }
    }

    public final void onListUpdate(FlowContainer list) {
    }

    /**
     * Identity comparison. A null item returns false, and any item returns true while focusItem is
     * null.
     */
    public final boolean isOtherThanFocus(GameObject item) {
        return item != null && item != (Object) this.focusItem;
    }

    public final boolean isFocusItem(DataNode attributes) {
        if (attributes == null) {
            return false;
        } else {
            return attributes == (Object) this.focusItem;
        }
    }

    /**
     * Toggles visibility by widget name, skipping names not found. The shown list is applied
     * first, so a name in both lists ends up hidden.
     */
    public static void applyEnabled(Widget root, String[] shown, String[] hidden) {
        if (root != null) {
            if (shown != null) {
                for (int i = 0; i < shown.length; i++) {
                    Widget child;
                    if ((child = root.findByName(shown[i])) != null) {
                        child.setVisible(true);
                    }
                }
            }

            if (hidden != null) {
                for (int i = 0; i < hidden.length; i++) {
                    Widget child;
                    if ((child = root.findByName(hidden[i])) != null) {
                        child.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * Calls applyBinding(false) on each named ActionWidget in the disabled list; other widget
     * types and missing names are skipped.
     */
    public static void applyDisabled(Widget root, String[] enabled, String[] disabled) {
        if (root != null) {
            if (disabled != null) {
                for (int i = 0; i < disabled.length; i++) {
                    Widget child;
                    if ((child = root.findByName(disabled[i]))
                            != null
                            && child instanceof ActionWidget) {
                        ((ActionWidget) child).applyBinding(false);
                    }
                }
            }

        }
    }

    /**
     * Enables the first list, then disables the second, so a name in both ends up disabled. Only
     * ActionWidgets are changed.
     */
    public static void applyChecked(Widget root, String[] enabled, String[] disabled) {
        if (root != null) {
            if (enabled != null) {
                for (int i = 0; i < enabled.length; i++) {
                    Widget child;
                    if ((child = root.findByName(enabled[i]))
                            != null
                            && child instanceof ActionWidget) {
                        ((ActionWidget) child).setEnabled(true);
                    }
                }
            }

            if (disabled != null) {
                for (int i = 0; i < disabled.length; i++) {
                    Widget child;
                    if ((child = root.findByName(disabled[i]))
                            != null
                            && child instanceof ActionWidget) {
                        ((ActionWidget) child).setEnabled(false);
                    }
                }
            }

        }
    }

    // lowers the item's value by the amount; when nothing is left the item is removed from the list
    public final boolean adjustNumeric(Widget widget, GameObject item, String key, Object amount) {
        // Returns false at once if any argument is null. A string amount is parsed, so a
        // non-numeric string throws. An empty string or any type other than String or Integer
        // subtracts 0.
        if (widget != null && item != null && key != null && amount != null) {
            boolean changed = false;
            int value = 0;
            if (amount != null) {
                if (amount instanceof String) {
                    if (!"".equals(amount)) {
                        value = Integer.parseInt((String) amount);
                    }
                } else if (amount instanceof Integer) {
                    value = ((Integer) amount).intValue();
                }
            }

            // For example, a stored 5 minus "3" stores 2 and returns true, while a stored 5 minus
            // "5" leaves 0, so the item is removed.
            int remaining = item.getInt2(key) - value;
            if (remaining <= 0) {
                if (widget instanceof FlowContainer) {
                    FlowContainer list = (FlowContainer) widget;
                    Widget itemWidget;
                    // The row's widget falls back to its alternate widget when the main one is
                    // null.
                    if ((itemWidget = list.findItem(item).widget) == null) {
                        itemWidget = list.findItem(item).altWidget;
                    }

                    ActionWidget action = itemWidget != null && itemWidget instanceof ActionWidget ? (ActionWidget) itemWidget : null;
                    list.removeItem(item);
                    if (action != null) {
                        action.refresh();
                    }

                    // Reports a change only when the removed row had an ActionWidget. When the
                    // widget is not a FlowContainer and nothing is left, neither the stored value
                    // nor the list is changed, and false is returned.
                    changed = action != null;
                }
            } else {
                item.setInt(key, remaining);
                changed = true;
            }

            return changed;
        } else {
            return false;
        }
    }
}
