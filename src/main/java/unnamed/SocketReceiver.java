/*
 * Background thread that reads framed packets from a SocketClient's input stream, decodes them and
 * hands them to the client. The constructor starts the thread at once. Each pass waits 100 ms;
 * readPacket then blocks for the next frame, decodes the body with the client's xorMode and
 * dispatches it for in-flight matching and routing. Finally run passes the packet to deliver.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/***
 * Socket 接收线程：独立监听服务器推送，解码后交给 NetClient 分发。
 * 负责把 TCP 流拆分成 Packet。
 */
final class SocketReceiver implements Runnable {
    private boolean running; // 声明线程是否继续运行
    private Thread thread; // 后台线程实例
    private final SocketClient client; // 指向维护连接的客户端

    public SocketReceiver(SocketClient client) {
        this.client = client;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    // -----------------------------------------------------------------
    // 作用: 接收线程主循环，周期性读取数据并分发给客户端。
    // 参数: 无。
    // 返回: 无。
    // -----------------------------------------------------------------
    public final void run() {
        while (running) {
            Packet packet;
            try {
                Thread.sleep(100);
                packet = readPacket();
            } catch (Exception e) {
                // disconnect stops this thread through closeStreams, so the loop ends after the
                // continue.
                client.disconnect();
                ConsoleForm.logError("SocketReceiver.run", e);
                continue;
            }
            if (packet != null)
                client.deliver(packet);
        }
    }

    // -----------------------------------------------------------------
    // 作用: 从 Socket 输入流读取单个 Packet，并交由客户端分发。
    // 参数: 无。
    // 返回: 解析出的 Packet，若结构不合法则返回 null。
    // -----------------------------------------------------------------
    private Packet readPacket() {
        Packet pack = null;
        DataInputStream dis = null;
        int len;
        try {
            // A failed read of the marker, such as on a closed stream, disconnects the client and
            // returns null.
            len = client.input.readInt();
        } catch (Exception e) {
            ConsoleForm.logError("客户端被迫断开连接", e);
            client.disconnect();
            return null;
        }
        try {
            // A frame that does not start with the marker costs only that one int and returns
            // null; the next pass reads the following four bytes as a new marker.
            if (len == 1051311605) {
                byte[] buffer = new byte[client.input.readInt()];
                int readed = 0;
                while (readed != buffer.length) {
                    // Yields between partial reads so other threads can run while a large body
                    // arrives.
                    Thread.yield();
                    int count = client.input.read(buffer,
                            readed,
                            buffer.length - readed);
                    if (count <= 0)
                        break;
                    readed += count;
                }
                buffer = NetClient.xorCrypt(buffer, NetClient.xorKey, client.xorMode);
                dis = new DataInputStream(new ByteArrayInputStream(buffer));
                pack = new Packet(dis);
                client.dispatch(pack);
            }
        } catch (Exception e) {
            client.listener.onError(e,
                    "receiveException",
                    client.name + "接收数据异常,请尝试重新连接");
        } finally {
            try {
                if (dis != null)
                    dis.close();
            } catch (Exception e) {
            }
        }
        return pack;
    }

    // -----------------------------------------------------------------
    // 作用: 停止线程并释放引用。
    // 参数: 无。
    // 返回: 无。
    // -----------------------------------------------------------------
    public final void stop() {
        // Clears the client's in-flight table, so replies that come later find no request to
        // merge. The thread ends at its next check of running.
        if (client.inFlight != null)
            client.inFlight.clear();
        running = false;
        thread = null;
    }
}
