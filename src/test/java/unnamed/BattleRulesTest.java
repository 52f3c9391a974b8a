package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.Emulator;
import com.ea.product.MainMIDlet;

// 手机上模拟的回合 (BattleManager): 伤害、逃跑、结束
public class BattleRulesTest {
    private static Npc hero;
    private static Npc[] enemies;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        for (int i = 0; i < 200 && !"mainuc".equals(UiManager.getCurrentScreen().name); i++) {
            Thread.sleep(50); // mdata.pack 已读入
        }
    }

    @AfterClass
    public static void stop() {
        BattleScene.current = null;
    }

    // 各项为 0 的单位, 再设气血、攻防、等级; 命中一定
    private static Npc unit(String table, int pos, int hp, int attack, int defence, int grade) {
        DataInputStream zeros = new DataInputStream(new ByteArrayInputStream(new byte[1024]));
        Npc u = "mnst".equals(table) ? (Npc) new Ghost(zeros, table) : new Player(zeros, table, true);
        u.setInt("hp", hp);
        u.setInt("maxhp", hp);
        u.setInt("wlgj", attack);
        u.setInt("wlfy", defence);
        u.setInt("grade", grade);
        u.setInt("mz", 10000);
        u.facing = pos;
        return u;
    }

    // 主角 (位置 1) 对一只怪 (位置 9) 下一条指令打一回合, 返回 {回合, 结果 9/11, 状态 9/-4}
    private static Packet[] round(int heroAttack, int monsterHp, Packet command) {
        hero = unit("brle", 1, 100, heroAttack, 0, 5); hero.moduleId = "role";
        Player.mainPlayer = (Player) hero;
        enemies = new Npc[9];
        enemies[0] = unit("mnst", 9, monsterHp, 10, 50, 1);
        BattleScene.current = new BattleScene(true, (short) 1);
        BattleManager.setupFighters(enemies, hero, null);
        return BattleManager.runBattleRound(null, enemies, new Packet[] {command}, new int[2], new int[2], 0);
    }

    private static Packet command(int sub) {
        return MainMIDlet.connection.createPacket((byte) 9, (byte) sub).writeByte(0).writeByte(9);
    }

    @Test
    public void aRoundTakesTheDefenceFromTheAttack() {
        Packet status = round(100, 200, command(2))[2];
        assertEquals(2304 - 4, status.getCommand());
        status.readShort();
        int[] hp = new int[2];
        for (int i = 0; i < 2; i++) {
            int pos = status.readShort();
            hp[pos == 1 ? 0 : 1] = status.readInt();
            status.readInt();
            status.readInt();
            status.readInt();
        }
        // 怪的防御 50 / (主角等级 5 + 9) = 3%: 100 打掉 97; 主角没有防御, 挨 10
        assertEquals(200 - 97, hp[1]);
        assertEquals(100 - 10, hp[0]);
    }

    @Test
    public void fleeingOrKillingTheLastMonsterEndsWithTheResult() {
        Packet[] fled = round(100, 200, command(9));
        assertEquals(2304 + 11, fled[1].getCommand());
        assertEquals(1, fled[1].readByte()); // 20 级以下一定逃掉
        assertNull(fled[2]);

        Packet[] won = round(1000, 200, command(2));
        assertEquals(0, won[1].readByte());
        assertEquals(2, won[1].readShort()); // 第几回合结束
        assertEquals(100, won[1].readInt()); // 主角的气血
        assertNull(won[2]);
    }
}
