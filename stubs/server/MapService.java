/*
 * Stand-in for the game server's map module (module 3), part of StandInServer. It holds the maps listed in
 * stubs/server/maps/maps.txt (written by tools/maps.py beside the <name>.bord files) and where each account's
 * role stands. After 2/4 it puts the role on its map (push 3/-1); 3/0 takes the path walked, 3/3 answers the other
 * roles on the same map inside the view, 3/1 (an exit) and 3/5 (flying) move the role to another map, 3/2 names the
 * exit towards another map; 2/15 gives a role seen on the map (srle), 101/2 a map or mini-map file the client lacks.
 * Map entry (3/-1, 3/1, 3/5): map record, short n, n x (int role id, int pet id, short x, short y) for the roles
 * on the map (the player's own among them, each with the pet it shows, 13/15), the npcs (NpcService.writeNpcs).
 */
package server;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MapService implements StandInServer.Service {
    static final String DIR = "stubs/server/maps";

    private final StandInServer server;
    private final Map<String, Object[]> maps = new LinkedHashMap<String, Object[]>(); // name -> id, version, x, y, mini-map
    private final List<String[]> exits = new ArrayList<String[]>(); // map, x, y, to map, x, y
    private final Map<Integer, Where> online = new HashMap<Integer, Where>(); // by account

    /** a role in the world: its record, its map and tile */
    static final class Where {
        Map<String, Object> role;
        String map;
        int x, y;
    }

    MapService(StandInServer server) throws IOException {
        this.server = server;
        File index = new File(DIR, "maps.txt");
        if (!index.isFile()) {
            return;
        }
        BufferedReader in = new BufferedReader(new FileReader(index));
        try {
            for (String line; (line = in.readLine()) != null;) {
                String[] w = line.trim().split("\\s+");
                if ("map".equals(w[0])) {
                    maps.put(w[2], new Object[] { Integer.valueOf(w[1]), Integer.valueOf(w[3]), Integer.valueOf(w[4]),
                            Integer.valueOf(w[5]), w[6] });
                } else if ("exit".equals(w[0])) {
                    exits.add(new String[] { w[1], w[2], w[3], w[4], w[5], w[6] });
                }
            }
        } finally {
            in.close();
        }
    }

    /** 2/4: the role enters the world on the map it was on (a new one on the first map's start) */
    public void entered(StandInServer.Account user, Map<String, Object> role, List<StandInServer.Pkt> out)
            throws IOException {
        if (maps.isEmpty()) {
            return;
        }
        Where w = online.get(user.userId);
        if (w == null || w.role != role) {
            String first = maps.keySet().iterator().next();
            w = new Where();
            w.role = role;
            w.map = first;
            w.x = (Integer) maps.get(first)[2];
            w.y = (Integer) maps.get(first)[3];
            online.put(user.userId, w);
        }
        out.add(enter(new StandInServer.Pkt(3, -1, 0, 0), w));
    }

    public boolean handle(StandInServer.Pkt p, StandInServer.Account user, List<StandInServer.Pkt> out)
            throws IOException {
        Where me = user == null ? null : online.get(user.userId);
        switch (p.opcode()) {
        case 25858: { // 101/2 a file: name, prefix
            File f = new File(DIR, new File(p.in.readUTF()).getName());
            if (!f.isFile() || f.getName().endsWith(".txt")) {
                return false;
            }
            StandInServer.Pkt r = StandInServer.reply(p, 0);
            byte[] data = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            try {
                in.read(data);
            } finally {
                in.close();
            }
            r.out.write(data);
            out.add(r);
            return true;
        }
        case 527: { // 2/15 a role seen on the map: int id -> srle
            int id = p.in.readInt();
            for (Where w : online.values()) {
                if (w.role.get("id").equals(id)) {
                    StandInServer.Pkt r = StandInServer.reply(p, 0);
                    server.writeRecord(r.out, "srle", w.role);
                    out.add(r);
                    return true;
                }
            }
            out.add(StandInServer.alert(p, "没有这个角色"));
            return true;
        }
        case 3343: { // 13/15 a pet shown beside a role on the map: int id -> spet
            int id = p.in.readInt();
            for (Where w : online.values()) {
                for (Map<String, Object> pet : StandInServer.list(w.role, "pets")) {
                    if (pet.get("id").equals(id)) {
                        StandInServer.Pkt r = StandInServer.reply(p, 0);
                        server.writeRecord(r.out, "spet", pet);
                        out.add(r);
                        return true;
                    }
                }
            }
            out.add(StandInServer.alert(p, "没有这只宠物"));
            return true;
        }
        }
        if (p.module != 3) {
            return false;
        }
        if (me == null) {
            return false; // not in the world (any more): a plain ack
        }
        switch (p.command) {
        case 0: { // path: int map, short n, n x (x, y) walked, the last where the role stands; short x, y
            p.in.readInt();
            for (int n = p.in.readShort(); n > 0; n--) {
                me.x = p.in.readShort();
                me.y = p.in.readShort();
            }
            out.add(StandInServer.reply(p, 0));
            return true;
        }
        case 3: { // view: short x0, y0, x1, y1, most -> short n, n x (int id, int pet, short x, short y)
            int x0 = p.in.readShort(), y0 = p.in.readShort(), x1 = p.in.readShort(), y1 = p.in.readShort();
            int most = p.in.readShort();
            List<Where> near = new ArrayList<Where>();
            for (Where w : online.values()) {
                if (w != me && w.map.equals(me.map) && w.x >= x0 && w.x <= x1 && w.y >= y0 && w.y <= y1
                        && near.size() < most) {
                    near.add(w);
                }
            }
            StandInServer.Pkt r = StandInServer.reply(p, 0);
            writeRoles(r.out, near);
            out.add(r);
            return true;
        }
        case 1: // an exit: int map, string to map, byte x, byte y, int version there
        case 5: { // flying: int map, string to map, byte x, byte y
            p.in.readInt();
            String to = p.in.readUTF();
            int x = p.in.readUnsignedByte(), y = p.in.readUnsignedByte();
            if (!maps.containsKey(to) || p.command == 1 && exit(me.map, to, x, y) == null) {
                out.add(StandInServer.alert(p, "去不了 " + to));
                return true;
            }
            me.map = to;
            me.x = x;
            me.y = y;
            out.add(enter(StandInServer.reply(p, 0), me));
            return true;
        }
        case 2: { // the way to another map: int map id, short x, short y -> short x, short y of the exit to take
            int id = p.in.readInt();
            for (String[] e : exits) {
                if (e[0].equals(me.map) && maps.get(e[3])[0].equals(id)) {
                    StandInServer.Pkt r = StandInServer.reply(p, 0);
                    r.out.writeShort(Integer.parseInt(e[1]));
                    r.out.writeShort(Integer.parseInt(e[2]));
                    out.add(r);
                    return true;
                }
            }
            out.add(StandInServer.alert(p, "找不到去那里的路"));
            return true;
        }
        }
        return false;
    }

    /** a flight the server decides (NpcService: a quest's beacon, 8/10): the role to map at x, y -> push 3/-1 */
    StandInServer.Pkt fly(StandInServer.Account user, String to, int x, int y) throws IOException {
        Where me = online.get(user.userId);
        me.map = to;
        me.x = x;
        me.y = y;
        return enter(new StandInServer.Pkt(3, -1, 0, 0), me);
    }

    /** the map an account's role is on (null: none) */
    String mapOf(int userId) {
        Where w = online.get(userId);
        return w == null ? null : w.map;
    }

    /** teleport (FlyService): the maps (name -> id, version, arrival x, y, mini-map) and the map the user is on */
    Map<String, Object[]> maps() {
        return maps;
    }

    String mapOf(StandInServer.Account user) {
        Where w = online.get(user.userId);
        return w == null ? null : w.map;
    }

    private String[] exit(String from, String to, int x, int y) {
        for (String[] e : exits) {
            if (e[0].equals(from) && e[3].equals(to) && Integer.parseInt(e[4]) == x && Integer.parseInt(e[5]) == y) {
                return e;
            }
        }
        return null;
    }

    private StandInServer.Pkt enter(StandInServer.Pkt p, Where me) throws IOException {
        Object[] m = maps.get(me.map);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", m[0]);
        map.put("name", me.map);
        map.put("mapv", m[1]);
        map.put("mnmp", m[4]);
        server.writeRecord(p.out, "map", map);
        List<Where> here = new ArrayList<Where>();
        for (Where w : online.values()) {
            if (w.map.equals(me.map)) {
                here.add(w);
            }
        }
        writeRoles(p.out, here);
        NpcService.writeNpcs(server, p.out, (Integer) m[0]); // the npcs
        return p;
    }

    /** the roles, each with the pet it shows on the map (13/15 gives its spet) */
    private static void writeRoles(DataOutputStream out, List<Where> roles) throws IOException {
        out.writeShort(roles.size());
        for (Where w : roles) {
            out.writeInt((Integer) w.role.get("id"));
            out.writeInt(shownPet(w.role));
            out.writeShort(w.x);
            out.writeShort(w.y);
        }
    }

    /** the id of the role's pet shown on the map (batt bit 2, 放出展示, PetService 13/3), -1 without one */
    private static int shownPet(Map<String, Object> role) {
        for (Map<String, Object> pet : StandInServer.list(role, "pets")) {
            if (pet.get("batt") instanceof Integer && ((Integer) pet.get("batt") & 2) != 0) {
                return (Integer) pet.get("id");
            }
        }
        return -1;
    }
}
