package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.product.MainMIDlet;

import server.StandInServer;

// 战斗 (jobs.md 16, 17): 地图上遇到怪物, 经 BattleController、BattleScene 与 BattleManager 和本机的代用服务器
// 代用服务器轮流开两种战斗: 先是服务器打的, 再是手机上模拟的
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {
    private static GameSession session;

    @BeforeClass
    public static void start() throws Exception {
        session = GameSession.start();
        session.enterGame("战甲");
        GameSession.await("the map", new GameSession.Check() {
            public boolean ok() {
                return "risk".equals(UiManager.getCurrentScreen().name);
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        AccountController.instance.exitToMainMenu(); // 离开游戏
        session.close();
    }

    // 走路遇怪 (MovableCharacter 问 "sfenemy"): 等战斗界面
    private static BattleScene meet() throws Exception {
        Player.clearEnemyCooldown();
        Player.mainPlayer.invoke("sfenemy", null);
        GameSession.await("the battle", new GameSession.Check() {
            public boolean ok() {
                return BattleScene.current != null && "batl".equals(UiManager.getCurrentScreen().name);
            }
        });
        return BattleScene.current;
    }

    // 在指令框 "rome" 中按 command, 再在战场上按确定 (第一个活着的敌人)
    private static void order(String command) throws Exception {
        GameSession.awaitWidget("rome");
        MainMIDlet.findScreen(command).runAction(16);
        if (!"defe".equals(command)) {
            MainMIDlet.findScreen("bat").handleKey((byte) 10, 16);
        }
    }

    // 攻击到战斗结束, 回到地图: 最后一回合也播完了 (剩下的怪在战场上被打倒)
    private static void fightToTheEnd(final BattleScene battle) throws Exception {
        Npc[] left = null;
        for (int i = 0; i < 20 && BattleScene.current == battle; i++) {
            final int round = battle.round;
            Field enemy = BattleScene.class.getDeclaredField("enemy");
            enemy.setAccessible(true);
            left = ((Npc[]) enemy.get(battle)).clone();
            order("att");
            GameSession.await("the round", new GameSession.Check() {
                public boolean ok() {
                    return battle.round > round || BattleScene.current != battle;
                }
            });
        }
        GameSession.await("the map", new GameSession.Check() {
            public boolean ok() {
                return "risk".equals(UiManager.getCurrentScreen().name);
            }
        });
        for (int i = 0; i < left.length; i++) {
            assertTrue(left[i] == null || left[i].getHp() <= 0);
        }
    }

    private static int received(int opcode) {
        int n = 0;
        for (int i = 0; i < session.server.received.size(); i++) {
            n += session.server.received.get(i).opcode() == opcode ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_theServersBattlePlaysARoundPerCommandAndEndsWithExperience() throws Exception {
        BattleScene battle = meet();
        assertTrue(!battle.isPVM());
        order("defe");
        GameSession.await("the round", 30000, new GameSession.Check() {
            public boolean ok() {
                return BattleScene.current.round == 2; // 9/-2 播完, 9/-4 到了
            }
        });
        assertEquals(1, received(2304 + 8));
        fightToTheEnd(battle);
        assertTrue(Player.mainPlayer.getExp() > 0);
    }

    @Test
    public void c_anItemPlaysARound() throws Exception {
        meet(); // 第三场: 服务器的
        GameSession.awaitWidget("rome");
        MainMIDlet.findScreen("uprop").runAction(16); // 药品页: 战斗中能用的
        final FlowContainer items = (FlowContainer) GameSession.awaitWidget("baup").findByName("pali");
        GameSession.await("the potion", new GameSession.Check() {
            public boolean ok() {
                return "金创药".equals(((BagEntry) items.get(0).getBinding()).getItemName());
            }
        });
        final int used = received(2304 + 4);
        items.get(0).runAction(16);
        MainMIDlet.findScreen("bat").handleKey((byte) 10, 16);
        GameSession.await("the item's round", new GameSession.Check() {
            public boolean ok() {
                return received(2304 + 4) == used + 1;
            }
        });
    }

    @Test
    public void b_aBattleOnThePhoneSendsItsResult() throws Exception {
        final long exp = Player.mainPlayer.getExp();
        int attacks = received(2304 + 2);
        Player.mainPlayer.setInt("hp", Player.mainPlayer.getInt2("maxhp")); // 上一场的伤好了: 这一场能打赢
        BattleScene battle = meet();
        assertTrue(battle.isPVM());
        fightToTheEnd(battle);
        assertEquals(attacks, received(2304 + 2)); // 攻击没有发给服务器
        GameSession.await("the result and the experience", new GameSession.Check() {
            public boolean ok() {
                return received(2304 + 11) == 1 && Player.mainPlayer.getExp() > exp;
            }
        });
    }
}
