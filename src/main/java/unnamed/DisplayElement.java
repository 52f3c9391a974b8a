/*
 * A map element drawn either as an animation or as a static picture built from pieces of the map's
 * sprite table. The sprite table (in the layout readSprites returns) must be in sprites before
 * readDefinition reads the pieces and works out their bounding box. readLocation or readState then
 * places the element. Position is kept both in pixels and in cells of the owning board. Bounds,
 * centre and drawing use the animation when one is set and the pieces and box otherwise. Action
 * and direction changes are passed to both content and overlay.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 地图上的显示元素: 由地图图片中的几块拼成的静态图 (如世界地图上的地名), 或一个动画
 */
public class DisplayElement extends Tile {
    /** 0 静态图, 1 动画 */
    protected int type;
    private String name;
    protected boolean visible = true;
    private boolean flying;
    private int action;
    /** 动画朝向, 2 为水平翻转 */
    private int mirror;
    /** 地图的图片 */
    public Resource[] parts;
    /** 图块表: 每行 图片号, x, y, 宽, 高, 变换 */
    public short[][] sprites;
    /** 组成本元素的图块: 每行 图块号, 相对 x, 相对 y */
    private short[][] pieces;
    /** 静态图相对于定位点的范围: 左, 上, 右, 下 */
    private int[] box = new int[4];
    protected Animation content;
    /** 在剪切区域内画时用的动画副本 */
    protected Animation overlay;
    protected int[] clip;

    public DisplayElement(TileBoard board) {
        super(board);
    }

    /**
     * 地图文件中的图块表: short 个数, 每个 ubyte 图片号, short x, y, 宽, 高, byte 变换
     */
    public static short[][] readSprites(DataInputStream in) throws IOException {
        // The row count comes from a leading short and each row always has six slots. Slot 0 is
        // read unsigned, slots 1 to 4 as signed shorts, and the transform byte is sign-extended.
        short[][] table = new short[in.readShort()][6];
        for (int i = 0; i < table.length; i++) {
            table[i][0] = (short) in.readUnsignedByte();
            for (int j = 1; j < 5; j++) {
                table[i][j] = in.readShort();
            }
            table[i][5] = in.readByte();
        }
        return table;
    }

    /**
     * 元素定义: UTF 名称, byte 类型, ubyte 块数, 每块 short 图块号, short 相对 x, short 相对 y
     */
    public final void readDefinition(DataInputStream in) throws IOException {
        name = in.readUTF();
        type = in.readByte();
        // The piece count is read unsigned, so 0 to 255 pieces. With zero pieces the loop never
        // runs and box keeps its previous values.
        pieces = new short[in.readUnsignedByte()][3];
        for (int i = 0; i < pieces.length; i++) {
            for (int j = 0; j < 3; j++) {
                pieces[i][j] = in.readShort();
            }
            // Bounds need each piece's sprite width (s[3]) and height (s[4]). This is why sprites
            // must already be assigned. The first piece sets all four edges, and later pieces only
            // widen them. For example, piece (sprite 16x24 at -10,-20) then piece (sprite 8x8 at
            // 4,-8) gives box {-10, -20, 12, 4}.
            short[] s = sprites[pieces[i][0]];
            if (i == 0 || pieces[i][1] < box[0]) {
                box[0] = pieces[i][1];
            }
            if (i == 0 || pieces[i][2] < box[1]) {
                box[1] = pieces[i][2];
            }
            if (i == 0 || pieces[i][1] + s[3] > box[2]) {
                box[2] = pieces[i][1] + s[3];
            }
            if (i == 0 || pieces[i][2] + s[4] > box[3]) {
                box[3] = pieces[i][2] + s[4];
            }
        }
    }

    /**
     * 摆放位置: short 列, short 行
     */
    public final void readLocation(DataInputStream in) throws IOException {
        // Java evaluates arguments left to right, so the column short is read before the row
        // short, matching the stream order.
        placeAt(in.readShort(), in.readShort());
    }

