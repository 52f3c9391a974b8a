/*
 * Stand-in for the game server's bag, equipment, storage and pet modules (4, 5, 7, 13; 6/12 recipes, 14/9 the VIP
 * shop), part of StandInServer. A role keeps its bags (StandInServer.character: "bags", the item records "items"), what
 * it wears ("equips") and its pets ("pets", deposited ones under "stored", those of them shown on the phone for the
 * keeper's list to take one back under "brought"); each request changes them and pushes what
 * changed as the client reads it: 7/-1 an item put in a bag, 7/-2 taken out, 7/-3 a whole bag, 2/-3 a worn piece,
 * 2/-2 the role's fields, 4/-1 an equipment's fields, 13/-1 a pet come, 13/-2 a pet gone, 13/-4 a pet's fields.
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StandInServer.Account;
import server.StandInServer.Pkt;

final class PetService implements StandInServer.Service {
    static final int VIP_BAG = 3;
    private final StandInServer server;
    private int lastId = 800000; // ids of the items and pets this service makes

    PetService(StandInServer server) {
        this.server = server;
    }

    /** A new role: a potion, a weapon and a recipe in its first bag, one pet, three pet places. */
    public void newRole(Map<String, Object> role) {
        role.put("peba", 3);
        role.put("hp", 60); // 带着伤出门, 金创药用得上
        give(role, item("prop", "金创药", "yao", "it_yao", "value", 50, "cnuse", 1, "cnubt", 1, "numax", 20,
                "grade", 1, "price", 20), 3);
        Map<String, Object> sword = item("pequp", "青钢剑", "hand", "it_jian", "wearcur", 100, "wearmax", 100, "grade", 1,
                "hsxm", 1, "hsxc", 1);
        StandInServer.list(sword, "hsx").add(item("hsx", "", "", "", "tag", "strth", "value", 5, "canm", 1)); // 一个魂
        give(role, sword, 1);
        give(role, item("fmla", "金创药配方", "pf", "it_pf", "cnuse", 1), 1);
        StandInServer.list(role, "pets").add(young(item("pet", "小白兔", "", "pt_tu", "anmt", "mt_gw_00", "grade", 1,
                "qiane", 5, "hp", 80, "maxhp", 80, "mp", 40, "maxmp", 40)));
    }

    /** what a new pet (the first one, a caught one) starts with: its life, loyalty, points, experience and the
     * fighting values it lacks (from its points) */
    static Map<String, Object> young(Map<String, Object> pet) {
        pet.put("life", 1000);
        pet.put("cary", 1);
        pet.put("zc", 100);
        pet.put("zcm", 100);
        for (String a : new String[] { "strth", "sprit", "habit", "endur", "agil" }) {
            pet.put(a, 10);
        }
        pet.put("exp", 0L);
        pet.put("mxexp", 100L);
        String[][] from = { { "wlgj", "strth" }, { "fsgj", "sprit" }, { "wlfy", "endur" }, { "fsfy", "endur" }, { "sd", "agil" } };
        for (String[] k : from) {
            pet.putIfAbsent(k[0], 2 * num(pet, k[1]));
        }
        pet.putIfAbsent("mz", 100);
        return pet;
    }

    /** a role entering comes with its carried pets only (2/-4) */
    public void entered(Account user, Map<String, Object> role, List<Pkt> out) {
        StandInServer.list(role, "brought").clear();
    }

    private Map<String, Object> item(String cate, String name, String type, String icon, Object... values) {
        Map<String, Object> r = new HashMap<String, Object>();
        r.put("cate", cate);
        r.put("id", ++lastId);
        r.put("name", name);
        r.put("type", type);
        r.put("icon", icon);
        for (int i = 0; i < values.length; i += 2) {
            r.put((String) values[i], values[i + 1]);
        }
        return r;
    }

    /** puts a record with count in the first free place of bag 0; returns its slot */
    private static Map<String, Object> give(Map<String, Object> role, Map<String, Object> record, int count) {
        StandInServer.list(role, "items").add(record);
        Map<String, Object> slot = new HashMap<String, Object>();
        slot.put("index", free(ChatMailService.bag(role, 0)));
        slot.put("cate", record.get("cate"));
        slot.put("id", record.get("id"));
        slot.put("count", count);
        ChatMailService.bag(role, 0).add(slot);
        return slot;
    }

    private static int free(List<Map<String, Object>> bag) {
        for (int i = 0;; i++) {
            if (at(bag, i) == null) {
                return i;
            }
        }
    }

    private static Map<String, Object> at(List<Map<String, Object>> bag, int index) {
        for (Map<String, Object> s : bag) {
            if (num(s, "index") == index) {
                return s;
            }
        }
        return null;
    }

    private static int num(Map<String, Object> r, String key) {
        Object v = r.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, Object id) {
        for (Map<String, Object> r : list) {
            if (id.equals(r.get("id"))) {
                return r;
            }
        }
        return null;
    }

    public boolean handle(Pkt p, Account user, List<Pkt> out) throws IOException {
        Map<String, Object> me = user == null ? null : user.role;
        int op = p.opcode();
        if (me == null || !(p.module == 4 || p.module == 5 || p.module == 7 || p.module == 13 || op == 6 * 256 + 12
                || op == 14 * 256 + 9)) {
            return false;
        }
        switch (op) {
        case 5 * 256 + 1: { // use: short bag, short index, int id, byte on (0 the role, 1 a pet), int target
            int bag = p.in.readShort(), index = p.in.readShort(), id = p.in.readInt(), on = p.in.readByte();
            int target = p.in.readInt();
            Map<String, Object> slot = slot(me, bag, index, id), item = slot == null ? null : record(me, slot);
            if (item == null || num(item, "cnuse") != 1) {
                out.add(StandInServer.alert(p, "这件物品不能使用"));
                return true;
            }
            Map<String, Object> who = on == 1 ? find(StandInServer.list(me, "pets"), target) : me;
            if (who == null) {
                out.add(StandInServer.alert(p, "没有这个对象"));
                return true;
            }
            who.put("hp", Math.min(num(who, "maxhp"), num(who, "hp") + num(item, "value")));
            take(me, bag, slot, 1, out);
            out.add(on == 1 ? petFields(who, "hp") : fields(2, -2, "role", who, "hp"));
            out.add(StandInServer.reply(p, -2));
            return true;
        }
        case 6 * 256 + 12: { // learn a recipe: short bag, short index, int id -> int id, its name
            int bag = p.in.readShort(), index = p.in.readShort(), id = p.in.readInt();
            Map<String, Object> slot = slot(me, bag, index, id), item = slot == null ? null : record(me, slot);
            if (item == null || !"fmla".equals(slot.get("cate"))) {
                out.add(StandInServer.alert(p, "这不是配方"));
                return true;
            }
            take(me, bag, slot, 1, out);
            Pkt r = StandInServer.reply(p, 0);
            r.out.writeInt(id);
            r.out.writeUTF((String) item.get("name"));
            out.add(r);
            return true;
        }
        case 4 * 256 + 1: { // wear: short bag, short index, int id
            int bag = p.in.readShort(), index = p.in.readShort(), id = p.in.readInt();
            Map<String, Object> slot = slot(me, bag, index, id), item = slot == null ? null : record(me, slot);
            if (item == null || !"pequp".equals(slot.get("cate"))) {
                out.add(StandInServer.alert(p, "这不是装备"));
                return true;
            }
            Map<String, Object> worn = worn(me, (String) item.get("type"));
            take(me, bag, slot, 1, out);
            if (worn != null) {
                StandInServer.list(me, "equips").remove(worn);
                put(me, bag, index, worn, out);
            }
            StandInServer.list(me, "equips").add(item);
            out.add(wear(item, 0));
            out.add(StandInServer.reply(p, 0));
            return true;
        }
        case 4 * 256 + 2: { // take off: string place
            Map<String, Object> worn = worn(me, p.in.readUTF());
            List<Map<String, Object>> bag = ChatMailService.bag(me, 0);
            if (worn == null || bag.size() >= 25) {
                out.add(StandInServer.alert(p, worn == null ? "这里没有装备" : "包裹已满"));
                return true;
            }
            StandInServer.list(me, "equips").remove(worn);
            out.add(wear(worn, -1));
            put(me, 0, free(bag), worn, out);
            out.add(StandInServer.reply(p, 0));
            return true;
        }
        case 4 * 256 + 3: // an equipment's details: int id, string cate -> its record
        case 4 * 256 + 4: // compared with what is worn there -> a text
        case 5 * 256 + 2: { // a prop's details: int id -> its record
            int id = p.in.readInt();
            Map<String, Object> item = find(StandInServer.list(me, "items"), id);
            if (item == null) {
                item = find(StandInServer.list(me, "equips"), id);
            }
            if (item == null) {
                item = server.service(ChatMailService.class).heldItem(id);
            }
            if (item == null) {
                out.add(StandInServer.alert(p, "没有这件物品"));
                return true;
            }
            Pkt r = StandInServer.reply(p, 0);
            if (op == 4 * 256 + 4) {
                Map<String, Object> worn = worn(me, (String) item.get("type"));
                r.out.writeUTF(item.get("name") + " 对比 " + (worn == null ? "(未装备)" : worn.get("name")) + ": 耐久 "
                        + num(item, "wearmax") + " / " + (worn == null ? 0 : num(worn, "wearmax")));
            } else {
                server.writeRecord(r.out, op == 5 * 256 + 2 ? "prop" : "equp", item);
            }
            out.add(r);
            return true;
        }
        case 4 * 256 + 10: { // exchange an equipment's 魂: int equipment id, int 魂 id -> the equipment keeps the others
            int id = p.in.readInt(), hsx = p.in.readInt();
            Map<String, Object> item = find(StandInServer.list(me, "items"), id);
            Map<String, Object> soul = item == null ? null : find(StandInServer.list(item, "hsx"), hsx);
            if (soul == null) {
                out.add(StandInServer.alert(p, "没有这个魂"));
                return true;
            }
            StandInServer.list(item, "hsx").remove(soul);
            item.put("hsxc", StandInServer.list(item, "hsx").size());
            Pkt f = new Pkt(4, -1, 0, 0);
            f.out.writeShort(1);
            f.out.writeInt(id);
            writeFields(f.out, "equp", item, "hsxc", "hsx");
            out.add(f);
            out.add(StandInServer.reply(p, -2));
            return true;
        }
        case 7 * 256 + 1: { // drop: short bag, short index, string cate, int id, short count
            int bag = p.in.readShort(), index = p.in.readShort();
            p.in.readUTF();
            int id = p.in.readInt(), count = p.in.readShort();
            Map<String, Object> slot = slot(me, bag, index, id);
            if (slot == null || count <= 0 || count > num(slot, "count")) {
                out.add(StandInServer.alert(p, "没有这么多"));
                return true;
            }
            take(me, bag, slot, count, out);
            out.add(StandInServer.reply(p, -2));
            return true;
        }
        case 7 * 256 + 2: { // sort: short bag -> the bag's places in order of kind and id (7/-3), byte bag
            int bag = p.in.readShort();
            List<Map<String, Object>> slots = ChatMailService.bag(me, bag);
            Collections.sort(slots, (a, b) -> a.get("cate").equals(b.get("cate"))
                    ? num(a, "id") - num(b, "id") : String.valueOf(a.get("cate")).compareTo(String.valueOf(b.get("cate"))));
            Pkt all = new Pkt(7, -3, 0, 0);
            all.out.writeShort(bag);
            all.out.writeShort(slots.size());
            for (int i = 0; i < slots.size(); i++) {
                Map<String, Object> s = slots.get(i);
                s.put("index", i);
                all.out.writeShort(i);
                all.out.writeUTF((String) s.get("cate"));
                all.out.writeInt(num(s, "id"));
                all.out.writeShort(num(s, "count"));
            }
            out.add(all);
            Pkt r = StandInServer.reply(p, 0);
            r.out.writeByte(bag);
            out.add(r);
            return true;
        }
        case 7 * 256 + 11: { // take everything out of the VIP bag into bag 0 -> byte 1
            for (Map<String, Object> s : new ArrayList<Map<String, Object>>(ChatMailService.bag(me, VIP_BAG))) {
                Map<String, Object> item = record(me, s);
                int count = num(s, "count");
                take(me, VIP_BAG, s, count, out);
                if (item != null) {
                    StandInServer.list(me, "items").add(item);
                    put(me, 0, free(ChatMailService.bag(me, 0)), item, out).put("count", count);
                }
            }
            Pkt r = StandInServer.reply(p, 0);
            r.out.writeByte(1);
            out.add(r);
            return true;
        }
        default:
            return pets(p, op, me, out);
        }
    }

    /** module 13, 7/7, 7/8 and 14/9 */
    private boolean pets(Pkt p, int op, Map<String, Object> me, List<Pkt> out) throws IOException {
        if (op == 14 * 256 + 9) { // the VIP shop of a tag: this stand-in sells nothing
            p.in.readUTF();
            out.add(StandInServer.reply(p, -2));
            return true;
        }
        List<Map<String, Object>> pets = StandInServer.list(me, "pets");
        int petId = p.in.readInt();
        if (op == 7 * 256 + 7 && petId == 0) { // the list to take a pet back closed without one chosen
            takeBack(me, out);
            out.add(StandInServer.reply(p, -2));
            return true;
        }
        Map<String, Object> pet = find(op == 7 * 256 + 7 ? StandInServer.list(me, "stored") : pets, petId);
        if (pet == null) {
            out.add(StandInServer.alert(p, "没有这只宠物"));
            return true;
        }
        Pkt r = StandInServer.reply(p, 0);
        switch (op) {
        case 13 * 256 + 1: { // points: byte n, n x (string attribute, short points) -> 13/-4
            int n = p.in.readByte(), left = num(pet, "qiane");
            String[] names = new String[n + 1];
            int[] add = new int[n];
            for (int i = 0; i < n; i++) {
                names[i] = p.in.readUTF();
                add[i] = p.in.readShort();
                left -= add[i];
            }
            if (left < 0) {
                out.add(StandInServer.alert(p, "潜能点不够"));
                return true;
            }
            for (int i = 0; i < n; i++) {
                pet.put(names[i], num(pet, names[i]) + add[i]);
            }
            pet.put("qiane", left);
            names[n] = "qiane";
            out.add(petFields(pet, names));
            break;
        }
        case 13 * 256 + 2: { // rename: string name -> int id, name
            String name = p.in.readUTF().trim();
            if (name.length() == 0) {
                out.add(StandInServer.alert(p, "宠物名字不能为空"));
                return true;
            }
            pet.put("name", name);
            r.out.writeInt(num(pet, "id"));
            r.out.writeUTF(name);
            break;
        }
        case 13 * 256 + 3: { // fight (bit 1, one pet at a time) and show (bit 2): byte flags -> the pets changed
            int batt = p.in.readByte();
            List<Map<String, Object>> changed = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> other : pets) {
                int b = other == pet ? batt : num(other, "batt") & ~(batt & 3);
                if (b != num(other, "batt") || other == pet) {
                    other.put("batt", b);
                    changed.add(other);
                }
            }
            r.out.writeByte(changed.size());
            for (Map<String, Object> c : changed) {
                r.out.writeInt(num(c, "id"));
                r.out.writeByte(num(c, "batt"));
            }
            break;
        }
        case 13 * 256 + 4: // release
        case 7 * 256 + 8: // deposit
            pets.remove(pet);
            if (num(pet, "batt") != 0) { // a pet out (fighting or shown) is taken back first (13/3: batt 0)
                pet.put("batt", 0);
                Pkt back = new Pkt(13, 3, 0, 0);
                back.out.writeByte(1);
                back.out.writeInt(num(pet, "id"));
                back.out.writeByte(0);
                out.add(back);
            }
            if (op == 7 * 256 + 8) {
                StandInServer.list(me, "stored").add(pet);
            }
            Pkt gone = new Pkt(13, -2, 0, 0);
            gone.out.writeInt(num(pet, "id"));
            out.add(gone);
            break;
        case 7 * 256 + 7: { // withdraw
            if (pets.size() >= num(me, "peba")) {
                out.add(StandInServer.alert(p, "宠物栏已满"));
                return true;
            }
            takeBack(me, out); // the chosen one too: it comes again as the role's
            StandInServer.list(me, "stored").remove(pet);
            pets.add(pet);
            Pkt come = new Pkt(13, -1, 0, 0);
            server.writeRecord(come.out, "pet", pet);
            out.add(come);
            break;
        }
        case 13 * 256 + 5: { // a pet wears a piece for pets: byte bag, short index, int id -> 13/-7
            int bag = p.in.readByte(), index = p.in.readShort(), id = p.in.readInt();
            Map<String, Object> slot = slot(me, bag, index, id), item = slot == null ? null : record(me, slot);
            if (item == null || num(item, "petr") != 1) {
                out.add(StandInServer.alert(p, "这不是宠物装备"));
                return true;
            }
            take(me, bag, slot, 1, out);
            Map<String, Object> worn = null;
            for (Map<String, Object> e : StandInServer.list(pet, "equips")) {
                worn = item.get("type").equals(e.get("type")) ? e : worn;
            }
            if (worn != null) {
                StandInServer.list(pet, "equips").remove(worn);
                put(me, bag, index, worn, out);
            }
            StandInServer.list(pet, "equips").add(item);
            out.add(petWear(pet, item, 0));
            break;
        }
        case 13 * 256 + 6: { // a pet takes a piece off: string place -> 13/-7
            String place = p.in.readUTF();
            Map<String, Object> worn = null;
            for (Map<String, Object> e : StandInServer.list(pet, "equips")) {
                worn = place.equals(e.get("type")) ? e : worn;
            }
            if (worn == null) {
                out.add(StandInServer.alert(p, "这里没有装备"));
                return true;
            }
            StandInServer.list(pet, "equips").remove(worn);
            out.add(petWear(pet, worn, -1));
            put(me, 0, free(ChatMailService.bag(me, 0)), worn, out);
            break;
        }
        default:
            return false;
        }
        out.add(r);
        return true;
    }

    /**
     * the keeper's 提取宠物 (14/5 from NpcService): the deposited pets come to the phone as pets do (13/-1), and a
     * script opens the list that takes one back (7/7); they go again (13/-2) when one is taken or the list closes
     */
    static void bring(StandInServer server, Map<String, Object> role, Pkt p, List<Pkt> out) throws IOException {
        List<Map<String, Object>> brought = StandInServer.list(role, "brought");
        if (StandInServer.list(role, "stored").isEmpty()) {
            out.add(StandInServer.alert(p, "你没有寄存的宠物"));
            return;
        }
        for (Map<String, Object> pet : StandInServer.list(role, "stored")) {
            if (!brought.contains(pet)) {
                brought.add(pet);
                Pkt come = new Pkt(13, -1, 0, 0);
                server.writeRecord(come.out, "pet", pet);
                out.add(come);
            }
        }
        Pkt list = new Pkt(2, -14, 0, 0);
        list.out.writeUTF("go(\"plst\", \"pickpet\");");
        out.add(list);
        out.add(StandInServer.reply(p, -2));
    }

    private static void takeBack(Map<String, Object> role, List<Pkt> out) throws IOException {
        for (Map<String, Object> pet : StandInServer.list(role, "brought")) {
            Pkt gone = new Pkt(13, -2, 0, 0);
            gone.out.writeInt(num(pet, "id"));
            out.add(gone);
        }
        StandInServer.list(role, "brought").clear();
    }

    /** 13/-7: int pet id, string place, byte 0 and the equp record (worn) or -1 (taken off) */
    private Pkt petWear(Map<String, Object> pet, Map<String, Object> item, int op) throws IOException {
        Pkt w = wear(item, op);
        Pkt r = new Pkt(13, -7, 0, 0);
        r.out.writeInt(num(pet, "id"));
        r.out.write(w.buf.toByteArray());
        return r;
    }

    // -----------------------------------------------------------------
    // bags and worn equipment
    // -----------------------------------------------------------------
    private static Map<String, Object> slot(Map<String, Object> role, int bag, int index, int id) {
        Map<String, Object> s = bag < 0 || bag > 3 ? null : at(ChatMailService.bag(role, bag), index);
        return s != null && num(s, "id") == id ? s : null;
    }

    private static Map<String, Object> record(Map<String, Object> role, Map<String, Object> slot) {
        for (Map<String, Object> r : StandInServer.list(role, "items")) {
            if (slot.get("cate").equals(r.get("cate")) && slot.get("id").equals(r.get("id"))) {
                return r;
            }
        }
        return null;
    }

    private static Map<String, Object> worn(Map<String, Object> role, String type) {
        for (Map<String, Object> e : StandInServer.list(role, "equips")) {
            if (type.equals(e.get("type"))) {
                return e;
            }
        }
        return null;
    }

    /** takes count from a bag place (7/-2: short 1, byte bag, short index, cate, int id, short count) */
    private void take(Map<String, Object> role, int bag, Map<String, Object> slot, int count, List<Pkt> out)
            throws IOException {
        if (num(slot, "count") > count) {
            slot.put("count", num(slot, "count") - count);
        } else {
            ChatMailService.bag(role, bag).remove(slot);
            StandInServer.list(role, "items").remove(record(role, slot));
        }
        Pkt r = new Pkt(7, -2, 0, 0);
        r.out.writeShort(1);
        r.out.writeByte(bag);
        r.out.writeShort(num(slot, "index"));
        r.out.writeUTF((String) slot.get("cate"));
        r.out.writeInt(num(slot, "id"));
        r.out.writeShort(count);
        out.add(r);
    }

    /** puts one item (a record the role keeps) at a bag place (7/-1: short 1, byte 1, byte bag, itmz) */
    private Map<String, Object> put(Map<String, Object> role, int bag, int index, Map<String, Object> item, List<Pkt> out)
            throws IOException {
        if (!StandInServer.list(role, "items").contains(item)) {
            StandInServer.list(role, "items").add(item);
        }
        Map<String, Object> slot = new HashMap<String, Object>();
        slot.put("index", index);
        slot.put("cate", item.get("cate"));
        slot.put("id", item.get("id"));
        slot.put("count", 1);
        ChatMailService.bag(role, bag).add(slot);
        Pkt r = new Pkt(7, -1, 0, 0);
        r.out.writeShort(1);
        r.out.writeByte(1);
        r.out.writeByte(bag);
        r.out.writeShort(index);
        r.out.writeUTF((String) item.get("cate"));
        server.writeRecord(r.out, StandInServer.layout(item.get("cate")), item);
        r.out.writeShort(1);
        out.add(r);
        return slot;
    }

    /** 2/-3: string place, byte 0 and the equp record (worn) or -1 (taken off) */
    private Pkt wear(Map<String, Object> item, int op) throws IOException {
        Pkt r = new Pkt(2, -3, 0, 0);
        r.out.writeUTF((String) item.get("type"));
        r.out.writeByte(op);
        if (op == 0) {
            server.writeRecord(r.out, "equp", item);
        }
        return r;
    }

    /** a push of fields: short n, n x (name, value in the table's type) */
    private Pkt fields(int module, int command, String table, Map<String, Object> record, String... names)
            throws IOException {
        Pkt r = new Pkt(module, command, 0, 0);
        writeFields(r.out, table, record, names);
        return r;
    }

    /** 13/-4: int pet id, then its fields */
    Pkt petFields(Map<String, Object> pet, String... names) throws IOException {
        Pkt r = new Pkt(13, -4, 0, 0);
        r.out.writeInt(num(pet, "id"));
        writeFields(r.out, "pet", pet, names);
        return r;
    }

    private void writeFields(DataOutputStream out, String table, Map<String, Object> record, String... names)
            throws IOException {
        out.writeShort(names.length);
        for (String name : names) {
            out.writeUTF(name);
            Map<String, Object> one = new HashMap<String, Object>();
            one.put(name, record.get(name));
            server.writeValue(out, table, name, one);
        }
    }
}
