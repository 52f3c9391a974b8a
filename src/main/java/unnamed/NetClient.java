/*
 * Abstract base that queues outgoing packets, merges them into batches, tracks the ones awaiting a
 * reply, and routes decoded replies to handlers and a listener. enqueue adds to the pending Vector
 * and starts the subclass's run on a new thread if none is marked running. The subclass calls
 * processNext, which merges what is pending, passes it to transmit, then removes the sent packets.
 * The base transmit records packets with an interceptor in inFlight by id. dispatch later finds
 * each reply's id there, merges the request in with absorb, and calls route. pending's monitor
 * guards the queue, while the tracking methods synchronize on the client.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/***
 * 抽象网络客户端。 同时负责数据包的流转、基础加密和线程托管。
 * 
 * 职责：
 * 1. 统管多协议（Socket/HTTP）连接生命周期
 * 2. 维护待发队列以及在途包的反馈映射
 */
public abstract class NetClient implements Runnable {
    // -----------------------------------------------------------------
    // 基础对象仓库
    // -----------------------------------------------------------------
    public String name; // 连接名称，用于日志标记
    /**
     * Guarded by its own monitor, which hasQueued and hasReadyPacket also lock before reading
     * inFlight.
     */
    private Vector pending = new Vector(); // 待发送包队列
    /**
     * Keyed by Integer packet id, so a later packet with the same id replaces the earlier entry.
     * It is cleared by disconnect and by SocketReceiver.stop.
     */
    protected Hashtable inFlight = new Hashtable(); // 已发但未收到回包的跟踪
    public NetListener listener; // 网络框架回调入口
    /**
     * route registers each packet's destination with it before any handler runs.
     */
    private Connection2 router; // 数据路由分发器
    private byte[] header; // 自定义协议头，发送时写在魔数之后
    public String host; // 当前目标主机

    /**
     * enqueue starts a new thread only while this is false. disconnect clears it, and
     * HttpClient.transmit checks it before reporting a lost connection.
     */
    protected boolean running; // 线程存活标记

    // -----------------------------------------------------------------
    // 协议 & 加密配置
    // -----------------------------------------------------------------
    protected DataOutputStream output = null; // 发送侧流句柄
    protected DataInputStream input = null; // 接收侧流句柄
    /**
     * Public and static, so every client and SocketReceiver use the same key. xorCrypt cycles
     * through it by byte index.
     */
    public static final byte[] xorKey = { 0, 0, 0, 0 }; // 轻量异或秘钥（占位值）
    /**
     * Assigned only by createClient. HttpClient.connect reads it to choose between direct and
     * relayed requests.
     */
    public int protocolType; // 连接类型
    /**
     * Applied only to received bodies; outgoing data is always encoded with mode 1.
     */
    public int xorMode = 2; // 接收数据的异或模式，取值见 xorCrypt

    // -----------------------------------------------------------------
    // 作用: 根据协议常量创建具体客户端实例。
    // -----------------------------------------------------------------
    public static final NetClient createClient(int protocol) {
        NetClient client = null;
        // Protocols 0 and 1 share HttpClient and 2 gives SocketClient. Any other value leaves
        // client null, so the protocolType assignment throws NullPointerException.
        switch (protocol) {
        case 1: // 1 经由转发器转发的HTTP请求
        case 0: {
            client = new HttpClient();
            break;
        }
        case 2: {
            client = new SocketClient();
            break;
        }
        }
        client.protocolType = protocol;
        return client;
    }

    // -----------------------------------------------------------------
    // 作用: 标注客户端名称，用于日志前缀。
    // -----------------------------------------------------------------
    public final void setName(String name) {
        this.name = name;
    }

    // -----------------------------------------------------------------
    // 作用: 绑定网络事件监听器，接收发送结果等回调。
    // -----------------------------------------------------------------
    public final void setListener(NetListener l) {
        this.listener = l;
    }

    // -----------------------------------------------------------------
    // 作用: 注入数据路由器。
    // -----------------------------------------------------------------
    public final void setRouter(Connection2 router) {
        this.router = router;
    }

    // -----------------------------------------------------------------
    // 作用: 指定目标主机地址，若带 http:// 前缀则剔除。
    // 参数: host 绑定的主机地址或 URL。
    // 返回: 无，内部更新 host 字段。
    // -----------------------------------------------------------------
    public final void setHost(String host) {
        if (host.startsWith("http://")) {
            host = host.substring("http://".length());
        }
        this.host = host;
    }

