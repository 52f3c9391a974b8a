/*
 * Mutable width and height pair with public fields that are set directly.
 */
package unnamed;

// 控件的宽和高 (measure 的结果)
public final class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
