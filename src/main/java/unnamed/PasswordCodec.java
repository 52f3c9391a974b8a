/*
 * Converts stored passwords through StringCodec; a null password is encoded the same way as an
 * empty one.
 */
package unnamed;

/**
 * 登录历史中密码的存储格式 (LoginInfo): UTF-8
 */
public final class PasswordCodec {
    public static byte[] encode(String pwd) {
        return StringCodec.encode(pwd == null ? "" : pwd);
    }

    public static String decode(byte[] data) {
        return StringCodec.decode(data);
    }
}
