package unnamed;

/**
 * SDK 用的字符串小工具
 */
public final class StrUtil {
    /** 服务端给的文字原样使用, null 为空串 */
    public static String passThrough(String s) {
        return orEmpty(s);
    }

    public static String concat(String a, String b, String c, String d) {
        return new StringBuffer(a).append(b).append(c).append(d).toString();
    }

    /** 两个时间 (毫秒数的文字) 之差 a - b; 读不出的当作 a 较新 */
    public static long timeDiff(String a, String b) {
        try {
            return Long.parseLong(a) - Long.parseLong(b);
        } catch (RuntimeException e) {
            return 1;
        }
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
