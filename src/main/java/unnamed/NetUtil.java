/*
 * Shared HTTP transport for POST requests, plus lookup of address settings. The first request
 * blocks on connectLock while DirectConnectCheck, and CmwapConnectCheck after it, probe
 * connectivity. The mode then decides whether requests go straight to the host or through the
 * relay gateway with an X-Online-Host header. Callers get the response stream on HTTP 200 and null
 * on any other outcome.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class NetUtil {
    public static Logger log = Logger.forTag("NetUtil");

    /**
     * 0 means connectivity is not yet known. openConnection treats values below 5 as unusable and
     * 6 as direct access.
     */
    public static int mode = 0;
    public static Object connectLock = new Object();
    public static MIDlet midlet; // 读取地址设置用，MainMIDlet 创建时设定

    // 网络地址设置: MIDlet 属性 (program.jad 的 Login-Server、Relay-Host、Portal-Host)，
    // 没有时取同名系统属性，再没有用 def
    public static String getSetting(String key, String def) {
        String value = midlet == null ? null : midlet.getAppProperty(key);
        if (value == null) {
            value = System.getProperty(key);
        }
        return value != null ? value : def;
    }

    /**
     * Returns null whenever openConnection does: unknown or failed connectivity, non-200 responses
     * and exceptions. The caller owns the returned stream and must close it.
     */
    public static InputStream postRequest(String host, String path, byte[] body) {
        InputStream in = null;
        try {
            if (false) throw new IOException();
            in = openConnection(host, path, body, "POST");
        } catch (IOException e) {
            e.printStackTrace();
            log.log(0, new StringBuffer("msg=post err`err=").append(e.getMessage()).toString());
            return null;
        }
        return in;
    }

    private static InputStream openConnection(String host, String path, byte[] body, String method) {
        OutputStream out = null;
        HttpConnection connection = null;
        // the first request waits for the connectivity check to pick a mode
        if (mode == 0) {
            synchronized (connectLock) {
                BoolParser checkResult = new BoolParser();
                new Thread(new DirectConnectCheck(checkResult)).start();
                try {
                    connectLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (mode < 5) {
            return null;
        }
        // mode 6 connects directly, otherwise the request goes through the gateway with X-Online-Host
        String str = mode == 6 ? new StringBuffer("http://").append(host).append(path).toString() : new StringBuffer("http://").append(getSetting("Relay-Host", "10.0.0.172:80")).append(path).toString();

        try {
            connection = (HttpConnection) Connector.open(str, 3, true);
            if (mode != 6) {
                connection.setRequestProperty("X-Online-Host", host);
            }
            connection.setRequestMethod(method);
            // Compared by identity. postRequest passes the literal "POST", and string literals are
            // interned, so the body is written for its calls.
            if (method == "POST") {
                out = connection.openOutputStream();
                out.write(body);
            }
            String type = connection.getHeaderField("Content-Type");

            // A WML content type is taken as a gateway page rather than the real response, so the
            // connection is opened once more. In gateway mode the header, method and body are sent
            // again, and the first output stream is closed before the new one opens.
            if ((type != null) && (type.indexOf("text/vnd.wap.wml") != -1)) {
                connection.close();
                connection = null;
                connection = (HttpConnection) Connector.open(str, 3, true);
                if (mode != 6) {
                    connection.setRequestProperty("X-Online-Host", host);
                    connection.setRequestMethod(method);
                    if (method == "POST") {
                        if (out != null) {
                            out.close();
                        }
                        out = connection.openOutputStream();
                        out.write(body);
                    }
                    connection.getHeaderField("Content-Type");
                }
            }
            // On 200 the connection reference is cleared, so the finally block leaves it open for
            // the returned stream. Any other code falls through, closes it and returns null.
            if (connection.getResponseCode() == 200) {
                InputStream in = connection.openInputStream();
                connection = null; // 连接随流关闭 (MicroEmulator 关连接时也关掉流)
                return in;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null)
                try {
                    connection.close();
                } catch (IOException e) {
                    e.printStackTrace(); }
        }
        return null;
    }
}
