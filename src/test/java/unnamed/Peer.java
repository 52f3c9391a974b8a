/*
 * Acts as a second client on the same StandInServer: it builds request frames byte by byte and
 * hands them straight to handleFrame, so its replies never reach the game's own connection. enter
 * registers and enters with a new role, setting the userId and roleId that every later frame
 * header carries. send, poll and await then issue requests, and read unpacks each response,
 * including nested batches, into opcode and body pairs kept in received.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import server.StandInServer;

// 测试用: 同一代用服务器上的另一个客户端, 直接按线上格式发请求 (不经本机的连接, 免得推送交给本机的控制器);
// 一帧一个请求, 回复和推送按指令码 (模块*256+指令, 推送的指令为负) 记下
final class Peer {
    private final StandInServer server;
    private int userId;
    int roleId;
    private final Vector received = new Vector(); // {Integer opcode, byte[] body}

    Peer(StandInServer server) {
        this.server = server;
    }

    // 注册帐号, 建角色 name 并进入游戏
    Peer enter(String name) throws Exception {
        // The registration reply is found under 259, that is 1*256+3, matching the request's
        // module 1, command 3, and its body begins with the user id.
        userId = find(send(1, 3, name, "pw", "", "", ""), 259).readInt();
        DataInputStream list = find(send(2, 2, "sn", "m", "01", "01", name), 514 - 1);
        // Two shorts precede the role record, which is then parsed by GameObject.create with the
        // "srle" type.
        list.readShort();
        list.readShort();
        roleId = GameObject.create(list, "srle", null).getId();
        send(2, 4, new Integer(roleId), new Integer(4711));
        return this;
    }

    // 发请求 (String UTF, Short short, Byte byte, Integer int), 返回这一帧回来的包
    Vector send(int module, int command, Object... values) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof String) {
                d.writeUTF((String) values[i]);
            } else if (values[i] instanceof Short) {
                d.writeShort(((Short) values[i]).shortValue());
            } else if (values[i] instanceof Byte) {
                d.writeByte(((Byte) values[i]).byteValue());
            } else {
                d.writeInt(((Integer) values[i]).intValue());
            }
        }
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(f);
        frame.writeInt(userId);
        frame.writeInt(roleId);
        frame.writeInt(4711);
        // The length counts the header bytes that follow it, 1 + 1 + 1 + 4 + 1 + 4 = 12 for the
        // boolean, module, command, int, byte and body-length int, plus the body itself.
        frame.writeInt(12 + b.size());
        frame.writeBoolean(false); // NetClient 的钥匙全是 0, 异或后不变
        frame.writeByte(module);
        frame.writeByte(command);
        frame.writeInt(1);
        frame.writeByte(0);
        frame.writeInt(b.size());
        frame.write(b.toByteArray());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                server.handleFrame(new DataInputStream(new ByteArrayInputStream(f.toByteArray())))));
        // The two leading ints of the response are skipped before the packets are read.
        in.readInt();
        in.readInt();
        Vector replies = new Vector();
        read(in, replies);
        // Replies also collect in received, where poll looks for pushes across calls.
        received.addAll(replies);
        return replies;
    }

    // 发一个无关的请求 (邮件列表), 收下给它的推送; 返回上次以来收到的最后一个指令码为 opcode 的包, 没有为 null
    DataInputStream poll(int opcode) throws Exception {
        send(11, 2, new Integer(0));
        // The search covers earlier replies as well as the pushes carried back with the mail-list
        // reply; received is then cleared, so unmatched packets are dropped as well.
        DataInputStream found = find(received, opcode);
        received.removeAllElements();
        return found;
    }

    // 等到收到指令码为 opcode 的包
    DataInputStream await(int opcode) throws Exception {
        // Polls every 50 ms for up to 15 s; each poll sends one more mail-list request.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            DataInputStream found = poll(opcode);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("timed out waiting for " + opcode);
    }

    static DataInputStream find(Vector packets, int opcode) {
        // Scanning from the end returns the newest matching packet, wrapped in a fresh stream over
        // its body.
        for (int i = packets.size() - 1; i >= 0; i--) {
            Object[] p = (Object[]) packets.elementAt(i);
            if (((Integer) p[0]).intValue() == opcode) {
                return new DataInputStream(new ByteArrayInputStream((byte[]) p[1]));
            }
        }
        return null;
    }

    private static void read(DataInputStream in, Vector into) throws Exception {
        boolean batch = in.readBoolean();
        // Bytes are signed, so a negative command lowers the opcode: module 13 with command -1
        // gives 13*256-1 = 3327.
        int opcode = in.readByte() * 256 + in.readByte();
        in.readInt();
        in.readByte();
        byte[] body = new byte[in.readInt()];
        // A batch header is followed by a packet count, and each packet in it is read by this same
        // method into the same vector.
        if (batch) {
            for (int n = in.readInt(); n > 0; n--) {
                read(in, into);
            }
            return;
        }
        in.readFully(body);
        into.addElement(new Object[] {new Integer(opcode), body});
    }
}
