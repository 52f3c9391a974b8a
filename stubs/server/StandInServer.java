/*
 * Stand-in for the game's login, resource and game servers (and for the HTTP gateway and portal that the
 * connection checks reach), on this machine's loopback. It speaks the client's framing (NetClient): a frame is
 * int magic, the 12-byte header of Connection2 (int userId, int roleId, int sessionKey; client to server only),
 * int length, and the packet xor'ed (client sends mode 1, the client reads mode 2). A packet is boolean batch,
 * byte module, byte command, int id, byte status, then int length + body, or for a batch int length, int count
 * and the packets. The same port takes raw sockets (NetClient protocol 2) and HTTP POSTs (protocols 0 and 1).
 * Records go out in the field layouts of the tables in mdata.pack, the ones the client reads them with.
 *
 * Pushes (server to client, a negative command) queued with push() or typed on standard input go out with the
 * next reply frame: toast <text>, alert <message> [<label> <command>]..., kick <text>, exit, cmd <command>,
 * config <k=v|k=v>.
 *
 * Run: javac -d target/stubs stubs/server/*.java && java -cp target/stubs server.StandInServer [port [mdata.pack
 *      [resource folder]]]
 *      (defaults 7070, src/main/resources/mdata.pack, no resource files)
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

public final class StandInServer implements Runnable {
    public static final int MAGIC = 0x3EA9BDF5;
    public static final int MAX_ROLES = 3;

    private final ServerSocket server;
    private final String address; // given out as the game server's address (area adss)
    private final Map<String, List<String[]>> tables; // table name -> rows (field, type, state, parm)
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>(); // served by 101/1
    private final String resourceVersion;
    public byte[] xorKey = { 0, 0, 0, 0 }; // NetClient.xorKey
    public int readXor = 1; // the client sends with mode 1
    public int writeXor = 2; // NetClient.xorMode

    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<Integer, Account> byId = new HashMap<Integer, Account>();
    private int lastUserId = 10000;
    private int lastRoleId = 100;
    private final List<Pkt> pushes = new ArrayList<Pkt>(); // sent with the next reply frame
    private final Map<Integer, List<Pkt>> userPushes = new HashMap<Integer, List<Pkt>>(); // per account (pushTo)
    public final List<Pkt> received = new Vector<Pkt>(); // every request, in order
    // the game's modules, each in a file of its own beside this one (stubs/server/*Service.java)
    final List<Service> services = new ArrayList<Service>();

    /** the module's service of that class (a service asks another one, e.g. MapService for the role's map) */
    <T extends Service> T service(Class<T> kind) {
        for (Service s : services) {
            if (kind.isInstance(s)) {
                return kind.cast(s);
            }
        }
        return null;
    }
    // the third-party sign-in service (SDK), asked with the HTTP POSTs that are not game frames
    final SignInService signIn = new SignInService(this);
    // the SDK's payment service: its requests come through SignInService; it takes the game's 20/2
    public final PayService pay = new PayService(this);
    // the operator's SMS center: HTTP POSTs to /sms
    public final SmsCenter sms = new SmsCenter();

    /** Answers the requests of one module; false leaves the request to the next service (last: a plain ack). */
    interface Service {
        boolean handle(Pkt p, Account user, List<Pkt> out) throws IOException;

        /** A role is made: the service gives it what its module keeps for a new player. */
        default void newRole(Map<String, Object> role) {
        }

        /** The role enters the world (2/4, after 2/-4): the service sends what the client needs there. */
        default void entered(Account user, Map<String, Object> role, List<Pkt> out) throws IOException {
        }
    }

    static final class Account {
        int userId;
        String name;
        String password;
        int sessionKey;
        List<Map<String, Object>> roles = new ArrayList<Map<String, Object>>();
        Map<String, Object> role; // the role entered with 2/4
    }

    /** A packet as the client's Packet holds it. */
    public static final class Pkt {
        public byte module, command, status;
        public int id;
        public byte[] body;
        public DataInputStream in;
        public final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        public final DataOutputStream out = new DataOutputStream(buf);

        public Pkt(int module, int command, int id, int status) {
            this.module = (byte) module;
            this.command = (byte) command;
            this.id = id;
            this.status = (byte) status;
        }

        public int opcode() {
            return module * 256 + command;
        }
    }

    public StandInServer(int port, String mdataPack, String resourceDir) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        address = "localhost:" + server.getLocalPort();
        tables = readTables(mdataPack);
        CRC32 crc = new CRC32();
        File[] list = resourceDir == null ? null : new File(resourceDir).listFiles();
        if (list != null) {
            java.util.Arrays.sort(list);
            for (File f : list) {
                if (f.isFile()) {
                    byte[] data = readAll(new FileInputStream(f));
                    files.put(f.getName(), data);
                    crc.update(f.getName().getBytes("UTF-8"));
                    crc.update(data);
                }
            }
        }
        resourceVersion = files.isEmpty() ? "" : Long.toHexString(crc.getValue());
        // the modules' services, asked in this order
        services.add(new BattleService(this));
        services.add(new GuideService(this));
        services.add(new NpcService(this));
        services.add(new ChatMailService(this));
        services.add(new MapService(this));
        services.add(new SkillService(this));
        services.add(pay);
        services.add(new FlyService(this));
        services.add(new PetService(this));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public StandInServer start() {
        Thread t = new Thread(this, "stand-in server");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                });
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    // -----------------------------------------------------------------
    // connections: raw frames (socket) or one HTTP request per connection
    // -----------------------------------------------------------------
    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int first = in.readInt();
            if (first == MAGIC) {
                while (true) {
                    byte[] reply = handleFrame(in);
                    out.write(reply);
                    out.flush();
                    while (in.readInt() != MAGIC) {
                        // a first int that is not the magic is dropped, as the client does
                    }
                }
            }
            serveHttp(first, in, out);
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            if (!server.isClosed()) {
                System.err.println("stand-in: " + e);
            }
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private void serveHttp(int first, DataInputStream in, OutputStream out) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append((char) (first >>> 24)).append((char) ((first >> 16) & 255)).append((char) ((first >> 8) & 255))
                .append((char) (first & 255));
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.readUnsignedByte());
        }
        int length = 0;
        for (String line : head.toString().split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        byte[] reply = new byte[0];
        if (head.toString().startsWith("POST /sms ")) {
            reply = sms.take(body);
        } else if (head.toString().startsWith("POST") && length >= 4) {
            DataInputStream frame = new DataInputStream(new java.io.ByteArrayInputStream(body));
            if (frame.readInt() == MAGIC) {
                reply = handleFrame(frame);
            } else {
                reply = signIn.answer(body);
            }
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(reply);
        out.flush();
    }

    /** Reads the rest of a frame after its magic, answers every packet in it, returns the reply frame. */
    public byte[] handleFrame(DataInputStream in) throws IOException {
        int userId = in.readInt();
        in.readInt(); // role id
        int sessionKey = in.readInt();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        xor(data, readXor);
        List<Pkt> requests = new ArrayList<Pkt>();
        readPacket(new DataInputStream(new java.io.ByteArrayInputStream(data)), requests);
        List<Pkt> replies = new ArrayList<Pkt>();
        received.addAll(requests);
        for (Pkt p : requests) {
            try {
                handle(p, userId, sessionKey, replies);
            } catch (IOException e) {
                replies.add(alert(p, "请求格式错误: " + e));
            }
        }
        synchronized (pushes) {
            replies.addAll(pushes);
            pushes.clear();
            List<Pkt> own = userPushes.remove(userId);
            if (own != null) {
                replies.addAll(own);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (replies.size() == 1) {
            writePacket(out, replies.get(0));
        } else {
            ByteArrayOutputStream batch = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(batch);
            b.writeInt(replies.size());
            for (Pkt r : replies) {
                writePacket(b, r);
            }
            out.writeBoolean(true);
            out.writeByte(0);
            out.writeByte(0);
            out.writeInt(0);
            out.writeByte(0);
            out.writeInt(batch.size());
            out.write(batch.toByteArray());
        }
        byte[] packet = xor(bytes.toByteArray(), writeXor);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frame);
        f.writeInt(MAGIC);
        f.writeInt(packet.length);
        f.write(packet);
        return frame.toByteArray();
    }

    private static void readPacket(DataInputStream in, List<Pkt> into) throws IOException {
        boolean batch = in.readBoolean();
        Pkt p = new Pkt(in.readByte(), in.readByte(), in.readInt(), in.readByte());
        int length = in.readInt();
        if (batch) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                readPacket(in, into);
            }
            return;
        }
        p.body = new byte[length];
        in.readFully(p.body);
        p.in = new DataInputStream(new java.io.ByteArrayInputStream(p.body));
        into.add(p);
    }

    private static void writePacket(DataOutputStream out, Pkt p) throws IOException {
        out.writeBoolean(false);
        out.writeByte(p.module);
        out.writeByte(p.command);
        out.writeInt(p.id);
        out.writeByte(p.status);
        out.writeInt(p.buf.size());
        out.write(p.buf.toByteArray());
    }

    /** NetClient.xorCrypt */
    private byte[] xor(byte[] data, int mode) {
        if (mode == -1) {
            return data;
        }
        for (int i = 0; i < data.length; i++) {
            if (((i & 1) != 1 || mode != 1) && ((i & 1) != 0 || mode != 2)) {
                data[i] ^= xorKey[i % xorKey.length];
            }
        }
        return data;
    }

    // -----------------------------------------------------------------
    // requests
    // -----------------------------------------------------------------
    private synchronized void handle(Pkt p, int userId, int sessionKey, List<Pkt> out) throws IOException {
        Account user = byId.get(userId);
        switch (p.opcode()) {
        case 259: { // 1/3 register: user, pass, status, param, suffix
            String name = p.in.readUTF();
            String pass = p.in.readUTF();
            String status = p.in.readUTF();
            if (accounts.containsKey(name) || name.length() == 0) {
                Pkt r = reply(p, -5);
                r.out.writeUTF("帐号 " + name + " 已被注册");
                r.out.writeUTF(name);
                out.add(r);
                return;
            }
            Account a = new Account();
            a.userId = ++lastUserId;
            a.name = name;
            a.password = pass;
            a.sessionKey = sessionKey;
            accounts.put(name, a);
            byId.put(a.userId, a);
            byte mode = updateMode(status);
            Pkt r = reply(p, 0);
            r.out.writeInt(a.userId);
            r.out.writeByte(mode);
            r.out.writeUTF(name);
            resourceServer(mode, out);
            out.add(r);
            return;
        }
        case 260: { // 1/4 login: user, pass, status, param, suffix
            String name = p.in.readUTF();
            Account a = signIn.byToken(name) != null ? signIn.byToken(name) : accounts.get(name); // or a sign-in token
            String pass = p.in.readUTF();
            String status = p.in.readUTF();
            if (a == null || !(a == signIn.byToken(name) ? SignInService.TOKEN_PASSWORD : a.password).equals(pass)) {
                out.add(alert(p, "帐号或密码错误"));
                return;
            }
            a.sessionKey = sessionKey;
            byte mode = updateMode(status);
            Pkt r = reply(p, 0);
            r.out.writeInt(a.userId);
            r.out.writeByte(0);
            r.out.writeByte(mode);
            resourceServer(mode, out);
            out.add(r);
            if (mode == 2) {
                out.add(areaList(new Pkt(1, 5, 0, 0)));
            }
            return;
        }
        case 261: // 1/5 area list
            out.add(areaList(reply(p, 0)));
            return;
        case 262: { // 1/6 change password: user, old, new
            Account a = accounts.get(p.in.readUTF());
            String old = p.in.readUTF();
            String pass = p.in.readUTF();
            if (a == null || !a.password.equals(old)) {
                out.add(alert(p, "帐号或原密码错误"));
                return;
            }
            a.password = pass;
            out.add(reply(p, 0));
            return;
        }
        case 263: { // 1/7 quick register: a free account name and a password for the register page
            int n = lastUserId + 1;
            while (accounts.containsKey("u" + n)) {
                n++;
            }
            Pkt r = reply(p, 0);
            r.out.writeUTF("u" + n);
            r.out.writeUTF(Integer.toString(100000 + (int) (System.nanoTime() % 900000 + 900000) % 900000));
            out.add(r);
            return;
        }
        case 25857: { // 101/1 resource check: status, boolean
            String status = p.in.readUTF();
            Pkt r = reply(p, 0);
            r.out.writeUTF(field(status, "ver"));
            r.out.writeUTF(resourceVersion);
            r.out.writeShort(files.size());
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                r.out.writeUTF(e.getKey());
                r.out.writeInt(e.getValue().length);
                r.out.write(e.getValue());
            }
            out.add(r);
            return;
        }
        case 513: // 2/1 role list: int client version, int area
            if (user == null) {
                out.add(alert(p, "请先登录"));
                return;
            }
            out.add(roleList(user, reply(p, 0)));
            return;
        case 514: { // 2/2 create: job, sex, head, cloth, name
            if (user == null) {
                out.add(alert(p, "请先登录"));
                return;
            }
            Map<String, Object> role = new HashMap<String, Object>();
            role.put("job", p.in.readUTF());
            role.put("sex", p.in.readUTF());
            role.put("head", p.in.readUTF());
            role.put("clot", p.in.readUTF());
            String name = p.in.readUTF();
            if (findRole(name) != null) {
                out.add(roleList(user, new Pkt(2, 1, 0, 0))); // the client dropped its chosen slot: 513 chooses again
                out.add(alert(p, "角色名 " + name + " 已被使用")); // (after it: the list's screen would hide it)
                return;
            }
            if (user.roles.size() >= MAX_ROLES) {
                out.add(roleList(user, new Pkt(2, 1, 0, 0)));
                out.add(alert(p, "角色已满"));
                return;
            }
            role.put("id", ++lastRoleId);
            role.put("name", name);
            role.put("grade", 1);
            role.put("hp", 100); // a new character's strength
            role.put("maxhp", 100);
            role.put("mp", 50);
            role.put("maxmp", 50);
            role.put("mxexp", 100L);
            for (Service s : services) {
                s.newRole(role);
            }
            user.roles.add(role);
            out.add(reply(p, 0));
            out.add(roleList(user, new Pkt(2, 1, 0, 0)));
            return;
        }
        case 532: { // 2/20 delete: int role id
            Map<String, Object> role = user == null ? null : ownRole(user, p.in.readInt());
            if (role == null) {
                out.add(alert(p, "没有这个角色"));
                return;
            }
            user.roles.remove(role);
            out.add(reply(p, 0));
            out.add(roleList(user, new Pkt(2, 1, 0, 0))); // the list without it
            return;
        }
        case 516: { // 2/4 select: int role id, int session key; then 2/-4 the full character
            Map<String, Object> role = user == null ? null : ownRole(user, p.in.readInt());
            if (role == null || p.in.readInt() != user.sessionKey) {
                out.add(alert(p, role == null ? "没有这个角色" : "登录已失效，请重新登录"));
                return;
            }
            user.role = role;
            out.add(reply(p, 0));
            out.add(character(role));
            for (Service s : services) {
                s.entered(user, role, out);
            }
            return;
        }
        default:
            for (Service s : services) {
                p.in.reset(); // each service reads the request from its start (one may have read it and handed it on)
                if (s.handle(p, user, out)) {
                    return;
                }
            }
            out.add(reply(p, -2));
        }
    }

    /** before an update: 1/-6 config names this server as the resource server (the client connects to it then) */
    private void resourceServer(byte mode, List<Pkt> out) throws IOException {
        if (mode != 2) {
            Pkt c = new Pkt(1, -6, 0, 0);
            c.out.writeUTF("resurl=" + address);
            out.add(c);
        }
    }

    /** Queues a push: String as UTF, Short as short, Integer as int, byte[] as raw bytes. */
    public Pkt push(int module, int command, Object... values) throws IOException {
        Pkt p = new Pkt(module, command, 0, 0);
        for (Object v : values) {
            if (v instanceof String) {
                p.out.writeUTF((String) v);
            } else if (v instanceof Short) {
                p.out.writeShort((Short) v);
            } else if (v instanceof Integer) {
                p.out.writeInt((Integer) v);
            } else {
                p.out.write((byte[]) v);
            }
        }
        synchronized (pushes) {
            pushes.add(p);
        }
        return p;
    }

    /** Queues a push for one account: it goes out with that account's next reply. */
    public void pushTo(int userId, Pkt p) {
        synchronized (pushes) {
            List<Pkt> own = userPushes.get(userId);
            if (own == null) {
                userPushes.put(userId, own = new ArrayList<Pkt>());
            }
            own.add(p);
        }
    }

    /** An operator's line: toast 248, alert 251, kick 253, exit 252, cmd 254, config 250 (1/-8 .. 1/-2). */
    public void command(String line) throws IOException {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        if ("toast".equals(w[0])) {
            push(1, -8, "", arg);
        } else if ("alert".equals(w[0])) {
            String[] a = arg.split("\\s+");
            List<Object> v = new ArrayList<Object>();
            v.add(""); // style
            v.add(a[0]);
            v.add((short) ((a.length - 1) / 2));
            v.addAll(java.util.Arrays.asList(a).subList(1, 1 + (a.length - 1) / 2 * 2)); // label, command pairs
            push(1, -5, v.toArray());
        } else if ("kick".equals(w[0])) {
            push(1, -3, arg);
        } else if ("exit".equals(w[0])) {
            push(1, -4);
        } else if ("cmd".equals(w[0])) {
            push(1, -2, arg);
        } else if ("config".equals(w[0])) {
            push(1, -6, arg);
        } else {
            System.out.println("toast <text> | alert <message> [<label> <command>]... | kick <text> | exit | cmd <command>"
                    + " | config <k=v|k=v>");
            return;
        }
        System.out.println("queued for the next reply");
    }

    static Pkt reply(Pkt request, int status) {
        return new Pkt(request.module, request.command, request.id, status);
    }

    /** status -100: string style, string message, short 0 buttons */
    static Pkt alert(Pkt request, String message) throws IOException {
        Pkt r = reply(request, -100);
        r.out.writeUTF("");
        r.out.writeUTF(message);
        r.out.writeShort(0);
        return r;
    }

    /** 2 when the client's resources (rver in the status) are the served ones, else 0: update quietly */
    private byte updateMode(String status) {
        return resourceVersion.equals(field(status, "rver")) ? (byte) 2 : (byte) 0;
    }

    private static String field(String status, String key) {
        for (String pair : status.split("\\|")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return "";
    }

    private Pkt areaList(Pkt p) throws IOException {
        Map<String, Object> area = new HashMap<String, Object>();
        area.put("id", 1);
        area.put("name", "本机一区");
        area.put("rnum", byId.size());
        area.put("adss", address);
        p.out.writeShort(1);
        writeRecord(p.out, "area", area);
        return p;
    }

    private Pkt roleList(Account user, Pkt p) throws IOException {
        p.out.writeShort(MAX_ROLES);
        p.out.writeShort(user.roles.size());
        for (Map<String, Object> role : user.roles) {
            writeRecord(p.out, "srle", role);
        }
        return p;
    }

    /**
     * 2/-4 the full character (GameCommandHandler 508), written from the role's own lists. A service fills them in
     * newRole(role), each a List of Maps under its key (missing: empty):
     * "groups" skill groups {name, level, skills: skil records}; "skills" other skil records; "pets" pet records, each
     * with "equips" (equp records); "equips" equp records worn; "items" the equp/prop/fmla records the bags hold, each
     * with "cate" pequp|prop|fmla; "bags" up to 4 {id 0..3, slots: List of {index, cate, id, count}, absent = locked};
     * "tasks" task records; "tagged" {tag, name, grade, sld, msld}; "texts" {id, text}.
     */
    Pkt character(Map<String, Object> role) throws IOException {
        Pkt c = new Pkt(2, -4, 0, 0);
        DataOutputStream o = c.out;
        o.writeByte(0);
        o.writeByte(0);
        writeRecord(o, "role", role);
        o.writeShort(list(role, "groups").size());
        for (Map<String, Object> g : list(role, "groups")) {
            o.writeUTF(String.valueOf(g.get("name")));
            o.writeInt(((Number) g.get("level")).intValue());
            writeRecords(o, "skil", list(g, "skills"));
        }
        writeRecords(o, "skil", list(role, "skills"));
        o.writeShort(list(role, "pets").size());
        for (Map<String, Object> pet : list(role, "pets")) {
            writeRecord(o, "pet", pet);
            writeRecords(o, "equp", list(pet, "equips"));
        }
        writeRecords(o, "equp", list(role, "equips"));
        o.writeShort(list(role, "items").size());
        for (Map<String, Object> item : list(role, "items")) {
            String cate = String.valueOf(item.get("cate"));
            o.writeUTF(cate);
            writeRecord(o, layout(cate), item);
        }
        for (int bag = 0; bag < 4; bag++) {
            Map<String, Object> b = bag < list(role, "bags").size() ? list(role, "bags").get(bag) : null;
            o.writeShort(b == null ? bag : ((Number) b.get("id")).intValue());
            if (b == null || b.get("slots") == null) {
                o.writeShort(b == null ? 0 : -1);
                continue;
            }
            o.writeShort(list(b, "slots").size());
            for (Map<String, Object> slot : list(b, "slots")) {
                o.writeShort(((Number) slot.get("index")).intValue());
                o.writeUTF(String.valueOf(slot.get("cate")));
                o.writeInt(((Number) slot.get("id")).intValue());
                o.writeShort(((Number) slot.get("count")).intValue());
            }
        }
        writeRecords(o, "task", list(role, "tasks"));
        o.writeByte(list(role, "tagged").size());
        for (Map<String, Object> t : list(role, "tagged")) {
            o.writeUTF(String.valueOf(t.get("tag")));
            o.writeUTF(String.valueOf(t.get("name")));
            o.writeByte(((Number) t.get("grade")).intValue());
            o.writeInt(((Number) t.get("sld")).intValue());
            o.writeInt(((Number) t.get("msld")).intValue());
        }
        o.writeShort(list(role, "texts").size());
        for (Map<String, Object> t : list(role, "texts")) {
            o.writeInt(((Number) t.get("id")).intValue());
            o.writeUTF(String.valueOf(t.get("text")));
        }
        return c;
    }

    /** the list under key in a role (or a record of it), made empty where missing */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> record, String key) {
        if (!(record.get(key) instanceof List)) {
            record.put(key, new ArrayList<Map<String, Object>>());
        }
        return (List<Map<String, Object>>) record.get(key);
    }

    /** the table a bag item's record is written in: its cate, but a piece of equipment (pequp) is an equp record */
    static String layout(Object cate) {
        return "pequp".equals(cate) ? "equp" : String.valueOf(cate);
    }

    /** short n, n records of a table */
    void writeRecords(DataOutputStream out, String table, List<Map<String, Object>> records) throws IOException {
        out.writeShort(records.size());
        for (Map<String, Object> r : records) {
            writeRecord(out, table, r);
        }
    }

    // ---- for the services (and a test's own changes): any player's role, one field of a record ----
    public Map<String, Object> roleById(int id) {
        for (Map<String, Object> role : allRoles()) {
            if (role.get("id").equals(id)) {
                return role;
            }
        }
        return null;
    }

    List<Map<String, Object>> allRoles() {
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
        for (Account a : byId.values()) {
            all.addAll(a.roles);
        }
        return all;
    }

    /** one field of a table's record (a pushed change, 2/-2), in the field's type */
    void writeField(DataOutputStream out, String table, String field, Object v) throws IOException {
        for (String[] row : tables.get(table)) {
            if (row[0].equals(field)) {
                String type = row[1];
                Number n = v instanceof Number ? (Number) v : Integer.valueOf(0);
                if ("byte".equals(type) || "ubyte".equals(type)) {
                    out.writeByte(n.intValue());
                } else if ("short".equals(type)) {
                    out.writeShort(n.intValue());
                } else if ("int".equals(type)) {
                    out.writeInt(n.intValue());
                } else if ("long".equals(type)) {
                    out.writeLong(n.longValue());
                } else {
                    out.writeUTF(v == null ? "" : v.toString());
                }
                return;
            }
        }
        throw new IOException(table + " has no field " + field);
    }

    private Map<String, Object> findRole(String name) {
        for (Account a : byId.values()) {
            for (Map<String, Object> role : a.roles) {
                if (name.equals(role.get("name"))) {
                    return role;
                }
            }
        }
        return null;
    }

    private static Map<String, Object> ownRole(Account user, int id) {
        for (Map<String, Object> role : user.roles) {
            if (role.get("id").equals(id)) {
                return role;
            }
        }
        return null;
    }

    // -----------------------------------------------------------------
    // records in the layout of mdata.pack's <type>.cxml (GameObject.readFields)
    // -----------------------------------------------------------------
    @SuppressWarnings("unchecked")
    void writeRecord(DataOutputStream out, String table, Map<String, Object> values) throws IOException {
        List<String[]> rows = tables.get(table);
        if (rows == null) {
            throw new IOException("mdata.pack has no " + table + ".cxml");
        }
        writeFields(out, table, rows, values);
    }

    @SuppressWarnings("unchecked")
    private void writeFields(DataOutputStream out, String table, List<String[]> rows, Map<String, Object> values)
            throws IOException {
        for (String[] row : rows) {
            String name = row[0], type = row[1];
            Object v = values.get(name);
            if ("byte".equals(type) || "ubyte".equals(type)) {
                out.writeByte(v == null ? 0 : ((Number) v).intValue());
            } else if ("short".equals(type)) {
                out.writeShort(v == null ? 0 : ((Number) v).intValue());
            } else if ("int".equals(type)) {
                out.writeInt(v == null ? 0 : ((Number) v).intValue());
            } else if ("long".equals(type)) {
                out.writeLong(v == null ? 0 : ((Number) v).longValue());
            } else if ("string".equals(type)) {
                out.writeUTF(v == null ? "" : v.toString());
            } else if (type.startsWith(".")) {
                throw new IOException(table + "." + name + ": resource fields are not served");
            } else if (row[2] == null || Integer.valueOf(1).equals(values.get(row[2]))) {
                // a nested record: its table is the type, or without parm the value of the field named by it
                String nested = row[3] != null ? type : String.valueOf(values.get(type));
                if ("grup".equals(nested)) {
                    writeGroup(out, row[3], v instanceof List ? (List<Map<String, Object>>) v
                            : new ArrayList<Map<String, Object>>());
                } else {
                    writeRecord(out, nested, v instanceof Map ? (Map<String, Object>) v : new HashMap<String, Object>());
                }
            }
        }
    }

    /** one field of a table's record in its type (a field push such as 2/-2 or 13/-4) */
    void writeValue(DataOutputStream out, String table, String field, Map<String, Object> values) throws IOException {
        for (String[] row : tables.get(table)) {
            if (row[0].equals(field)) {
                writeFields(out, table, java.util.Collections.singletonList(row), values);
            }
        }
    }

    /** the type of a field in mdata.pack's <table>.cxml, null without it */
    String fieldType(String table, String field) {
        for (String[] row : tables.containsKey(table) ? tables.get(table) : new ArrayList<String[]>()) {
            if (row[0].equals(field)) {
                return row[1];
            }
        }
        return null;
    }

    /**
     * a "grup" field (RecordGroupLoader): short n, n records of the table parm names, or with parm "byte,string,..."
     * n rows of those columns, each value under its type and column number (byte0, string1, ...)
     */
    private void writeGroup(DataOutputStream out, String parm, List<Map<String, Object>> items) throws IOException {
        out.writeShort(items.size());
        for (Map<String, Object> item : items) {
            if (parm.indexOf(',') < 0) {
                writeRecord(out, parm, item);
                continue;
            }
            String[] types = parm.split(",");
            List<String[]> rows = new ArrayList<String[]>();
            for (int k = 0; k < types.length; k++) {
                rows.add(new String[] { types[k] + k, types[k], null, null });
            }
            writeFields(out, "grup", rows, item);
        }
    }

    /** mdata.pack: the rows (field, type, state, parm) of each <type>.cxml in it */
    static Map<String, List<String[]>> readTables(String pack) throws IOException {
        Map<String, List<String[]>> tables = new HashMap<String, List<String[]>>();
        if (pack == null || !new File(pack).isFile()) {
            return tables;
        }
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(readAll(new FileInputStream(pack))));
        in.readInt();
        in.readInt();
        in.readUTF();
        in.skipBytes(3);
        in.readInt();
        int n = in.readShort();
        String[] names = new String[n];
        int[] ends = new int[n];
        for (int i = 0; i < n; i++) {
            names[i] = in.readUTF();
            ends[i] = in.readInt();
        }
        int start = 0;
        for (int i = 0; i < n; i++) {
            byte[] blob = new byte[ends[i] - start];
            in.readFully(blob);
            start = ends[i];
            if (names[i].endsWith(".cxml")) {
                tables.put(names[i].substring(0, names[i].length() - 5), readTable(blob));
            }
        }
        return tables;
    }

    /** CXML: header, byte n rows + names, byte n columns + names, per row short tag, byte n, (short tag, UTF) */
    private static List<String[]> readTable(byte[] blob) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(blob));
        in.readInt();
        in.readInt();
        in.readUTF();
        in.skipBytes(3);
        int rows = in.readUnsignedByte();
        List<String[]> out = new ArrayList<String[]>();
        for (int i = 0; i < rows; i++) {
            out.add(new String[] { in.readUTF(), null, null, null });
        }
        int cols = in.readUnsignedByte();
        String[] columns = new String[cols];
        for (int i = 0; i < cols; i++) {
            columns[i] = in.readUTF();
        }
        for (int i = 0; i < rows; i++) {
            in.readShort();
            int cells = in.readByte();
            for (int c = 0; c < cells; c++) {
                String column = columns[in.readShort() - 0x2000];
                String value = in.readUTF();
                int at = "type".equals(column) ? 1 : "state".equals(column) ? 2 : "parm".equals(column) ? 3 : 0;
                if (at > 0) {
                    out.get(i)[at] = value;
                }
            }
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static void main(String[] args) throws IOException {
        final StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 7070,
                args.length > 1 ? args[1] : "src/main/resources/mdata.pack", args.length > 2 ? args[2] : null);
        System.out.println("stand-in game server on " + s.address);
        Thread console = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    for (String line; (line = in.readLine()) != null;) {
                        s.command(line);
                    }
                } catch (IOException e) {
                    System.err.println("console: " + e);
                }
            }
        }, "console");
        console.setDaemon(true);
        console.start();
        s.run();
    }
}