    /**
     * 地图上的人物: UTF 名称, short 列, short 行, 布尔 可通过
     */
    public final void readState(DataInputStream in) throws IOException {
        name = in.readUTF();
        placeAt(in.readShort(), in.readShort());
        setPassable(in.readBoolean());
    }

    public DisplayElement copyInto(DisplayElement inst) {
        if (inst == null) {
            inst = new DisplayElement(board);
        }
        // parts, sprites, pieces and box are assigned by reference, so the copy shares those
        // arrays with this element. Only the animation goes through copy(). When this element has
        // no animation, inst keeps whatever content it already had.
        super.copyInto((Tile) inst);
        inst.type = type;
        inst.name = name;
        inst.visible = visible;
        inst.action = action;
        inst.mirror = mirror;
        inst.parts = parts;
        inst.sprites = sprites;
        inst.pieces = pieces;
        inst.box = box;
        if (content != null) {
            inst.content = (Animation) content.copy((Resource) null, false);
        }
        return inst;
    }

    /**
     * 放到地图上: 按地图的格子大小重新计算像素位置
     */
    protected void attachTo(TileBoard board) {
        this.board = board;
        // Cell coordinates are re-applied only when both are non-negative. This lets placeAt
        // recompute pixels for the new board's tile size.
        if (col >= 0 && row >= 0) {
            placeAt(col, row);
        }
    }

    public final void detach() {
        board = null;
    }

    /**
     * 直接放到这个像素位置
     */
    public void snapTo(int x, int y) {
        locate(x, y);
    }

    /**
     * 移动到这个像素位置
     * @return 位置是否改变了
     */
    public boolean moveAndFollow(int x, int y) {
        // An unchanged position returns false without touching col or row. Callers can use the
        // result to skip follow-up work.
        if (x == pixelX && y == pixelY) {
            return false;
        }
        locate(x, y);
        return true;
    }

    private void locate(int x, int y) {
        pixelX = x;
        pixelY = y;
        // Cells come from integer division, e.g. x 50 with tileWidth 16 gives col 3. Java division
        // truncates toward zero, so x -5 also gives col 0. Without a board the pixel position
        // changes but col and row stay as they were.
        if (board != null) {
            col = x / board.tileWidth;
            row = y / board.tileHeight;
        }
    }

    public final int getX() {
        return pixelX;
    }

    public final int getY() {
        return pixelY;
    }

    public final int getTileX() {
        return col;
    }

