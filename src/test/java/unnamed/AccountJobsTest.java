package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.ea.product.Emulator;
import com.ea.product.MainMIDlet;

import server.StandInServer;

// 开始、帐号、资源更新和服务器推送: 经 AccountController 与本机的代用服务器
// 按名字顺序执行: 注册 (c) 得到的帐号给后面的登录和改密码用
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
    private static StandInServer server;
    private static final byte[] NEWS = "新的资源文件".getBytes();

    @BeforeClass
    public static void start() throws Exception {
        // nanoTime in the folder name gives each run its own new folder.
        File dir = new File(System.getProperty("java.io.tmpdir"), "acc-res-" + System.nanoTime());
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "news.txt"));
        out.write(NEWS);
        out.close();
        server = new StandInServer(0, "src/main/resources/mdata.pack", dir.getPath()).start();
        // Set before Emulator.start, which launches the game only on its first call in the JVM.
        System.setProperty("Login-Server", "localhost:" + server.getPort());
        Emulator.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    private static void await(String what, Check check) throws Exception {
        // Polls every 20 ms for up to 10 seconds; a RuntimeException from the check counts as not
        // ready yet, while a checked exception ends the wait at once.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // 界面还没好
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    // 当前界面 (本身或其中的控件、弹出框) 中出现名为 name 的
    private static Widget awaitWidget(final String name) throws Exception {
        await(name, new Check() {
            public boolean ok() {
                return MainMIDlet.findScreen(name) != null;
            }
        });
        return MainMIDlet.findScreen(name);
    }

    private static void run(String command) throws Exception {
        UiManager.handleCommand(UiManager.parseCommand(command, null));
    }

    private static void mainMenu() throws Exception {
        // Every test first returns to mainuc, so it starts from the same screen whatever the
        // previous test left.
        run("go(mainuc)");
        awaitWidget("mainuc");
    }

    private static void login(String user, String pass) throws Exception {
        mainMenu();
        run("lgon(" + user + "," + pass + ")");
    }

    @Test
    public void a_startLoadsAndReachesTheMainMenu() throws Exception {
        awaitWidget("mainuc");
        assertEquals("cmnet", XmlTextBank.getComboText("httpd")); // 表格已读入
        assertTrue(MainMIDlet.findScreen("qregt").isVisible()); // 没有保存的帐号: 快速注册
    }

    @Test
    public void b_changingTheNetworkIsSavedToTheRecordStore() throws Exception {
        mainMenu();
        run("go(setg)");
        Widget page = awaitWidget("setg");
        run("chnet");
        try {
            // The page shows "wap" while the stored file holds "httpa": the binding and the record
            // store keep different values for the same choice.
            assertEquals("wap", page.getBinding().getString("netset"));
            InputStream saved = ResourceCache.openStoredResource("settings.bprp");
            assertEquals("httpa", new PropertySet(saved, true).getString("netset"));
        } finally {
            // Running chnet again in finally switches the network back for the tests that follow,
            // even when an assertion fails.
            run("chnet");
        }
    }

    @Test
    public void c_registerUpdatesResourcesAndShowsTheServerList() throws Exception {
        mainMenu();
        run("regt(user1,pw1)");
        awaitWidget("lt");
        assertEquals("arlt", UiManager.getCurrentScreen().name);
        String text = awaitWidget("alert").getBinding().getString("text"); // 先等: 资源更新后文字表重读
        assertEquals(UiManager.formatString("ucwebreg_mes", new String[] {"user1"}), text);
        assertEquals("user1", MainMIDlet.settings.getString("uname"));
    }

    @Test
    public void d_loginShowsTheAreasWrongPasswordTheServersAlert() throws Exception {
        login("user1", "pw1");
        await("the server list's first entry", new Check() { // 列表先出现, 服务器条目随后填入
            public boolean ok() {
                return ((FlowContainer) MainMIDlet.findScreen("lt")).get(0) != null;
            }
        });
        GameObject area = (GameObject) ((FlowContainer) MainMIDlet.findScreen("lt")).get(0).getBinding();
        assertEquals("localhost:" + server.getPort(), area.getString2("adss"));
        login("user1", "bad");
        assertEquals("帐号或密码错误", awaitWidget("alert").getBinding().getString("text"));
    }

    @Test
    public void e_emptyAccountNameIsCaughtBeforeSending() throws Exception {
        mainMenu();
        // Counting packets before the call and again 500 ms after it shows the empty name never
        // reached the server; invoke returning false marks the local rejection.
        int sent = server.received.size();
        assertTrue(!AccountController.instance.invoke("lgon", new Object[] {"", "pw"}));
        assertEquals(UiManager.formatString("input_mes", new String[] {"uc_id"}),
                awaitWidget("alert").getBinding().getString("text"));
        Thread.sleep(500);
        assertEquals(sent, server.received.size());
    }

    @Test
    public void f_quickRegisterFillsTheRegisterPage() throws Exception {
        mainMenu();
        run("qregt");
        DataNode page = awaitWidget("regt").getBinding();
        assertTrue(page.getString("acct").startsWith("u"));
        assertEquals(6, page.getString("pswd").length());
    }

    @Test
    public void g_changePasswordIsConfirmed() throws Exception {
        mainMenu();
        run("etpd(user1,pw1,pw2)");
        assertEquals(UiManager.getString("passworld_mes"), awaitWidget("alert").getBinding().getString("text"));
        login("user1", "pw2");
        awaitWidget("lt");
    }

    @Test
    public void h_updatedResourceIsStoredAndUsed() throws Exception {
        // The bytes must equal exactly what start wrote to news.txt, and read() returning -1 shows
        // nothing follows them; the record-store copy under /resor/ shows the update was also
        // stored.
        DataInputStream in = new DataInputStream(ResourceCache.openResourceStream("news.txt"));
        byte[] read = new byte[NEWS.length];
        in.readFully(read);
        assertArrayEquals(NEWS, read);
        assertEquals(-1, in.read());
        assertNotNull(ResourceCache.openStoredResource("/resor/news.txt"));
    }

    @Test
    public void i_pushedToastAndAlertWithASendButton() throws Exception {
        mainMenu();
        // The login connection must be open before the packet below is sent on it.
        MainMIDlet.connect(MainMIDlet.loginConnection);
        server.push(1, -8, "", "你好");
        // The -8 push is the toast; the -5 push carries the alert text, a button label, the
        // command sendpt(0,1,9) and two bytes.
        server.push(1, -5, "", "领取奖励?", (short) 1, "领取", "sendpt(0,1,9)", new byte[] {7, 8});
        MainMIDlet.loginConnection.createPacket((byte) 1, (byte) 5).send(); // 推送随下一个回包 (分区列表) 到来
        awaitWidget("toast");
        Widget button = awaitWidget("bt0");
        assertEquals("领取奖励?", MainMIDlet.findScreen("alert").getBinding().getString("text"));
        final int sent = server.received.size();
        // Action 16 presses the button, which should send a packet built from sendpt's arguments.
        button.runAction(16);
        await("sendpt", new Check() { // 其间别的请求也可能到
            public boolean ok() {
                for (int i = sent; i < server.received.size(); i++) {
                    StandInServer.Pkt p = server.received.get(i);
                    // 265 is 1 × 256 + 9, the 1 and 9 of sendpt(0,1,9), in the same main × 256 +
                    // sub scheme as 2304 = 9 × 256 in the battle tests.
                    if (p.opcode() == 265 && p.body.length == 2 && p.body[1] == 8) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void j_officialSiteOpensInThePhonesBrowser() throws Exception {
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        final String[] opened = new String[1];
        // Wraps the real emulator in a dynamic proxy: platformRequest is captured and answered
        // true without opening anything, every other call is forwarded to the real one, and
        // finally puts the real one back.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("platformRequest".equals(method.getName())) {
                            opened[0] = (String) args[0];
                            return Boolean.TRUE;
                        }
                        return method.invoke(phone, args);
                    }
                }));
        try {
            MainMIDlet.officialUrl = "www.game.example";
            run("offc");
            assertEquals("http://www.game.example?cnl=" + MainMIDlet.channel, opened[0]);
        } finally {
            MIDletBridge.setMicroEmulator(phone);
        }
    }
}
