/*
 * Exercises moving around the world: the world map screen with arrow keys, the HUD mini-map by tap
 * and by NPC row, and the fly screen that saves, uses and deletes a teleport spot. start enters as
 * 游侠 on the town map with the player state set to 0. After each move, the tests confirm the map
 * with MapJobsTest.onMap before going on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

// 世界地图与小地图, 飞行与出口: 地图菜单的 go(wmap)/go(flyg) 经 Game 与 GameCommandHandler,
// 对面是本机的代用服务器 (FlyService 记录的地点, MapService 3/5 飞过去)
public class TravelJobsTest {
    private static GameSession session;

    @BeforeClass
    public static void start() throws Exception {
        session = GameSession.start();
        session.enterGame("游侠");
        MapJobsTest.onMap("town");
        Player.mainPlayer.setState(0); // 走路时不遇敌
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
    }

    private static void key(int code) {
        // Sends each code as event 10 and then event 11 to the navigator's focus manager.
        FocusManager keys = UiManager.getNavigator().getOwnHandler();
        keys.handleKey((byte) 10, code);
        keys.handleKey((byte) 11, code);
    }

    @Test
    public void worldMapMarksTheMapArrowsPickAnotherAndTheMiniMapListsNpcsAndWalks() throws Exception {
        GameSession.run("go(wmap)");
        assertEquals("wmap", UiManager.getCurrentScreen().name);
        assertEquals("town", Game.instance.getTargetName());
        key(8); // 右: field
        key(16); // 确定: 菜单写着选中的地图
        assertEquals("field", ((Label) GameSession.awaitWidget("wname")).getText());
        GameSession.run("close");
        GameSession.run("!back");
        MapJobsTest.onMap("town");
        Widget button = MainMIDlet.findScreen("minib"); // 点按 HUD 的 地图
        // The tap lands 2 pixels inside the top-left corner of the button, within its bounds.
        MainMIDlet.findScreen("rik").handlePointer((byte) 21, button.getAbsoluteLeft() + 2, button.getAbsoluteTop() + 2);
        Widget mini = GameSession.awaitWidget("mrisk");
        // The town map lists 4 NPC rows.
        assertEquals(4, ((FlowContainer) MainMIDlet.findScreen("npcst")).size());
        final MovableCharacter me = Player.mainPlayer.getSprite();
        final int x = me.getTileX();
        GameSession.await("the mini-map", new GameSession.Check() {
            public boolean ok() {
                return !ResourceCache.instance.loadModel("town_m.cpng").isLoading();
            }
        });
        // The tap point works out to (98, 80) in mrisk's coordinates.
        mini.handlePointer((byte) 21, 160 - 62, 150 - 70); // 小地图 (在 mrisk 的 300 x 300 中间) 中间偏右
        GameSession.await("walking", new GameSession.Check() {
            public boolean ok() {
                return me.getTileX() > x;
            }
        });
    }

    @Test
    public void anNpcRowOfTheMiniMapWalksToTheNpc() throws Exception {
        MainMIDlet.show(GameState.instance.getRiskMenu()); // 回到地图 (前面的测试可能留着别的页)
        MapJobsTest.onMap("town");
        GameSession.run("minico"); // HUD 的 地图
        FlowContainer npcs = (FlowContainer) GameSession.awaitWidget("npcst");
        Widget row = npcs.get(1);
        assertEquals("药童", row.getBinding().getString("left"));
        row.runAction(16);
        final MovableCharacter me = Player.mainPlayer.getSprite();
        GameSession.await("walking to 药童 (16, 16)", new GameSession.Check() {
            public boolean ok() {
                // Within one tile of (16, 16) by Manhattan distance: (15, 16) passes, (15, 15)
                // scores 2 and fails.
                return Math.abs(me.getTileX() - 16) + Math.abs(me.getTileY() - 16) <= 1;
            }
        });
    }

    // 飞行页中列表 list 的第 i 行, 等它写着 right, 且回复已处理完 (521 先写 right, 再写 name 和 x, y 到当时选中的地点)
    private static Widget row(final String list, final int i, final String right) throws Exception {
        GameSession.await(list + " " + i + " " + right, new GameSession.Check() {
            public boolean ok() throws Exception {
                return right.equals(((FlowContainer) MainMIDlet.findScreen(list)).get(i).getBinding().getString("right"))
                        && GameSession.settled();
            }
        });
        // The row is fetched again after the wait, because replies may have rebuilt the list.
        return ((FlowContainer) MainMIDlet.findScreen(list)).get(i);
    }

    @Test
    public void teleportSavesASpotFliesThereDeletesItAndRefusesOnAFlag() throws Exception {
        GameSession.run("go(flyg)");
        row("flro", 0, "").runAction(16); // 空位置: 只能记录
        assertTrue(MainMIDlet.findScreen("fset").isVisible());
        assertFalse(MainMIDlet.findScreen("ftxt").isVisible());
        // With flag 0x10 set, recording is refused with the role_fxq0 alert; the flags are cleared
        // before the real record.
        Player.mainPlayer.setFlags((short) 0x10);
        MainMIDlet.findScreen("fset").runAction(16);
        assertEquals(UiManager.getString("role_fxq0"), GameSession.awaitWidget("alert").getBinding().getString("text"));
        MainMIDlet.closePopup();
        Player.mainPlayer.setFlags((short) 0);
        row("flro", 0, "").runAction(16);
        MainMIDlet.findScreen("fset").runAction(16);
        // Slot 0 now holds town; then the test flies to the fixed spot in row 1 of flct.
        row("flro", 0, "town");
        ((FlowContainer) MainMIDlet.findScreen("flct")).get(1).runAction(16); // 固定地点 field
        MainMIDlet.findScreen("ftxt").runAction(16);
        MapJobsTest.onMap("field");
        GameSession.run("go(flyg)");
        row("flro", 0, "town").runAction(16);
        MainMIDlet.findScreen("ftxt").runAction(16); // 飞回记录的地点
        MapJobsTest.onMap("town");
        GameSession.run("go(flyg)");
        row("flro", 0, "town").runAction(16);
        MainMIDlet.findScreen("fdel").runAction(16);
        // After deletion, slot 0 reads empty again.
        row("flro", 0, "");
    }
}
