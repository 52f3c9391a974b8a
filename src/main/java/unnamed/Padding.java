/*
 * Holds immutable distances for four sides; the constructor takes them in the order top, left,
 * right, bottom.
 */
package unnamed;

// 控件四边的距离: 内边距, 外边距和边框都用它
public final class Padding {
    public final int top;
    public final int left;
    public final int right;
    public final int bottom;

    public Padding(int top, int left, int right, int bottom) {
        this.top = top;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }
}
