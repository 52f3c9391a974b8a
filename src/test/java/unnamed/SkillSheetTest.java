/*
 * Plays through the skill window, life skills, crafting, the role sheet, titles, effects,
 * reputation and settings inside a game entered as 英雄, with every request going to one
 * StandInServer. Setup starts the session, points map file downloads at the same server, connects
 * and waits for the map screen risk. Tests run in name order and share state both in the client
 * (Player.mainPlayer and its tagged life skills) and in the server's role map. Tests write into
 * that map to steer the server's replies. The helpers poll for widgets, list rows and requests,
 * and close windows and popups so each test ends back on the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.product.MainMIDlet;

import server.StandInServer;

// 技能、生活技能, 角色属性, 游戏设置与在线时间: 经 SkillPanel、GameCommandHandler 与本机的代用服务器
// 按名字顺序执行: 采集得到的铁矿和经验给后面的升级和制造用
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillSheetTest {
    private static GameSession session;
    private static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        session = GameSession.start();
        server = session.server;
        // resourceUrl is set before connect, so the resource connection goes to the test server's
        // port.
        MainMIDlet.resourceUrl = "localhost:" + server.getPort(); // 地图文件也向这个服务器要
        MainMIDlet.connect(MainMIDlet.resourceConnection);
        session.enterGame("英雄");
        await("the map", new GameSession.Check() {
            public boolean ok() {
                return "risk".equals(UiManager.getCurrentScreen().name);
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
    }

    // 等不到时带上显示着的提示框的文字
    private static void await(String what, GameSession.Check check) throws Exception {
        try {
            GameSession.await(what, check);
        } catch (AssertionError e) {
            Widget alert = MainMIDlet.findScreen("alert");
            throw new AssertionError(what + " (" + UiManager.getCurrentScreen().name + ")"
                    + (alert == null ? "" : ": " + alert.getBinding().getString("text")));
        }
    }

    // 服务器回复后填好的列表 (至少 n 行)
    private static FlowContainer awaitRows(Widget window, String name, final int n) throws Exception {
        // The list widget is looked up once, before waiting, so it must already exist; only its
        // rows arrive later.
        final FlowContainer list = (FlowContainer) window.findByName(name);
        await(name, new GameSession.Check() {
            public boolean ok() {
                return list.size() >= n;
            }
        });
        return list;
    }

    private static Widget awaitWidget(String name) throws Exception {
        return GameSession.awaitWidget(name);
    }

    private static void run(String command) {
        GameSession.run(command);
    }

    // 控件 (列表的一行、按钮) 得到焦点或按确定键, 如用户的按键
    private static void focus(Widget w) {
        w.handleCommand((byte) 30);
    }

    private static void fire(Widget w) {
        w.runAction(16);
    }

    private static String alertText() throws Exception {
        // The alert is closed with close after its text is read, so a later wait for an alert
        // cannot match this one.
        String text = awaitWidget("alert").getBinding().getString("text");
        run("close");
        return text;
    }

    // 服务器收到的最近一个这种请求的包体
    private static java.io.DataInputStream awaitRequest(final int opcode) throws Exception {
        // A one-element array carries the match out of the anonymous Check, which can only capture
        // final locals.
        final StandInServer.Pkt[] found = new StandInServer.Pkt[1];
        await("request " + opcode, new GameSession.Check() {
            public boolean ok() {
                // Scans from the newest packet, so the latest matching request wins; callers build
                // the code as 2 * 256 + 22 = 534.
                for (int i = server.received.size() - 1; i >= 0; i--) {
                    if (server.received.get(i).opcode() == opcode) {
                        found[0] = server.received.get(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(found[0].body));
    }

    private static java.util.Map<String, Object> role() {
        // The server's record for the current player; tests put values into it to change what the
        // server answers next.
        return server.roleById(Player.mainPlayer.getId());
    }

    // 关掉窗口 (它的关闭按钮) 和其上的弹出框
    private static void shut(String window) {
        // Every open popup is closed first, then the window's own shut button is fired.
        while (UiManager.getCurrentPopup() != null) {
            MainMIDlet.closePopup();
        }
        fire(MainMIDlet.findScreen(window).findByName("shut"));
    }

    // 列表中绑定的 key 为 value 的一行
    private static Widget row(FlowContainer list, String key, String value) {
        // Returns the first row whose bound string under key equals value, or null; value must not
        // be null, since equals is called on it.
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.get(i).getBinding().getString(key))) {
                return list.get(i);
            }
        }
        return null;
    }

    private static GameObject tagged(String tag) {
        // Life skills the player has learnt are found in taggedItems by their tag, such as ck or
        // dz.
        return (GameObject) Player.mainPlayer.taggedItems.get(tag);
    }

    @Test
    public void a_skillWindowListsTheSkillsAndSetsAHotKey() throws Exception {
        run("go(skll)");
        FlowContainer life = (FlowContainer) awaitWidget("scil");
        // The starting role has exactly one life skill and two fight skills.
        assertEquals(1, life.size());
        assertEquals("采矿", life.get(0).getBinding().getString("left"));
        FlowContainer fight = (FlowContainer) MainMIDlet.findScreen("others");
        assertEquals(2, fight.size());
        Widget strike = row(fight, "left", "猛击");
        focus(strike);
        assertTrue(MainMIDlet.findScreen("skll").getBinding().getString("desc").startsWith("猛击"));
        fire(strike);
        awaitWidget("rosk");
        // setk then set(3) binds the focused skill to key 3; the sent body is one short, 4,
        // followed by four ints, the third of them 3.
        run("setk");
        run("set(3)");
        java.io.DataInputStream keys = awaitRequest(2 * 256 + 22);
        assertEquals(4, keys.readShort());
        assertEquals(1, keys.readInt());
        assertEquals(0, keys.readInt());
        assertEquals(3, keys.readInt());
        assertEquals(101, keys.readInt());
        // 回复类的技能不能设为快捷键
        focus(row(fight, "left", "回春术"));
        run("set(7)");
        assertEquals(UiManager.getString("shortkey_msg1"), alertText());
        // 在地图上使用技能 (6/1): 回复的提示显示, 法力减少
        final int mp = Player.mainPlayer.getInt2("mp");
        run("use");
        assertTrue(alertText().startsWith("回春术: 消耗10点法力"));
        await("mp", new GameSession.Check() {
            public boolean ok() {
                return Player.mainPlayer.getInt2("mp") == mp - 10;
            }
        });
        shut("skll");
    }

    @Test
    public void b_gatheringFinishesAndTheLifeSkillIsUpgraded() throws Exception {
        run("go(skll)");
        // Firing the only life skill shows ck and hides pr before gathering starts.
        fire(((FlowContainer) awaitWidget("scil")).get(0));
        assertTrue(awaitWidget("ck").isVisible());
        assertFalse(MainMIDlet.findScreen("pr").isVisible());
        run("gather");
        awaitWidget("gath");
        await("gathering done", new GameSession.Check() {
            // Gathering is over once the tagged ck skill has sld 10 and the gath window is gone;
            // experience is then 30.
            public boolean ok() {
                return tagged("ck").getInt2("sld") == 10 && MainMIDlet.findScreen("gath") == null;
            }
        });
        assertEquals(30L, Player.mainPlayer.getExp());
        shut("skll");
        // 学习生活技能的窗口: 采矿已学 (升级), 锻造未学 (学习)
        run("sendpt(0,6,2)");
        // The learn window must list at least three rows before ck and dz are looked up in it.
        FlowContainer list = awaitRows(awaitWidget("scst"), "nlist", 3);
        Widget ck = row(list, "tag", "ck");
        focus(ck);
        fire(ck);
        Panel menu = (Panel) awaitWidget("scmu");
        // ck is already learnt, so its menu hides study; upgra raises its grade to 2, which pslver
        // shows as 中级.
        assertFalse(menu.findByName("study").isVisible());
        fire(menu.findByName("upgra"));
        await("upgraded", new GameSession.Check() {
            public boolean ok() {
                return tagged("ck").getInt2("grade") == 2;
            }
        });
        assertEquals("中级", ((Label) MainMIDlet.findScreen("pslver")).getText());
        // dz is not learnt yet, so its study button is used, and the test waits until dz shows up
        // in taggedItems.
        fire(row(list, "tag", "dz"));
        fire(awaitWidget("study"));
        await("learnt", new GameSession.Check() {
            public boolean ok() {
                return tagged("dz") != null;
            }
        });
        shut("scst");
    }

    @Test
    public void c_aRecipeIsCrafted() throws Exception {
        run("go(skll)");
        FlowContainer life = (FlowContainer) awaitWidget("scil");
        // Firing dz lists three kinds; the first one leads to the recipe list, which holds 铁剑.
        fire(row(life, "tag", "dz"));
        FlowContainer kinds = awaitRows(awaitWidget("dxlt"), "nmenu", 3); // 武器, 防具, 遗忘技能
        fire(kinds.get(0));
        shut("skll");
        FlowContainer recipes = awaitRows(awaitWidget("sclt"), "list", 1);
        assertEquals("铁剑", recipes.get(0).getBinding().getString("left"));
        fire(recipes.get(0));
        fire(awaitWidget("produ"));
        awaitWidget("prgd");
        // The count before the slash in nm0 drops from 2 to 0 once one 铁剑 is made, and the
        // server's stuff then holds one 铁剑.
        assertEquals("2/2", ((Label) MainMIDlet.findScreen("nm0")).getText());
        run("produce");
        awaitWidget("stpr");
        await("crafted", new GameSession.Check() {
            public boolean ok() {
                return MainMIDlet.findScreen("stpr") == null && "0/2".equals(((Label) MainMIDlet.findScreen("nm0")).getText());
            }
        });
        assertEquals(Integer.valueOf(1), ((java.util.Map<?, ?>) role().get("stuff")).get("铁剑"));
        // 6/7 的回复中配方没有的材料: 照样读过它, 后面的材料仍然更新
        server.push(6, 7, new byte[] {0, 2}, "木头", "", new byte[] {9, 0}, (short) 1, "铁矿", "", new byte[] {5, 0},
                (short) 2);
        MainMIDlet.connection.createPacket((byte) 6, (byte) 99).send(); // 推送随下一个回包到来
        // nm0 reaching 5/2 shows the 铁矿 entry was applied after the entry for a material the
        // recipe lacks.
        await("materials", new GameSession.Check() {
            public boolean ok() {
                return "5/2".equals(((Label) MainMIDlet.findScreen("nm0")).getText());
            }
        });
        run("!back");
        run("!back");
    }

    @Test
    public void d_pointsAreAddedAndALevelUpNeedsTheExperience() throws Exception {
        run("go(rlif)");
        final Widget sheet = awaitWidget("rlif");
        assertFalse(sheet.findByName("rupd").isVisible());
        final int strength = Player.mainPlayer.getInt2("strth");
        final int points = Player.mainPlayer.getInt2("qiane");
        // Two adds and one remove leave strength one above its start and the free points qiane one
        // below on the sheet; the player's values change only after rlconfpt and the server's
        // reply.
        run("rladpw");
        run("rladpw");
        run("rlrdpw");
        assertEquals("" + (strength + 1), ((ActionWidget) sheet.findByName("strth")).getText());
        assertEquals("" + (points - 1), ((ActionWidget) sheet.findByName("qiane")).getText());
        run("rlconfpt");
        await("points", new GameSession.Check() {
            public boolean ok() {
                return Player.mainPlayer.getInt2("strth") == strength + 1 && Player.mainPlayer.getInt2("qiane") == points - 1;
            }
        });
        assertEquals(strength + 1, role().get("strth"));
        assertEquals("" + (strength + 1), ((ActionWidget) sheet.findByName("strth")).getText());
        role().put("guide", 1); // 新手指引走完后, 升级要经验
        run("uplv");
        assertEquals("经验不足, 还不能升级", alertText());
        // With exp 150 the level up succeeds; qiane was points - 1 and becomes points + 4, so
        // reaching level 2 adds 5.
        role().put("exp", 150L);
        run("uplv");
        assertEquals("恭喜升到2级!", alertText());
        assertEquals(2, Player.mainPlayer.getGrade2());
        assertEquals(points + 4, Player.mainPlayer.getInt2("qiane"));
    }

    @Test
    public void da_aLevelUpWhileTheGuideIsOnShowsOnTheSheet() throws Exception {
        // While the guide is on, uplv succeeds without experience, and the open sheet's grade
        // label shows the new level.
        role().put("guide", 0); // 新手指引还开着: 升级是它的最后一步, 不要经验
        run("go(rlif)");
        Widget sheet = awaitWidget("rlif");
        int grade = Player.mainPlayer.getGrade2();
        run("uplv");
        assertEquals("恭喜升到" + (grade + 1) + "级!", alertText());
        assertEquals("" + (grade + 1), ((Label) sheet.findByName("grade")).getText());
    }

    @Test
    public void e_titlesEffectsAndReputationListAndAnotherPlayerIsInspected() throws Exception {
        run("chagch");
        final FlowContainer titles = awaitRows(awaitWidget("usch"), "list", 2);
        assertEquals("初出茅庐(使用中)", titles.get(0).getBinding().getString("left"));
        await("the window laid out", new GameSession.Check() { // 第一次排版时焦点落到第一个控件 (第一行时 des 选中它)
            public boolean ok() {
                return titles.getHandler().getCurrent() != null;
            }
        });
        // Using the second title through item4 moves the (使用中) mark from the first row to the
        // second.
        fire(titles.get(1));
        fire(awaitWidget("item4"));
        await("title used", new GameSession.Check() {
            public boolean ok() {
                return "采矿能手(使用中)".equals(titles.get(1).getBinding().getString("left"));
            }
        });
        assertEquals("初出茅庐", titles.get(0).getBinding().getString("left"));
        shut("usch");
        run("lookxg");
        final FlowContainer effects = awaitRows(awaitWidget("ckxg"), "list", 2);
        // The first effect is selected and loseeff removes it, leaving one row.
        fire(effects.get(0));
        run("loseeff");
        await("effect removed", new GameSession.Check() {
            public boolean ok() {
                return effects.size() == 1;
            }
        });
        shut("ckxg");
        run("looksw");
        FlowContainer fame = awaitRows(awaitWidget("cksw"), "list", 2);
        assertEquals("江湖声望", fame.get(0).getBinding().getString("left"));
        shut("cksw");
        // 聊天中查看另一个玩家 (chtbt 发 2/11)
        Peer other = new Peer(server).enter("路人甲");
        CommandDispatcher.sendMemberAction("", other.roleId);
        Panel seen = (Panel) awaitWidget("ckzb");
        assertEquals("路人甲", seen.getBinding().getString("name"));
        run("andlookequip");
        // andlookequip shows the ckzb sub-panel as the current popup; two closes then clear both
        // popups.
        assertEquals(seen.getSubPanel("ckzb"), UiManager.getCurrentPopup());
        MainMIDlet.closePopup();
        MainMIDlet.closePopup();
        run("!back");
    }

    @Test
    public void f_settingsGoToTheServerAndTheOnlineTimeShows() throws Exception {
        run("go(syse)");
        FlowContainer options = (FlowContainer) awaitWidget("libase");
        assertEquals(8, options.size());
        int team = Game.teamRequests;
        fire(options.get(4)); // 队伍请求
        // The fifth option flips teamRequests; 1 - team matches only if the value is 0 or 1.
        assertEquals(1 - team, Game.teamRequests);
        int shown = Game.visiblePlayers;
        run("bases(6,0)"); // 同屏人数往回一档, 再往前一档: 回到原来的
        assertTrue(Game.visiblePlayers != shown);
        run("bases(6,1)");
        assertEquals(shown, Game.visiblePlayers);
        FlowContainer channels = (FlowContainer) MainMIDlet.findScreen("lichat");
        fire(channels.get(0)); // 世界频道
        assertEquals("关闭", channels.get(0).getBinding().getString("right"));
        // save sends the chat channel string (2 * 256 + 25) and the team setting (2 * 256 + 21),
        // then closes syse.
        fire(MainMIDlet.findScreen("syse").findByName("save"));
        java.io.DataInputStream chat = awaitRequest(2 * 256 + 25);
        assertEquals("chat", chat.readUTF());
        assertEquals("|map|factn|group|prvte|systm", chat.readUTF());
        assertEquals(Game.teamRequests, awaitRequest(2 * 256 + 21).readByte());
        // The server keeps the chat string in the role's settings map under chat.
        await("the settings kept", new GameSession.Check() { // 请求先记下, 再处理
            public boolean ok() {
                return "|map|factn|group|prvte|systm".equals(((java.util.Map<?, ?>) role().get("settings")).get("chat"));
            }
        });
        assertEquals(1, ChatPanel.worldOpen);
        assertEquals(null, MainMIDlet.findScreen("syse"));
        run("go(oltm)");
        String text = alertText();
        // The label must come after the first character, and the text must end with 分钟.
        assertTrue(text, text.indexOf("在线时间:") > 0 && text.endsWith("分钟"));
        // 分后面紧跟秒 (2026-12-16 23:58:59.123 北京时间) 不当作毫秒
        assertEquals("235859", StringUtil.formatDate("HHmmss", 1797436739123L));
    }
}
