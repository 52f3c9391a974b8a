/*
 * Immutable pair of horizontal and vertical gaps, fixed at construction.
 */
package unnamed;

// 横向和纵向的间距
public final class Spacing {
    public final int horizontal;
    public final int vertical;

    public Spacing(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }
}
