/*
 * Represents an object on a tile map: its grid cell and that cell's pixel centre, a passable flag,
 * and an exit target (map name and cell) read from a data stream. When triggered, it hands the
 * exit to the focus actor's AI handler as a "gomap" call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 地图格子上的对象: 占一个格子, 不可通过时挡路; 是通往别的地图的出口, 主角碰到时交给主角的主人 invoke("gomap")
 */
public class Tile {
    protected TileBoard board;
    /** 所在格子, -1 表示还没放到地图上 */
    public int col = -1;
    public int row = -1;
    /** 像素坐标 (格子中心) */
    public int pixelX;
    public int pixelY;
    private boolean passable;
    /** 出口通往的地图和进入的格子 */
    private String mapName;
    private int mapX;
    private int mapY;

    public Tile(TileBoard board) {
        this.board = board;
    }

    /**
     * 地图文件中的出口定义: UTF 地图名, ubyte 列, ubyte 行
     */
    public final void readSelf(DataInputStream in) throws IOException {
        mapName = in.readUTF();
        mapX = in.readUnsignedByte();
        mapY = in.readUnsignedByte();
    }

    /**
     * A null target yields a new Tile on this tile's board. col, row and the pixel coordinates are
     * not copied, so the copy still needs placeAt.
     */
    public final Tile copyInto(Tile inst) {
        if (inst == null) {
            inst = new Tile(board);
        }
        inst.passable = passable;
        inst.mapName = mapName;
        inst.mapX = mapX;
        inst.mapY = mapY;
        return inst;
    }

    /**
     * 放到这个格子的中心
     */
    public void placeAt(int col, int row) {
        this.col = col;
        this.row = row;
        if (board != null) {
            // With tileWidth 16 and halfTileWidth 8, column 3 gives pixelX 3*16+8 = 56. With no
            // board, the pixel coordinates keep their old values.
            pixelX = col * board.tileWidth + board.halfTileWidth;
            pixelY = row * board.tileHeight + board.halfTileHeight;
        }
    }

    public final void setPassable(boolean passable) {
        this.passable = passable;
    }

    public final boolean isPassable() {
        return passable;
    }

    /**
     * 被主角碰到: 去出口通往的地图
     */
    public final void trigger() {
        board.getFocusActor().getAiHandler().invoke("gomap", new Object[] { mapName, new Integer(mapX), new Integer(mapY) });
    }
}
