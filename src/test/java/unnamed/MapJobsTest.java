package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.product.MainMIDlet;

import server.StandInServer;

// 地图: 进入后地图界面, 按键和点按走路 (路径发给服务器), 出口去另一张地图, 旁人出现在视区中
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
    /**
     * One session for the whole class, created in enter() and closed in stop().
     */
    private static GameSession session;

    @BeforeClass
    public static void enter() throws Exception {
        session = GameSession.start();
        session.enterGame("行者");
        // Waits until the new role's first map, town, is fully shown, so that the first test does
        // not act on a half-built map.
        onMap("town");
        Player.mainPlayer.setState(0); // 走路时不遇敌 (遇敌会停下)
    }

    @AfterClass
    public static void stop() throws Exception {
        // Leaves the game before the server closes, so the client is not left inside a game whose
        // server has gone.
        AccountController.instance.exitToMainMenu(); // 离开游戏
        session.close();
    }

    static void onMap(final String name) throws Exception { // 也给 TravelJobsTest
        // Uses the default 15-second wait. If the map never settles, the AssertionError names it.
        GameSession.await("the map " + name, new GameSession.Check() {
            public boolean ok() {
                return name.equals(Game.instance.getMapName()) && Game.instance.getMap() != null
                        && UiManager.getCurrentScreen() == GameState.instance.getRiskMenu()
                        && Game.instance.getMap().getFocusActor() == me(); // showMap 放好各人后最后对准主角
            }
        });
    }

    private static MovableCharacter me() {
        return Player.mainPlayer.getSprite();
    }

    // 点按地图上的格子, 等主角走到
    private static void tap(final int col, final int row) throws Exception {
        // Converts tile coordinates to the pixel coordinates that the rik view's pointer events
        // take.
        int[] xy = Game.instance.getMap().tileToPixel(col, row);
        Widget view = MainMIDlet.findScreen("rik");
        // Sends both pointer events to the same point, one after the other, as a single tap.
        view.handlePointer((byte) 20, xy[0], xy[1]);
        view.handlePointer((byte) 21, xy[0], xy[1]);
    }

    /**
     * tap only sends the pointer events. walkTo adds the wait until the hero stands on the tile.
     */
    private static void walkTo(final int col, final int row) throws Exception {
        tap(col, row);
        GameSession.await("walking to " + col + "," + row, new GameSession.Check() {
            public boolean ok() {
                // Matching the tile alone is not enough: isFresh must also be true. Test c waits
                // for isFresh to turn false once the hero walks on.
                return me().getTileX() == col && me().getTileY() == row && me().isFresh();
            }
        });
    }

    // 地图上 id 为 roleId 的玩家
    private static Player seen(int roleId) {
        // Goes through the map's actors and picks the sprite whose AI handler is a Player with
        // this id. It returns null when none matches, which the tests use to see a player leave.
        Vector actors = Game.instance.getMap().getActors();
        for (int i = 0; i < actors.size(); i++) {
            Owner p = ((MovableCharacter) actors.elementAt(i)).getAiHandler();
            if (p instanceof Player && ((Player) p).getId() == roleId) {
                return (Player) p;
            }
        }
        return null;
    }

    @Test
    public void a_anotherPlayerNearIsShownAndLeavesThroughAnExit() throws Exception {
        final Peer other = new Peer(session.server).enter("旁人");
        // Waits 20 seconds instead of the default, because the other client must log in and be
        // reported before it appears here.
        GameSession.await("the other player on the map", 20000, new GameSession.Check() {
            public boolean ok() {
                return seen(other.roleId) != null;
            }
        });
        assertEquals("旁人", seen(other.roleId).getName());
        // Reads the first pet id from the server's stored role: its pets entry is a list of maps,
        // each with an id.
        Object petId = ((Map<?, ?>) ((List<?>) session.server.roleById(other.roleId).get("pets")).get(0)).get("id");
        other.send(13, 3, petId, new Byte((byte) 2)); // 旁人放出展示它的宠物: 13/15 拿来它的形象, 跟在旁人身后
        GameSession.await("the other player's pet beside it", 20000, new GameSession.Check() {
            public boolean ok() {
                Ghost pet = seen(other.roleId).getSecondaryMount();
                return pet != null && Game.instance.getMap().hasActor(pet.getSprite())
                        && seen(other.roleId).getSprite().containsNode(pet.getSprite());
            }
        });
        // The arguments send the other player to field at tile 2,12, the same place where test b's
        // exit arrives.
        other.send(3, 1, new Integer(1), "field", new Byte((byte) 2), new Byte((byte) 12), new Integer(-1)); // 出口 (3/1)
        GameSession.await("the other player gone", 20000, new GameSession.Check() {
            public boolean ok() {
                return seen(other.roleId) == null;
            }
        });
    }

    @Test
    public void b_keysAndTapsWalkThePathGoesToTheServerTheExitLoadsTheOtherMap() throws Exception {
        // The key events go straight to the navigator's own handler, the same handler the other
        // tests use for keys.
        FocusManager keys = UiManager.getNavigator().getOwnHandler();
        keys.handleKey((byte) 10, 8); // 按住右键
        GameSession.await("walking right", new GameSession.Check() {
            public boolean ok() {
                return me().getTileX() > 6;
            }
        });
        keys.handleKey((byte) 11, 8); // 松开: 站定
        // Notes the tile x after the key is released and checks it again 500 ms later, which
        // proves the hero stopped instead of walking on.
        int x = me().getTileX();
        Thread.sleep(500);
        assertEquals(x, me().getTileX());
        walkTo(10, 17);
        GameSession.await("the path at the server", 10000, new GameSession.Check() {
            public boolean ok() throws Exception {
                return lastPathEnd()[0] == 10 && lastPathEnd()[1] == 17;
            }
        });
        // Walks along row 15 in steps of five tiles, through 15, 20, 25, 30 and 35 (40 fails the
        // test), before tapping the exit at 38.
        for (int col = 15; col < 38; col += 5) {
            walkTo(col, 15);
        }
        tap(38, 15); // 出口
        onMap("field");
        // Tile 2,12 on field is where the town exit leads.
        assertEquals(2, me().getTileX());
        assertEquals(12, me().getTileY());
        assertSame(me(), Game.instance.getMap().getFocusActor());
    }

    // 服务器收到的最后一条路径 (3/0: int 地图, short n, n 个 x, y) 的终点
    private static int[] lastPathEnd() throws Exception {
        // Scans the newest packets first so the latest path wins. If no path was received it
        // returns -1,-1, which the polling check treats as "not yet".
        for (int i = session.server.received.size() - 1; i >= 0; i--) {
            StandInServer.Pkt p = session.server.received.get(i);
            // Opcode 768 selects the 3/0 path packets described above.
            if (p.opcode() == 768) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(p.body));
                in.readInt();
                int x = -1, y = -1;
                // Skips nothing but keeps only the last of the n pairs, which is the end tile.
                // With n 0 it returns -1,-1.
                for (int n = in.readShort(); n > 0; n--) {
                    x = in.readShort();
                    y = in.readShort();
                }
                return new int[] {x, y};
            }
        }
        return new int[] {-1, -1};
    }

    @Test
    public void c_aRefusedExitKeepsTheMapAndTheWayToAnotherMapLeadsThroughItsExit() throws Exception {
        Game map = Game.instance;
        // Asks to go to a map called nowhere. The refusal shows an alert, and Game.instance must
        // still be the same object afterwards.
        Player.mainPlayer.invoke("gomap", new Object[] {"nowhere", new Integer(1), new Integer(1)});
        assertNotNull(GameSession.awaitWidget("alert"));
        MainMIDlet.closePopup();
        assertSame(map, Game.instance);
        GameState.sendFindWays(1, new Integer(5), new Integer(15)); // 回 town: 服务器指出口, 主角走过去
        onMap("town");
        // Arriving at town tile x 37, next to the exit at 38, shows that the route went through
        // the field exit.
        assertEquals(37, me().getTileX());
        GameSession.await("walking on to 5,15", new GameSession.Check() { // 地图画出时接着走 (d 的点按在这之后)
            public boolean ok() {
                return !me().isFresh();
            }
        });
    }

    @Test
    public void d_withAPetOutAnExitAndAFlightReachTheOtherMapWithThePet() throws Exception {
        // petOut leaves the pet list open, so the row and zshi presses below act on it directly.
        Ghost pet = GameSession.petOut();
        ((FlowContainer) GameSession.awaitWidget("petl")).get(0).runAction(16);
        GameSession.awaitWidget("zshi").runAction(16); // 放出展示: 地图上跟着主角的是它
        GameSession.await("the pet shown", new GameSession.Check() {
            public boolean ok() {
                return Player.mainPlayer.getSecondaryMount() != null;
            }
        });
        GameSession.run("plbk");
        onMap("town");
        // The same town exit as in test b, taken this time with the pet following.
        tap(38, 15); // 出口
        onMap("field");
        assertSame(pet, Player.mainPlayer.getActiveMount()); // 还出战着 (HUD 的宠物栏), 在新地图上
        besideMe(pet);
        GameSession.run("go(flyg)");
        final FlowContainer spots = (FlowContainer) GameSession.awaitWidget("flct");
        GameSession.await("the spots", new GameSession.Check() { // 520 先显示飞行页, 再填列表
            public boolean ok() {
                return spots.size() > 0;
            }
        });
        spots.get(0).runAction(16); // 固定地点 town
        // ftxt confirms the chosen flight spot.
        GameSession.awaitWidget("ftxt").runAction(16);
        onMap("town");
        assertSame(pet, Player.mainPlayer.getActiveMount());
        besideMe(pet);
    }

    @Test
    public void e_aPetTakenBackOrShownInThePetListGoesOrComesAtOnce() throws Exception {
        // Depends on test d having left the pet shown; run alone, pet would be null.
        final Ghost pet = Player.mainPlayer.getSecondaryMount(); // d 放出展示的, 在主角身边
        GameSession.run("go(plst)");
        ((FlowContainer) GameSession.awaitWidget("petl")).get(0).runAction(16);
        GameSession.awaitWidget("shui").runAction(16); // 收回: 即刻离开地图
        GameSession.await("the pet off the map", new GameSession.Check() {
            public boolean ok() {
                // Both the mount reference and the map must drop the pet before the wait ends.
                return Player.mainPlayer.getSecondaryMount() == null && !Game.instance.getMap().hasActor(pet.getSprite());
            }
        });
        ((FlowContainer) GameSession.awaitWidget("petl")).get(0).runAction(16);
        GameSession.awaitWidget("zshi").runAction(16); // 展示: 不换地图, 即刻站到主角身边跟着走
        GameSession.await("the pet on the map beside me", new GameSession.Check() {
            public boolean ok() {
                MovableCharacter it = pet.getSprite();
                // Within one tile on each axis counts as beside: with the hero at 10,15, the pet
                // may stand anywhere from 9 to 11 and from 14 to 16.
                return Game.instance.getMap().hasActor(it) && Math.abs(it.getTileX() - me().getTileX()) <= 1
                        && Math.abs(it.getTileY() - me().getTileY()) <= 1;
            }
        });
        besideMe(pet);
        // Closes the pet list so the class ends on the map.
        GameSession.run("plbk");
    }

    // 宠物在新地图上, 接在主角的链后 (跟着走), 站在主角身边
    private static void besideMe(Ghost pet) {
        MovableCharacter it = pet.getSprite();
        // containsNode checks that the pet's sprite is chained to the hero's sprite, so it follows
        // when the hero walks.
        assertTrue(Game.instance.getMap().hasActor(it) && me().containsNode(it));
        assertTrue(Math.abs(it.getTileX() - me().getTileX()) <= 1 && Math.abs(it.getTileY() - me().getTileY()) <= 1);
    }
}
