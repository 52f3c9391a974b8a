/*
 * Gathers small static helpers: quiet closing of streams and connections, boolean attribute
 * parsing and formatting, and delegation to XmlParser. It also has setMode, which publishes the
 * network mode under NetUtil.connectLock.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connection;

/***
 * 网络检测的结果: 直连检测 (DirectConnectCheck) 与网关检测 (CmwapConnectCheck) 把选出的方式
 * 写入 NetUtil.mode，得出结果后唤醒等待的请求。4 表示直连失败、网关检测进行中。
 */
public final class BoolParser {
    public final void setMode(int mode) {
        synchronized (NetUtil.connectLock) {
            NetUtil.mode = mode;
            // Waiting threads stay blocked while the mode is 4; any other mode wakes every thread
            // waiting on the lock.
            if (mode != 4) {
                NetUtil.connectLock.notifyAll();
            }
        }
    }

    public static void closeStream(InputStream in) {
        // Close failures are swallowed and null is ignored, so these can be called unconditionally
        // during cleanup.
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
    }

    public static void closeConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
    }

    // XML 页面的属性值: "true" 为真
    public static boolean parse(String value) {
        // Only the exact lowercase "true" counts as true; "TRUE", null and anything else are
        // false.
        return "true".equals(value);
    }

    public static boolean parseBoolean(String value) {
        return parse(value);
    }

    public static String format(boolean value) {
        return BoolUtil.booleanToString(value);
    }

    public static void parseXml(InputStream in, String encoding, XmlHandler handler) throws java.io.IOException {
        XmlParser.parse(in, encoding, handler);
    }
}
