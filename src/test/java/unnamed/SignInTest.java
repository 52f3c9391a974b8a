/*
 * Signs in through the third-party login page against a local StandInServer that answers both the
 * login and the portal addresses. The emulator starts only after two system properties point at
 * that server. Tests run in name order and share static state: the account id read in the first
 * test is used by every later login, and the login history in the record store carries over. The
 * package-visible helpers poll or drive the UI from the test thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.product.Emulator;
import com.ea.product.MainMIDlet;

import server.StandInServer;

// 第三方登录: 主菜单的 go(lgonuc) 经 SdkBridge 打开 SDK 的登录页面, 请求到本机的代用登录服务
// 按名字顺序执行: 注册 (a) 得到的帐号给后面的登录用; 等待、按动作、读屏幕的方法充值的测试 (PayTest) 也用
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {
    private static StandInServer server;
    private static String ucid;

    @BeforeClass
    public static void start() throws Exception {
        // The port is read back with getPort, and both properties are set before Emulator.start so
        // the game starts with these addresses.
        server = new StandInServer(0, "src/main/resources/mdata.pack", null).start();
        System.setProperty("Login-Server", "localhost:" + server.getPort());
        System.setProperty("Portal-Host", "localhost:" + server.getPort());
        Emulator.start();
        // Startup counts as done once the combo text httpd can be looked up.
        await("loading", new Check() { // 开始时的载入完成
            public boolean ok() {
                return XmlTextBank.getComboText("httpd") != null;
            }
        });
        // An empty resource version keeps logins from updating resources, until test d sets it.
        MainMIDlet.resourceVersion = ""; // 与这个代用服务器的资源相同, 登录时不更新资源
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void await(String what, Check check) throws Exception {
        // Polls every 20 ms for up to 15 seconds. A RuntimeException from the check, such as a
        // cast or null lookup before the screen is built, means not yet. A checked exception stops
        // the wait, and a timeout raises an AssertionError naming what.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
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

    static void run(String command) throws Exception {
        // The command text is parsed with a null context and handed to UiManager.
        UiManager.handleCommand(UiManager.parseCommand(command, null));
    }

    static void awaitMainMenu() throws Exception {
        await("mainuc", new Check() {
            public boolean ok() {
                return MainMIDlet.findScreen("mainuc") != null;
            }
        });
    }

    // 从主菜单进入 SDK 的登录页面
    private static void openSignIn() throws Exception {
        // Going to mainuc first opens the sign-in page from a known screen, whatever the previous
        // test left showing.
        run("go(mainuc)");
        awaitMainMenu();
        run("go(lgonuc)");
        awaitItem("name");
    }

    static Widget2 awaitItem(final String id) throws Exception {
        await(id, new Check() {
            public boolean ok() {
                // The lookup runs on every poll and once more after success to return the item.
                return Display2.getCurrent().getDesktop().findItem(id) != null;
            }
        });
        return Display2.getCurrent().getDesktop().findItem(id);
    }

    // 页面上的按钮做的事: 它的动作交给处理者
    static void press(String script) {
        // The script is posted as an event for the desktop's current screen; its effect follows
        // later, so callers wait for it.
        Display2.postEvent(Display2.createEvent(script, Display2.getCurrent().getDesktop().currentScreen));
    }

    static void type(String id, String text) throws Exception {
        awaitItem(id).setAttribute("text", text);
    }

    // 屏幕上 (页面和弹出框) 所有文字
    static String texts(Widget2 w) {
        // Walks depth first from focusChild along nextSibling, putting each TextElement's text
        // before its children's with a bar after each; a label 帐号: holding text 42 gives 帐号:|42|.
        StringBuffer sb = new StringBuffer(w instanceof TextElement ? ((TextElement) w).getText() + "|" : "");
        for (Widget2 c = w.focusChild; c != null; c = c.nextSibling) {
            sb.append(texts(c));
        }
        return sb.toString();
    }

    static String screenText() {
        Desktop d = Display2.getCurrent().getDesktop();
        // Adds the text under formTracker to the desktop's, so page and popup text are searched
        // together.
        return texts(d) + texts(d.formTracker);
    }

    static void awaitText(final String text) throws Exception {
        await(text, new Check() {
            public boolean ok() {
                return screenText().indexOf(text) != -1;
            }
        });
    }

    static void awaitServerList() throws Exception {
        await("server list", new Check() {
            public boolean ok() {
                // Both must hold: the lt screen exists and Display2 reports itself inactive.
                return MainMIDlet.findScreen("lt") != null && !Display2.isActive();
            }
        });
    }

    private static void login(String name, String pwd) throws Exception {
        type("name", name);
        type("pwd", pwd);
        press("doLogin($name.text, $pwd.text, false)");
    }

    @Test
    public void a_registerThenLoginReachesTheServerList() throws Exception {
        openSignIn();
        press("register");
        type("nick", "alice");
        type("pwd", "secret1");
        press("doRegister($nick.text, $pwd.text, $agree.checked)");
        awaitText("注册成功");
        String page = screenText(); // 帐号:|<UC号>|昵称:|alice|
        // The id lies between 帐号:| and |昵称:|alice|; the start offset adds 4, the length of 帐号:|.
        ucid = page.substring(page.indexOf("帐号:|") + 4, page.indexOf("|昵称:|alice|"));
        assertTrue(ucid.length() > 0);
        press("login");
        awaitServerList();
    }

    @Test
    public void b_wrongPasswordShowsTheServicesMessageEmptyNameIsCaught() throws Exception {
        openSignIn();
        login("", "secret1");
        awaitText("帐号不能为空");
        login(ucid, "wrong12");
        awaitText("帐号或密码错误");
        press("exit");
    }

    @Test
    public void c_loginIsKeptInTheHistoryAndChoosingItFillsThePage() throws Exception {
        openSignIn();
        login(ucid, "secret1");
        awaitServerList();
        // The history is read back from the record store, so the login must have been saved, with
        // this id first among type 0 entries.
        assertEquals(ucid, ((LoginInfo) LoginHistoryDao.getAllByType(0).elementAt(0)).name); // 从 rms 重读
        openSignIn();
        // The name field is cleared first, so the later check shows that choosing the history
        // entry filled it again.
        type("name", "");
        press("showLoginHis");
        awaitText(ucid);
        press("chooseUsr(" + ucid + ")");
        assertEquals(ucid, ((TextElement) awaitItem("name")).getText());
        press("exit");
    }

    // 登录要先更新资源时, 更新完用同一个令牌再登录 (1/4)
    @Test
    public void d_afterAnUpdateTheLoginIsMadeAgainWithTheToken() throws Exception {
        // A version other than empty makes the login update resources first; after the update the
        // version is empty.
        MainMIDlet.resourceVersion = "old";
        openSignIn();
        login(ucid, "secret1");
        awaitServerList();
        assertEquals("", MainMIDlet.resourceVersion); // 已更新
        StandInServer.Pkt last = null;
        for (int i = 0; i < server.received.size(); i++) {
            StandInServer.Pkt p = server.received.get(i);
            // Keeps the last received packet with module 1 and command 4; its body must begin with
            // the SDK version as a UTF string.
            last = p.module == 1 && p.command == 4 ? p : last;
        }
        assertEquals(SdkFacade.getVersion(), new DataInputStream(new ByteArrayInputStream(last.body)).readUTF());
    }

    // 登录后服务器列表的返回 (右软键) 回到主菜单
    @Test
    public void e_backOnTheServerListAfterASignInShowsTheMainMenu() throws Exception {
        openSignIn();
        login(ucid, "secret1");
        awaitServerList();
        UiManager.getCurrentScreen().runAction(64);
        // Going back happens later, so the current screen's name is polled.
        await("the main menu", new Check() {
            public boolean ok() {
                return "mainuc".equals(UiManager.getCurrentScreen().name);
            }
        });
    }

    // 登录方式 游戏帐号: 主菜单注册的游戏帐号得到它绑定的 UC 帐号 (登录历史中另记一份), 令牌给 1/4
    @Test
    public void f_aGameAccountLogsInThroughTheGameAccountType() throws Exception {
        run("go(mainuc)");
        awaitMainMenu();
        // Registers the game account from the main menu, which then shows the server list.
        run("regt(gamer,gpw1)");
        awaitServerList();
        openSignIn();
        press("showTypePopup");
        // Picks login type 1; the wrong password gpw2 must be refused before gpw1 gets through.
        press("chooseLoginType(1)");
        login("gamer", "gpw2");
        awaitText("帐号或密码错误");
        login("gamer", "gpw1");
        awaitServerList();
        // The lock holds the nickname gamer and the linked id, and that id is the first entry of
        // the type 0 history.
        assertEquals("gamer", LoginHistoryDao.lock.nickName);
        assertEquals(LoginHistoryDao.lock.ucid, ((LoginInfo) LoginHistoryDao.getAllByType(0).elementAt(0)).name);
    }
}
