/*
 * Stand-in for the game server's NPCs, their scripts and the quests (module 8, and 14/5 an NPC's menu).
 * The NPCs stand on the town (MapService writes them into the map it enters with
 * writeNpcs): a quest giver, a talker with a script, a carter whose menu changes with the choice sent back (14/5),
 * a keeper whose rows open the pet list to deposit a pet (go(plst, savepet); PetService does 7/8) or to take one
 * back (selnmenu(4, 1): PetService.bring shows the deposited pets and opens the list, go(plst, pickpet); 7/7).
 * An NPC has one "talk" row at most (Npc keeps one talk script); further scripts are "cscpt" rows.
 * Quests are kept per role (the role's "tasks", task records) and go acc -> fin -> over; the scripts the NPCs'
 * quest rows get (8/8) depend on the role's quest: offer it, progress it (8/9), hand it in (8/4).
 * 采药 has a beacon (beac): 8/10 flies the role to it (MapService.fly).
 * Scripts are in the client's script language (ScriptBase): say(taker, words, anmt, "key=text|..."), gettask(),
 * replytask(text), paytask(), selnmenu(npc, entry).
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NpcService implements StandInServer.Service {
    static final int GIVER = 1, TALKER = 2, CARTER = 3;
    static final int KEEPER = 4;
    static final int FIND = 101, HERBS = 102; // the quests
    static final Object[] BEACON = { "field", 12, 12 }; // where 采药's beacon stands: map, x, y
    private final StandInServer server;

    NpcService(StandInServer server) {
        this.server = server;
    }

    // ---------------------------------------------------------------- NPCs and their menus
    private static Map<String, Object> npc(int id, String name, int x, int y, String icon) {
        Map<String, Object> n = new HashMap<String, Object>();
        n.put("id", id);
        n.put("name", name);
        n.put("mapx", x);
        n.put("mapy", y);
        n.put("chan", "left");
        n.put("icon", icon);
        return n;
    }

    static final int TOWN = 1; // the map they stand on, on the tiles where tools/maps.py places their bodies
    static final List<Map<String, Object>> NPCS = Arrays.asList(npc(GIVER, "李大夫", 8, 13, "ques"),
            npc(TALKER, "药童", 16, 16, ""), npc(CARTER, "车夫", 4, 19, ""),
            npc(KEEPER, "宠物管家", 6, 23, ""));

    static Map<String, Object> find(int id) {
        for (Map<String, Object> n : NPCS) {
            if (n.get("id").equals(id)) {
                return n;
            }
        }
        return null;
    }

    /** short n, n x (npc record, its menu) on a map: what MapController reads with Npc(reader, "npc"), loadMenu */
    static void writeNpcs(StandInServer server, DataOutputStream out, int mapId) throws IOException {
        out.writeShort(mapId == TOWN ? NPCS.size() : 0);
        for (int i = 0; mapId == TOWN && i < NPCS.size(); i++) {
            Map<String, Object> n = NPCS.get(i);
            server.writeRecord(out, "npc", n);
            writeMenu(out, (Integer) n.get("id"), 0);
        }
    }

    /** byte n, n x (int id, UTF text, UTF type, then task: int quest, UTF name, UTF state; talk/cscpt: UTF script) */
    static void writeMenu(DataOutputStream out, int npc, int choice) throws IOException {
        List<Object[]> rows = new ArrayList<Object[]>();
        if (npc == GIVER) {
            rows.add(new Object[] { 11, "寻找药童", "task", FIND, "寻找药童", "can" });
            rows.add(new Object[] { 12, "采药", "task", HERBS, "采药", "can" });
        } else if (npc == TALKER) {
            rows.add(new Object[] { 21, "寻找药童", "task", FIND, "寻找药童", "tar" });
            rows.add(new Object[] { 22, "聊天", "talk", "say(\"\", \"你好! 我是药童, 跟着李大夫学医。\", \" \", \"\");"
                    + "r = say(\"\", \"想听点什么?\", \" \", \"1=山里的事|2=不用了\");"
                    + "if (r == \"1\") { selnmenu(2, 1); return; }"
                    + "say(\"\", \"那你慢走。\", \" \", \"\");" });
            if (choice == 1) {
                rows.add(new Object[] { 23, "山里的事", "cscpt", "say(\"\", \"山里有草药, 也有妖怪。\", \" \", \"\");" });
            }
        } else if (npc == CARTER) {
            rows.add(new Object[] { 31, "坐车", "cscpt", "r = say(\"\", \"去哪里?\", \" \", \"1=城东|2=城西\");"
                    + "if (r == \"1\") { selnmenu(3, 1); } else if (r == \"2\") { selnmenu(3, 2); }" });
            if (choice != 0) {
                rows.add(new Object[] { 32, choice == 1 ? "城东" : "城西", "cscpt",
                        "say(\"\", \"" + (choice == 1 ? "城东" : "城西") + "的车明天一早出发。\", \" \", \"\");" });
            }
        }
        if (npc == KEEPER) {
            rows.add(new Object[] { 41, "寄存宠物", "cscpt", "go(\"plst\", \"savepet\");" });
            rows.add(new Object[] { 42, "提取宠物", "cscpt", "selnmenu(4, 1);" });
        }
        out.writeByte(rows.size());
        for (Object[] r : rows) {
            out.writeInt((Integer) r[0]);
            out.writeUTF((String) r[1]);
            out.writeUTF((String) r[2]);
            if ("task".equals(r[2])) {
                out.writeInt((Integer) r[3]);
                out.writeUTF((String) r[4]);
                out.writeUTF((String) r[5]);
            } else {
                out.writeUTF((String) r[3]);
            }
        }
    }

    // ---------------------------------------------------------------- quests
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> place(int mapId, int npc) {
        Map<String, Object> n = find(npc);
        return map("mapid", mapId, "mname", "新手村", "npcid", npc, "nname", n.get("name"), "npcx", n.get("mapx"),
                "npcy", n.get("mapy"));
    }

    /** a fresh quest record in state: its goals, where it is taken and handed in (to the giver), its rewards */
    static Map<String, Object> quest(int id, int mapId, String state) {
        Map<String, Object> q = map("id", id, "state", state, "grade", "1级", "jpos", list(place(mapId, GIVER)),
                "fpos", list(place(mapId, GIVER)));
        if (id == FIND) {
            Map<String, Object> talker = find(TALKER);
            q.put("name", "寻找药童");
            q.put("desc", "李大夫的药童上山采药还没回来, 去找到他。");
            q.put("dsts", list(map("type", "npc", "id", TALKER, "name", "药童", "fnum", 0, "num", 1)));
            q.put("tkpt", list(map("name", "药童", "cmpid", mapId, "cmpx", talker.get("mapx"), "cmpy", talker.get("mapy"))));
            q.put("awds", list(map("name", "银两", "num", 100)));
        } else {
            q.put("name", "采药");
            q.put("desc", "替李大夫采五株草药。");
            q.put("beac", 1); // its beacon stands in the field (BEACON): 8/10 flies there
            q.put("dsts", list(map("type", "prop", "id", 9, "name", "草药", "fnum", 0, "num", 5)));
            q.put("awds", list(map("name", "银两", "num", 50)));
        }
        return q;
    }

    private static List<Map<String, Object>> list(Map<String, Object> one) {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        l.add(one);
        return l;
    }

    static Map<String, Object> taken(Map<String, Object> role, int id) {
        for (Map<String, Object> t : StandInServer.list(role, "tasks")) {
            if (t.get("id").equals(id)) {
                return t;
            }
        }
        return null;
    }

    static int mapId(Map<String, Object> role) {
        return TOWN;
    }

    /** the script of a quest row (8/8), by the row's state and the role's quest */
    static String script(Map<String, Object> role, int id, String row) {
        Map<String, Object> t = taken(role, id);
        String state = t == null ? "" : (String) t.get("state");
        if ("tar".equals(row)) {
            return "acc".equals(state) ? "say(\"\", \"师父找我? 我这就回去。\", \" \", \"\"); replytask(\"found\");"
                    : "say(\"\", \"我在忙着采药呢。\", \" \", \"\");";
        }
        if (t == null) {
            Map<String, Object> q = quest(id, mapId(role), "can");
            return "r = say(\"\", \"" + q.get("desc") + "\", \" \", \"y=接受|n=离开\"); if (r == \"y\") { gettask(); }";
        }
        if ("fin".equals(state)) {
            return "say(\"\", \"辛苦了, 这是给你的报酬。\", \" \", \"\"); paytask();";
        }
        return "say(\"\", \"" + t.get("name") + "还没做完呢。\", \" \", \"\");";
    }

    public void newRole(Map<String, Object> role) {
        StandInServer.list(role, "tasks");
    }

    public boolean handle(StandInServer.Pkt p, StandInServer.Account user, List<StandInServer.Pkt> out)
            throws IOException {
        if (p.module != 8 && p.opcode() != 14 * 256 + 5) {
            return false;
        }
        Map<String, Object> role = user == null ? null : user.role;
        if (role == null) {
            out.add(StandInServer.alert(p, "请先进入游戏"));
            return true;
        }
        List<Map<String, Object>> tasks = StandInServer.list(role, "tasks");
        StandInServer.Pkt r = StandInServer.reply(p, 0);
        if (p.module == 14) { // 14/5 int npc, int choice -> the npc's new menu
            int npc = p.in.readInt(), choice = p.in.readInt();
            if (npc == KEEPER && choice == 1) { // 提取宠物
                PetService.bring(server, role, p, out);
                return true;
            }
            r.out.writeInt(npc);
            writeMenu(r.out, npc, choice);
            out.add(r);
            return true;
        }
        switch (p.command) {
        case 8: { // 8/8 int quest, UTF row state -> the script
            int id = p.in.readInt();
            r.out.writeUTF(script(role, id, p.in.readUTF()));
            break;
        }
        case 1: { // 8/1 accept -> 8/-3 the quest, 8/-5 a tip to walk to its goal
            int id = p.in.readInt();
            if (taken(role, id) == null) {
                Map<String, Object> q = quest(id, mapId(role), "acc");
                tasks.add(q);
                StandInServer.Pkt add = new StandInServer.Pkt(8, -3, 0, 0);
                server.writeRecord(add.out, "task", q);
                out.add(add);
                if (id == FIND) {
                    Map<String, Object> talker = find(TALKER);
                    StandInServer.Pkt tip = new StandInServer.Pkt(8, -5, 0, 0);
                    tip.out.writeUTF("药童在村东, 要去找他吗?");
                    tip.out.writeUTF("寻路到药童");
                    tip.out.writeInt(mapId(role));
                    tip.out.writeShort((Integer) talker.get("mapx"));
                    tip.out.writeShort((Integer) talker.get("mapy"));
                    tip.out.writeInt(id);
                    tip.out.writeUTF("");
                    tip.out.writeByte(1);
                    out.add(tip);
                }
            }
            break;
        }
        case 9: { // 8/9 int quest, UTF reply: the goal reached -> 8/-2 progress, 8/-1 fin
            Map<String, Object> t = taken(role, p.in.readInt());
            if (t != null && "acc".equals(t.get("state"))) {
                Map<String, Object> goal = StandInServer.list(t, "dsts").get(0);
                goal.put("fnum", goal.get("num"));
                t.put("state", "fin");
                StandInServer.Pkt progress = new StandInServer.Pkt(8, -2, 0, 0);
                progress.out.writeInt((Integer) t.get("id"));
                progress.out.writeUTF((String) goal.get("type"));
                progress.out.writeInt((Integer) goal.get("id"));
                progress.out.writeInt((Integer) goal.get("fnum"));
                out.add(progress);
                out.add(state(t));
            }
            break;
        }
        case 4: { // 8/4 hand in -> 8/-1 over, the reward (silver) given (2/-2) and told by a script (2/-14)
            Map<String, Object> t = taken(role, p.in.readInt());
            if (t != null && "fin".equals(t.get("state"))) {
                tasks.remove(t);
                t.put("state", "over");
                out.add(state(t));
                Map<String, Object> award = StandInServer.list(t, "awds").get(0);
                server.service(ChatMailService.class).addSilver(role, (Integer) award.get("num"), out);
                StandInServer.Pkt told = new StandInServer.Pkt(2, -14, 0, 0);
                told.out.writeUTF("say(\"\", \"完成任务" + t.get("name") + ", 得到" + award.get("name") + award.get("num")
                        + "。\", \" \", \"\");");
                out.add(told);
            }
            break;
        }
        case 3: { // 8/3 abandon -> 8/-1 none
            Map<String, Object> t = taken(role, p.in.readInt());
            if (t != null) {
                tasks.remove(t);
                t.put("state", "none");
                out.add(state(t));
            }
            break;
        }
        case 2: // 8/2 share: no team in the stand-in
            p.in.readInt();
            server.push(1, -8, "", "没有队友可以共享");
            break;
        case 5: { // 8/5 the quests the role can take: byte n, task records
            p.in.readInt();
            List<Map<String, Object>> can = new ArrayList<Map<String, Object>>();
            for (int id : new int[] { FIND, HERBS }) {
                if (taken(role, id) == null) {
                    can.add(quest(id, mapId(role), "can"));
                }
            }
            r.out.writeByte(can.size());
            for (Map<String, Object> q : can) {
                server.writeRecord(r.out, "task", q);
            }
            break;
        }
        case 10: { // 8/10 int quest: fly to the quest's beacon -> 3/-1 the map there (the reply acks)
            Map<String, Object> t = taken(role, p.in.readInt());
            if (t != null && t.get("beac") != null) {
                MapService maps = server.service(MapService.class);
                out.add(maps.fly(user, (String) BEACON[0], (Integer) BEACON[1], (Integer) BEACON[2]));
            }
            break;
        }
        default:
            r = StandInServer.reply(p, -2);
        }
        out.add(r);
        return true;
    }

    private static StandInServer.Pkt state(Map<String, Object> t) throws IOException {
        StandInServer.Pkt s = new StandInServer.Pkt(8, -1, 0, 0);
        s.out.writeInt((Integer) t.get("id"));
        s.out.writeUTF((String) t.get("state"));
        return s;
    }
}
