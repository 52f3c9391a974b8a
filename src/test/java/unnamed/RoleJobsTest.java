/*
 * Drives the role screens through GameSession against a local StandInServer, checking the list,
 * creation, name checks, deletion and entering the game. One session is started for the class and
 * closed after it, and the tests run in no fixed order. Roles made by one test stay on the server
 * for the others, so each test reopens the role list first and finds roles by name with findSlot
 * rather than by position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

import server.StandInServer;

// 角色: 服务器列表 -> 角色列表 (2/1) -> 建角色 (2/2)、删除 (2/20) -> 进入 (2/4) 与整个角色 (2/-4),
// 经 GameCommandHandler 与本机的代用服务器
public class RoleJobsTest {
    private static GameSession session;

    @BeforeClass
    public static void start() throws Exception {
        session = GameSession.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
    }

    @Test
    public void newRoleIsListedAndEnteredWithTheWholeCharacter() throws Exception {
        Widget screen = session.roleList();
        FlowContainer list = (FlowContainer) screen.findByName("lt");
        // The list holds one slot per allowed role, used or not; an unused slot is bound to a
        // Player whose isEmpty is true.
        assertEquals(StandInServer.MAX_ROLES, list.size());
        assertTrue(((Player) list.get(0).getBinding()).isEmpty());
        // The chosen options come back on the listed role as its job, sex, head and clothing
        // codes, read with getString2.
        session.createRole("青云", new String[] {"sexs(f)", "jobs(sn)", "headsd", "colord"});
        Player listed = (Player) GameSession.slot(GameSession.findSlot("青云")).getBinding();
        assertEquals("sn", listed.getString2("job"));
        assertEquals("f", listed.getString2("sex"));
        assertEquals("02", listed.getString2("head"));
        assertEquals("02", listed.getString2("clot"));

        // The entered Player must have the id of the listed one, plus hit points, a sprite
        // animation, a head image, an item in slot 3 and a bag.
        Player me = session.enter("青云");
        assertEquals(listed.getId(), me.getId());
        assertEquals(100, me.getMaxHp());
        assertNotNull(me.getSprite().getAnimation()); // rl_sn_f.anmt 及其部件图片
        assertNotNull(me.headImage);
        assertTrue(me.getSlotItem(3) != null && me.itemBag != null);
    }

    @Test
    public void anEmptyNameIsRefusedBeforeSending() throws Exception {
        session.roleList();
        // Opens the creation form from the first slot and confirms with no name typed; the refusal
        // comes from the client, so the request count must stay the same.
        GameSession.slot(0).runAction(16);
        int sent = gameRequests();
        MainMIDlet.findScreen("rme").runAction(16);
        assertEquals(UiManager.formatString("input_mes", new String[] {"角色名"}),
                GameSession.awaitWidget("alert").getBinding().getString("text"));
        // Gives a request, had one been sent, time to reach the server before the counts are
        // compared.
        Thread.sleep(300);
        assertEquals(sent, gameRequests());
    }

    // 发给游戏服务器的请求数: 前面测试的地图没取完的文件 (101/2) 可能这时才取
    private static int gameRequests() {
        // Each received packet adds 1 unless its module is 101; received modules 2, 101, 2 give 2.
        int n = 0;
        for (int i = 0; i < session.server.received.size(); i++) {
            n += session.server.received.get(i).module == 101 ? 0 : 1;
        }
        return n;
    }

    @Test
    public void aTakenNameIsRefusedAndTheFormStillCreatesTheRole() throws Exception {
        session.roleList();
        // A role with this name is created first, so typing the same name into the form from slot
        // 1 makes the server refuse it.
        session.createRole("同名者", new String[0]);
        GameSession.slot(1).runAction(16);
        ((InputField) MainMIDlet.findScreen("rllt").findByName("name")).setText("同名者");
        MainMIDlet.findScreen("rme").runAction(16);
        assertEquals("角色名 同名者 已被使用", GameSession.awaitWidget("alert").getBinding().getString("text"));
        MainMIDlet.closePopup();
        // 列表又来了 (513), 选中第一格: 表单不再拿着空的角色
        assertSame(((Screen) MainMIDlet.findScreen("rllt")).getItem("rllt1"),
                MainMIDlet.findScreen("inar").getFirstChild().getFirstChild());
        // The same form then creates a role under a new name, and that role is listed with the
        // chosen sex.
        session.createRole("另一名", new String[] {"sexs(f)"});
        assertEquals("f", ((Player) GameSession.slot(GameSession.findSlot("另一名")).getBinding()).getString2("sex"));
    }

    @Test
    public void aDeletedRoleLeavesTheList() throws Exception {
        session.roleList();
        session.createRole("甲一", new String[0]);
        session.createRole("甲二", new String[0]);
        // Selects 甲二 and runs dlrl; the list comes back asynchronously, so the test polls until
        // the name is gone.
        GameSession.slot(GameSession.findSlot("甲二")).runAction(16);
        run("dlrl");
        GameSession.await("the list without 甲二", new GameSession.Check() {
            public boolean ok() {
                return GameSession.findSlot("甲二") < 0;
            }
        });
        // 甲一 must survive the deletion, and selecting it must fill the shared item rllt1 that inar
        // shows first.
        int one = GameSession.findSlot("甲一");
        assertTrue(one >= 0);
        GameSession.slot(one).runAction(16); // 选中的角色: 显示它的名字, "进入"
        assertEquals("甲一", ((TextWidget) ((Screen) MainMIDlet.findScreen("rllt")).getItem("rllt1").findByName("name"))
                .getText());
        assertSame(((Screen) MainMIDlet.findScreen("rllt")).getItem("rllt1"),
                MainMIDlet.findScreen("inar").getFirstChild().getFirstChild());
        assertFalse(((Player) GameSession.slot(one).getBinding()).isEmpty());
    }

    private static void run(String command) {
        GameSession.run(command);
    }
}
