/*
 * Sends each batch of queued packets to the server as one HTTP POST and hands the decoded reply to
 * the shared NetClient routing. The run loop is started by enqueue and calls processNext about
 * every 200 ms. processNext calls transmit, which tracks the packets, opens a fresh connection
 * through connect, writes the frame, waits for the response under a 30-second timer, then decodes
 * and dispatches the reply. closeStreams runs after every loop pass, so each request uses its own
 * connection. The timer is static and shared by all instances; cancelTimeout discards it and
 * transmit creates a new one when needed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/***
 * 基于 HTTP 的网络客户端实现。封装 HttpConnection 连接打开、请求发送与响应解析。
 * 
 * 主要作用：
 * 1. 统一处理传统 HTTP 与经转发器转发的 HTTP 请求
 * 2. 管理超时保护、流关闭以及重试提示
 * 3. 将响应内容交给 NetClient 进行路由分发
 */
public final class HttpClient extends NetClient {
    // -----------------------------------------------------------------
    // 依赖与常量
    // -----------------------------------------------------------------
    private static Timer timeoutTimer = new Timer(); // 请求超时看门狗
    /**
     * Replaced on every connect and set to null by closeStreams; transmit only uses it after
     * connect has returned true.
     */
    private HttpConnection connection = null; // 当前链接句柄
    /**
     * Loaded once at class load through NetUtil.getSetting. setRelayHost replaces it for every
     * instance, and only the relay branch of connect reads it.
     */
    private static String relayHost = NetUtil.getSetting("Relay-Host", "10.0.0.172:80"); // 通过转发器访问时使用

    HttpClient() {
    }

    // -----------------------------------------------------------------
    public static void setRelayHost(String host) {
        relayHost = host;
    }

    // -----------------------------------------------------------------
    // 作用: 建立或重建底层 HttpConnection，并设置默认请求头。
    // 参数: 无，使用 host/relayHost 等字段。
    // 返回: true 表示连接创建成功；false 表示不可恢复错误。
    // -----------------------------------------------------------------
    public final boolean connect() {
        // Allows up to four attempts, because the pre-decrement runs the loop with errCount 3, 2,
        // 1, 0. A SecurityException stops at once. Any other exception reports reConnect and tries
        // again. After four failures the base connect reports noConnect and returns false.
        int errCount = 4;
        while (--errCount >= 0) {
            try {
                // protocolType 0 opens the host directly. Type 1 opens the relay with the host's
                // path and puts the real host and port in X-Online-Host. Any other value opens
                // nothing, still returns true and leaves connection as it was.
                switch (protocolType) {
                case 0: { // 传统直连 HTTP
                    connection = (HttpConnection) Connector.open("http://" + host,
                            Connector.READ_WRITE,
                            true);
                    connection.setRequestMethod(HttpConnection.POST);
                    connection.setRequestProperty("Connection", "close");
                    break;
                }
                case 1: { // 经转发器的 HTTP
                    String[] str = NetClient.splitUrl(host);
                    connection = (HttpConnection) Connector.open("http://"
                            + relayHost + str[2],
                            Connector.READ_WRITE,
                            true);
                    connection.setRequestProperty("X-Online-Host", str[0]
                            + str[1]);
                    connection.setRequestMethod(HttpConnection.POST);
                    connection.setRequestProperty("Connection", "close");
                    break;
                }
                default: {
                    break;
                }
                }
                return true;
            } catch (SecurityException e) {
                disconnect();
                listener.onError(e,
                        "noSecurity",
                        name + "无此网络连接权限<br/>请重新进入游戏后选择允许网络连接");
                return false;
            } catch (Exception e) {
                disconnect();
                listener.onError(e,
                        "reConnect",
                        name + "无法连接服务器，正在尝试重新连接");
            }
        }
        return super.connect();
    }

    // -----------------------------------------------------------------
    // 作用: 客户端发送线程主体，逐个发送队列中的待发包。
    // 参数: 无。
    // 返回: 无，退出时会释放流与连接。
    // -----------------------------------------------------------------
    public final void run() {
        running = true;
        // Counts consecutive send failures and is reset to 4 after each batch that comes back. The
        // check runs at the top of the loop, so after five failures in a row errCount is -1,
        // reconnectout is reported and the loop ends.
        int errCount = 4;
        while (running) {
            try {
                try {
                    if (errCount < 0) {
                        listener.onError(null,
                                "reConnectout",
                                name + "多次尝试连接仍失败，请检查网络或尝试更换连接方式");
                        return;
                    }
                    Thread.sleep(200);
                    try {
                        Packet p;
                        // processNext returns null both when the queue is empty and when transmit
                        // produced no reply, and either case ends the loop. A later enqueue starts
                        // a new thread.
                        if ((p = processNext()) != null) {
                            errCount = 4;
                            // Only a decoded reply reaches onReceived, and dispatch has already
                            // routed it inside transmit.
                            deliver(p);
                        } else {
                            running = false;
                        }
                    } catch (Exception e) {
                        errCount--;
                        ConsoleForm.logError(name + "发送失败，正在重新连接", e);
                    } catch (Throwable e) {
                        ConsoleForm.logError(name + "发送严重异常", e);
                        return;
                    }
                } catch (Exception e) {
                    ConsoleForm.logError("CHttp.run", e);
                }
            } finally {
                // Runs after every pass, including the return paths. It closes the per-request
                // streams, the connection and the shared timeout timer.
                closeStreams();
            }
        }
    }

