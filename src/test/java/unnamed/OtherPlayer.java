package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import server.StandInServer;

// 测试用: 同一代用服务器上的另一个客户端, 直接按线上格式发请求 (不经本机的连接, 免得推送交给本机的控制器)
final class OtherPlayer {
    private final StandInServer server;
    private int userId;
    int roleId;
    private final int sessionKey = 4711;

    OtherPlayer(StandInServer server) {
        this.server = server;
    }

    // 注册帐号, 建一个角色并进入游戏 (站到第一张地图上)
    OtherPlayer enter(String name) throws Exception {
        userId = ((DataInputStream) send(1, 3, out(name, "pw", "", "", "")).get(new Integer(259))).readInt();
        DataInputStream list = (DataInputStream) send(2, 2, out("sn", "m", "01", "01", name)).get(new Integer(513));
        list.readShort();
        list.readShort();
        roleId = GameObject.create(list, "srle", null).getId();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeInt(roleId);
        new DataOutputStream(b).writeInt(sessionKey);
        send(2, 4, b.toByteArray());
        return this;
    }

    // 走出口去别的地图 (3/1)
    void goTo(int mapId, String map, int x, int y) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(mapId);
        d.writeUTF(map);
        d.writeByte(x);
        d.writeByte(y);
        d.writeInt(-1);
        send(3, 1, b.toByteArray());
    }

    private static byte[] out(String... values) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (String v : values) {
            d.writeUTF(v);
        }
        return b.toByteArray();
    }

    // 一帧一个请求; 回的各包按指令码 (模块*256+指令, 推送也按正的指令号) 取包体
    private Hashtable send(int module, int command, byte[] body) throws Exception {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(p);
        d.writeBoolean(false);
        d.writeByte(module);
        d.writeByte(command);
        d.writeInt(1);
        d.writeByte(0);
        d.writeInt(body.length);
        d.write(body);
        byte[] data = p.toByteArray(); // NetClient 的钥匙全是 0, 异或后不变
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(f);
        frame.writeInt(userId);
        frame.writeInt(roleId);
        frame.writeInt(sessionKey);
        frame.writeInt(data.length);
        frame.write(data);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                server.handleFrame(new DataInputStream(new ByteArrayInputStream(f.toByteArray())))));
        in.readInt();
        byte[] reply = new byte[in.readInt()];
        in.readFully(reply);
        Hashtable packets = new Hashtable();
        read(new DataInputStream(new ByteArrayInputStream(reply)), packets);
        return packets;
    }

    private static void read(DataInputStream in, Hashtable into) throws Exception {
        boolean batch = in.readBoolean();
        int opcode = in.readByte() * 256 + Math.abs(in.readByte());
        in.readInt();
        in.readByte();
        byte[] body = new byte[in.readInt()];
        if (batch) {
            for (int n = in.readInt(); n > 0; n--) {
                read(in, into);
            }
            return;
        }
        in.readFully(body);
        into.put(new Integer(opcode), new DataInputStream(new ByteArrayInputStream(body)));
    }
}
