/*
 * Immutable pair of horizontal and vertical modes used to place content of a given size inside the
 * available space. offsetX and offsetY give the start offset: mode 1 centres, mode 2 pushes to the
 * end, and modes 0 and 3 start at 0.
 */
package unnamed;

// 对齐方式: 横向 0 左 1 中 2 右 3 撑满, 纵向 0 上 1 中 2 下 3 撑满
public final class Alignment {
    /**
     * Each constant also fixes the other axis: LEFT and RIGHT centre vertically, and TOP and
     * BOTTOM align left.
     */
    public static final Alignment TOP = new Alignment(0, 0);
    public static final Alignment CENTER = new Alignment(1, 1);
    public static final Alignment BOTTOM = new Alignment(0, 2);
    public static final Alignment LEFT = new Alignment(0, 1);
    public static final Alignment RIGHT = new Alignment(2, 1);
    public static final Alignment FILL = new Alignment(3, 3);
    public static final Alignment FILL_LEFT = new Alignment(0, 3);
    public final int horizontal;
    public final int vertical;

    public Alignment(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public final int offsetX(int space, int size) {
        return offset(this.horizontal, space, size);
    }

    public final int offsetY(int space, int size) {
        return offset(this.vertical, space, size);
    }

    private static int offset(int mode, int space, int size) {
        // With space 100 and size 30, centre gives 35 and end gives 70; a size larger than the
        // space gives a negative offset.
        return mode == 1 ? (space - size) / 2 : mode == 2 ? space - size : 0;
    }

    // 属性值: left center right fill top bottom
    public static Alignment parse(String s) {
        if ("center".equals(s)) {
            return CENTER;
        } else if ("right".equals(s)) {
            return RIGHT;
        } else if ("left".equals(s)) {
            return LEFT;
        } else if ("top".equals(s)) {
            return TOP;
        } else if ("bottom".equals(s)) {
            return BOTTOM;
        }
        // Any unknown, empty or null value falls back to FILL_LEFT, which is left-aligned
        // horizontally and fills vertically.
        return "fill".equals(s) ? FILL : FILL_LEFT;
    }
}
