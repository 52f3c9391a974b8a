/*
 * Stand-in for the game server's skill, character-sheet and settings requests: module 6 (skills,
 * life skills, gathering, crafting, cultivation) and module 2's sheet requests (level up 2/5, points 2/6, forget 2/12,
 * reputation 2/13, titles 2/16 2/17, effects 2/18 2/19, inspect 2/11, settings 2/21 2/25, hot keys 2/22) and 4/3 for
 * the inspected player's equipment. It works on the entered role's own data (the map StandInServer keeps): level,
 * experience, free points and attributes, silver, skill groups and skills, life skills, materials, titles, effects,
 * reputation and settings; changed attributes go back as 2/-2 (short n, n x (name, value in the role table's type)).
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SkillService implements StandInServer.Service {
    private final StandInServer server;

    // 战斗技能: id, 名称, 作用类型 (wuli 物理攻击, huic 恢复, bdjn 被动), 消耗法力, 说明
    private static final Object[][] SKILLS = {
        {101, "猛击", "wuli", 5, "对一个敌人造成物理伤害"},
        {102, "回春术", "huic", 10, "恢复自身生命"},
        {103, "铁骨", "bdjn", 0, "提高防御"},
    };
    // 生活技能: 标签, 名称 (ck 采矿 采集; pr 烹饪 制造; dz 锻造 分类制造)
    private static final String[][] LIFE = {{"ck", "采矿"}, {"pr", "烹饪"}, {"dz", "锻造"}};
    private static final String[] LEVELS = {"未学", "初级", "中级", "高级", "大师", "宗师"};
    // 配方: id, 所属生活技能, 分类, 名称, 材料, 每件用量
    private static final Object[][] RECIPES = {
        {301, "dz", "wq", "铁剑", "铁矿", 2},
        {302, "dz", "fj", "铁甲", "铁矿", 3},
        {303, "pr", "", "烤肉", "生肉", 1},
    };
    private static final String[][] KINDS = {{"wq", "武器"}, {"fj", "防具"}};
    private static final String[] STATS = {"strth", "sprit", "habit", "endur", "agil"};
    private static final int[] HOT_KEYS = {1, 3, 7, 9}; // 数字键1, 3, 7, 9 (SkillPanel.shortcutSlots)

    SkillService(StandInServer server) {
        this.server = server;
    }

    /** a new role: its job's skill group with the first two skills, 采矿 learnt, titles and reputation (its silver "slver" is ChatMailService's) */
    public void newRole(Map<String, Object> role) {
        Object[][] start = {{"grade", 1}, {"exp", 0L}, {"mxexp", 100L}, {"qiane", 5}, {"hp", 100}, {"maxhp", 100},
            {"mp", 50}, {"maxmp", 50}, {"strth", 5}, {"sprit", 5}, {"habit", 5}, {"endur", 5}, {"agil", 5}};
        for (Object[] f : start) {
            if (!role.containsKey(f[0])) {
                role.put((String) f[0], f[1]);
            }
        }
        Map<String, Object> group = new HashMap<String, Object>();
        group.put("name", role.get("job") + "xf");
        group.put("level", 1);
        List<Map<String, Object>> skills = new ArrayList<Map<String, Object>>();
        skills.add(skill(SKILLS[0], 1));
        skills.add(skill(SKILLS[1], 1));
        group.put("skills", skills);
        StandInServer.list(role, "groups").add(group);
        StandInServer.list(role, "tagged").add(life(role, "ck", 1));
        Map<String, Object> stuff = new HashMap<String, Object>();
        stuff.put("生肉", 3);
        role.put("stuff", stuff);
        role.put("titles", new ArrayList<Object[]>(java.util.Arrays.asList(
                new Object[] {1, "初出茅庐", 1, "刚踏入江湖的人"}, new Object[] {2, "采矿能手", 0, "采矿达到中级"})));
        role.put("effects", new ArrayList<Object[]>(java.util.Arrays.asList(
                new Object[] {11, "新手保护", "剩余60分钟", "不会被其他玩家攻击"},
                new Object[] {12, "双倍经验", "剩余30分钟", "战斗经验加倍"})));
        Map<String, Integer> fame = new LinkedHashMap<String, Integer>();
        fame.put("江湖声望", 10);
        fame.put("门派声望", 0);
        role.put("fame", fame);
    }

    /**
     * entering: the hot keys (2/-12, all four, 0 where none is set), the chat channels (2/-15) and the request settings
     * (2/-11) kept for the role, the defaults where it saved none: the client keeps what the last role was sent
     */
    @SuppressWarnings("unchecked")
    public void entered(StandInServer.Account user, Map<String, Object> role, List<StandInServer.Pkt> out)
            throws IOException {
        Map<String, Integer> keys = (Map<String, Integer>) role.get("hotkeys");
        StandInServer.Pkt k = new StandInServer.Pkt(2, -12, 0, 0);
        k.out.writeShort(HOT_KEYS.length);
        for (int key : HOT_KEYS) {
            Integer skill = keys == null ? null : keys.get(String.valueOf(key));
            k.out.writeInt(key);
            k.out.writeInt(skill == null ? 0 : skill);
        }
        out.add(k);
        StandInServer.Pkt c = new StandInServer.Pkt(2, -15, 0, 0);
        c.out.writeUTF("chat");
        c.out.writeUTF(setting(role, "chat", "world|map|factn|group|prvte|systm")); // every channel open
        out.add(c);
        StandInServer.Pkt t = new StandInServer.Pkt(2, -11, 0, 0);
        t.out.writeByte(Integer.parseInt(setting(role, "team", "0")));
        t.out.writeByte(Integer.parseInt(setting(role, "guild", "0")));
        t.out.writeByte(Integer.parseInt(setting(role, "equip", "0")));
        out.add(t);
    }

    public boolean handle(StandInServer.Pkt p, StandInServer.Account user, List<StandInServer.Pkt> out)
            throws IOException {
        if (p.module != 6 && p.opcode() != 517 && p.opcode() != 518 && p.opcode() != 523 && p.opcode() != 524
                && p.opcode() != 525 && (p.opcode() < 528 || p.opcode() > 531) && p.opcode() != 533
                && p.opcode() != 534 && p.opcode() != 537 && p.opcode() != 1027) {
            return false;
        }
        Map<String, Object> role = user == null ? null : user.role;
        if (role == null) {
            if (p.opcode() == 1027) {
                return false;
            }
            out.add(StandInServer.alert(p, "请先进入游戏"));
            return true;
        }
        StandInServer.Pkt r = StandInServer.reply(p, 0);
        DataOutputStream o = r.out;
        switch (p.opcode()) {
        case 1537: { // 6/1 使用技能 (地图上): int id; 回复 int 类型, 提示
            Map<String, Object> s = ownSkill(role, p.in.readInt());
            if (s == null || num(s, "caus") == 0) {
                out.add(StandInServer.alert(p, "不能使用这个技能"));
                return true;
            }
            if (num(role, "mp") < num(s, "mpuse")) {
                out.add(StandInServer.alert(p, "法力不足"));
                return true;
            }
            put(role, "mp", num(role, "mp") - num(s, "mpuse"));
            String text = s.get("name") + ": 消耗" + num(s, "mpuse") + "点法力";
            if ("huic".equals(s.get("zylx"))) {
                int heal = Math.min(num(role, "maxhp") - num(role, "hp"), 20 * num(s, "grade"));
                put(role, "hp", num(role, "hp") + heal);
                text += ", 恢复" + heal + "点生命";
            }
            o.writeInt(0);
            o.writeUTF(text);
            out.add(r);
            out.add(fields(role, "hp", "mp"));
            return true;
        }
        case 1538: // 6/2 生活技能列表: byte n, pskil
            o.writeByte(LIFE.length);
            for (String[] l : LIFE) {
                Map<String, Object> t = tagged(role, l[0]);
                server.writeRecord(o, "pskil", t != null ? t : life(role, l[0], 0));
            }
            out.add(r);
            return true;
        case 1539: { // 6/3 学习或升级生活技能: tag; 花经验, 回复 pskil
            String tag = p.in.readUTF();
            Map<String, Object> t = tagged(role, tag);
            int grade = t == null ? 0 : num(t, "grade");
            int cost = 10 * grade;
            if (grade + 1 >= LEVELS.length || num(role, "exp") < cost) {
                out.add(StandInServer.alert(p, grade + 1 >= LEVELS.length ? "已经是最高等级" : "经验不足, 需要" + cost));
                return true;
            }
            if (t == null) {
                StandInServer.list(role, "tagged").add(t = life(role, tag, 0));
            }
            grade(t, grade + 1);
            put(role, "exp", (long) (num(role, "exp") - cost));
            server.writeRecord(o, "pskil", t);
            out.add(r);
            out.add(fields(role, "exp"));
            return true;
        }
        case 1540: { // 6/4 分类: tag; short n, (tag, 名称)
            p.in.readUTF();
            o.writeShort(KINDS.length);
            for (String[] k : KINDS) {
                o.writeUTF(k[0]);
                o.writeUTF(k[1]);
            }
            out.add(r);
            return true;
        }
        case 1541: { // 6/5 配方: tag, 分类, short 起始; short 总数, short 每页, short n, 配方
            String tag = p.in.readUTF();
            String kind = p.in.readUTF();
            int from = p.in.readShort();
            List<Object[]> found = new ArrayList<Object[]>();
            for (Object[] f : RECIPES) {
                if (f[1].equals(tag) && ("".equals(kind) || f[2].equals(kind))) {
                    found.add(f);
                }
            }
            int perPage = 4;
            o.writeShort(found.size());
            o.writeShort(perPage);
            List<Object[]> shown = found.subList(Math.min(Math.max(from, 0), found.size()),
                    Math.min(Math.max(from, 0) + perPage, found.size()));
            o.writeShort(shown.size());
            for (Object[] f : shown) {
                o.writeInt((Integer) f[0]);
                o.writeUTF((String) f[3]);
                o.writeUTF("");
                o.writeShort(5); // 活力
                o.writeByte(1);
                component(o, role, f);
                o.writeByte(0);
                o.writeShort(1);
            }
            out.add(r);
            return true;
        }
        case 1542: { // 6/6 配方详情: int id; fmla
            Object[] f = recipe(p.in.readInt());
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("id", f == null ? 0 : f[0]);
            m.put("name", f == null ? "" : f[3]);
            m.put("tag", f == null ? "" : f[1]);
            m.put("nsklv", 1);
            m.put("vity", 5);
            m.put("desc", f == null ? "" : "用" + f[5] + "个" + f[4] + "制成");
            server.writeRecord(o, "fmla", m);
            out.add(r);
            return true;
        }
        case 1543: { // 6/7 制造一件: int id, byte 品级; byte 1 + int 熟练度, byte n, 材料的剩余
            Object[] f = recipe(p.in.readInt());
            p.in.readByte();
            if (f == null || have(role, (String) f[4]) < (Integer) f[5]) {
                out.add(StandInServer.alert(p, "材料不足"));
                return true;
            }
            Map<String, Object> t = tagged(role, (String) f[1]);
            gain(role, (String) f[4], -(Integer) f[5]);
            gain(role, (String) f[3], 1);
            practise(o, t);
            o.writeByte(1);
            component(o, role, f);
            out.add(r);
            out.add(experience(role, 5));
            return true;
        }
        case 1544: { // 6/8 采集完成: tag; byte 1 + int 熟练度, byte 0 停止
            String tag = p.in.readUTF();
            Map<String, Object> t = tagged(role, tag);
            gain(role, "铁矿", 1 + (t == null ? 0 : num(t, "grade")));
            practise(o, t);
            o.writeByte(0);
            out.add(r);
            out.add(experience(role, 30));
            return true;
        }
        case 1545: // 6/9 开始采集: tag
            if (tagged(role, p.in.readUTF()) == null) {
                out.add(StandInServer.alert(p, "还没有学会这个生活技能"));
                return true;
            }
            out.add(r);
            return true;
        case 1546: // 6/10 心法: short n, (名称, int 所需经验, int 所需银两)
            o.writeShort(StandInServer.list(role, "groups").size());
            for (Map<String, Object> g : StandInServer.list(role, "groups")) {
                o.writeUTF(String.valueOf(g.get("name")));
                o.writeInt(50 * num(g, "level"));
                o.writeInt(100 * num(g, "level"));
            }
            out.add(r);
            return true;
        case 1547: { // 6/11 修炼心法: 名称, int 等级; 名称, int 新等级, int 下级所需经验, int 银两
            String name = p.in.readUTF();
            p.in.readInt();
            Map<String, Object> g = null;
            for (Map<String, Object> x : StandInServer.list(role, "groups")) {
                if (name.equals(x.get("name"))) {
                    g = x;
                }
            }
            int level = g == null ? 0 : num(g, "level");
            if (g == null || num(role, "exp") < 50 * level || num(role, "slver") < 100 * level) {
                out.add(StandInServer.alert(p, g == null ? "没有这个心法" : "经验或银两不足"));
                return true;
            }
            put(role, "exp", (long) (num(role, "exp") - 50 * level));
            role.put("slver", num(role, "slver") - 100 * level);
            g.put("level", level + 1);
            o.writeUTF(name);
            o.writeInt(level + 1);
            o.writeInt(50 * (level + 1));
            o.writeInt(100 * (level + 1));
            out.add(r);
            out.add(fields(role, "exp", "slver"));
            return true;
        }
        case 1549: // 6/13 学习战斗技能: int 银两, short n, (skil, int 需心法等级, int 需经验, int 需银两)
            o.writeInt(num(role, "slver"));
            o.writeShort(SKILLS.length);
            for (Object[] def : SKILLS) {
                Map<String, Object> s = ownSkill(role, (Integer) def[0]);
                Map<String, Object> shown = s != null ? s : skill(def, 0);
                server.writeRecord(o, "skil", shown);
                needs(o, num(shown, "grade"));
            }
            out.add(r);
            return true;
        case 1550: { // 6/14 学习或升级战斗技能: int id; int 银两, 下一级的需要; 6/-1 the skill
            int id = p.in.readInt();
            Object[] def = null;
            for (Object[] d : SKILLS) {
                if (d[0].equals(id)) {
                    def = d;
                }
            }
            Map<String, Object> s = ownSkill(role, id);
            int grade = s == null ? 0 : num(s, "grade");
            if (def == null || num(role, "slver") < 100 * (grade + 1) || num(role, "exp") < 20 * grade) {
                out.add(StandInServer.alert(p, def == null ? "没有这个技能" : "银两或经验不足"));
                return true;
            }
            role.put("slver", num(role, "slver") - 100 * (grade + 1));
            put(role, "exp", (long) (num(role, "exp") - 20 * grade));
            if (s == null) {
                StandInServer.list(role, "skills").add(s = skill(def, 0));
            }
            s.put("grade", grade + 1);
            o.writeInt(num(role, "slver"));
            needs(o, grade + 1);
            out.add(r);
            out.add(fields(role, "exp", "slver"));
            StandInServer.Pkt known = new StandInServer.Pkt(6, -1, 0, 0); // 技能数据: 技能 lists the new level
            server.writeRecords(known.out, "skil", java.util.Collections.singletonList(s));
            out.add(known);
            return true;
        }
        case 517: { // 2/5 升级: 经验满了升一级 (新手指引开着时是它的最后一步, 不要经验, 并结束指引), 得5点潜能; 回复提示
            boolean guide = Integer.valueOf(0).equals(role.get("guide"));
            if (!guide && num(role, "exp") < num(role, "mxexp")) {
                o.writeUTF("经验不足, 还不能升级");
                out.add(r);
                return true;
            }
            put(role, "exp", (long) Math.max(0, num(role, "exp") - num(role, "mxexp")));
            put(role, "grade", num(role, "grade") + 1);
            put(role, "mxexp", (long) (100 * num(role, "grade")));
            put(role, "qiane", num(role, "qiane") + 5);
            put(role, "maxhp", num(role, "maxhp") + 20);
            put(role, "maxmp", num(role, "maxmp") + 10);
            put(role, "hp", num(role, "maxhp"));
            put(role, "mp", num(role, "maxmp"));
            o.writeUTF("恭喜升到" + num(role, "grade") + "级!");
            out.add(fields(role, "grade", "exp", "mxexp", "qiane", "hp", "maxhp", "mp", "maxmp"));
            out.add(r);
            if (guide) {
                role.put("guide", 1);
                out.add(GuideService.state(role)); // the guide's button goes
            }
            return true;
        }
        case 518: { // 2/6 分配潜能: byte n, (属性, short 点数)
            int n = p.in.readByte();
            Map<String, Integer> add = new LinkedHashMap<String, Integer>();
            int sum = 0;
            for (int i = 0; i < n; i++) {
                String stat = p.in.readUTF();
                int v = p.in.readShort();
                if (!java.util.Arrays.asList(STATS).contains(stat) || v <= 0) {
                    out.add(StandInServer.alert(p, "不能给 " + stat + " 加点"));
                    return true;
                }
                add.put(stat, v);
                sum += v;
            }
            if (sum > num(role, "qiane")) {
                out.add(StandInServer.alert(p, "潜能不足"));
                return true;
            }
            put(role, "qiane", num(role, "qiane") - sum);
            for (Map.Entry<String, Integer> e : add.entrySet()) {
                put(role, e.getKey(), num(role, e.getKey()) + e.getValue());
            }
            List<String> changed = new ArrayList<String>(add.keySet());
            changed.add("qiane");
            out.add(fields(role, changed.toArray(new String[0])));
            out.add(r);
            return true;
        }
        case 523: { // 2/11 查看玩家: 名字, int 角色号; 装备, 名字, short 等级, 门派, int 号, 5个字符串
            p.in.readUTF();
            Map<String, Object> other = server.roleById(p.in.readInt());
            if (other == null) {
                out.add(StandInServer.alert(p, "这个玩家不在线"));
                return true;
            }
            List<Map<String, Object>> worn = StandInServer.list(other, "equips");
            o.writeShort(worn.size());
            for (Map<String, Object> e : worn) {
                o.writeUTF(slot(String.valueOf(e.get("type"))));
                o.writeInt(num(e, "id"));
                o.writeUTF(String.valueOf(e.containsKey("icon") ? e.get("icon") : ""));
                o.writeUTF(String.valueOf(e.get("name")));
                o.writeUTF("");
            }
            o.writeUTF(String.valueOf(other.get("name")));
            o.writeShort(num(other, "grade"));
            o.writeUTF(String.valueOf(other.get("job")));
            o.writeInt(num(other, "id"));
            for (int i = 0; i < 5; i++) {
                o.writeUTF("");
            }
            out.add(r);
            return true;
        }
        case 1027: { // 4/3 查看的装备: int id, 类型; equp
            int id = p.in.readInt();
            for (Map<String, Object> other : server.allRoles()) {
                for (Map<String, Object> e : StandInServer.list(other, "equips")) {
                    if (num(e, "id") == id && other != role) {
                        server.writeRecord(o, "equp", e);
                        out.add(r);
                        return true;
                    }
                }
            }
            return false;
        }
        case 524: { // 2/12 遗忘生活技能: tag
            Map<String, Object> t = tagged(role, p.in.readUTF());
            if (t == null) {
                out.add(StandInServer.alert(p, "没有这个生活技能"));
                return true;
            }
            StandInServer.list(role, "tagged").remove(t);
            out.add(r);
            return true;
        }
        case 525: { // 2/13 声望: short n, (名称, int 值)
            @SuppressWarnings("unchecked")
            Map<String, Integer> fame = (Map<String, Integer>) role.get("fame");
            o.writeShort(fame.size());
            for (Map.Entry<String, Integer> e : fame.entrySet()) {
                o.writeUTF(e.getKey());
                o.writeInt(e.getValue());
            }
            out.add(r);
            return true;
        }
        case 528: { // 2/16 称号: short 起始; short 总数, short 每页, short n, (int id, 名称, byte 使用中, 说明)
            int from = Math.max(p.in.readShort(), 0);
            List<Object[]> titles = titles(role);
            int perPage = 5;
            o.writeShort(titles.size());
            o.writeShort(perPage);
            List<Object[]> shown = titles.subList(Math.min(from, titles.size()), Math.min(from + perPage, titles.size()));
            o.writeShort(shown.size());
            for (Object[] t : shown) {
                o.writeInt((Integer) t[0]);
                o.writeUTF((String) t[1]);
                o.writeByte((Integer) t[2]);
                o.writeUTF((String) t[3]);
            }
            out.add(r);
            return true;
        }
        case 529: { // 2/17 使用 (1) 或取消 (0) 称号: int id, byte; 只有一个在用
            int id = p.in.readInt();
            int use = p.in.readByte();
            for (Object[] t : titles(role)) {
                t[2] = t[0].equals(id) ? use : (use == 1 ? 0 : t[2]);
            }
            out.add(r);
            return true;
        }
        case 530: { // 2/18 效果: short n, (int id, 名称, 状态, 说明)
            List<Object[]> effects = effects(role);
            o.writeShort(effects.size());
            for (Object[] e : effects) {
                o.writeInt((Integer) e[0]);
                o.writeUTF((String) e[1]);
                o.writeUTF((String) e[2]);
                o.writeUTF((String) e[3]);
            }
            out.add(r);
            return true;
        }
        case 531: { // 2/19 取消效果: int id
            int id = p.in.readInt();
            for (Object[] e : effects(role)) {
                if (e[0].equals(id)) {
                    effects(role).remove(e);
                    out.add(r);
                    return true;
                }
            }
            out.add(StandInServer.alert(p, "没有这个效果"));
            return true;
        }
        case 533: // 2/21 设置: byte 组队请求, byte 帮派请求, byte 查看装备, boolean
            settings(role).put("team", String.valueOf(p.in.readByte()));
            settings(role).put("guild", String.valueOf(p.in.readByte()));
            settings(role).put("equip", String.valueOf(p.in.readByte()));
            out.add(r);
            return true;
        case 537: { // 2/25 保存一项设置: 名称, 值, boolean; 回复名称和值
            String key = p.in.readUTF();
            String value = p.in.readUTF();
            settings(role).put(key, value);
            o.writeUTF(key);
            o.writeUTF(value);
            out.add(r);
            return true;
        }
        case 534: { // 2/22 快捷键: short n, (int 键, int 技能)
            Map<String, Integer> keys = new LinkedHashMap<String, Integer>();
            for (int i = p.in.readShort(); i > 0; i--) {
                keys.put(String.valueOf(p.in.readInt()), p.in.readInt());
            }
            role.put("hotkeys", keys);
            out.add(r);
            return true;
        }
        default:
            return false;
        }
    }

    // ---- 角色的数据 ----

    private static int num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /** sets a field where the role has none yet (newRole) or changes it, keeping exp and mxexp long */
    private static void put(Map<String, Object> role, String key, Object v) {
        if ("exp".equals(key) || "mxexp".equals(key)) {
            v = ((Number) v).longValue();
        }
        role.put(key, v);
    }

    /** 2/-2: the role's fields, each as the role table types it */
    private StandInServer.Pkt fields(Map<String, Object> role, String... keys) throws IOException {
        StandInServer.Pkt c = new StandInServer.Pkt(2, -2, 0, 0);
        c.out.writeShort(keys.length);
        for (String k : keys) {
            c.out.writeUTF(k);
            server.writeField(c.out, "role", k, role.get(k));
        }
        return c;
    }

    private StandInServer.Pkt experience(Map<String, Object> role, int gain) throws IOException {
        put(role, "exp", (long) (num(role, "exp") + gain));
        return fields(role, "exp");
    }

    private static Map<String, Object> skill(Object[] def, int grade) {
        Map<String, Object> s = new HashMap<String, Object>();
        s.put("id", def[0]);
        s.put("name", def[1]);
        s.put("grade", grade);
        s.put("type", "fq");
        s.put("zylx", def[2]);
        s.put("caus", "bdjn".equals(def[2]) ? 0 : 1);
        s.put("useob", "wuli".equals(def[2]) ? "enemy" : "huic".equals(def[2]) ? "own" : "");
        s.put("bound", 1); // 目标数; 手机上的战斗 (BattleManager) 的伤害是 value
        s.put("value", 40);
        s.put("mpuse", def[3]);
        s.put("desc", def[4]);
        return s;
    }

    /** a skill of the role, in a group or not */
    static Map<String, Object> ownSkill(Map<String, Object> role, int id) {
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(StandInServer.list(role, "skills"));
        for (Map<String, Object> g : StandInServer.list(role, "groups")) {
            all.addAll(StandInServer.list(g, "skills"));
        }
        for (Map<String, Object> s : all) {
            if (num(s, "id") == id) {
                return s;
            }
        }
        return null;
    }

    /** what the next level of a combat skill needs: 心法 level, experience, silver */
    private static void needs(DataOutputStream o, int grade) throws IOException {
        o.writeInt(grade + 1);
        o.writeInt(20 * grade);
        o.writeInt(100 * (grade + 1));
    }

    private static Map<String, Object> life(Map<String, Object> role, String tag, int grade) {
        Map<String, Object> t = new HashMap<String, Object>();
        t.put("tag", tag);
        for (String[] l : LIFE) {
            if (l[0].equals(tag)) {
                t.put("name", l[1]);
            }
        }
        t.put("sld", 0);
        t.put("desc", t.get("name") + ": 每级提高熟练度上限");
        grade(t, grade);
        return t;
    }

    private static void grade(Map<String, Object> t, int grade) {
        t.put("grade", grade);
        t.put("slver", LEVELS[grade]);
        t.put("exp", 10 * grade);
        t.put("msld", 100 * grade);
    }

    private static Map<String, Object> tagged(Map<String, Object> role, String tag) {
        for (Map<String, Object> t : StandInServer.list(role, "tagged")) {
            if (tag.equals(t.get("tag"))) {
                return t;
            }
        }
        return null;
    }

    /** 熟练度 +10 up to the level's most: byte 1, int 熟练度 (or byte 0 without the skill) */
    private static void practise(DataOutputStream o, Map<String, Object> t) throws IOException {
        if (t == null) {
            o.writeByte(0);
            return;
        }
        t.put("sld", Math.min(num(t, "sld") + 10, num(t, "msld")));
        o.writeByte(1);
        o.writeInt(num(t, "sld"));
    }

    @SuppressWarnings("unchecked")
    private static int have(Map<String, Object> role, String thing) {
        Integer n = ((Map<String, Integer>) role.get("stuff")).get(thing);
        return n == null ? 0 : n;
    }

    @SuppressWarnings("unchecked")
    private static void gain(Map<String, Object> role, String thing, int n) {
        ((Map<String, Integer>) role.get("stuff")).put(thing, have(role, thing) + n);
    }

    private static Object[] recipe(int id) {
        for (Object[] f : RECIPES) {
            if (f[0].equals(id)) {
                return f;
            }
        }
        return null;
    }

    /** a recipe's material: 名称, 图标, byte 拥有, byte 0, short 每件用量 */
    private static void component(DataOutputStream o, Map<String, Object> role, Object[] f) throws IOException {
        o.writeUTF((String) f[4]);
        o.writeUTF("");
        o.writeByte(Math.min(have(role, (String) f[4]), 127));
        o.writeByte(0);
        o.writeShort((Integer) f[5]);
    }

    private static String slot(String type) {
        return type.length() == 0 ? "hand" : type;
    }

    @SuppressWarnings("unchecked")
    private static List<Object[]> titles(Map<String, Object> role) {
        return (List<Object[]>) role.get("titles");
    }

    @SuppressWarnings("unchecked")
    private static List<Object[]> effects(Map<String, Object> role) {
        return (List<Object[]>) role.get("effects");
    }

    /** a setting the role saved (2/21, 2/25), else its default */
    private static String setting(Map<String, Object> role, String key, String otherwise) {
        return settings(role).containsKey(key) ? settings(role).get(key) : otherwise;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> settings(Map<String, Object> role) {
        if (!(role.get("settings") instanceof Map)) {
            role.put("settings", new HashMap<String, String>());
        }
        return (Map<String, String>) role.get("settings");
    }
}
