/*
 * Stand-in for the game server's chat, team, mail and auction modules (15, 16, 11, 10), part of StandInServer.
 * Everything comes from what the clients send: a chat line (15/1) goes to the other roles in play on its channel
 * as 15/-1 (private lines to their target only, team lines to the team), teams form from an invitation (16/4) and
 * a request to join (16/3) that meet, mailboxes are kept per role with the attached items and silver taken from
 * the sender's bag and given to whoever takes them, and the auction house keeps lots with their items, bids and
 * buyouts. Pushes to another client go out with that client's next reply (StandInServer.pushTo). A role's silver
 * is its "slver" field; its bags and item records are the role's "bags" and "items" (StandInServer.character).
 */
package server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.StandInServer.Account;
import server.StandInServer.Pkt;

final class ChatMailService implements StandInServer.Service {
    static final int MAIL_PAGE = 6;
    static final int LOT_PAGE = 6;

    private final StandInServer server;
    private final Map<Integer, List<Map<String, Object>>> mailboxes = new HashMap<Integer, List<Map<String, Object>>>();
    private final Map<Integer, Map<String, Object>> lots = new LinkedHashMap<Integer, Map<String, Object>>();
    private final Map<Integer, Integer> teams = new HashMap<Integer, Integer>(); // role id -> its team's leader
    private final Set<String> invites = new HashSet<String>(); // "from>to" invitations (16/4)
    private final Set<String> requests = new HashSet<String>(); // "from>to" requests to join (16/3)
    private int lastMail = 0;
    private int lastLot = 0;
    private int lastItem = 900000; // ids of the items this service makes

    ChatMailService(StandInServer server) {
        this.server = server;
    }

    /** A new role: a letter from the GM in its mailbox, silver and a few pills in its first bag to trade with. */
    public void newRole(Map<String, Object> role) {
        box(id(role)).add(mail("GM", "欢迎来到仙侠传说! 有事可以回信给GM。", 0, 0));
        role.put("slver", 1000);
        Map<String, Object> pill = new HashMap<String, Object>();
        pill.put("cate", "prop");
        pill.put("id", ++lastItem);
        pill.put("name", "回春丹");
        pill.put("desc", "恢复生命");
        pill.put("type", "yao");
        pill.put("grade", 1);
        pill.put("price", 10);
        pill.put("cntra", 1);
        StandInServer.list(role, "items").add(pill);
        Map<String, Object> slot = new HashMap<String, Object>();
        slot.put("index", freeIndex(bag(role, 0)));
        slot.put("cate", "prop");
        slot.put("id", pill.get("id"));
        slot.put("count", 5);
        bag(role, 0).add(slot);
    }

