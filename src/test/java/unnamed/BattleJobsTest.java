package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.product.MainMIDlet;

import server.StandInServer;

// 战斗: 地图上遇到怪物, 经 BattleController、BattleScene 与 BattleManager 和本机的代用服务器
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
        order("rome", command);
    }

    // 主人的指令框 rome 或宠物的 peme
    private static void order(String menu, String command) throws Exception {
        GameSession.awaitWidget(menu);
        MainMIDlet.findScreen(command).runAction(16);
        // Defending needs no target, so only other commands get the confirming press on the
        // battlefield.
        if (!"defe".equals(command)) {
            MainMIDlet.findScreen("bat").handleKey((byte) 10, 16);
        }
    }

    // 攻击到战斗结束, 回到地图: 最后一回合也播完了 (剩下的怪在战场上被打倒)
    private static void fightToTheEnd(final BattleScene battle) throws Exception {
        Npc[] left = null;
        // At most 20 rounds; each pass snapshots the enemy array just before attacking. clone
        // copies only the references, so the final check reads each unit's hp as it is after the
        // battle, for the enemies present in the last round.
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

    // 逃跑 (等级低于 20 总能逃掉), 等回到地图; 战斗已经结束的只等地图
    private static void leave(final BattleScene battle) throws Exception {
        // flee is looked up only once rome is shown, or skipped if the battle has already ended.
        GameSession.await("the commands or the end", new GameSession.Check() {
            public boolean ok() {
                return BattleScene.current != battle || MainMIDlet.findScreen("rome") != null;
            }
        });
        if (BattleScene.current == battle) {
            MainMIDlet.findScreen("flee").runAction(16);
            Npc pet = petUnit(battle);
            if (pet != null && pet.getHp() > 0) { // 出战的宠物也要下指令
                order("peme", "defe");
            }
        }
        // Waiting for both conditions keeps the next meet from starting while the old scene is
        // still current.
        GameSession.await("the map", new GameSession.Check() {
            public boolean ok() {
                return BattleScene.current != battle && "risk".equals(UiManager.getCurrentScreen().name);
            }
        });
    }

    // 服务器打的战斗: 两种轮流, 遇到手机上的就逃走再遇一场
    private static BattleScene meetOnServer() throws Exception {
        BattleScene battle = meet();
        if (battle.isPVM()) {
            leave(battle);
            battle = meet();
        }
        assertTrue(!battle.isPVM());
        return battle;
    }

    // 代用服务器上的角色气血、法力都满 (下一场战斗的主人从这里来)
    private static void heal() {
        Map<String, Object> role = session.server.roleById(Player.mainPlayer.getId());
        role.put("hp", 100);
        role.put("mp", 50);
    }

    private static Object field(BattleScene battle, String name) throws Exception {
        Field f = BattleScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(battle);
    }

    // 战场上主人的宠物 (主人的位置 + 4), 没有时 null
    private static Npc petUnit(BattleScene battle) throws Exception {
        return ((Npc[]) field(battle, "obsy"))[(Integer) field(battle, "oper") + 4];
    }

    // 选目标时按方向键下, 直到光标在 pos 上
    private static void aim(BattleScene battle, int pos) throws Exception {
        // Nine presses bound the search; the assert catches a cursor that never reaches pos.
        for (int i = 0; i < 9 && (Integer) field(battle, "cursor") != pos; i++) {
            MainMIDlet.findScreen("bat").handleKey((byte) 10, 2);
        }
        assertEquals(pos, field(battle, "cursor"));
    }

    // 等这一回合播完 (或战斗结束)
    private static void awaitRound(final BattleScene battle, final int round) throws Exception {
        GameSession.await("the round", new GameSession.Check() {
            public boolean ok() {
                return battle.round > round || BattleScene.current != battle;
            }
        });
    }

    /**
     * Counts matching packets over the whole session, not just this test, so callers compare
     * against a count taken earlier.
     */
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
        // Round 2 means the defend round was played; exactly one defend packet so far shows a
        // single command was sent, as this is the first test.
        assertEquals(1, received(2304 + 8));
        fightToTheEnd(battle);
        assertTrue(Player.mainPlayer.getExp() > 0);
    }

    @Test
    public void c_anItemPlaysARound() throws Exception {
        BattleScene battle = meet(); // 第三场: 服务器的
        GameSession.awaitWidget("rome");
        MainMIDlet.findScreen("uprop").runAction(16); // 药品页: 战斗中能用的
        final FlowContainer items = (FlowContainer) GameSession.awaitWidget("baup").findByName("pali");
        // The list fills in after the page opens, so the first entry's name is polled.
        GameSession.await("the potion", new GameSession.Check() {
            public boolean ok() {
                return "金创药".equals(((BagEntry) items.get(0).getBinding()).getItemName());
            }
        });
        final int used = received(2304 + 4);
        items.get(0).runAction(16);
        // The item is then confirmed on the battlefield like an attack.
        MainMIDlet.findScreen("bat").handleKey((byte) 10, 16);
        GameSession.await("the item's round", new GameSession.Check() {
            public boolean ok() {
                return received(2304 + 4) == used + 1;
            }
        });
        leave(battle);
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
        // Exactly one result packet in the session: this is the first phone battle, since test a
        // fought the server's.
        GameSession.await("the result and the experience", new GameSession.Check() {
            public boolean ok() {
                return received(2304 + 11) == 1 && Player.mainPlayer.getExp() > exp;
            }
        });
    }

    @Test
    public void d_aSkillHitsTheMonsterAimedAt() throws Exception {
        heal();
        final long exp = Player.mainPlayer.getExp();
        BattleScene battle = meetOnServer();
        GameSession.awaitWidget("rome");
        MainMIDlet.findScreen("uskil").runAction(16);
        FlowContainer skills = (FlowContainer) GameSession.awaitWidget("baus").findByName("pali");
        int row = 0;
        // Rows are scanned by name with no upper bound, so the skill 猛击 must be in the list.
        while (!"猛击".equals(((ItemInfo) skills.get(row).getBinding()).getName())) {
            row++;
        }
        skills.get(row).runAction(16);
        assertTrue((Integer) field(battle, "cursor") >= 9); // 攻击的技能从怪物一边选目标
        Npc[] monsters = ((Npc[]) field(battle, "enemy")).clone();
        int last = 0;
        int[] hp = new int[monsters.length];
        for (int i = 0; i < monsters.length; i++) {
            hp[i] = monsters[i] == null ? 0 : monsters[i].getHp();
            // last ends as the highest index with hp above 0, or 0 when none is alive; for
            // example, hp {30, 0, 20} gives last = 2.
            last = hp[i] > 0 ? i : last;
        }
        aim(battle, 9 + last); // 最后一个怪物 (有两个时是第二个)
        int round = battle.round;
        MainMIDlet.findScreen("bat").handleKey((byte) 10, 16);
        awaitRound(battle, round);
        java.io.DataInputStream sent = null;
        // The loop keeps the last skill packet in the session, which is the one just sent.
        for (int i = 0; i < session.server.received.size(); i++) {
            if (session.server.received.get(i).opcode() == 2304 + 3) {
                sent = new java.io.DataInputStream(new java.io.ByteArrayInputStream(session.server.received.get(i).body));
            }
        }
        sent.skipBytes(5); // 主人, 技能
        // A monster's facing holds its battlefield slot, as unit() in BattleRulesTest sets it, so
        // the target short must name the aimed slot.
        assertEquals(monsters[last].facing, sent.readShort());
        if (BattleScene.current == battle) { // 还在打: 只有瞄准的那个受了伤
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i] != null) {
                    assertTrue(i == last ? monsters[i].getHp() < hp[i] : monsters[i].getHp() == hp[i]);
                }
            }
        } else { // 打倒了最后一个怪物: 赢了
            GameSession.await("the experience", new GameSession.Check() {
                public boolean ok() {
                    return Player.mainPlayer.getExp() > exp;
                }
            });
        }
        leave(battle);
    }

    @Test
    public void e_key1UsesTheSkillSetOnIt() throws Exception {
        SkillPanel.shortcutKeys.put(new Integer(1), new Integer(101)); // 技能窗口把猛击设在数字键 1 (SkillSheetTest)
        heal();
        BattleScene battle = meetOnServer();
        GameSession.awaitWidget("rome");
        UiManager.getNavigator().getOwnHandler().handleKey((byte) 10, 1024); // 数字键 1
        // skillSelf holding 猛击 shows that the key chose the skill without opening the skill list.
        assertEquals("猛击", ((ItemInfo) field(battle, "skillSelf")).getName());
        final int skills = received(2304 + 3);
        MainMIDlet.findScreen("bat").handleKey((byte) 10, 16);
        GameSession.await("the skill", new GameSession.Check() {
            public boolean ok() {
                return received(2304 + 3) == skills + 1;
            }
        });
        leave(battle);
        SkillPanel.shortcutKeys.remove(new Integer(1)); // 后面的测试 (别的角色) 没有设快捷键
    }

    // 捕捉不高于自己等级的怪物 (同级七成能捉到), 捉到一只就逃走: 宠物列表多一只
    @Test
    public void f_aCaughtMonsterBecomesAPet() throws Exception {
        final int pets = Player.mainPlayer.companions.size();
        // Up to 10 battles, ending as soon as the pet count rises; each battle allows up to 4
        // catch attempts, stopping when the battle ends or petCount shows a catch in this battle.
        for (int n = 0; n < 10 && Player.mainPlayer.companions.size() == pets; n++) {
            heal(); // 每场都有力气和法力捉
            // meet here may give either kind of battle.
            BattleScene battle = meet();
            for (int tries = 0; tries < 4 && BattleScene.current == battle && (Integer) field(battle, "petCount") == 0; tries++) {
                Npc[] monsters = (Npc[]) field(battle, "enemy");
                int prey = -1;
                for (int i = 0; i < monsters.length; i++) {
                    Npc m = monsters[i];
                    // prey ends as the highest-index living monster whose cgrad is at most the
                    // player's grade; when there is none, -1 stops the attempts in this battle.
                    prey = m != null && m.getHp() > 0 && m.getSelf().getShort("cgrad") <= Player.mainPlayer.getInt2("grade") ? i : prey;
                }
                if (prey < 0) {
                    break;
                }
                GameSession.awaitWidget("rome");
                int round = battle.round;
                MainMIDlet.findScreen("catch").runAction(16);
                aim(battle, 9 + prey);
                MainMIDlet.findScreen("bat").handleKey((byte) 10, 16);
                awaitRound(battle, round);
            }
            leave(battle);
            // petCount is read from the finished scene object after leaving, so it still reports
            // this battle's catch.
            if ((Integer) field(battle, "petCount") > 0) { // 捉到了 (这一回合播过): 服务器给的宠物在战斗后到
                GameSession.await("the pet", new GameSession.Check() {
                    public boolean ok() {
                        return Player.mainPlayer.companions.size() > pets;
                    }
                });
            }
        }
        // Exactly one more pet: the outer loop stops after the first battle that adds one.
        assertEquals(pets + 1, Player.mainPlayer.companions.size());
    }

    // 宠物出战: 服务器的战斗里它站在主人的位置 + 4, 主人下了指令还要下它的 (side 1) 回合才打;
    // 先都防御到宠物挨了打, 再都攻击到赢; 战后宠物的气血是战斗里最后的那个
    @Test
    public void g_aPetOutFightsOnItsOwnCommandsInTheServersBattle() throws Exception {
        GameSession.petOut();
        GameSession.run("plbk");
        heal();
        BattleScene battle = meetOnServer();
        Npc unit = petUnit(battle);
        // The unit in the pet slot must be the player's active mount, matched by id.
        assertEquals(Player.mainPlayer.getActiveMount().getId(), unit.getId());
        for (int i = 0; i < 20 && BattleScene.current == battle; i++) {
            // The pet defends while at full hp during the first 10 rounds, so it can be hit before
            // the attack phase; from round 10 on, both attack regardless.
            String command = unit.getHp() < unit.getMaxHp() || i >= 10 ? "att" : "defe";
            int round = battle.round;
            order(command);
            // A knocked-out pet gets no command.
            if (unit.getHp() > 0) {
                order("peme", command);
            }
            awaitRound(battle, round);
        }
        assertTrue(unit.getHp() < unit.getMaxHp());
        int petOrders = 0; // 宠物的指令: side 1
        for (int i = 0; i < session.server.received.size(); i++) {
            StandInServer.Pkt p = session.server.received.get(i);
            petOrders += (p.opcode() == 2304 + 2 || p.opcode() == 2304 + 8) && p.body[0] == 1 ? 1 : 0;
        }
        // At least 2 means the pet received its own command in at least two rounds.
        assertTrue(petOrders >= 2);
        // The expected hp is the pet's last value in the battle, raised to 1 if it fell to 0 or
        // below, and it is checked only after BattleScene.current is cleared.
        final int hp = Math.max(1, unit.getHp());
        GameSession.await("the pet's hp from the battle", new GameSession.Check() {
            public boolean ok() {
                return BattleScene.current == null && Player.mainPlayer.getActiveMount().getHp() == hp;
            }
        });
    }
}
