package unnamed;

// 排列布局: horizontal 为真时横排 (放不下换行), 否则竖排; align 为子控件的对齐
public final class ItemLayout implements Updatable {
    public final boolean horizontal;
    public final Alignment align;

    public ItemLayout(boolean horizontal, Alignment align) {
        this.horizontal = horizontal;
        this.align = align;
    }
}
