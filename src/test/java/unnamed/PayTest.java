/*
 * Runs the top-up and SMS flows end to end against a local StandInServer. start registers and logs
 * in through the SDK pages, picks the first server, connects the game and makes a test Player the
 * main player; every test then drives screens with run, press, type and choose. Tests run in name
 * order and share that one session, so each begins from the state the previous one left.
 * server.pay decides whether a top-up counts as paid, and purchaseSent scans the server's received
 * requests to show that unpaid orders never reach the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.SignInTest.await;
import static unnamed.SignInTest.awaitItem;
import static unnamed.SignInTest.awaitMainMenu;
import static unnamed.SignInTest.awaitServerList;
import static unnamed.SignInTest.awaitText;
import static unnamed.SignInTest.press;
import static unnamed.SignInTest.run;
import static unnamed.SignInTest.texts;
import static unnamed.SignInTest.type;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.product.Emulator;
import com.ea.product.MainMIDlet;

import server.StandInServer;

// 充值: czpay 经 SdkBridge 打开 SDK 的充值页面, 请求到本机的代用充值服务 (只在测试设为已付款时付款);
// 短信: SmsSender 经 sms:// 交给本机的代用短信中心. 等待、按动作、读屏幕用 SignInTest 的方法
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayTest {
    /**
     * 17 digits; test b shows that an empty card number is rejected while a number of this length
     * goes through.
     */
    private static final String CARD = "12345678901234567";
    /**
     * 18 characters; a 5-character password is rejected in test b.
     */
    private static final String PWD = "123456789012345678";
    private static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 is passed and the bound port is read back with getPort for the login, portal and
        // SMS host properties, all set before Emulator.start.
        server = new StandInServer(0, "src/main/resources/mdata.pack", null).start();
        System.setProperty("Login-Server", "localhost:" + server.getPort());
        System.setProperty("Portal-Host", "localhost:" + server.getPort());
        System.setProperty("Sms-Host", "localhost:" + server.getPort());
        Emulator.start();
        // Waits until the text bank returns an "httpd" entry, taken here as the sign that
        // resources have loaded.
        await("loading", new SignInTest.Check() {
            public boolean ok() {
                return XmlTextBank.getComboText("httpd") != null;
            }
        });
        MainMIDlet.resourceVersion = "";
        // 用 SDK 注册、登录到服务器列表
        run("go(mainuc)");
        awaitMainMenu();
        run("go(lgonuc)");
        awaitItem("name");
        press("register");
        type("nick", "payer");
        type("pwd", "secret1");
        press("doRegister($nick.text, $pwd.text, $agree.checked)");
        awaitText("注册成功");
        press("login");
        awaitServerList();
        // 选第一个服务器 (列表行的 go(rllt,this.datapd)) 接上游戏连接; 角色页面和地图不在本分支 (代用服务器也还没有
        // 角色表 srle), 主角由测试给出
        Widget list = MainMIDlet.findScreen("lt");
        // Invokes the server-list row's action directly with the binding of row 0, the same
        // go(rllt, this.datapd) the row would fire.
        GameCommandHandler.getInstance().invoke("go", new Object[] { "rllt", ((FlowContainer) list).get(0).getBinding() });
        Player player = new Player();
        player.setInt("id", 101);
        player.setString("name", "payer");
        player.setString("grade", "1");
        // The main player's id 101 is the id that test c expects at the end of the purchase
        // record.
        player.becomeMainPlayer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    private static ActionElement find(Widget2 w, String label) {
        // A match is an ActionElement whose joined texts are exactly the label followed by "|", so
        // elements with extra texts are not chosen.
        if (w instanceof ActionElement && texts(w).equals(label + "|")) {
            return (ActionElement) w;
        }
        // Searches depth-first over the children, starting at focusChild and following
        // nextSibling; the first match in that order wins.
        for (Widget2 c = w.focusChild; c != null; c = c.nextSibling) {
            ActionElement found = find(c, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // 确定键按在写着 label 的列表项或按钮上 (最上面的弹出框或页面)
    private static void choose(final String label) throws Exception {
        await(label, new SignInTest.Check() {
            public boolean ok() {
                Desktop d = Display2.getCurrent().getDesktop();
                // formTracker is searched before the desktop, so a popup's row wins over a page
                // element with the same label.
                return find(d.formTracker, label) != null || find(d, label) != null;
            }
        });
        Desktop d = Display2.getCurrent().getDesktop();
        (find(d.formTracker, label) != null ? find(d.formTracker, label) : find(d, label)).fireAction();
    }

    private static boolean purchaseSent() {
        for (int i = 0; i < server.received.size(); i++) {
            // 20*256+2 = 5122 is module 20, command 2, the purchase request that a paid top-up
            // sends to the game.
            if (server.received.get(i).opcode() == 20 * 256 + 2) {
                return true;
            }
        }
        return false;
    }

    private static void payCard(String card, String pwd) throws Exception {
        type("card", card);
        type("pwd", pwd);
        press("payCard($card.text, $pwd.text, $amount.text)");
    }

    @Test
    public void a_cardTopUpIsAnsweredUnpaidAndNothingGoesToTheGame() throws Exception {
        run("czpay");
        choose("快捷支付");
        choose("移动充值卡");
        awaitItem("card");
        press("chooseAmountPopup");
        choose("20元");
        assertEquals("20", ((TextElement) awaitItem("amount")).getText());
        payCard(CARD, PWD);
        awaitText("充值卡未到帐，订单未付款");
        press("bakToWayChoosePage");
        awaitText("请选择充值方式");
        press("bakTypeChoosePage");
        awaitText("请选择充值类型");
        press("bak");
        // Leaving the top-up pages with bak must leave Display2 inactive.
        assertTrue(!Display2.isActive());
        // The short sleep gives a late purchase request time to arrive before asserting that none
        // was sent.
        Thread.sleep(300);
        assertTrue(!purchaseSent());
    }

    @Test
    public void b_cardLengthsPointBoundsAndLoggingInAgain() throws Exception {
        run("czpay");
        choose("充值卡"); // 只有一种方式: 直接到充值卡表单
        awaitItem("card");
        payCard("", PWD);
        awaitText("充值卡卡号不正确");
        payCard(CARD, "12345");
        awaitText("充值卡密码不正确");
        press("bakToWayChoosePage");
        press("bakTypeChoosePage");
        choose("快捷支付");
        choose("U点");
        // The account starts with 30 points; 31 is over the balance and 0 is below the minimum of
        // 1.
        awaitText("U点余额: 30");
        type("points", "31");
        press("payUPoint($points.text, $amount.text)");
        awaitText("超出余额");
        type("points", "0");
        press("payUPoint($points.text, $amount.text)");
        awaitText("小于1");
        // 会话失效: 服务回 11, 重新登录后再付一次
        LoginHistoryDao.lock.sid = "expired";
        type("points", "10");
        press("payUPoint($points.text, $amount.text)");
        awaitItem("name");
        type("name", LoginHistoryDao.lock.ucid);
        type("pwd", "secret1");
        press("doLogin($name.text, $pwd.text, false)");
        awaitText("U点支付未完成，订单未付款");
        press("bak");
        assertTrue(!purchaseSent());
    }

    @Test
    public void c_aPaidTopUpGoesToTheGameAs20_2WithItsAmountAndOrder() throws Exception {
        // Paid answers are on only for this test and are switched off in finally, so later tests
        // still get unpaid answers even if an assertion fails.
        server.pay.answerPaid(true);
        try {
            run("czpay");
            choose("充值卡");
            awaitItem("card");
            press("chooseAmountPopup");
            choose("30元");
            payCard(CARD, PWD);
            awaitText("充值成功");
            press("bak");
            await("20/2", new SignInTest.Check() {
                public boolean ok() {
                    return server.pay.purchases.size() == 1;
                }
            });
            // Each purchase record holds an order id starting with PAY, the amount, and a string
            // ending with the main player's id and 10000.
            String[] purchase = server.pay.purchases.get(0);
            assertEquals("30", purchase[1]);
            assertTrue(purchase[0].startsWith("PAY"));
            assertTrue(purchase[2], purchase[2].endsWith("," + Player.mainPlayer.getId() + ",10000"));
        } finally {
            server.pay.answerPaid(false);
        }
    }

    @Test
    public void d_smsSenderDeliversItsText() throws Exception {
        SmsSender sender = new SmsSender("10658000", "CZ 100");
        sender.start();
        // Waits up to 10 s for the sender thread; the assertions then expect exactly one message,
        // with the same number and text.
        sender.join(10000);
        assertEquals(1, server.sms.messages.size());
        assertEquals("10658000", server.sms.messages.get(0)[0]);
        assertEquals("CZ 100", server.sms.messages.get(0)[1]);
    }

    // 没有 SDK 的会话 (以游戏帐号登录的角色): 充值类型和方式照常, 充值卡付款时服务回 11, 在登录页面登录后回到表单再付一次
    @Test
    public void e_aCardPaymentWithoutASessionAsksToLogInThenIsMadeAgain() throws Exception {
        // A null sid and a null cached list reproduce a fresh phone logged in with a game account,
        // so the type list and the session both have to come from the server.
        LoginHistoryDao.lock.sid = null;
        CachedList.setCachedList(null); // 如刚开始的手机, 充值类型也向服务要
        run("czpay");
        choose("充值卡");
        awaitItem("card");
        payCard(CARD, PWD);
        awaitItem("name");
        type("name", LoginHistoryDao.lock.ucid);
        type("pwd", "secret1");
        press("doLogin($name.text, $pwd.text, false)");
        awaitText("充值卡未到帐，订单未付款");
        awaitItem("card"); // 登录页面关了, 回到充值卡表单
        press("bak");
        assertTrue(!Display2.isActive());
    }
}
