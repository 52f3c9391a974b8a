/*
 * Converts between strings and bytes as UTF-8, falling back to the platform default encoding if
 * the runtime reports UTF-8 as unsupported.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * SDK 请求和回应正文的编码: UTF-8
 */
public final class StringCodec {
    public static byte[] encode(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    public static String decode(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }
}
