/*
 * Drives SDK login and payment from UI commands. In direct mode login runs on the calling thread;
 * otherwise InitRunner runs it on a new thread. initAndLogin initializes the SDK only while
 * sdkReady is false. It then waits up to 30 seconds on this object's monitor for InitCallback's
 * notify, and after that always starts login. LoginCallback and PayCallback send their results
 * back through the static sendMessage and sendPurchase.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

public final class SdkBridge implements CommandListener2, PacketHandler, ModuleNames, CommandHandler {

    private static SdkBridge instance;
    private static Connection2 messageSender = MainMIDlet.connection;
    /**
     * Set only through setInitialized from InitCallback and never reset here, so after the first
     * success init is skipped on later logins.
     */
    private static boolean sdkReady;

    public static SdkBridge getInstance() {
        if (instance == null) {
            instance = new SdkBridge();
        }
        return instance;
    }

    /**
     * Both packet hooks consume nothing; this class reacts only to commands.
     */
    public final boolean tryHandle(Packet packet) {
        return false;
    }

    public final boolean tryHandleDefault(Packet packet) {
        return false;
    }

    public final boolean invoke(Object command, Object[] args) {
        // In direct mode "payfs" and "czpay" both close the current screen and start payment.
        if (MainMIDlet.isDirectMode()) {
            // Login runs on the calling thread
            if ("go".equals(command)) {
                String key = (String) args[0];
                if ("lgonuc".equals(key)) {
                    SdkBridge.this.initAndLogin();
                    return true;
                }
                if ("payfs".equals(key)) {
                    UiManager.closeCurrentScreen();
                    SdkBridge.this.startPayment();
                    return true;
                }
            }
            if ("czpay".equals(command)) {
                UiManager.closeCurrentScreen();
                SdkBridge.this.startPayment();
                return true;
            }
            return false;
        }

        // Login runs on a new thread
        if ("go".equals(command) && "lgonuc".equals((String) args[0])) {
            (new Thread(new InitRunner(SdkBridge.this))).start();
            return true;
        }
        if ("czpay".equals(command)) {
            UiManager.closeCurrentScreen();
            SdkBridge.this.startPayment();
            return true;
        }
        return false;
    }

    private void initAndLogin() {
        Widget waitWidget = null;
        boolean needInit = !sdkReady;

        if (needInit) {
            // The wait message is removed only after the login call has been issued.
            waitWidget = MainMIDlet.showMessage("请稍等，正在初始化联网", 18000);

            // Initialize SDK facade
            SdkFacade sdk = SdkFacade.getInstance();
            sdk.gameHeight = 136;
            sdk.gameWidth = 64426;
            sdk.versionCode = 926;
            sdk.channelId = 2;
            sdk.debugEnabled = false;
            sdk.orientation = -1;
            sdk.midlet = MainMIDlet.getInstance();
            sdk.displayable = UiManager.getCanvas();
            sdk.init(new InitCallback(SdkBridge.this));

            // Wait for init callback to signal completion
            synchronized (this) {
                try {
                    if (!sdkReady) { // 初始化的回调可能已先到
                        wait(30000L);
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            if (!sdkReady) {
                // Login is still attempted after this message is shown.
                MainMIDlet.showMessage("初始化联网失败，请检查网络是否正常", 3000);
            }
        }

        // Login (either first time or re-login)
        SdkFacade.getInstance();
        SdkFacade.loginWithCallback(new LoginCallback(SdkBridge.this), false, null);

        if (waitWidget != null) {
            waitWidget.removeFromParent();
        }
    }

    /**
     * Connects with the login connection first, then sends the token together with "dxhd".
     */
    public static void sendMessage(String token) {
        MainMIDlet.connect(MainMIDlet.loginConnection);
        AccountController.instance.sendLogin(token, "dxhd");
    }

    private void startPayment() {
        Callback cb = new Callback();
        // The title is the server id, grade, "N0N", "Z", mode, ",0,", userId, ",", player id and
        // ",10000". Example: server "s1", grade 25, mode 2, user 7 and id 100 give
        // "s125N0NZ2,0,7,100,10000".
        StringBuffer sb = new StringBuffer(AccountController.getServerId());
        sb.append(Player.mainPlayer.getGrade()).append("N").append("0").append("N");
        sb.append("Z").append(AccountController.instance.mode).append(",");
        sb.append(0).append(",").append(AccountController.instance.userId).append(",");
        sb.append(Player.mainPlayer.getId()).append(",").append(10000);
        cb.title = sb.toString();
        cb.content = new StringBuffer().append("").append(Player.mainPlayer.getId()).toString();
        cb.channel = Player.mainPlayer.getName();
        cb.region = Player.mainPlayer.getGrade();
        SdkFacade.getInstance();
        SdkFacade.login(new PayCallback(SdkBridge.this), cb);
    }

    public static void sendPurchase(String orderId, float amount, String productId) {
        // Sent on channel 20, sub-command 2; the amount is truncated to int and then narrowed to
        // short, so 12.9 is sent as 12.
        messageSender.createPacket((byte) 20, (byte) 2)
                .writeString("dxszx")
                .writeByte(29)
                .writeShort((short) (int) amount)
                .writeString(orderId)
                .writeString(productId)
                .send();
    }

    static void startLogin(SdkBridge bridge) {
        bridge.initAndLogin();
    }

    /**
     * Sets sdkReady to true and returns true.
     */
    static boolean setInitialized(boolean value) {
        sdkReady = true;
        return true;
    }
}
