/*
 * Immutable style value that wraps a packed 0xRRGGBB colour integer.
 */
package unnamed;

// 颜色样式值 (0xRRGGBB)
public final class Color {
    private final int rgb;

    public Color(int rgb) {
        this.rgb = rgb;
    }

    public final int getRgb() {
        return this.rgb;
    }
}