    // -----------------------------------------------------------------
    // 作用: 将 URL 拆分为主机、端口与路径。
    // 参数: path 原始 URL。
    // 返回: 长度为 3 的数组 [host, :port, path]，缺失项为空串。
    // -----------------------------------------------------------------
    public static String[] splitUrl(String path) {
        // Splits at the first slash, then at the first colon of the host part. The port part keeps
        // its colon and is cut at a semicolon. Example: "h:8080;x/p/q" gives path "/p/q"; then
        // "h:8080;x" splits into "h" and ":8080;x", which is trimmed to ":8080". With no slash the
        // path stays empty.
        int index;
        String[] str = { "", "", "" };
        if ((index = path.indexOf("/")) != -1) {
            str[2] = path.substring(index);
            str[0] = path.substring(0, index);
        } else {
            str[0] = path;
        }
        if ((index = str[0].indexOf(":")) != -1) {
            str[1] = str[0].substring(index);
            str[0] = str[0].substring(0, index);
            if ((index = str[1].indexOf(";")) != -1) {
                str[1] = str[1].substring(0, index);
            }
        }
        return str;
    }

    // -----------------------------------------------------------------
    // 作用: 设置自定义协议头，在真正发送前插入。
    // 参数: header 协议头字节数组，可为空。
    // 返回: 无。
    // -----------------------------------------------------------------
    public final void setHeader(byte[] header) {
        this.header = header;
    }

    // -----------------------------------------------------------------
    // 作用: 判断待发或在途队列中是否仍有数据等待处理。
    // 参数: 无。
    // 返回: true 表示仍有待处理包。
    // -----------------------------------------------------------------
    private boolean hasQueued() {
        boolean res = false;
        synchronized (pending) {
            res = (!pending.isEmpty()) || (!inFlight.isEmpty());
        }
        return res;
    }

    // -----------------------------------------------------------------
    // 作用: 判断待发或在途队列中是否存在 isBlocking() 为真的包。
    // 参数: 无。
    // 返回: true 表示存在这样的包。
    // -----------------------------------------------------------------
    public final boolean hasReadyPacket() {
        // Returns false at once when both collections are empty. Otherwise it scans pending in
        // queue order, then inFlight, and stops at the first blocking packet.
        if (!hasQueued()) {
            return false;
        }
        synchronized (pending) {
            int i = 0;
            while (i < pending.size()) {
                if (((Packet) pending.elementAt(i)).isBlocking()) {
                    return true;
                }
                i++;
            }
            // 检查 inFlight 中的包
            for (Enumeration enu = inFlight.elements(); enu.hasMoreElements();) {
                if (((Packet) enu.nextElement()).isBlocking()) {
                    return true;
                }
            }
        }
        return false;
    }

    // -----------------------------------------------------------------
    // 作用: 连接失败时的默认处理：断开并提示无法连接服务器。
    // 参数: 无。
    // 返回: 始终为 false。
    // -----------------------------------------------------------------
    public boolean connect() {
        // Subclasses fall back to this after all their retries fail. disconnect drops every queued
        // and in-flight packet before the listener hears noConnect.
        disconnect();
        listener.onError(null,
                "noConnect",
                name + "无法连接服务器，您的网络信号较差，请换个环境或稍候再试");
        return false;
    }

