package unnamed;

/**
 * SDK 用的字符串小工具
 */
public final class StrUtil {
    /** 服务端给的文字原样使用, null 为空串 */
    public static String passThrough(String s) {
        return orEmpty(s);
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
