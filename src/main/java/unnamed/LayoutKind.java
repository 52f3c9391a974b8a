package unnamed;

// 布局方式: NONE 子控件占满整个控件, INSTANCE 由上到下排列 (弹出框)
public final class LayoutKind implements Updatable {
    public static final LayoutKind NONE = new LayoutKind();
    public static final LayoutKind INSTANCE = new LayoutKind();
}
