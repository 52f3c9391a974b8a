/*
 * A stateless marker, so the one shared INSTANCE serves wherever this layout is used.
 */
package unnamed;

// 布局数据: 不占位置 (弹出框的标题条不在上方时)
public final class ForegroundNone implements Updatable {
    public static final ForegroundNone INSTANCE = new ForegroundNone();
}