    public boolean handle(Pkt p, Account user, List<Pkt> out) throws IOException {
        Map<String, Object> me = user == null ? null : user.role;
        if (me == null || (p.module != 15 && p.module != 16 && p.module != 11 && p.module != 10)) {
            return false;
        }
        switch (p.module * 256 + p.command) {
        case 3841: // 15/1 chat: channel, target name, text
            chat(p, user, me, out);
            return true;
        case 4100: // 16/4 invite a role into my team
        case 4099: // 16/3 ask to join a role's team
            team(p, me, out);
            return true;
        case 2817: // 11/1 send a mail
            sendMail(p, me, out);
            return true;
        case 2818: { // 11/2 a page of my mailbox: int offset
            int offset = p.in.readInt();
            List<Map<String, Object>> box = box(id(me));
            Pkt r = StandInServer.reply(p, 0);
            r.out.writeShort(box.size());
            r.out.writeShort(MAIL_PAGE);
            int n = Math.max(0, Math.min(MAIL_PAGE, box.size() - offset));
            r.out.writeShort(n);
            for (int i = offset; i < offset + n; i++) {
                Map<String, Object> m = box.get(box.size() - 1 - i); // newest first
                r.out.writeInt((Integer) m.get("id"));
                r.out.writeByte(Boolean.TRUE.equals(m.get("read")) ? 1 : 0);
                r.out.writeUTF((String) m.get("from"));
                r.out.writeUTF((String) m.get("time"));
            }
            out.add(r);
            return true;
        }
        case 2819: { // 11/3 read: int mail id
            Map<String, Object> m = findMail(me, p.in.readInt());
            if (m == null) {
                out.add(StandInServer.alert(p, "邮件不存在"));
                return true;
            }
            m.put("read", Boolean.TRUE);
            Pkt r = StandInServer.reply(p, 0);
            r.out.writeInt((Integer) m.get("id"));
            r.out.writeUTF((String) m.get("from"));
            r.out.writeUTF((String) m.get("time"));
            r.out.writeUTF((String) m.get("desc"));
            r.out.writeInt((Integer) m.get("fslver"));
            r.out.writeInt((Integer) m.get("sslver"));
            List<Map<String, Object>> items = items(m);
            r.out.writeShort(items.size());
            for (Map<String, Object> slot : items) {
                writeSlot(r, slot);
            }
            out.add(r);
            mailIcon(me, out);
            return true;
        }
        case 2820: { // 11/4 delete: int mail id
            Map<String, Object> m = findMail(me, p.in.readInt());
            if (m != null) {
                box(id(me)).remove(m);
            }
            out.add(StandInServer.reply(p, 0));
            return true;
        }
        case 2821: { // 11/5 delete the mails read and without attachments
            for (Iterator<Map<String, Object>> i = box(id(me)).iterator(); i.hasNext();) {
                Map<String, Object> m = i.next();
                if (Boolean.TRUE.equals(m.get("read")) && items(m).isEmpty() && (Integer) m.get("fslver") == 0) {
                    i.remove();
                }
            }
            out.add(StandInServer.reply(p, 0));
            return true;
        }
        case 2822: { // 11/6 return to the sender, with what is attached
            Map<String, Object> m = findMail(me, p.in.readInt());
            Map<String, Object> sender = m == null ? null : findRole((String) m.get("from"));
            if (sender == null) {
                out.add(StandInServer.alert(p, "无法退信"));
                return true;
            }
            box(id(me)).remove(m);
            Map<String, Object> back = mail((String) me.get("name"), "退信: " + m.get("desc"), (Integer) m.get("fslver"), 0);
            items(back).addAll(items(m));
            box(id(sender)).add(back);
            mailIcon(sender, null);
            out.add(StandInServer.reply(p, 0));
            return true;
        }
        case 2823: // 11/7 take what is attached
            takeMail(p, me, out);
            return true;
        case 2561: // 10/1 put up a lot
            putUp(p, me, out);
            return true;
        case 2562: { // 10/2 search: string category (its lots' type), string its key in the list, string words, int offset
            String cate = p.in.readUTF();
            p.in.readUTF();
            String words = p.in.readUTF();
            int offset = Math.max(0, p.in.readInt()); // before the first lot (上一页 on the first page): the first page
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> lot : lots.values()) {
                if ((cate.length() == 0 || cate.equals(lot.get("type"))) && ((String) lot.get("itna")).indexOf(words) != -1) {
                    found.add(lot);
                }
            }
            Pkt r = StandInServer.reply(p, 0);
            r.out.writeByte(found.size());
            r.out.writeShort(LOT_PAGE);
            int n = Math.max(0, Math.min(LOT_PAGE, found.size() - offset));
            r.out.writeShort(n);
            for (int i = offset; i < offset + n; i++) {
                server.writeRecord(r.out, "pmmd", found.get(i));
            }
            out.add(r);
            return true;
        }
        case 2563: // 10/3 bid or buy: int lot id, int price
            bid(p, me, out);
            return true;
        case 2564: { // 10/4 my lots
            List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> lot : lots.values()) {
                if (lot.get("owner").equals(id(me))) {
                    mine.add(lot);
                }
            }
            Pkt r = StandInServer.reply(p, 0);
            r.out.writeShort(mine.size());
            for (Map<String, Object> lot : mine) {
                server.writeRecord(r.out, "pmmd", lot);
            }
            out.add(r);
            return true;
        }
        case 2565: { // 10/5 cancel my lot: the item back, the bid back to its bidder
            Map<String, Object> lot = lots.get(p.in.readInt());
            if (lot == null || !lot.get("owner").equals(id(me))) {
                out.add(StandInServer.alert(p, "没有这件拍卖品"));
                return true;
            }
            lots.remove(lot.get("id"));
            refund(lot);
            giveItem(me, slotOf(lot), out);
            out.add(StandInServer.reply(p, 0));
            return true;
        }
        default:
            return false;
        }
    }

    // -----------------------------------------------------------------
    // chat and team
    // -----------------------------------------------------------------
    private void chat(Pkt p, Account user, Map<String, Object> me, List<Pkt> out) throws IOException {
        String channel = p.in.readUTF();
        String target = p.in.readUTF();
        String text = p.in.readUTF();
        String name = (String) me.get("name");
        if ("prvte".equals(channel)) {
            Account to = accountOf(findRole(target));
            if (to == null || to.role == null) {
                out.add(StandInServer.alert(p, target + " 不在线"));
                return;
            }
            server.pushTo(to.userId, line("prvte", id(me), name, text));
            Pkt r = StandInServer.reply(p, 0);
            r.out.writeInt(id(to.role));
            r.out.writeUTF(target);
            r.out.writeUTF(text);
            out.add(r);
            return;
        }
        out.add(StandInServer.reply(p, 0));
        for (Account a : server.byId.values()) {
            if (a.role != null && hears(channel, user, a)) {
                server.pushTo(a.userId, line(channel, id(me), name, text));
            }
        }
    }

    /** who hears a line: world and top everyone, map the roles on the same map, group the team, factn the speaker */
    private boolean hears(String channel, Account user, Account other) {
        Map<String, Object> me = user.role, role = other.role;
        if ("map".equals(channel)) {
            return String.valueOf(mapOf(user)).equals(String.valueOf(mapOf(other)));
        }
        if ("group".equals(channel)) {
            return role == me || (teams.containsKey(id(me)) && teams.get(id(me)).equals(teams.get(id(role))));
        }
        return "world".equals(channel) || "top".equals(channel) || role == me;
    }

    /** 15/-1: channel, int speaker id, speaker name, text, two strings */
    private static Pkt line(String channel, int speaker, String name, String text) throws IOException {
        Pkt l = new Pkt(15, -1, 0, 0);
        l.out.writeUTF(channel);
        l.out.writeInt(speaker);
        l.out.writeUTF(name);
        l.out.writeUTF(text);
        l.out.writeUTF("");
        l.out.writeUTF("");
        return l;
    }

    /** 16/4 (invite) and 16/3 (ask to join) meet: the invited or asking role joins the other's team */
    private void team(Pkt p, Map<String, Object> me, List<Pkt> out) throws IOException {
        boolean invite = p.command == 4;
        int other = p.in.readInt();
        Map<String, Object> role = findRole(other);
        Account to = accountOf(role);
        if (to == null || to.role != role || other == id(me)) {
            out.add(StandInServer.alert(p, "对方不在线"));
            return;
        }
        out.add(StandInServer.reply(p, -2));
        if ((invite ? requests : invites).remove(other + ">" + id(me))) {
            join(invite ? role : me, invite ? me : role);
            return;
        }
        (invite ? invites : requests).add(id(me) + ">" + other);
        Pkt a = new Pkt(1, -5, 0, 0); // an alert whose 同意 answers with the other request, the asker's id appended
        a.out.writeUTF("");
        a.out.writeUTF(me.get("name") + (invite ? " 邀请您加入队伍" : " 申请加入您的队伍"));
        a.out.writeShort(2);
        a.out.writeUTF("同意");
        a.out.writeUTF(invite ? "sendpt(0,16,3)" : "sendpt(0,16,4)");
        a.out.writeUTF("拒绝");
        a.out.writeUTF("close");
        a.out.writeInt(id(me));
        server.pushTo(to.userId, a);
    }

    private void join(Map<String, Object> role, Map<String, Object> leader) throws IOException {
        Integer team = teams.containsKey(id(leader)) ? teams.get(id(leader)) : id(leader);
        teams.put(id(leader), team);
        teams.put(id(role), team);
        for (Account a : server.byId.values()) {
            if (a.role != null && team.equals(teams.get(id(a.role)))) {
                server.pushTo(a.userId, line("systm", 0, "", role.get("name") + " 加入了队伍"));
            }
        }
    }

    // -----------------------------------------------------------------
    // mail
    // -----------------------------------------------------------------
    private void sendMail(Pkt p, Map<String, Object> me, List<Pkt> out) throws IOException {
        String to = p.in.readUTF();
        String text = p.in.readUTF();
        int silver = p.in.readInt();
        p.in.readInt();
        int asked = p.in.readInt();
        p.in.readInt();
        int n = p.in.readShort();
        Map<String, Object> role = "GM".equals(to) ? null : findRole(to);
        if (role == null && !"GM".equals(to)) {
            out.add(StandInServer.alert(p, "没有名为 " + to + " 的角色"));
            return;
        }
        List<Map<String, Object>> taken = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < n; i++) {
            int bag = p.in.readByte();
            int index = p.in.readShort();
            String cate = p.in.readUTF();
            int id = p.in.readInt();
            int num = p.in.readShort();
            Map<String, Object> part = split(me, findSlot(me, bag, index, cate, id), num, bag);
            if (part == null) {
                out.add(StandInServer.alert(p, "附件中的物品不在包裹中"));
                return;
            }
            taken.add(part);
        }
        if (silver(me) < silver) {
            out.add(StandInServer.alert(p, "银两不足"));
            return;
        }
        Map<String, Object> mail = mail((String) me.get("name"), text, silver, asked);
        for (Map<String, Object> t : taken) {
            items(mail).add(takeItem(me, t, out));
        }
        addSilver(me, -silver, out);
        if (role != null) {
            box(id(role)).add(mail);
            mailIcon(role, null);
        }
        out.add(StandInServer.reply(p, 0));
    }

    private void takeMail(Pkt p, Map<String, Object> me, List<Pkt> out) throws IOException {
        Map<String, Object> m = findMail(me, p.in.readInt());
        if (m == null) {
            out.add(StandInServer.alert(p, "邮件不存在"));
            return;
        }
        int asked = (Integer) m.get("sslver");
        Map<String, Object> sender = findRole((String) m.get("from"));
        if (silver(me) < asked) {
            out.add(StandInServer.alert(p, "银两不足, 收取附件要付 " + asked + " 银两"));
            return;
        }
        addSilver(me, (Integer) m.get("fslver") - asked, out);
        if (sender != null && asked > 0) {
            addSilver(sender, asked, null);
        }
        for (Map<String, Object> slot : items(m)) {
            giveItem(me, slot, out);
        }
        items(m).clear();
        m.put("fslver", 0);
        m.put("sslver", 0);
        out.add(StandInServer.reply(p, 0));
    }

    private Map<String, Object> mail(String from, String text, int silver, int asked) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("id", ++lastMail);
        m.put("from", from);
        m.put("time", new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
        m.put("desc", text);
        m.put("fslver", silver);
        m.put("sslver", asked);
        m.put("items", new ArrayList<Map<String, Object>>());
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Map<String, Object> mail) {
        return (List<Map<String, Object>>) mail.get("items");
    }

    private List<Map<String, Object>> box(int roleId) {
        List<Map<String, Object>> box = mailboxes.get(roleId);
        if (box == null) {
            mailboxes.put(roleId, box = new ArrayList<Map<String, Object>>());
        }
        return box;
    }

    private Map<String, Object> findMail(Map<String, Object> me, int id) {
        for (Map<String, Object> m : box(id(me))) {
            if (m.get("id").equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** 11/-1: the mail icon shows while there is an unread mail */
    private void mailIcon(Map<String, Object> role, List<Pkt> out) throws IOException {
        boolean unread = false;
        for (Map<String, Object> m : box(id(role))) {
            unread |= !Boolean.TRUE.equals(m.get("read"));
        }
        Pkt icon = new Pkt(11, -1, 0, 0);
        icon.out.writeByte(unread ? 1 : 0);
        Account a = accountOf(role);
        if (out != null) {
            out.add(icon);
        } else if (a != null) {
            server.pushTo(a.userId, icon);
        }
    }

    // -----------------------------------------------------------------
    // auction
    // -----------------------------------------------------------------
    private void putUp(Pkt p, Map<String, Object> me, List<Pkt> out) throws IOException {
        String cate = p.in.readUTF();
        int bag = p.in.readByte();
        int index = p.in.readShort();
        int id = p.in.readInt();
        int num = p.in.readShort();
        p.in.readUTF(); // currency: slver
        int start = p.in.readInt();
        int buyout = p.in.readInt();
        p.in.readUTF(); // how long
        Map<String, Object> part = split(me, findSlot(me, bag, index, cate, id), num, bag);
        if (part == null) {
            out.add(StandInServer.alert(p, "物品不在包裹中"));
            return;
        }
        Map<String, Object> item = takeItem(me, part, out);
        Map<String, Object> lot = new HashMap<String, Object>();
        lot.put("id", ++lastLot);
        lot.put("itid", id);
        lot.put("type", StandInServer.layout(cate)); // under the record it is: a piece from the bag (pequp) is equp (装备)
        lot.put("itna", item(item).get("name") == null ? "" : item(item).get("name"));
        lot.put("itnu", num);
        lot.put("jpjg", start);
        lot.put("ykjg", buyout);
        lot.put("owner", id(me));
        lot.put("slot", item);
        lots.put((Integer) lot.get("id"), lot);
        out.add(StandInServer.reply(p, 0));
    }

    private void bid(Pkt p, Map<String, Object> me, List<Pkt> out) throws IOException {
        Map<String, Object> lot = lots.get(p.in.readInt());
        int price = p.in.readInt();
        int buyout = lot == null ? 0 : (Integer) lot.get("ykjg");
        if (lot == null || lot.get("owner").equals(id(me))) {
            out.add(StandInServer.alert(p, lot == null ? "这件拍卖品已经没有了" : "不能拍自己的物品"));
            return;
        }
        if (price <= (Integer) lot.get("jpjg") && !(buyout > 0 && price >= buyout)) {
            out.add(StandInServer.alert(p, "出价要高于当前价"));
            return;
        }
        if (silver(me) < price) {
            out.add(StandInServer.alert(p, "银两不足"));
            return;
        }
        refund(lot);
        addSilver(me, -price, out);
        if (buyout > 0 && price >= buyout) { // bought: the item to the buyer, the silver to the seller
            lots.remove(lot.get("id"));
            giveItem(me, slotOf(lot), out);
            addSilver(findRole((Integer) lot.get("owner")), price, null);
        } else {
            lot.put("jpjg", price);
            lot.put("bidder", id(me));
        }
        out.add(StandInServer.reply(p, 0));
    }

    /** the silver of the last bid goes back to its bidder */
    private void refund(Map<String, Object> lot) throws IOException {
        Integer bidder = (Integer) lot.remove("bidder");
        if (bidder != null) {
            addSilver(findRole(bidder), (Integer) lot.get("jpjg"), null);
        }
    }

    /** the record of an item a lot holds (查看 on a lot), by its id; null where no lot holds it */
    Map<String, Object> heldItem(Object id) {
        for (Map<String, Object> lot : lots.values()) {
            Map<String, Object> item = item(slotOf(lot));
            if (id.equals(item.get("id"))) {
                return item;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> slotOf(Map<String, Object> lot) {
        return (Map<String, Object>) lot.get("slot");
    }

    // -----------------------------------------------------------------
    // roles: silver ("slver"), bags, the client told with 2/-2, 7/-1 and 7/-2
    // -----------------------------------------------------------------
    private static int id(Map<String, Object> role) {
        return (Integer) role.get("id");
    }

    /** the map the role of an account is on (MapService) */
    private String mapOf(Account a) {
        return server.service(MapService.class).mapOf(a.userId);
    }

    /** a role by its name (String) or id (Integer) */
    private Map<String, Object> findRole(Object key) {
        for (Account a : server.byId.values()) {
            for (Map<String, Object> role : a.roles) {
                if (key.equals(role.get(key instanceof String ? "name" : "id"))) {
                    return role;
                }
            }
        }
        return null;
    }

    /** the slots {index, cate, id, count} of a role's bag n (StandInServer.character), made where missing */
    static List<Map<String, Object>> bag(Map<String, Object> role, int n) {
        List<Map<String, Object>> bags = StandInServer.list(role, "bags");
        while (bags.size() <= n) {
            Map<String, Object> bag = new HashMap<String, Object>();
            bag.put("id", bags.size());
            bags.add(bag);
        }
        return StandInServer.list(bags.get(n), "slots");
    }

    /** a role's item record (its "items") of a category and id */
    private static Map<String, Object> record(Map<String, Object> role, String cate, Object id) {
        for (Map<String, Object> item : StandInServer.list(role, "items")) {
            if (cate.equals(item.get("cate")) && id.equals(item.get("id"))) {
                return item;
            }
        }
        return null;
    }

    private Account accountOf(Map<String, Object> role) {
        for (Account a : server.byId.values()) {
            if (role != null && a.roles.contains(role)) {
                return a;
            }
        }
        return null;
    }

    private static int silver(Map<String, Object> role) {
        Object v = role.get("slver");
        return v == null ? 0 : ((Number) v).intValue();
    }

    /** changes the silver and tells its client (2/-2: short 1, "slver", the value); out null: a push */
    void addSilver(Map<String, Object> role, int change, List<Pkt> out) throws IOException {
        if (role == null || change == 0) {
            return;
        }
        role.put("slver", silver(role) + change);
        Pkt f = new Pkt(2, -2, 0, 0);
        f.out.writeShort(1);
        f.out.writeUTF("slver");
        f.out.writeInt(silver(role));
        send(role, f, out);
    }

    private void send(Map<String, Object> role, Pkt p, List<Pkt> out) {
        Account a = accountOf(role);
        if (out != null) {
            out.add(p);
        } else if (a != null) {
            server.pushTo(a.userId, p);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> item(Map<String, Object> slot) {
        Object item = slot.get("item");
        return item instanceof Map ? (Map<String, Object>) item : new HashMap<String, Object>();
    }

    private Map<String, Object> findSlot(Map<String, Object> role, int bag, int index, String cate, int id) {
        for (Map<String, Object> slot : bag(role, bag)) {
            if (((Number) slot.get("index")).intValue() == index && cate.equals(slot.get("cate"))
                    && ((Number) slot.get("id")).intValue() == id) {
                return slot;
            }
        }
        return null;
    }

    /** the part of a bag slot that goes {index, cate, item, num, bag, from}; null where it has fewer than num */
    private static Map<String, Object> split(Map<String, Object> role, Map<String, Object> slot, int num, int bag) {
        if (slot == null || ((Number) slot.get("count")).intValue() < num) {
            return null;
        }
        Map<String, Object> part = new HashMap<String, Object>();
        part.put("index", slot.get("index"));
        part.put("cate", slot.get("cate"));
        Map<String, Object> item = record(role, (String) slot.get("cate"), slot.get("id"));
        part.put("item", item == null ? new HashMap<String, Object>() : new HashMap<String, Object>(item));
        part.put("num", num);
        part.put("bag", bag);
        part.put("from", slot);
        return part;
    }

    /** takes a split part out of its bag (7/-2: short 1, byte bag, short index, cate, int id, short num) */
    private Map<String, Object> takeItem(Map<String, Object> role, Map<String, Object> part, List<Pkt> out)
            throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Object> slot = (Map<String, Object>) part.remove("from");
        int bag = (Integer) part.remove("bag");
        int left = ((Number) slot.get("count")).intValue() - (Integer) part.get("num");
        if (left > 0) {
            slot.put("count", left);
        } else {
            bag(role, bag).remove(slot);
            StandInServer.list(role, "items").remove(record(role, (String) slot.get("cate"), slot.get("id")));
        }
        Pkt r = new Pkt(7, -2, 0, 0);
        r.out.writeShort(1);
        r.out.writeByte(bag);
        r.out.writeShort((Integer) part.get("index"));
        r.out.writeUTF((String) part.get("cate"));
        r.out.writeInt((Integer) slot.get("id"));
        r.out.writeShort((Integer) part.get("num"));
        send(role, r, out);
        return part;
    }

    /** puts a part's item in the first free place of bag 0 (7/-1: short 1, byte 1, byte bag, itmz) */
    private void giveItem(Map<String, Object> role, Map<String, Object> part, List<Pkt> out) throws IOException {
        List<Map<String, Object>> bag = bag(role, 0);
        int index = freeIndex(bag);
        Map<String, Object> slot = new HashMap<String, Object>();
        slot.put("index", index);
        slot.put("cate", part.get("cate"));
        slot.put("id", item(part).get("id"));
        slot.put("count", part.get("num"));
        bag.add(slot);
        if (record(role, (String) part.get("cate"), item(part).get("id")) == null) {
            StandInServer.list(role, "items").add(item(part));
        }
        Map<String, Object> put = new HashMap<String, Object>(part);
        put.put("index", index);
        Pkt r = new Pkt(7, -1, 0, 0);
        r.out.writeShort(1);
        r.out.writeByte(1);
        r.out.writeByte(0);
        writeSlot(r, put);
        send(role, r, out);
    }

    private static int freeIndex(List<Map<String, Object>> bag) {
        int index = 0;
        for (boolean used = true; used; index += used ? 1 : 0) {
            used = false;
            for (Map<String, Object> s : bag) {
                used |= ((Number) s.get("index")).intValue() == index;
            }
        }
        return index;
    }

    /** itmz: short index, cate, the item in the table its cate names, short num */
    private void writeSlot(Pkt r, Map<String, Object> slot) throws IOException {
        r.out.writeShort((Integer) slot.get("index"));
        r.out.writeUTF((String) slot.get("cate"));
        server.writeRecord(r.out, StandInServer.layout(slot.get("cate")), item(slot));
        r.out.writeShort((Integer) slot.get("num"));
    }
}