    // -----------------------------------------------------------------
    // 作用: 将指令包加入待发队列，可替换包会先移除队列中同类的旧包。
    // 参数: cmd 具体指令。
    // 返回: 无，包会在发送线程中被拉取。
    // -----------------------------------------------------------------
    public final void enqueue(Packet cmd) {
        synchronized (pending) {
            // A replaceable packet evicts at most the first queued packet with the same type,
            // channel and subId. The new one goes to the tail, so it lands behind packets queued
            // in between.
            if (cmd.replaceable) {
                int size = pending.size();
                for (int i = 0; i < size; i++) {
                    Packet p = (Packet) pending.elementAt(i);
                    if (p.type == cmd.type && p.channel == cmd.channel
                            && p.subId == cmd.subId) {
                        pending.removeElementAt(i);
                        break;
                    }
                }
            }
            pending.addElement(cmd);
        }
        listener.onQueued();
        // Starts the subclass's run only when no loop is marked running. For SocketClient that run
        // only connects, and its sender thread drains the queue.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    // -----------------------------------------------------------------
    // 作用: 发送指令的基本实现，子类可通过 super 接入统一逻辑。
    // 参数: cmd packet 或 bundle 中的一项。
    // 返回: 协议层决定（默认返回 null）。
    // -----------------------------------------------------------------
    protected Packet transmit(Packet cmd) {
        System.currentTimeMillis();
        // Tracking happens before the subclass writes anything, so a reply read on another thread
        // finds its request already in inFlight.
        trackPending(cmd);
        listener.onSent();
        return null;
    }

    // -----------------------------------------------------------------
    // 作用: 合并并弹出一批待发包，供子类发送。
    // 参数: 无。
    // 返回: 发送结果 Packet，或空表示队列被清空。
    // -----------------------------------------------------------------
    protected final Packet processNext() {
        Packet packet;
        // With an empty queue nothing is sent and null is returned; HttpClient's run ends on that
        // null.
        if ((packet = dequeueBatch()) == null)
            return null;
        Packet result = null;
        try {
            // Exceptions from transmit are logged and swallowed here, leaving result null. Errors
            // and other Throwables reach the caller.
            result = transmit(packet);
        } catch (Exception e) {
            ConsoleForm.logError("sendLoop ", e);
        }
        // Sent packets are removed after transmit, not when dequeued, so packets enqueued during
        // the send stay queued. A merged batch removes each of its members; a single packet
        // removes itself.
        synchronized (pending) {
            Packet[] packets;
            if ((packets = packet.bundle.getPackets()) != null) {
                for (int i = 0; i < packets.length; i++) {
                    pending.removeElement(packets[i]);
                }
            } else {
                pending.removeElement(packet);
            }
        }
        return result;
    }

    // -----------------------------------------------------------------
    // 作用: 将当前队列中的指令批量打包，便于一次性发送。
    // 参数: 无。
    // 返回: 完整的待发 Packet，队列空则返回 null。
    // -----------------------------------------------------------------
    private Packet dequeueBatch() {
        // Copies pending without removing anything. One packet is sent as is; two or more are
        // combined by Connection2.mergePackets.
        synchronized (pending) {
            int count;
            if ((count = pending.size()) == 0)
                return null;
            Packet[] arr = new Packet[count];
            pending.copyInto(arr);
            Packet packet;
            if (arr.length == 1) {
                packet = (Packet) arr[0];
            } else {
                packet = Connection2.mergePackets(arr);
            }
            return packet;
        }
    }

    // -----------------------------------------------------------------
    // 作用: 将单个包按魔数、协议头、长度、内容写入输出流。
    // 参数: packet 待写入的指令。
    // 返回: 无。
    // -----------------------------------------------------------------
    protected final void writePacket(Packet packet) throws IOException {
        // Frame layout is int marker, optional header bytes, int length, then the body. For
        // example, a 10-byte body with no header gives 4 + 4 + 10 = 18 bytes.
        byte[] data = packet.serialize();
        // Always mode 1, the even indexes, whatever xorMode holds. xorCrypt changes the serialized
        // array in place.
        data = xorCrypt(data, xorKey, 1);
        output.writeInt(1051311605);
        if (header != null) {
            output.write(header);
        }
        output.writeInt(data.length);
        output.write(data);
    }

    // -----------------------------------------------------------------
    // 作用: 将收到的数据包与在途请求匹配后路由至对应处理器。
    // 参数: packet 接收到的指令。
    // 返回: 无，内部执行回调。
    // -----------------------------------------------------------------
    protected final void dispatch(Packet packet) {
        try {
            Packet[] list = packet.bundle.getPackets();
            // A packet that is not a batch, or a batch with no decoded members, is matched and
            // routed as one. Otherwise each member is matched by its own id and routed in order.
            if ((!packet.isBatch())
                    || list == null) {
                Packet req;
                // Only ids found in inFlight get a request merged in and leave tracking; unmatched
                // packets are routed without one.
                if ((req = lookupPending(packet.id)) != null) {
                    untrack(packet.id);
                    packet.absorb(req);
                }
                route(packet);
                return;
            }
            for (int i = 0, size = list.length; i < size; i++) {
                Packet req;
                if ((req = lookupPending(list[i].id)) != null) {
                    untrack(list[i].id);
                    list[i].absorb(req);
                }
                route(list[i]);
            }
        } catch (Exception e) {
            // route catches its own handler errors, so only failures around it land here. Members
            // after the failing one are then not routed.
            listener.onError(e,
                    "process",
                    packet.describe() + "指令组处理异常");
        }
    }

    // -----------------------------------------------------------------
    // 作用: 按包类型交给拦截器或默认处理器处理，最后通知监听器处理完成。
    // 参数: packet 分发后的包实例。
    // 返回: 无。
    // -----------------------------------------------------------------
    private void route(Packet packet) {
        try {
            try {
                // The destination is registered before any handler runs, for every packet type.
                router.register(packet.destination);
                // Types 0 and -10 try the packet's interceptor with tryHandle, then the default
                // handler. Type -3 calls complete, and -2 is ignored. Any other type uses
                // tryHandleDefault on the same two. A handler that returns false lets the next one
                // try.
                switch (packet.type) {
                case -10:
                case 0:
                    if ((packet.interceptor != null)
                            && (packet.interceptor.tryHandle(packet))) {
                        break;
                    }
                    if (Connection2.defaultHandler.tryHandle(packet)) {
                        break;
                    }
                    break;
                case -3:
                    packet.complete();
                    break;
                case -2: {
                    break;
                }
                default:
                {
                    if ((packet.interceptor != null)
                            && (packet.interceptor.tryHandleDefault(packet))) {
                        break;
                    }
                    if (Connection2.defaultHandler.tryHandleDefault(packet)) {
                        break;
                    }
                    break;
                }

                }
            } catch (Exception e) {
                listener.onError(e,
                        "process",
                        packet.describe() + "指令处理异常");
            }
        } finally {
            // In the finally block, so onFinished fires once per routed packet even when handling
            // threw.
            listener.onFinished(packet);
        }
    }

    // -----------------------------------------------------------------
    // 作用: 交付指令包给界面监听器，触发 UI 更新。
    // 参数: packet 待展示的包。
    // 返回: 无。
    // -----------------------------------------------------------------
    protected final void deliver(Packet packet) {
        listener.onReceived(packet);
    }

    // -----------------------------------------------------------------
    // 作用: 统一断开连接并回收所有线程与缓存。
    // 参数: 无。
    // 返回: 无。
    // -----------------------------------------------------------------
    public final void disconnect() {
        ConsoleForm.logWarning(name + " closing");
        // running is cleared first, so send loops stop and HttpClient.transmit stays silent about
        // its lost connection. The subclass's closeStreams then frees resources, and both
        // collections are emptied, which drops unsent packets.
        running = false;
        closeStreams();
        pending.removeAllElements();
        inFlight.clear();
        ConsoleForm.logWarning(name + " closed");
    }

    // -----------------------------------------------------------------
    // 作用: 关闭 I/O 流，子类按实际需要重写释放资源。
    // 参数: 无。
    // 返回: 无。
    // -----------------------------------------------------------------
    protected void closeStreams() {
    }

    // -----------------------------------------------------------------
    // 作用: 在发送前将带拦截器的包标记为在途，等待回包匹配。
    // 参数: packet 即将发送的请求包。
    // 返回: 无。
    // -----------------------------------------------------------------
    private synchronized void trackPending(Packet packet) {
        if (inFlight.size() != 0) {
            StringBuffer sb = new StringBuffer();
            for (Enumeration enu = inFlight.elements(); enu.hasMoreElements();) {
                sb.append(((Packet) enu.nextElement()).summary()).append(" | ");
            }
        }
        Packet[] packets;
        // For a merged batch only members with an interceptor are tracked, each under its own id;
        // the batch itself is not. For example, members with ids 7 and 9 where only 9 has an
        // interceptor add just key 9.
        if ((packets = packet.bundle.getPackets()) != null) {
            for (int i = 0; i < packets.length; i++) {
                if (packets[i].interceptor != null)
                    inFlight.put(new Integer(packets[i].id), packets[i]);
            }
            return;
        }
        if (packet.interceptor != null)
            inFlight.put(new Integer(packet.id), packet);
    }

    // -----------------------------------------------------------------
    // 作用: 包响应成功后将其从在途列表剔除。
    // 参数: packetId 指令唯一标识。
    // 返回: 无。
    // -----------------------------------------------------------------
    private synchronized void untrack(int packetId) {
        inFlight.remove(new Integer(packetId));
    }

    // -----------------------------------------------------------------
    // 作用: 依据 packetId 查找在途包，常用于匹配响应。
    // 参数: packetId 指令唯一标识。
    // 返回: 对应的 Packet 或 null。
    // -----------------------------------------------------------------
    private synchronized Packet lookupPending(int packetId) {
        // Integer keys compare by value, so a freshly boxed id finds the stored entry.
        return (Packet) inFlight.get(new Integer(packetId));
    }

    /***
     * 以很简单的异或算法加密/解密数据包，加解密方式相同
     * 
     * @param data
     *            需要加密的数据
     * @param key
     *            加密密钥
     * @param mode
     *            加密模式 -1:不加密, 0:全部字节, 1:仅偶数下标字节, 2:仅奇数下标字节
     * @return 加密后的数据
     */
    public static final byte[] xorCrypt(byte[] data, byte[] key, int mode) {
        // Mode -1 returns the array untouched. Every other mode changes the array in place and
        // returns the same array.
        if (mode == -1)
            return data;
        // Index i is kept unchanged only when mode is 1 and i is odd, or mode is 2 and i is even.
        // Any other mode, 0 included, changes every byte. With mode 2 and a 4-byte key, indexes 1,
        // 3 and 5 are XORed with key[1], key[3] and key[1]. An empty key changes nothing.
        for (int i = 0; i < data.length; i++)
            if (((i & 1) != 1 || mode != 1) && ((i & 1) != 0 || mode != 2))
                if (key.length != 0)
                    data[i] ^= key[i % key.length];
        return data;
    }
}
