/*
 * Holds a packet's payload either as raw bytes or as a list of sub-packets, and converts between
 * those forms and a length-prefixed stream. In single mode, callers write fields into the public
 * writer; writeTo emits the buffer size and bytes, and readFrom later exposes the same bytes
 * through reader. In multi mode, writeTo rebuilds the buffer as a count followed by each
 * sub-packet, and readFrom reads a length, a count and that many packets. reparse sends the bundle
 * through toBytes and back into readFrom so it can be read in its current mode.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/***
 * 数据包容器，封装多条指令的组装逻辑。负责在输出 Buffer 中拼装指令，
 * 以及在接收端将 Buffer 反序列化成单条指令。
 * 
 * 主要作用：
 * 1. 管理指令列表及其序列化格式
 * 2. 统一处理多包模式与单包模式的切换
 * 3. 提供重建能力
 */
public final class PacketBundle {
    /**
     * Appends to buffer. In single mode, what callers write here is exactly what writeTo sends.
     */
    public DataOutputStream writer; // 序列化时写入的缓冲流
    private ByteArrayOutputStream buffer; // 保存序列化后的字节序列
    public DataInputStream reader; // 解析时读取的输入流
    private boolean multiPacket; // true 表示包内含子指令集合
    private Packet[] packets; // 批量指令内容
    /**
     * Set only by readFrom from the length prefix; it stays 0 until a read happens.
     */
    private int dataLength; // 整体数据长度

    public PacketBundle() {
        buffer = new ByteArrayOutputStream();
        writer = new DataOutputStream(buffer);
    }

    // -----------------------------------------------------------------
    // 作用: 从输入流中还原包内容，根据 multiPacket 标志选择单包或批量模式。
    // 参数: reader 绑定的输入流。
    // 返回: 无，内部填充 packets 或 reader 字段。
    // -----------------------------------------------------------------
    public final void readFrom(DataInputStream reader) throws IOException {
        if (multiPacket) {
            dataLength = reader.readInt();
            int count = reader.readInt();
            // An existing array is reused when the count matches, and existing Packet objects are
            // refilled in place rather than replaced.
            if (packets == null || packets.length != count) {
                packets = new Packet[count];
            }
            for (int i = 0, size = packets.length; i < size; i++) {
                if (packets[i] == null) {
                    packets[i] = new Packet();
                }
                packets[i].readFrom(reader);
            }
        } else {
            dataLength = reader.readInt();
            // readFully throws on a stream shorter than the length instead of returning part of
            // the data.
            final byte[] _bytes = new byte[dataLength];
            reader.readFully(_bytes);
            this.reader = new DataInputStream(new ByteArrayInputStream(_bytes));
            this.reader.close();
        }
    }

    // -----------------------------------------------------------------
    // 作用: 将当前包内容序列化并写入外部输出流（常用于网络发送）。
    // 参数: writer 绑定的输出流。
    // 返回: 无。
    // -----------------------------------------------------------------
    public final void writeTo(DataOutputStream writer) throws IOException {
        // Multi mode discards what the buffer holds and rewrites the count and sub-packets on
        // every call. Single mode sends the buffer as the caller filled it.
        if (multiPacket && packets != null) {
            buffer.reset();
            this.writer.writeInt(packets.length);
            for (int i = 0, size = packets.length; i < size; i++) {
                packets[i].writeTo(this.writer);
            }
        }
        this.writer.close();
        // Writes the length prefix, then the bytes. For example, two sub-packets of 5 and 7 bytes
        // give a buffer of 4 + 5 + 7 = 16 bytes, so 20 bytes are written.
        writer.writeInt(buffer.size());
        writer.write(buffer.toByteArray());
    }

    // -----------------------------------------------------------------
    // 作用: 将当前包内容导出为字节数组。
    // 参数: 无。
    // 返回: 序列化后的字节数组，异常时抛出 IOException。
    // -----------------------------------------------------------------
    private byte[] toBytes() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        try {
            writeTo(dos);
        } finally {
            try {
                dos.close();
            } catch (IOException e) {
            }
        }
        return baos.toByteArray();
    }

    public final int getDataLength() {
        return dataLength;
    }

    // -----------------------------------------------------------------
    // 作用: 将当前内容序列化后重新读入自身，供接收方二次解析。
    // 参数: 无。
    // 返回: 无，异常时记录日志。
    // -----------------------------------------------------------------
    public final void reparse() {
        // toBytes output starts with the length prefix from writeTo, which is what readFrom reads
        // first, so the round trip lines up in either mode. An IOException is only logged.
        try {
            final byte[] bytes = toBytes();
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            try {
                this.readFrom(dis);
            } finally {
                try {
                    dis.close();
                } catch (final IOException e) {
                }
            }
        } catch (final IOException e) {
            ConsoleForm.logError("createDis", e);
        }

    }

    public final void setMultiPacket(boolean multiPacket) {
        this.multiPacket = multiPacket;
    }

    // -----------------------------------------------------------------
    // 作用: 设置批量指令并切换为多包模式。
    // 参数: packets 批量指令。
    // 返回: 无。
    // -----------------------------------------------------------------
    public final void setPackets(Packet[] packets) {
        // The array is kept by reference, so later changes by the caller show up in the next
        // writeTo.
        this.packets = packets;
        multiPacket = true;
    }

    public final Packet[] getPackets() {
        return packets;
    }

    public final String toString() {
        return "ct " + super.toString();
    }
}
