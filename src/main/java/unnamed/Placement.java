package unnamed;

// 布局数据: 放在父控件里的位置 (x, y 为 -1 时按 align 对齐), 拖动的偏移, 条的长度 size (-1 为按子控件)
public final class Placement implements Updatable {
    public static final Placement INSTANCE = new Placement(null, -1, -1);
    public Alignment align;
    public int x;
    public int y;
    public int offsetX;
    public int offsetY;
    public int size = -1;

    public Placement(Alignment align) {
        this(align, -1, -1);
    }

    public Placement(Alignment align, int x, int y) {
        this.align = align;
        this.x = x;
        this.y = y;
    }
}
