/*
 * Static helpers for Picture attribute values: Sprite transform names, separated integer lists,
 * and images loaded through ImageCache.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 图片控件 (Picture) 属性值的解析
final class AttributeParser {
    /**
     * Each name's array index equals its Sprite transform constant, for example
     * TRANS_MIRROR_ROT180 is 1 and TRANS_ROT90 is 5.
     */
    private static final String[] TRANSFORMS = { "none", "mirror_rot180", "mirror", "rot180", "mirror_rot270", "rot90", "rot270", "mirror_rot90" };

    // Sprite 的变换名 (none, rot90, mirror...) 或数字
    static int parseTransform(String value) {
        for (int i = 0; i < TRANSFORMS.length; ++i) {
            if (TRANSFORMS[i].equals(value)) {
                return i;
            }
        }
        // Unknown names are parsed as numbers, so "5" means the same as "rot90". Null or empty
        // gives TRANS_NONE, and other text throws NumberFormatException.
        return value == null || value.length() == 0 ? Sprite.TRANS_NONE : Integer.parseInt(value);
    }

    // 以 separator 分隔的整数, 至少 min 个
    static int[] parseIntArray(String value, int min, String separator) {
        String[] parts = StringUtil.splitByString(value, separator);
        // The result is padded with zeros up to min, so "3,4" with min 4 and separator "," gives
        // {3,4,0,0}.
        int[] result = new int[Math.max(min, parts.length)];
        for (int i = 0; i < parts.length; ++i) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }

    static Image loadImage(String path) {
        return ImageCache.instance.loadImage(path);
    }
}
