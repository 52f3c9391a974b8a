package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.product.MainMIDlet;

import server.StandInServer;

// NPC 与脚本、任务、新手指引: 走到 NPC 身上 -> Npc "stepnpc" 的菜单 pplt -> TaskBridge slmenu ->
// ScriptRunner 与 Npc.callScript 的对话; 任务列表经 TaskBridge; 指引经 GuideActionHandler; 对面是本机的代用服务器
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcQuestJobsTest {
    private static GameSession session;

    @BeforeClass
    public static void start() throws Exception {
        session = GameSession.start();
        session.enterGame("行者");
        // NPC 3 must exist and its sprite must already point back at it as AI handler; otherwise a
        // stepnpc call would not reach the Npc.
        GameSession.await("the town's npcs", new GameSession.Check() {
            public boolean ok() {
                return Game.instance.getNpc(3) != null && Game.instance.getMap() != null
                        && Game.instance.getNpc(3).getSprite().getAiHandler() == Game.instance.getNpc(3);
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
    }

    // 主角撞上 NPC (MovableCharacter 在它的格子上碰到的人物交给它的主人), 在菜单 pplt 中按下写着 text 的一行
    static void talkTo(int npcId, String text) throws Exception {
        UiManager.getCurrentScreen().updateMenus();
        // Calls stepnpc directly on the NPC's owner with null arguments, instead of walking the
        // hero onto it.
        Game.instance.getNpc(npcId).getSprite().getAiHandler().invoke("stepnpc", null);
        GameSession.awaitWidget("pplt");
        row("nmenu", text).runAction(16);
    }

    // 当前界面中列表 list 里文字 (或绑定的 txt) 为 text 的一行
    static Widget row(final String list, final String text) throws Exception {
        // A one-element array, so that the anonymous Check can hand back the row it found.
        final Widget[] found = new Widget[1];
        GameSession.await(list + " " + text, new GameSession.Check() {
            public boolean ok() {
                FlowContainer rows = (FlowContainer) MainMIDlet.findScreen(list);
                // rows may still be null while the popup opens; the loop then reports false and
                // the wait polls again.
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    ActionWidget r = (ActionWidget) rows.get(i);
                    // A row matches on either its shown text or its bound txt value.
                    if (text.equals(r.getText()) || text.equals(r.getBinding().getString("txt"))) {
                        found[0] = r;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    // 对话框 nsay 说着 words, 脚本已在等时按 "继续"
    private static void next(final String words) throws Exception {
        GameSession.await("nsay " + words, new GameSession.Check() {
            public boolean ok() throws Exception {
                DataNode say = MainMIDlet.findScreen("nsay").getBinding();
                // Both conditions are needed: the message alone could show before the script
                // waits, and pressing nnext then would be lost.
                return say.getString("mess").indexOf(words) >= 0 && scriptWaiting(say);
            }
        });
        MainMIDlet.findScreen("nnext").runAction(16);
    }

    // 对话框 nsay 中写着 text 的回答, 等到脚本已在等回答
    private static Widget answer(String text) throws Exception {
        final Widget found = row("meli", text);
        GameSession.await("the script waiting", new GameSession.Check() {
            public boolean ok() throws Exception {
                return scriptWaiting(found.getBinding());
            }
        });
        return found;
    }

    // 对话 (绑定 say) 的脚本已在 awaitSignal 中等: 对话框在那之前显示, 而 signal 只唤醒已在等的脚本, 早按下的就丢了
    private static boolean scriptWaiting(DataNode say) throws Exception {
        // Reads ScriptRunner's private thread by reflection from the script object that the
        // dialogue binds.
        java.lang.reflect.Field thread = ScriptRunner.class.getDeclaredField("thread");
        thread.setAccessible(true);
        Object runner = say.getValue("script");
        // Only an untimed wait shows as WAITING. A thread in a timed wait would show TIMED_WAITING
        // and would not pass this check.
        return ((Thread) thread.get(runner)).getState() == Thread.State.WAITING;
    }

    private static StandInServer.Pkt lastSent(int module, int command) {
        // Newest first, so the latest packet with this module and command is returned, or null if
        // there is none.
        for (int i = session.server.received.size() - 1; i >= 0; i--) {
            StandInServer.Pkt p = session.server.received.get(i);
            if (p.module == module && p.command == command) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void a_talkingRunsTheScriptAndSendsTheChoiceBack() throws Exception {
        talkTo(2, "聊天");
        next("我是药童");
        final Widget answer = answer("山里的事");
        GameSession.await("the first answer focused", new GameSession.Check() {
            public boolean ok() {
                return UiManager.getNavigator().getOwnHandler().getCurrent() == answer;
            }
        });
        UiManager.getNavigator().getOwnHandler().handleKey((byte) 10, 16); // 确定键: 焦点在第一个回答上
        // selnmenu(2, 1) 14/5, 回复的新菜单重开 pplt
        row("nmenu", "山里的事");
        // The 14/5 body holds two ints, checked as 2 and then 1.
        DataInputStream sent = new DataInputStream(new ByteArrayInputStream(lastSent(14, 5).body));
        assertEquals(2, sent.readInt());
        assertEquals(1, sent.readInt());
        // The reopened menu has three rows.
        assertEquals(3, ((FlowContainer) MainMIDlet.findScreen("nmenu")).size());
        MainMIDlet.closePopup();
    }

    @Test
    public void b_aQuestIsTakenFollowedHandedInAndAnotherAbandoned() throws Exception {
        talkTo(1, "寻找药童");
        answer("接受").runAction(16); // 8/8 的脚本: gettask 8/1
        GameSession.awaitWidget("ntif"); // 8/-5: 寻路到药童
        // The Quest object is kept and read again later as its state moves to fin.
        final Quest quest = Player.mainPlayer.findEffect(101);
        assertEquals("acc", quest.getState());

        GameSession.run("go(tklt)");
        ((FlowContainer) GameSession.awaitWidget("yjlt")).get(0).runAction(16); // yjtk: ppyj
        GameSession.run("go(tkif)");
        assertTrue(GameSession.awaitWidget("tkif").findByName("desc") != null);
        // Uses indexOf > 0 rather than >= 0, so the hand-in marker must come after some text.
        assertTrue(quest.getString("desc").indexOf("[交任务]:") > 0);
        GameSession.run("findpth"); // 主角走到接任务的李大夫身上: 他的菜单
        row("nmenu", "采药");

        talkTo(2, "寻找药童");
        next("我这就回去"); // replytask 8/9 -> 8/-2, 8/-1 fin: 完成的提示
        GameSession.await("the finish alert", new GameSession.Check() {
            public boolean ok() {
                return "fin".equals(quest.getState()) && MainMIDlet.findScreen("alert") != null;
            }
        });
        MainMIDlet.findScreen("bt0").runAction(16); // 寻路: 走回李大夫身上, 他的菜单
        row("nmenu", "采药");
        // Silver is read before payment, so the reward can be checked as exactly +100.
        int silver = Player.mainPlayer.getInt2("slver");
        talkTo(1, "寻找药童");
        next("报酬"); // paytask 8/4 -> 8/-1 over, 2/-2 银两, 2/-14 在主角身上说奖励
        next("得到银两100");
        assertEquals(silver + 100, Player.mainPlayer.getInt2("slver"));
        assertNull(Player.mainPlayer.findEffect(101));

        talkTo(1, "采药");
        answer("接受").runAction(16);
        GameSession.await("the second quest", new GameSession.Check() {
            public boolean ok() {
                return Player.mainPlayer.findEffect(102) != null;
            }
        });
        GameSession.run("go(tklt)");
        ((FlowContainer) GameSession.awaitWidget("yjlt")).get(0).runAction(16);
        GameSession.run("retk"); // 8/3 -> 8/-1 none
        GameSession.await("abandoned", new GameSession.Check() {
            public boolean ok() {
                // Both the effect and the quest list must be empty before the wait ends.
                return Player.mainPlayer.findEffect(102) == null
                        && ((FlowContainer) MainMIDlet.findScreen("yjlt")).size() == 0;
            }
        });
        GameSession.run("!back");
    }

    @Test
    public void c_theGuideStepsThroughItsPopupsToALevelUp() throws Exception {
        // The button is fetched once, before the wait, and its isVisible is read both here and in
        // the later wait.
        final Widget button = GameState.instance.getRiskMenu().findByName("guide");
        GameSession.await("the guide button", new GameSession.Check() {
            public boolean ok() {
                return GameState.goals != null;
            }
        });
        assertTrue(button.isVisible()); // 2/-16 状态 0
        // The grade is read before the guide starts, so the alert can be checked for grade+1:
        // grade 1 expects 恭喜升到2级!.
        int grade = Player.mainPlayer.getGrade3();
        button.runAction(16);
        // Each guide popup has a next button. They are pressed in this order, each only after its
        // popup appears.
        String[] steps = {"guid21", "guid22", "guid23", "guid24", "guid25"};
        for (int i = 0; i < steps.length; i++) {
            GameSession.awaitWidget(steps[i]).findByName("next").runAction(16);
        }
        GameSession.await("the level-up answer", new GameSession.Check() {
            public boolean ok() {
                // The guide button hides once the level-up has arrived, together with the alert.
                return MainMIDlet.findScreen("alert") != null && !button.isVisible();
            }
        });
        assertEquals("恭喜升到" + (grade + 1) + "级!", MainMIDlet.findScreen("alert").getBinding().getString("text"));
        MainMIDlet.closePopup();
    }

    // 确定键按下、松开, 各给当时显示的界面 (按下后显示的可能已是地图)
    private static void fire() {
        UiManager.getNavigator().getOwnHandler().handleKey((byte) 10, 16);
        UiManager.getNavigator().getOwnHandler().handleKey((byte) 11, 16);
    }

    @Test
    public void d_fireOnAWayButtonWalksThere() throws Exception {
        Player.mainPlayer.setState(0); // 走路时不遇敌 (交过任务 8/4 后又会遇敌, 遇敌会停下)
        talkTo(1, "寻找药童");
        answer("接受").runAction(16);
        final Widget way = GameSession.awaitWidget("bunam"); // 8/-5 的提示: 寻路到药童
        GameSession.await("the way button focused", new GameSession.Check() {
            public boolean ok() {
                return UiManager.getNavigator().getOwnHandler().getCurrent() == way;
            }
        });
        fire(); // 松开确定键时地图已显示: 主角不停下
        row("nmenu", "聊天"); // 走到药童身上: 他的菜单
        MainMIDlet.closePopup();
    }

    private static void focus(Widget w) {
        // Sets the focus directly, without key navigation, so that fire() acts on w.
        UiManager.getNavigator().getOwnHandler().setCurrent(w);
    }

    // 任务列表中任务 id 的详情 tkif 里文字为 text 的链接
    private static Widget link(int id, final String text) throws Exception {
        GameSession.run("go(tklt)");
        FlowContainer quests = (FlowContainer) GameSession.awaitWidget("yjlt");
        // Presses every row whose Quest has this id; the loop does not stop at the first match.
        for (int i = 0; i < quests.size(); i++) {
            if (((Quest) quests.get(i).getBinding()).getId() == id) {
                quests.get(i).runAction(16); // yjtk: 选中它
            }
        }
        GameSession.run("go(tkif)");
        final Widget[] found = new Widget[1];
        GameSession.await("the link " + text, new GameSession.Check() {
            public boolean ok() {
                // Goes through desc's layout children in sibling order. The loop ends at the first
                // focusable widget with this text, because found[0] is then set.
                Widget w = FlowLayout.itemsOf((FlowLayout) MainMIDlet.findScreen("tkif").findByName("desc")).getFirstChild();
                for (; w != null && found[0] == null; w = w.nextSibling) {
                    found[0] = w.isFocusable() && text.equals(((TextWidget) w).getText()) ? w : null;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    @Test
    public void e_theQuestDetailsLinksWalkToTheTargetAndTheHandInAndTheBeaconFlies() throws Exception {
        Widget handIn = link(101, "李大夫"); // 点按: 走到交任务的李大夫身上
        // A point two pixels inside the link's top-left corner, so the hit test lands on the link.
        int x = handIn.getAbsoluteLeft() + 2, y = handIn.getAbsoluteTop() + 2;
        Widget hit = UiManager.getNavigator().hitTest(x, y); // 如 EaCanvas: 按下处的控件也收到抬起
        hit.handlePointer((byte) 20, x, y);
        hit.handlePointer((byte) 21, x, y);
        row("nmenu", "采药");
        MainMIDlet.closePopup();
        focus(link(101, "药童0/1")); // 确定键: 走到目标药童身上
        fire();
        row("nmenu", "聊天");
        MainMIDlet.closePopup();

        talkTo(1, "采药");
        answer("接受").runAction(16);
        GameSession.await("the quest with a beacon", new GameSession.Check() {
            public boolean ok() {
                return Player.mainPlayer.findEffect(102) != null;
            }
        });
        focus(link(102, "导标旗传送"));
        fire(); // 8/10: 代用服务器把角色送到导标旗所在的地图
        MapJobsTest.onMap("field");
    }

    @Test
    public void f_aWayToAnotherMapWalksOnThereToTheTarget() throws Exception {
        Player.mainPlayer.setState(0); // 走路时不遇敌
        focus(link(101, "李大夫")); // 在野外: 3/2 给出去新手村的出口, 到了新手村走到李大夫身上
        fire();
        row("nmenu", "采药");
        MainMIDlet.closePopup();
    }
}
