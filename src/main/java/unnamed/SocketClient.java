/*
 * Keeps one TCP connection open and runs two helper threads on it: a SocketSender that drains the
 * shared queue, and a SocketReceiver that reads and dispatches incoming frames. run only calls
 * connect, which opens the socket, sets its options, opens both streams and starts the two
 * threads, trying up to four times. transmit writes each batch with writePacket and flushes;
 * replies arrive separately on the receiver thread. closeStreams stops both threads before closing
 * the streams and the socket.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

/***
 * TCP Socket 客户端：负责维护底层连接、序列化/反序列化以及基础重试逻辑。
 * 
 * 设计要点：
 * 1. 统一管理 SocketConnection，避免外部直接操作底层句柄
 * 2. 通过 SocketSender/SocketReceiver 分离发送与接收线程
 * 3. 捕获连接异常并回调外层，协助 UI 提示用户
 */
public final class SocketClient extends NetClient {
    // -----------------------------------------------------------------
    // 依赖与状态
    // -----------------------------------------------------------------
    private SocketSender sender; // 主动推送待发包的发送线程
    private SocketReceiver receiver; // 持续读取服务器数据的接收线程
    private SocketConnection socket = null; // 底层连接句柄

    SocketClient() {
    }

    // -----------------------------------------------------------------
    // 作用: 建立 socket 连接，配置 keepalive/delay/linger 选项，并创建收发线程。
    // 参数: 无，使用 host 字段。
    // 返回: true 表示建立成功；false 表示权限不足或异常终止。
    // -----------------------------------------------------------------
    public final boolean connect() {
        int errCount = 4;
        while (--errCount >= 0) {
            try {
                // KEEPALIVE 0 turns keep-alive off. DELAY 10 is nonzero, so Nagle's algorithm
                // stays on. LINGER 5 lets close wait up to 5 seconds for unsent data.
                socket = (SocketConnection) Connector.open("socket://" + host);
                socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
                socket.setSocketOption(SocketConnection.DELAY, 10);
                socket.setSocketOption(SocketConnection.LINGER, 5);
                output = ((OutputConnection) (socket)).openDataOutputStream();
                input = ((InputConnection) (socket)).openDataInputStream();
                // The threads are created only after both streams exist, because they start at
                // once, read input and call processNext.
                receiver = new SocketReceiver(this);
                sender = new SocketSender(this);
                return true;
            } catch (SecurityException e) {
                // Uses closeStreams rather than disconnect, so a failed attempt keeps the queued
                // packets for the next try.
                closeStreams();
                listener.onError(e,
                        "noSecurity",
                        name + "无此网络连接权限<br/>请重新进入游戏后选择允许网络连接");
                return false;
            } catch (Exception e) {
                closeStreams();
                listener.onError(e,
                        "reConnect",
                        name + "无法连接服务器，正在尝试重新连接");
            }
        }
        return super.connect();
    }

    // -----------------------------------------------------------------
    // 作用: 客户端主线程仅负责初始化连接，收发逻辑由子线程完成。
    // 参数: 无。
    // 返回: 无。
    // -----------------------------------------------------------------
    public final void run() {
        // The thread that enqueue started ends once connect returns. After a success running stays
        // true, so enqueue does not start another thread.
        connect();
    }

    // -----------------------------------------------------------------
    // 作用: 关闭底层流并停止收发线程，保证资源释放。
    // 参数: 无。
    // 返回: 无。
    // -----------------------------------------------------------------
    protected final void closeStreams() {
        try {
            // Threads are stopped before the streams close. stop only clears their flags, so a
            // thread blocked in a read or write meets the closed stream as an exception.
            if (sender != null) {
                sender.stop();
                sender = null;
            }
            if (receiver != null) {
                receiver.stop();
                receiver = null;
            }
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -----------------------------------------------------------------
    // 作用: 将包通过当前 socket 输出流发送，异常时触发断开流程。
    // 参数: packet 待发送的指令或批量集合。
    // 返回: 始终返回同一 Packet。
    // -----------------------------------------------------------------
    protected final Packet transmit(Packet packet) {
        // Returns the packet even after a failed write. The failure shows up as a disconnect and
        // the sendException callback instead.
        super.transmit(packet);
        try {
            writePacket(packet);
            output.flush();
        } catch (Exception e) {
            disconnect();
            listener.onError(e,
                    "sendException",
                    name + "发送数据异常,请尝试重新连接");
        }
        return packet;
    }
}
