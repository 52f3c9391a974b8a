/*
 * Checks BattleManager's phone-side round rules without the server. unit builds fighters from an
 * all-zero stream and sets only the stats a test needs. round or play installs them as the main
 * player and a fresh BattleScene, reseeds the shared random generator and runs one round. The
 * returned packets are read as the result (index 1) and the status (index 2).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

// 手机上模拟的回合 (BattleManager): 伤害、逃跑、结束
public class BattleRulesTest {
    private static GameSession session;
    private static Player player;
    /**
     * hero and enemies are static so theFasterActsFirst can arrange its own fighters and call play
     * directly.
     */
    private static Npc hero;
    private static Npc[] enemies;

    @BeforeClass
    public static void start() throws Exception {
        session = GameSession.start(); // mdata.pack 已读入
        player = Player.mainPlayer;
    }

    @AfterClass
    public static void stop() throws Exception {
        // stop restores the real main player and clears the scene that play replaced, so later
        // classes in the same JVM see the game's own state.
        BattleScene.current = null;
        Player.mainPlayer = player;
        session.close();
    }

    // 各项为 0 的单位, 再设气血、攻防、等级; 命中一定
    private static Npc unit(String table, int pos, int hp, int attack, int defence, int grade) {
        // The 1024-byte zero stream leaves every stat read from it at 0, which is why hp, maxhp,
        // attack, defence, grade, hit and facing are set afterwards.
        DataInputStream zeros = new DataInputStream(new ByteArrayInputStream(new byte[1024]));
        Npc u = "mnst".equals(table) ? (Npc) new Ghost(zeros, table) : new Player(zeros, table, true);
        u.setInt("hp", hp);
        u.setInt("maxhp", hp);
        u.setInt("wlgj", attack);
        u.setInt("wlfy", defence);
        u.setInt("grade", grade);
        u.setInt("mz", 10000);
        // facing holds the battlefield slot: 1 for the hero, 9 and up for the monsters.
        u.facing = pos;
        return u;
    }

    // 主角 (位置 1) 对一只怪 (位置 9) 下一条指令打一回合, 返回 {回合, 结果 9/11, 状态 9/-4}
    private static Packet[] round(int heroAttack, int monsterHp, Packet command) {
        hero = unit("role", 1, 100, heroAttack, 0, 5);
        enemies = new Npc[9];
        enemies[0] = unit("mnst", 9, monsterHp, 10, 50, 1);
        return play(command);
    }

    // 已摆好的主角与怪打一回合
    private static Packet[] play(Packet command) {
        Player.mainPlayer = (Player) hero;
        BattleScene.current = new BattleScene(true, (short) 1);
        BattleManager.setupFighters(enemies, hero, null);
        try { // 反击、暴击等小概率的事每次一样: 随机数从同一处开始
            java.lang.reflect.Field random = RectUtil.class.getDeclaredField("random");
            random.setAccessible(true);
            ((java.util.Random) random.get(null)).setSeed(1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return BattleManager.runBattleRound(null, enemies, new Packet[] {command}, new int[2], new int[2], 0);
    }

    private static Packet command(int sub) {
        // Builds packet 9/sub with the bytes 0 and 9; in the tests below, sub 2 attacks and sub 9
        // flees.
        return MainMIDlet.connection.createPacket((byte) 9, (byte) sub).writeByte(0).writeByte(9);
    }

    @Test
    public void aRoundTakesTheDefenceFromTheAttack() {
        Packet status = round(100, 200, command(2))[2];
        // 2304 - 4 is 9 × 256 − 4, the 9/-4 status packet.
        assertEquals(2304 - 4, status.getCommand());
        int[] hp = hp(status);
        // 怪的防御 50 / (主角等级 5 + 9) = 3%: 100 打掉 97; 主角没有防御, 挨 10
        assertEquals(200 - 97, hp[9]);
        assertEquals(100 - 10, hp[1]);
    }

    // 9/-4 里各单位的气血, 按位置
    private static int[] hp(Packet status) {
        int[] hp = new int[20];
        // Each entry is a position short followed by four ints, the first of which is hp; the
        // array is sized 20, so positions must be below 20.
        for (int n = status.readShort(); n > 0; n--) {
            int pos = status.readShort();
            hp[pos] = status.readInt();
            status.readInt();
            status.readInt();
            status.readInt();
        }
        return hp;
    }

    @Test
    public void theFasterActsFirst() {
        // 快的怪 (位置 9) 在主角之前打他, 慢的 (位置 10) 在后; 主角一击打死快的: 两只都打到了主角
        hero = unit("role", 1, 100, 1000, 0, 5);
        hero.setInt("sd", 10);
        enemies = new Npc[9];
        enemies[0] = unit("mnst", 9, 200, 10, 50, 1);
        enemies[0].setInt("sd", 50);
        enemies[1] = unit("mnst", 10, 200, 10, 50, 1);
        enemies[1].setInt("sd", 5);
        assertEquals(100 - 10 - 10, hp(play(command(2))[2])[1]);
    }

    @Test
    public void fleeingOrKillingTheLastMonsterEndsWithTheResult() {
        Packet[] fled = round(100, 200, command(9));
        assertEquals(2304 + 11, fled[1].getCommand());
        assertEquals(1, fled[1].readByte()); // 20 级以下一定逃掉
        // Neither ending returns a status packet; the first byte of the result is 1 for a flee and
        // 0 for a win.
        assertNull(fled[2]);

        Packet[] won = round(1000, 200, command(2));
        assertEquals(0, won[1].readByte());
        assertEquals(2, won[1].readShort()); // 第几回合结束
        assertEquals(100, won[1].readInt()); // 主角的气血
        assertNull(won[2]);
    }
}
