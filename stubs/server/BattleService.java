/*
 * Stand-in for the game server's battle module (module 9; the client's BattleController, BattleScene and
 * BattleManager). Walking on a map sends 9/1: it meets the map's monsters and starts a battle, 9/-6 (2298) with the
 * units (pos 0..8 the role's side, the role at 1 and its pet out to fight at 5; 9..17 the monsters) as brle, bpet and
 * mnst records. Two kinds, by turns:
 * flag 1, the server runs the battle: each command the role sends (9/2 attack, 9/3 skill, 9/4 item, 9/5 catch,
 * 9/6 protect, 9/7 call, 9/8 defend, 9/9 flee; with a living pet, once its command, side 1, is in too) plays a
 * round, every living unit acting in the order of its speed (sd; a monster strikes the role or the pet), damage
 * from the units' values as BattleManager reckons it (60% on a defender), a flight as it does; the round goes out
 * as 9/-2 (2302, the phase records BattleScene.applyOneInfo reads) and the units' hp/mp as 9/-4 (2300); a won,
 * lost or fled battle ends with 9/-7 (2297), the role's hp, mp and experience (2/-2), a message (1/-8) and the
 * pet's hp and mp (13/-4). The client ends the battle on 9/-7 at once, dropping what it has not played: the end
 * waits until the last round has had time to play (a second an action) and goes with the role's next request (the
 * client asks for its map view every few seconds, in a battle too).
 * flag 0, the phone simulates the battle (BattleManager) and sends its result as 9/11, which is applied to the role
 * and its pet.
 * A catch (9/5 on the server, the caught places of 9/11 on the phone) that succeeds makes the monster the role's pet
 * (13/-1), with the chance BattleManager gives it (the role's grade against the monster's).
 * 9/13 (leave the view) is answered with 9/13 (2317).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class BattleService implements StandInServer.Service {
    /** the monsters met on the maps: name, grade, hp, sd (speed), wlgj (attack), wlfy (defence), experience */
    static final Object[][] MONSTERS = { { "野兔", 1, 40, 6, 9, 2, 12 }, { "山猫", 2, 55, 9, 12, 4, 18 } };
    static final int HERO = 1;
    static final int PET = HERO + 4; // BattleScene.initFormation: obsy[oper + 4]

    private final StandInServer server;
    private final Random random = new Random();
    private final Map<Object, Fight> fights = new HashMap<Object, Fight>(); // by role id
    private final Map<Object, Integer> met = new HashMap<Object, Integer>(); // encounters by role id
    private int lastPet = 900000; // ids of the caught pets

    static final class Fight {
        boolean onServer;
        final Map<Integer, Map<String, Object>> units = new HashMap<Integer, Map<String, Object>>(); // by pos
        int exp;
        final List<StandInServer.Pkt> end = new ArrayList<StandInServer.Pkt>(); // 9/-7 and the rest, held back
        long endAt; // when the last round has been played
        Map<String, Object> pet, petUnit; // the role's pet out to fight and its unit, null without one
        int[] held; // the role's command, waiting for its pet's: command, side, target, skill
    }

    BattleService(StandInServer server) {
        this.server = server;
    }

    /** a new role's fighting values */
    public void newRole(Map<String, Object> role) {
        String[] keys = { "wlgj", "fsgj", "wlfy", "fsfy", "strth", "sprit", "sd", "mz", "sb" };
        int[] values = { 30, 30, 10, 10, 10, 10, 12, 100, 10 };
        for (int i = 0; i < keys.length; i++) {
            if (!role.containsKey(keys[i])) {
                role.put(keys[i], values[i]);
            }
        }
    }

    public boolean handle(StandInServer.Pkt p, StandInServer.Account user, List<StandInServer.Pkt> out)
            throws IOException {
        if (user == null || user.roles.isEmpty()) {
            return false;
        }
        Map<String, Object> role = user.roles.get(0);
        Object id = role.get("id");
        Fight f = fights.get(id);
        if (f != null && !f.end.isEmpty() && System.currentTimeMillis() >= f.endAt) {
            out.addAll(f.end); // 最后一回合播完了: 战斗结束
            fights.remove(id);
            f = null;
        }
        if (p.module != 9) {
            return false;
        }
        if (p.command == 1) {
            int n = met.containsKey(id) ? met.get(id) + 1 : 0;
            met.put(id, n);
            out.add(StandInServer.reply(p, -2));
            out.add(start(role, f = new Fight(), n % 2 == 0));
            fights.put(id, f);
            System.out.println("battle " + (f.onServer ? "on the server" : "on the phone") + ": " + role.get("name"));
        } else if (p.command == 11 && f != null && !f.onServer) {
            out.add(StandInServer.reply(p, -2));
            byte status = p.in.readByte();
            p.in.readShort();
            fights.remove(id);
            finish(role, p.in.readInt(), p.in.readInt(), status == 0 ? f.exp : -1, status == 1, out);
            p.in.readInt(); // the pet, then the hp and mp (-1: none left) of the pets fought, the items used
            for (int n = p.in.readShort(); n > 0; n--) {
                int pet = p.in.readInt();
                int hp = p.in.readInt();
                int mp = p.in.readInt();
                if (f.pet != null && value(f.pet, "id", 0) == pet) {
                    petAfter(f.pet, hp, mp, out);
                }
            }
            p.in.skipBytes(p.in.readShort() * 7);
            for (int n = p.in.readShort(); n > 0; n--) { // the places of the monsters caught
                Map<String, Object> prey = f.units.get((int) p.in.readShort());
                if (prey != null) {
                    caught(role, prey, out);
                }
            }
        } else if (p.command >= 2 && p.command <= 9 && f != null && f.onServer && f.end.isEmpty()) {
            out.add(StandInServer.reply(p, -2));
            int[] order = order(role, p);
            if (order[1] == 0 && value(f.units.get(PET), "hp", 0) > 0) {
                f.held = order; // 还等宠物的指令
            } else if (order[1] == 0) {
                round(role, f, order, null, out);
            } else if (f.held != null) {
                round(role, f, f.held, order, out);
                f.held = null;
            }
        } else {
            if (p.command == 13) {
                fights.remove(id);
            }
            out.add(StandInServer.reply(p, p.command == 13 ? 0 : -2));
        }
        return true;
    }

    /** 9/-6: short round, byte flag, short n, n x (short pos, byte kind 0 brle / 2 mnst, record), two names */
    private StandInServer.Pkt start(Map<String, Object> role, Fight f, boolean onServer) throws IOException {
        f.onServer = onServer;
        Map<String, Object> hero = new HashMap<String, Object>(role);
        f.units.put(HERO, hero);
        for (Map<String, Object> pet : StandInServer.list(role, "pets")) {
            if ((value(pet, "batt", 0) & 1) != 0) { // 出战
                f.pet = pet;
                f.units.put(PET, f.petUnit = new HashMap<String, Object>(pet));
            }
        }
        int count = 1 + random.nextInt(2);
        for (int i = 0; i < count; i++) {
            Object[] m = MONSTERS[random.nextInt(MONSTERS.length)];
            Map<String, Object> u = new HashMap<String, Object>();
            u.put("id", 9 + i);
            u.put("name", m[0]);
            u.put("anmt", "mt_gw_00");
            u.put("cbz", 1);
            u.put("cgrad", m[1]);
            u.put("grade", m[1]);
            u.put("hp", m[2]);
            u.put("maxhp", m[2]);
            u.put("mp", 0);
            u.put("maxmp", 0);
            u.put("sd", m[3]);
            u.put("wlgj", m[4]);
            u.put("fsgj", m[4]);
            u.put("wlfy", m[5]);
            u.put("fsfy", m[5]);
            u.put("mz", 100);
            f.units.put(9 + i, u);
            f.exp += (Integer) m[6];
        }
        StandInServer.Pkt s = new StandInServer.Pkt(9, -6, 0, 0);
        s.out.writeShort(1);
        s.out.writeByte(onServer ? 1 : 0);
        s.out.writeShort(f.units.size());
        for (Map.Entry<Integer, Map<String, Object>> e : f.units.entrySet()) {
            s.out.writeShort(e.getKey());
            s.out.writeByte(e.getKey() == HERO ? 0 : e.getKey() == PET ? 1 : 2);
            server.writeRecord(s.out, e.getKey() == HERO ? "brle" : e.getKey() == PET ? "bpet" : "mnst", e.getValue());
        }
        s.out.writeUTF("");
        s.out.writeUTF("");
        return s;
    }

    /** a command as the client sends it: command, side (0 the role, 1 its pet), target, skill */
    private static int[] order(Map<String, Object> role, StandInServer.Pkt p) throws IOException {
        int command = p.command;
        int target = command == 5 ? p.in.readByte() : -1;
        int side = command != 5 && command != 7 ? p.in.readByte() : 0;
        int skill = 0;
        if (command == 2 || command == 6) {
            target = p.in.readByte();
        } else if (command == 3) {
            skill = p.in.readInt();
            target = p.in.readShort();
        } else if (command == 4) {
            usedItem(role, p.in.readShort(), p.in.readShort(), p.in.readInt());
            target = p.in.readShort();
        }
        return new int[] { command, side, target, skill };
    }

    /** one round: the role's command and its pet's (null without one), every living unit by speed; 9/-2, then 9/-4 or the end */
    private void round(Map<String, Object> role, Fight f, int[] mine, int[] pets, List<StandInServer.Pkt> out)
            throws IOException {
        Map<String, Object> hero = f.units.get(HERO);
        List<Integer> order = new ArrayList<Integer>(f.units.keySet());
        order.sort((a, b) -> value(f.units.get(b), "sd", 0) - value(f.units.get(a), "sd", 0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream info = new DataOutputStream(bytes);
        int infos = 0;
        boolean fled = false;
        for (int pos : order) {
            Map<String, Object> u = f.units.get(pos);
            if (u == null || value(u, "hp", 0) <= 0 || value(hero, "hp", 0) <= 0 || alive(f) == 0
                    || pos == PET && pets == null) { // 宠物这回合没有指令 (下指令时倒下了)
                continue;
            }
            int[] command = pos == HERO ? mine : pos == PET ? pets : null;
            Map<String, Object> known = command == null ? null : SkillService.ownSkill(pos == HERO ? role : f.pet, command[3]);
            infos++;
            if (command == null) { // 怪物打主人或宠物
                int to = value(f.units.get(PET), "hp", 0) > 0 && random.nextBoolean() ? PET : HERO;
                int[] its = to == HERO ? mine : pets;
                int dmg = damage(u, f.units.get(to), "wlgj", "wlfy");
                attack(info, f, pos, to, its != null && its[0] == 8 ? dmg * 60 / 100 : dmg, "");
            } else if (command[0] == 9) {
                boolean away = value(u, "grade", 1) < 20 || random.nextInt(100) > 50; // 同 BattleManager 的逃跑
                info.writeByte(8); // 移动: 1 离场, 0 原地
                info.writeShort(pos);
                info.writeByte(away ? 1 : 0);
                if (away && pos == HERO) {
                    fled = true;
                    break;
                } else if (away) {
                    f.units.remove(PET);
                }
            } else if (command[0] == 4) {
                int at = command[2] >= 0 && command[2] < 9 && f.units.containsKey(command[2]) ? command[2] : pos;
                Map<String, Object> to = f.units.get(at);
                int heal = Math.min(50, value(to, "maxhp", 0) - value(to, "hp", 0));
                to.put("hp", value(to, "hp", 0) + heal);
                info.writeByte(2); // 属性变化
                info.writeShort(at);
                info.writeShort(1);
                info.writeUTF("hp");
                info.writeInt(heal);
            } else if (command[0] == 3 && value(u, "mp", 0) >= value(known, "mpuse", 10)) {
                u.put("mp", value(u, "mp", 0) - value(known, "mpuse", 10));
                int to = living(f, command[2]);
                int dmg = damage(u, f.units.get(to), "fsgj", "fsfy") * 3 / 2;
                hurt(f, to, dmg);
                info.writeByte(6); // 技能伤害
                info.writeShort(pos);
                info.writeUTF(known == null ? "法术" : String.valueOf(known.get("name")));
                info.writeUTF("ba_eff");
                info.writeShort(1);
                info.writeShort(to);
                info.writeByte(0);
                info.writeInt(-dmg);
            } else if (command[0] == 2 || command[0] == 3) {
                int to = living(f, command[2]);
                attack(info, f, pos, to, damage(u, f.units.get(to), "wlgj", "wlfy"), "");
            } else if (command[0] == 5 && value(hero, "mp", 0) >= 10) {
                int target = command[2];
                hero.put("mp", value(hero, "mp", 0) - 10);
                Map<String, Object> prey = target >= 9 ? f.units.get(target) : null;
                int gap = value(hero, "grade", 1) - value(prey, "grade", 1); // 同 BattleManager 的捕捉
                boolean caught = prey != null && value(prey, "hp", 0) > 0
                        && random.nextInt(100) < (gap < 0 ? 0 : gap == 0 ? 70 : gap <= 5 ? 80 : 90) && caught(role, prey, out);
                if (caught) {
                    f.units.remove(target);
                }
                info.writeByte(9); // 捕捉: 1 捉到
                info.writeShort(HERO);
                info.writeShort(target);
                info.writeByte(caught ? 1 : 0);
            } else {
                infos--; // 防御、保护、召唤: 本回合不出手
            }
        }
        StandInServer.Pkt r = new StandInServer.Pkt(9, -2, 0, 0);
        r.out.writeShort(infos);
        r.out.write(bytes.toByteArray());
        out.add(r);
        boolean won = alive(f) == 0;
        if (fled || won || value(hero, "hp", 0) <= 0) {
            f.endAt = System.currentTimeMillis() + 1000L * infos;
            f.end.add(new StandInServer.Pkt(9, -7, 0, 0));
            finish(role, value(hero, "hp", 0), value(hero, "mp", 0), won ? f.exp : -1, fled, f.end);
            if (f.pet != null) {
                petAfter(f.pet, value(f.petUnit, "hp", 0), value(f.petUnit, "mp", 0), f.end);
            }
            return;
        }
        StandInServer.Pkt s = new StandInServer.Pkt(9, -4, 0, 0);
        s.out.writeShort(f.units.size());
        for (Map.Entry<Integer, Map<String, Object>> e : f.units.entrySet()) {
            s.out.writeShort(e.getKey());
            for (String k : new String[] { "hp", "maxhp", "mp", "maxmp" }) {
                s.out.writeInt(value(e.getValue(), k, 0));
            }
        }
        out.add(s);
    }

    /** the pet's hp (at least 1, -1 from the phone: none left) and mp after the battle, 13/-4 */
    private void petAfter(Map<String, Object> pet, int hp, int mp, List<StandInServer.Pkt> out) throws IOException {
        pet.put("hp", Math.max(1, hp));
        pet.put("mp", Math.max(0, mp));
        System.out.println("pet after the battle: " + pet.get("name") + " hp " + pet.get("hp") + ", mp " + pet.get("mp"));
        out.add(server.service(PetService.class).petFields(pet, "hp", "mp"));
    }

    /** as BattleManager.computeReducedDamage: the attack less (defence + 2 strength) / (grade + 9) percent */
    static int damage(Map<String, Object> attacker, Map<String, Object> defender, String attack, String defence) {
        int atk = value(attacker, attack, 0);
        int factor = (value(defender, defence, 0) + 2 * value(defender, "strth", 0)) / (value(attacker, "grade", 1) + 9);
        return Math.max(1, (atk * 100 - factor * atk) / 100);
    }

    /** phase 0: short actor, short 1 target, (short pos, byte, int hp change, byte, int), UTF shout */
    private static void attack(DataOutputStream info, Fight f, int from, int to, int dmg, String shout)
            throws IOException {
        hurt(f, to, dmg);
        info.writeByte(0);
        info.writeShort(from);
        info.writeShort(1);
        info.writeShort(to);
        info.writeByte(0);
        info.writeInt(-dmg);
        info.writeByte(0);
        info.writeInt(0);
        info.writeUTF(shout);
    }

    private static void hurt(Fight f, int pos, int dmg) {
        Map<String, Object> u = f.units.get(pos);
        u.put("hp", Math.max(0, value(u, "hp", 0) - dmg));
    }

    /** the target if it is a living monster, else the first living one */
    private static int living(Fight f, int target) {
        if (target >= 9 && f.units.containsKey(target) && value(f.units.get(target), "hp", 0) > 0) {
            return target;
        }
        for (int pos = 9; pos < 18; pos++) {
            if (f.units.containsKey(pos) && value(f.units.get(pos), "hp", 0) > 0) {
                return pos;
            }
        }
        return target;
    }

    /** a caught monster becomes the role's pet (13/-1) if it can be caught at the role's grade and a place is free */
    private boolean caught(Map<String, Object> role, Map<String, Object> monster, List<StandInServer.Pkt> out)
            throws IOException {
        List<Map<String, Object>> pets = StandInServer.list(role, "pets");
        if (value(monster, "cbz", 0) != 1 || value(monster, "cgrad", 0) > value(role, "grade", 1)
                || pets.size() >= value(role, "peba", 0)) {
            return false;
        }
        Map<String, Object> pet = new HashMap<String, Object>();
        for (String k : new String[] { "name", "anmt", "grade", "maxhp", "maxmp", "wlgj", "fsgj", "wlfy", "fsfy", "sd" }) {
            pet.put(k, monster.get(k));
        }
        pet.put("id", ++lastPet);
        pet.put("cate", "pet");
        pet.put("icon", "pt_tu");
        pet.put("hp", monster.get("maxhp"));
        pet.put("mp", monster.get("maxmp"));
        pets.add(PetService.young(pet));
        StandInServer.Pkt come = new StandInServer.Pkt(13, -1, 0, 0);
        server.writeRecord(come.out, "pet", pet);
        out.add(come);
        System.out.println("caught: " + role.get("name") + " " + pet.get("name"));
        return true;
    }

    private static int alive(Fight f) {
        int n = 0;
        for (int pos = 9; pos < 18; pos++) {
            n += f.units.containsKey(pos) && value(f.units.get(pos), "hp", 0) > 0 ? 1 : 0;
        }
        return n;
    }

    /** one of the item leaves its bag slot */
    private static void usedItem(Map<String, Object> role, int bag, int index, int item) {
        for (Map<String, Object> b : StandInServer.list(role, "bags")) {
            if (Integer.valueOf(bag).equals(b.get("id")) && b.get("slots") != null) {
                List<Map<String, Object>> slots = StandInServer.list(b, "slots");
                for (Map<String, Object> slot : slots) {
                    if (Integer.valueOf(index).equals(slot.get("index")) && Integer.valueOf(item).equals(slot.get("id"))) {
                        slot.put("count", value(slot, "count", 1) - 1);
                        if (value(slot, "count", 0) <= 0) {
                            slots.remove(slot);
                        }
                        return;
                    }
                }
            }
        }
    }

    /** the battle's end on the role: hp (at least 1), mp, experience (exp < 0: none); 2/-2 and a message */
    private void finish(Map<String, Object> role, int hp, int mp, int exp, boolean fled, List<StandInServer.Pkt> out)
            throws IOException {
        role.put("hp", Math.max(1, hp));
        role.put("mp", Math.max(0, mp));
        List<String> keys = new ArrayList<String>();
        keys.add("hp");
        keys.add("mp");
        if (exp > 0) {
            role.put("exp", ((Number) (role.containsKey("exp") ? role.get("exp") : 0)).longValue() + exp);
            keys.add("exp");
        }
        StandInServer.Pkt a = new StandInServer.Pkt(2, -2, 0, 0);
        int n = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        for (String k : keys) {
            String type = server.fieldType("role", k);
            if (type != null) {
                n++;
                o.writeUTF(k);
                if ("long".equals(type)) {
                    o.writeLong(((Number) role.get(k)).longValue());
                } else if ("short".equals(type)) {
                    o.writeShort(((Number) role.get(k)).intValue());
                } else {
                    o.writeInt(((Number) role.get(k)).intValue());
                }
            }
        }
        a.out.writeShort(n);
        a.out.write(bytes.toByteArray());
        out.add(a);
        String text = exp > 0 ? "战斗胜利, 获得经验 " + exp : fled ? "逃跑成功" : hp <= 0 ? "战斗失败" : "战斗结束";
        System.out.println("battle over: " + role.get("name") + " " + text + ", hp " + role.get("hp") + ", exp " + role.get("exp"));
        StandInServer.Pkt t = new StandInServer.Pkt(1, -8, 0, 0);
        t.out.writeUTF("");
        t.out.writeUTF(text);
        out.add(t);
    }

    static int value(Map<String, Object> record, String key, int otherwise) {
        Object v = record == null ? null : record.get(key);
        return v instanceof Number ? ((Number) v).intValue() : otherwise;
    }
}
