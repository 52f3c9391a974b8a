/*
 * Builds a tiny map in memory and checks TileBoard's path search and its exit handling, without
 * the emulator or a server. board() writes the map format field by field in the order TileBoard
 * reads it, so a change to the format needs the same change here in the same place. One test
 * traces a detour around a wall and two targets with no path. The other steps a stubbed hero onto
 * the exit tile and records the gomap call.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class MapTest {
    // 7x5 的地图, 16x16 的格子; 第 3 列第 1、2 行是墙, 第 4 列第 3 行是去 town 的出口
    private static TileBoard board() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeUTF("test.bord");
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeUTF("test");
        out.writeByte(0);
        out.writeByte(16);
        out.writeByte(16);
        out.writeShort(7);
        out.writeShort(5);
        out.writeShort(0); // 图片
        out.writeShort(1); // 一层: 碰撞
        out.writeInt(0x434f4c53);
        // Rows are written in the outer loop and columns in the inner loop, giving 35 bytes in
        // row-major order. Column 3 of rows 0 to 2 gets 15 and every other cell gets 0, so row 3
        // is the first open row below the wall.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 7; col++) {
                out.writeByte(col == 3 && row < 3 ? 15 : 0);
            }
        }
        out.writeShort(0); // 图块
        out.writeByte(0); // 元素定义
        out.writeByte(0); // 摆放的元素
        out.writeByte(0); // 动画
        out.writeByte(0); // 人物
        // One exit definition, leading to the map town at tile 9,7, which the walking test expects
        // in the gomap call.
        out.writeByte(1); // 出口定义
        out.writeUTF("town");
        out.writeByte(9);
        out.writeByte(7);
        // One placed exit, whose last two bytes put it at column 4, row 3, next to the hero's
        // start in the walking test.
        out.writeByte(1); // 摆放的出口
        out.writeByte(0);
        out.writeByte(4);
        out.writeByte(3);
        return new TileBoard(new ByteArrayInputStream(bytes.toByteArray()), false);
    }

    @Test
    public void pathGoesAroundTheWall() throws Exception {
        TileBoard board = board();
        // A path of 4 entries from column 1 to column 5 must move one column per step. To reach
        // 3,3 in the middle it must step diagonally: 2,2, 3,3, 4,2, 5,1, stored end-first.
        int[][] path = board.findPath(1, 1, 5, 1);
        // 路径从终点倒排到起点的下一格
        assertArrayEquals(new int[] {5, 1}, path[0]);
        assertArrayEquals(new int[] {3, 3}, path[path.length / 2]);
        assertEquals(4, path.length);
        // A wall cell as the target gives null. The test also expects null for 0,1, an open cell
        // on the left edge.
        assertNull(board.findPath(1, 1, 3, 1));
        assertNull(board.findPath(1, 1, 0, 1));
    }

    @Test
    public void walkingIntoExitGoesToItsMap() throws Exception {
        TileBoard board = board();
        // A one-element holder, so that the anonymous Owner can record the call it receives.
        final Object[][] call = new Object[1][];
        MovableCharacter hero = new MovableCharacter(board);
        hero.setAiHandler(new Owner() {
            public boolean invoke(Object name, Object[] args) {
                call[0] = new Object[] { name, args[0], args[1], args[2] };
                return true;
            }

            public boolean paintNpc(Graphics g) {
                return false;
            }
        });
        board.addActor(hero);
        board.setFocusActor(hero);
        hero.placeAt(3, 3);
        // The hero is given direction 8 from 3,3; a single update() then makes the Owner receive
        // gomap with the exit's town and tile 9,7.
        hero.setPendingDir((byte) 8);
        hero.update();
        assertArrayEquals(new Object[] { "gomap", "town", new Integer(9), new Integer(7) }, call[0]);
        // The hero's x stays at the centre of column 3, 3*16+8 = 56, so it did not move onto the
        // exit tile.
        assertEquals(3 * 16 + 8, hero.getX());
    }
}
