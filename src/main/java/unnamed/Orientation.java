/*
 * Holds two fixed instances, horizontal and vertical; the private constructor keeps them the only
 * ones, so identity comparison works.
 */
package unnamed;

// 排列方向: 横向或纵向
public final class Orientation {
    public static final Orientation HORIZONTAL = new Orientation(true);
    public static final Orientation VERTICAL = new Orientation(false);
    public final boolean horizontal;

    private Orientation(boolean horizontal) {
        this.horizontal = horizontal;
    }
}
