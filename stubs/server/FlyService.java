/*
 * Stand-in for the game server's teleport, part of StandInServer: each role keeps SLOTS saved spots
 * (map name, x, y). 2/8 answers the fixed spots (every map's arrival tile, from MapService) and the saved ones,
 * 2/9 saves where the role stands on a slot, 2/10 clears a slot. Flying itself (3/5) is MapService's.
 * 520: short n, n x (string map, ubyte x, ubyte y); short saved, short SLOTS, saved x (int slot, string, ubyte, ubyte).
 */
package server;

import java.io.IOException;
import java.util.List;
import java.util.Map;

final class FlyService implements StandInServer.Service {
    static final int SLOTS = 3;

    private final StandInServer server;

    FlyService(StandInServer server) {
        this.server = server;
    }

    public void newRole(Map<String, Object> role) {
        role.put("flys", new Object[SLOTS][]);
    }

    public boolean handle(StandInServer.Pkt p, StandInServer.Account user, List<StandInServer.Pkt> out)
            throws IOException {
        if (p.module != 2 || p.command < 8 || p.command > 10 || user == null || user.role == null) {
            return false;
        }
        Object[][] spots = (Object[][]) user.role.get("flys");
        MapService maps = server.service(MapService.class);
        StandInServer.Pkt r = StandInServer.reply(p, 0);
        if (p.command == 8) { // the spots
            Map<String, Object[]> all = maps.maps();
            r.out.writeShort(all.size());
            for (Map.Entry<String, Object[]> m : all.entrySet()) {
                r.out.writeUTF(m.getKey());
                r.out.write((Integer) m.getValue()[2]);
                r.out.write((Integer) m.getValue()[3]);
            }
            int saved = 0;
            for (Object[] s : spots) {
                saved += s == null ? 0 : 1;
            }
            r.out.writeShort(saved);
            r.out.writeShort(SLOTS);
            for (int i = 0; i < SLOTS; i++) {
                if (spots[i] != null) {
                    r.out.writeInt(i);
                    write(r, spots[i]);
                }
            }
        } else {
            int slot = p.in.readInt();
            if (slot < 0 || slot >= SLOTS) {
                out.add(StandInServer.alert(p, "没有这个位置"));
                return true;
            }
            r.out.writeInt(slot);
            if (p.command == 9) { // save: int slot, byte x, byte y on the role's map
                spots[slot] = new Object[] { maps.mapOf(user), p.in.readUnsignedByte(), p.in.readUnsignedByte() };
                write(r, spots[slot]);
            } else { // delete: int slot, string map, byte x, byte y
                spots[slot] = null;
            }
        }
        out.add(r);
        return true;
    }

    private static void write(StandInServer.Pkt r, Object[] spot) throws IOException {
        r.out.writeUTF((String) spot[0]);
        r.out.write((Integer) spot[1]);
        r.out.write((Integer) spot[2]);
    }
}
