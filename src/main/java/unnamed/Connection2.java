/*
 * Wraps one NetClient per server connection, creates request packets tied to this connection, and
 * keeps a 12-byte frame header in step with the user id, role id and session key. Incoming packets
 * go through a static handler list that every connection shares; handlers are tried in
 * registration order until one accepts. After each finished packet, the pushes parked in the
 * pending vector are replayed through defaultHandler. Ids set before connect still reach the
 * client, because connect rebuilds the header.
 */
package unnamed;

import java.util.Vector;

/***
 * 到一台游戏服务器的连接: 包装 NetClient，生成指令包，把回包交给登记的处理器。
 * 登录、资源、游戏各一条 (MainMIDlet.loginConnection / resourceConnection / connection)。
 * 每帧的协议头: int 用户号, int 角色号, int 会话密钥。
 */
public final class Connection2 implements PacketHandler, NetListener {
    // 所有连接共用的处理器链，拦截器没有处理的包依次交给登记的处理器
    public static final Connection2 defaultHandler = new Connection2();
    private static final Vector handlers = new Vector();
    // 本次运行的会话密钥，登录后由游戏服务器核对
    private static final int sessionKey = (int) System.currentTimeMillis() & 0x7fffffff;

    private final String name; // 连接名称，用于提示
    public NetClient client;
    private int userId;
    private int roleId;
    private Vector pending; // 战斗中暂存的推送

    private Connection2() {
        name = null;
    }

    public Connection2(String name) {
        this.name = name;
    }

    // 指向 host (protocol 见 NetClient.createClient)，地址或方式变了就换新的客户端，下一个包发出时连上
    public final void connect(String host, int protocol) {
        if (client != null) {
            // The same host and protocol keep the existing client; anything else disconnects the
            // old client before replacing it.
            if (client.protocolType == protocol && host.equals(client.host)) {
                return;
            }
            client.disconnect();
        }
        client = NetClient.createClient(protocol);
        client.setName(name);
        client.setListener(this);
        client.setRouter(this);
        client.setHost(host);
        // The new client needs the current ids in its header, because earlier setter calls only
        // reached the old client.
        updateHeader();
    }

    public final Packet createPacket(byte channel, byte subId) {
        return new Packet(this, channel, subId);
    }

    // 合并成一个批量包一次发出
    public static Packet mergePackets(Packet[] packets) {
        // The batch takes its connection from the first packet, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        Packet batch = new Packet(packets[0].connection, (byte) 0, (byte) 0);
        batch.batch = true;
        batch.bundle.setPackets(packets);
        return batch;
    }

    // 按样板包的连接、指令和拦截器生成新请求
    public static Packet obtainPacket(Packet template) {
        Packet packet = template.connection.createPacket(template.channel, template.subId);
        packet.interceptor = template.interceptor;
        return packet;
    }

    // 登记一个处理器 (PacketHandler) 到处理器链
    public final void register(Object handler) {
        synchronized (handlers) {
            // Objects that are not handlers, and duplicates, are ignored. The static list is
            // shared by every connection.
            if (handler instanceof PacketHandler && !handlers.contains(handler)) {
                handlers.addElement(handler);
            }
        }
    }

    public final boolean tryHandle(Packet packet) {
        // Registration order sets the priority: the first handler that returns true ends the
        // search.
        for (int i = 0; i < handlers.size(); i++) {
            if (((PacketHandler) handlers.elementAt(i)).tryHandle(packet)) {
                return true;
            }
        }
        return false;
    }

    public final boolean tryHandleDefault(Packet packet) {
        for (int i = 0; i < handlers.size(); i++) {
            if (((PacketHandler) handlers.elementAt(i)).tryHandleDefault(packet)) {
                return true;
            }
        }
        return false;
    }

    public final void setUserId(int userId) {
        this.userId = userId;
        updateHeader();
    }

    public final void setRoleId(int roleId) {
        this.roleId = roleId;
        updateHeader();
    }

    public final int getSessionKey() {
        return sessionKey;
    }

    public final void setPending(Vector pending) {
        this.pending = pending;
    }

    private void updateHeader() {
        if (client == null) {
            return;
        }
        byte[] header = new byte[12];
        int[] values = { userId, roleId, sessionKey };
        for (int i = 0; i < 12; i++) {
            // Packs the values big-endian: byte i comes from value i/4, most significant byte
            // first. For example, userId 0x01020304 becomes 01 02 03 04.
            header[i] = (byte) (values[i / 4] >> (24 - (i % 4) * 8));
        }
        client.setHeader(header);
    }

    // -----------------------------------------------------------------
    // NetListener
    // -----------------------------------------------------------------
    public final void onQueued() {
    }

    public final void onSent() {
    }

    public final void onReceived(Packet packet) {
    }

    // 处理完一条包后，把战斗中暂存 (setPending) 的推送重新交给处理器，仍在战斗中的会再被暂存
    public final void onFinished(Packet packet) {
        if (pending == null || pending.isEmpty()) {
            return;
        }
        // The vector is copied and emptied before the replay, so a push that is parked again
        // during the loop waits for the next finished packet instead of being replayed in this
        // pass.
        Packet[] stored = new Packet[pending.size()];
        pending.copyInto(stored);
        pending.removeAllElements();
        for (int i = 0; i < stored.length; i++) {
            defaultHandler.tryHandle(stored[i]);
        }
    }

    public final void onError(Throwable e, Object errType, String msg) {
        ConsoleForm.logError(errType + " " + msg, e);
    }
}