    public final int getTileY() {
        return row;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getType() {
        return type;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isFlying() {
        return flying;
    }

    public final void setFlying(boolean flying) {
        this.flying = flying;
    }

    public final Animation getAnimation() {
        return content;
    }

    public final void setAnimation(Animation animation) {
        content = animation;
        // The overlay belongs to the old animation, so it is dropped. The stored direction and
        // action are then applied to the new animation, so a swap keeps the element's facing and
        // current action.
        overlay = null;
        if (animation != null) {
            animation.setUnitWidth(mirror);
            animation.setAction(action);
        }
    }

    public final boolean hasContent() {
        return content != null;
    }

    public final int getAction() {
        return action;
    }

    /**
     * 换动作 (0 站立, 1 走路, 6 跑动...)
     */
    public final void setAction(int action) {
        this.action = action;
        if (content != null) {
            content.setAction(action);
        }
        if (overlay != null) {
            overlay.setAction(action);
        }
    }

    /**
     * 设置动画的朝向: 2 水平翻转, 0 不翻转
     */
    public final void dispatchKeyDown(int direction) {
        // The value is stored even without an animation, so setAnimation can apply it to an
        // animation attached later.
        mirror = direction;
        if (content != null) {
            content.setUnitWidth(direction);
        }
        if (overlay != null) {
            overlay.setUnitWidth(direction);
        }
    }

    /** 左边相对于定位点的 x */
    public int getLeftInset() {
        // For an animation the left edge is minus its origin, e.g. width 32 with originX 16 gives
        // -16 here and 16 from getRightInset. For a static picture these are box edges from
        // readDefinition.
        return content != null ? -content.data.originX : box[0];
    }

    /** 右边相对于定位点的 x */
    public int getRightInset() {
        return content != null ? content.data.width - content.data.originX : box[2];
    }

    /** 顶部相对于定位点的 y */
    public final int getTopY() {
        return content != null ? -content.data.originY : box[1];
    }

    private int getBottomY() {
        return content != null ? content.data.height - content.data.originY : box[3];
    }

    /**
     * @return 像素范围: x, y, 宽, 高
     */
    public final int[] getBounds() {
        int left = getLeftInset();
        // The width and height are right minus left and bottom minus top. For example, pixelX 100
        // with insets -16 and 16 gives x 84 and width 32.
        return new int[] { pixelX + left, pixelY + getTopY(), getRightInset() - left, getBottomY() - getTopY() };
    }

    /**
     * @return 覆盖的格子范围 (限制在地图内): 列, 行, 列数, 行数
     */
    public final int[] computeBounds() {
        int[] b = getBounds();
        // The last covered pixel is x + width - 1, so an exact tile edge is not counted. Bounds
        // {84, 40, 32, 48} on 16-pixel tiles give columns 5 to 7 (count 3) and rows 2 to 5 (count
        // 4), clamped to the board. A board must be attached.
        int c0 = Math.max(b[0] / board.tileWidth, 0);
        int r0 = Math.max(b[1] / board.tileHeight, 0);
        int c1 = Math.min((b[0] + b[2] - 1) / board.tileWidth, board.columns - 1);
        int r1 = Math.min((b[1] + b[3] - 1) / board.tileHeight, board.rows - 1);
        return new int[] { c0, r0, c1 - c0 + 1, r1 - r0 + 1 };
    }

    public final int getCenterX() {
        int[] b = getBounds();
        // Half the width by shift, e.g. x 84 with width 32 gives centre 100. Odd widths round
        // toward the left.
        return b[0] + (b[2] >> 1);
    }

    public final int getCenterY() {
        int[] b = getBounds();
        return b[1] + (b[3] >> 1);
    }

    /**
     * 动画前进一帧
     */
    public void update() {
        if (content != null) {
            content.nextFrame();
        }
        if (overlay != null) {
            overlay.nextFrame();
        }
    }

    public void paintAt(Graphics g) {
        if (!visible) {
            return;
        }
        // Translating to the anchor lets paintSelf draw at offsets relative to (0,0). Translating
        // back restores the caller's origin for the next element.
        g.translate(pixelX, pixelY);
        paintSelf(g);
        g.translate(-pixelX, -pixelY);
    }

    /**
     * 以定位点为原点画自己
     */
    public void paintSelf(Graphics g) {
        if (content != null) {
            content.paintAt(g, 0, 0);
            return;
        }
        // Each piece draws the region (s[1], s[2], s[3] by s[4]) of image parts[s[0]] with
        // transform s[5], at the piece's offset from the anchor.
        for (int i = 0; i < pieces.length; i++) {
            short[] s = sprites[pieces[i][0]];
            GraphicsUtil.drawImageRegion(g, parts[s[0]].getImage(), s[1], s[2], s[3], s[4], s[5], pieces[i][1], pieces[i][2], 0);
        }
    }

    public final void setClipRect(int[] clip) {
        this.clip = clip;
    }

    public final void clearClip() {
        clip = null;
    }

    /**
     * 只在剪切区域内画 (盖住走到后面的人物)
     */
    public void paintClipped(Graphics g) {
        // Drawing happens only while a clip rectangle is set and the element is visible.
        if (!visible || clip == null) {
            return;
        }
        // The caller's clip is saved so it can be restored exactly after drawing.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the current clip, so drawing stays inside both the caller's
        // area and this rectangle. The rectangle is in the graphics' current coordinates, before
        // paintAt translates to the anchor.
        g.clipRect(clip[0], clip[1], clip[2], clip[3]);
        paintAt(g);
        g.setClip(cx, cy, cw, ch);
    }
}
