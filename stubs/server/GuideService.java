/*
 * Stand-in for the game server's new-player guide, kept per role: the guide's state goes out as the
 * push 2/-16 with the first path or view request (3/0, 3/3: the map screen is up) after the role enters the game
 * (state 0 shows the map's guide button); the
 * guide's last step, a level-up 2/5, is SkillService's (without the experience while the guide is on), which ends
 * the guide and sends its new state. Registered before MapService,
 * so it sees 3/0 and 3/3 first.
 */
package server;

import java.io.IOException;
import java.util.List;
import java.util.Map;

final class GuideService implements StandInServer.Service {
    private final StandInServer server;

    GuideService(StandInServer server) {
        this.server = server;
    }

    public void newRole(Map<String, Object> role) {
        role.put("guide", 0);
    }

    public void entered(StandInServer.Account user, Map<String, Object> role, List<StandInServer.Pkt> out) {
        role.remove("guideTold");
    }

    public boolean handle(StandInServer.Pkt p, StandInServer.Account user, List<StandInServer.Pkt> out)
            throws IOException {
        Map<String, Object> role = user == null ? null : user.role;
        if (role == null) {
            return false;
        }
        if (role.get("guideTold") == null && p.module == 3 && (p.command == 0 || p.command == 3)) {
            role.put("guideTold", Boolean.TRUE); // the map screen is up: 2/-16 goes with this reply
            out.add(state(role));
        }
        return false;
    }

    static StandInServer.Pkt state(Map<String, Object> role) throws IOException {
        StandInServer.Pkt s = new StandInServer.Pkt(2, -16, 0, 0);
        int state = role.get("guide") instanceof Integer ? (Integer) role.get("guide") : 0;
        s.out.writeByte(state);
        s.out.writeShort(1);
        s.out.writeUTF("升到2级");
        s.out.writeByte(state == 0 ? 1 : 2);
        s.out.writeUTF("跟着新手指引升一级");
        return s;
    }
}