    // -----------------------------------------------------------------
    // 作用: 将 Packet 序列化后通过 HTTP POST 方式发送给目标。
    // 参数: packet 待发送的指令或指令集合。
    // 返回: Packet 对象（用于上层识别），失败时返回 null；无法建立连接时抛出 Throwable。
    // -----------------------------------------------------------------
    protected final Packet transmit(Packet packet) {
        // The base step records packets that carry an interceptor in inFlight, so dispatch can
        // pair the reply with its request. It also fires onSent, before any connection is opened.
        super.transmit(packet);
        if (!connect()) {
            // rethrowUnchecked lets a checked Throwable leave a method that declares none. The
            // throw keyword gives the compiler a statement that ends this path.
            throw HttpClient.<RuntimeException>rethrowUnchecked(new Throwable("无法建立与服务器连接"));
        }
        try {
            // The request body is the frame writePacket lays out: marker, optional header, length,
            // then the XOR-encoded bytes.
            output = ((OutputConnection) (connection)).openDataOutputStream();
            writePacket(packet);
        } catch (Exception e) {
            disconnect();
            listener.onError(e,
                    "sendException",
                    name + "发送数据异常,请检查网络或尝试重新连接");
            return null;
        }
        try {
            if (timeoutTimer == null) {
                timeoutTimer = new Timer();
            }
            // Arms a 30 000 ms watchdog before getResponseCode, which blocks until the server
            // answers. ConnectTimeoutTask is given this client.
            timeoutTimer.schedule(new ConnectTimeoutTask(this), 30 * 1000);
            connection.getResponseCode();
            // A cancelled java.util.Timer cannot schedule again, so cancelTimeout drops it
            // entirely. That is why the null check above creates a new one.
            cancelTimeout();
            byte[] buffer;
            input = ((InputConnection) (connection)).openDataInputStream();
            // The first int must equal the fixed marker that writePacket also sends. Any other
            // value returns null without reading further.
            final int len = input.readInt();
            int readed = 0;
            buffer = null;
            try {
                if (len != 1051311605) {
                    return null;
                }
                // The next int is the body length. The read loop stops early if the stream ends,
                // which leaves the rest of the buffer zero.
                buffer = new byte[input.readInt()];
                while (readed != buffer.length) {
                    int count = input.read(buffer,
                            readed,
                            buffer.length - readed);
                    if (count <= 0)
                        break;
                    readed += count;
                }
                // Decoded with this instance's xorMode, while writePacket always encodes with mode
                // 1.
                buffer = xorCrypt(buffer, xorKey, xorMode);
                DataInputStream dis;
                dis = new DataInputStream(new ByteArrayInputStream(buffer));
                dis.close();
                // Packet parses the decoded bytes. dispatch then pairs the result with in-flight
                // requests and routes it before it is returned to processNext.
                Packet pack = new Packet(dis);
                dispatch(pack);
                return pack;
            } catch (Exception e) {
                listener.onError(e,
                        "receiveException",
                        name + "接收数据异常,请尝试重新连接");
            }
        } catch (Exception e) {
            // The disconnect message is shown only while running is set. After disconnect has
            // cleared it, errors here produce no callback.
            if (running) {
                listener.onError(e,
                        "disconnect",
                        name + "服务器连接已断开,请稍候再试");
            }
        }
        return null;
    }

    // -----------------------------------------------------------------
    // 作用: 取消超时看门狗，重置定时器。
    // 参数: 无。
    // 返回: 无。
    // -----------------------------------------------------------------
    private static void cancelTimeout() {
        if (timeoutTimer == null)
            return;
        timeoutTimer.cancel();
        timeoutTimer = null;
    }

    /**
     * Lets other classes in the package drop the shared timer, since cancelTimeout is private.
     */
    static void stopTimer() {
        cancelTimeout();
    }

    // -----------------------------------------------------------------
    // 作用: 关闭输入/输出流与 HttpConnection，重置状态。
    // 参数: 无。
    // 返回: 无。
    // -----------------------------------------------------------------
    protected final void closeStreams() {
        // Each handle is closed and set to null in turn. An exception from one close skips the
        // steps after it, including the timer cancel, and is only printed.
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
            cancelTimeout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -----------------------------------------------------------------
    // 作用: 以非受检方式抛出任意 Throwable。
    // -----------------------------------------------------------------
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type variable is erased, so no ClassCastException occurs and the
        // Throwable passes through unchanged. Callers pick RuntimeException for T so nothing has
        // to be declared.
        throw (T) thrown;
    }
}
