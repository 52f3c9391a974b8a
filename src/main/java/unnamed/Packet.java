/*
 * Holds one network command: header fields plus a PacketBundle body, read from or written to a
 * data stream in the same field order. A new request gets a process-wide increasing id from the
 * three-argument constructor. It is filled with the chained write methods, and send hands it to
 * the owning connection's client queue. A reply takes over the request's interceptor and
 * destination through absorb. Its body is consumed with the read methods, which turn stream errors
 * into a RuntimeException tagged with describe().
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/***
 * 一条网络指令。线上格式: boolean 批量标志, byte 模块号, byte 指令号, int 序号, byte 状态, 包体 (PacketBundle)。
 * 指令码 = 模块号 * 256 + 指令号，指令号为负表示服务器推送。
 */
public final class Packet {
    /**
     * Shared by all connections and changed only inside the synchronized nextId.
     */
    private static int lastId; // 最近分配的请求序号

    public boolean batch; // 批量包：包体是多条指令
    public byte channel; // 模块号
    public byte subId; // 模块内指令号
    public int id; // 请求序号，服务器回包原样带回
    public byte type; // 状态: 0 正常, -2 确认, -3 完成, -10 推送, 其它为错误提示
    public Object destination; // 处理时登记到连接的对象
    public PacketHandler interceptor; // 发出请求者，回包先交给它
    public boolean replaceable; // 待发队列中同类旧包被替换
    private boolean blocking = true; // 等待回包期间界面需要等候
    public Connection2 connection; // 所属连接
    public PacketBundle bundle = new PacketBundle(); // 包体

    public Packet() {
    }

    public Packet(DataInputStream in) throws IOException {
        readFrom(in);
    }

    // 新请求: 分配序号
    Packet(Connection2 connection, byte channel, byte subId) {
        this.connection = connection;
        this.channel = channel;
        this.subId = subId;
        id = nextId();
    }

    /**
     * Pre-increment makes the first id 1; past Integer.MAX_VALUE the counter wraps to negative
     * values.
     */
    private static synchronized int nextId() {
        return ++lastId;
    }

    public final void readFrom(DataInputStream in) throws IOException {
        batch = in.readBoolean();
        channel = in.readByte();
        subId = in.readByte();
        id = in.readInt();
        type = in.readByte();
        // Must run before bundle.readFrom so the body is parsed either as several commands or as
        // one.
        bundle.setMultiPacket(batch);
        bundle.readFrom(in);
    }

    /**
     * Writes the exact field order readFrom expects, so a written packet reads back with the same
     * header.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeBoolean(batch);
        out.writeByte(channel);
        out.writeByte(subId);
        out.writeInt(id);
        out.writeByte(type);
        bundle.writeTo(out);
    }

    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeTo(new DataOutputStream(baos));
        return baos.toByteArray();
    }

    public final boolean isBatch() {
        return batch;
    }

    // 回包接过请求的拦截器与登记对象
    public final void absorb(Packet request) {
        // Copies the references, so the reply reaches the same handler and registration object as
        // the request it answers.
        interceptor = request.interceptor;
        destination = request.destination;
    }

    public final String summary() {
        return channel + "/" + subId + "#" + id;
    }

    /**
     * E.g. channel 3, subId 5, id 12 and type 0 give "[3/5#12 状态0]", which prefixes every read and
     * write error message.
     */
    public final String describe() {
        return "[" + summary() + " 状态" + type + "]";
    }

    // 状态 -3: 请求已完成，只通知发出请求者
    public final void complete() {
        // Without an interceptor the completion notice is dropped.
        if (interceptor != null) {
            interceptor.tryHandle(this);
        }
    }

    public final boolean isBlocking() {
        return blocking;
    }

    public final Packet setBlocking(boolean blocking) {
        this.blocking = blocking;
        return this;
    }

    // 放入所属连接的待发队列
    public final void send() {
        // Requires the connection set by the three-argument constructor; packets built with the
        // other constructors have none.
        connection.client.enqueue(this);
    }

    public final int getCommand() {
        // Both fields are signed bytes: channel 3 with subId 5 gives 773, and channel 3 with subId
        // -2 gives 766.
        return channel * 256 + subId;
    }

    // -----------------------------------------------------------------
    // 读包体
    // -----------------------------------------------------------------
    public final byte readByte() {
        try {
            // Each read advances the shared body reader, so fields must be read in the order they
            // were written.
            return bundle.reader.readByte();
        } catch (IOException e) {
            throw new RuntimeException(describe() + e);
        }
    }

    public final int readUnsignedByte() {
        try {
            return bundle.reader.readUnsignedByte();
        } catch (IOException e) {
            throw new RuntimeException(describe() + e);
        }
    }

    public final short readShort() {
        try {
            return bundle.reader.readShort();
        } catch (IOException e) {
            throw new RuntimeException(describe() + e);
        }
    }

    public final int readInt() {
        try {
            return bundle.reader.readInt();
        } catch (IOException e) {
            throw new RuntimeException(describe() + e);
        }
    }

    public final String readString() {
        try {
            return bundle.reader.readUTF();
        } catch (IOException e) {
            throw new RuntimeException(describe() + e);
        }
    }

    // -----------------------------------------------------------------
    // 写包体，返回自身以便连写
    // -----------------------------------------------------------------
    public final Packet writeByte(int v) {
        // Returns this, so a request can be built as one chain that ends in send().
        try {
            bundle.writer.writeByte(v);
        } catch (IOException e) {
            throw new RuntimeException(describe() + e);
        }
        return this;
    }

    public final Packet writeBoolean(boolean v) {
        try {
            bundle.writer.writeBoolean(v);
        } catch (IOException e) {
            throw new RuntimeException(describe() + e);
        }
        return this;
    }

    public final Packet writeShort(int v) {
        try {
            bundle.writer.writeShort(v);
        } catch (IOException e) {
            throw new RuntimeException(describe() + e);
        }
        return this;
    }

    public final Packet writeInt(int v) {
        try {
            bundle.writer.writeInt(v);
        } catch (IOException e) {
            throw new RuntimeException(describe() + e);
        }
        return this;
    }

    public final Packet writeString(String v) {
        try {
            bundle.writer.writeUTF(v);
        } catch (IOException e) {
            throw new RuntimeException(describe() + e);
        }
        return this;
    }

    public final Packet writeRaw(byte[] data) {
        try {
            bundle.writer.write(data);
        } catch (IOException e) {
            throw new RuntimeException(describe() + e);
        }
        return this;
    }
}
