#!/usr/bin/env python3
"""Writes the resource files the start and the account jobs load into src/main/resources:
packs (.pack), tables (.cxml), property sets (.bprp) and images (.cpng), in the layout
ResourceCache / PackModel / ResourceTable / PropertySet / CompressedPngModel read.
Add entries to the tables below and run it again: python3 tools/packs.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def utf(s):
    b = s.encode("utf-8")  # Java modified UTF-8 is the same for these texts
    return struct.pack(">H", len(b)) + b


def framed(magic, end, name, body):
    """int magic, int length, UTF name, byte kind, byte format, byte loadMode, body, int end"""
    head = utf(name) + bytes([0, 0, 0])
    length = 4 + 4 + len(head) + len(body) + 4
    return magic + struct.pack(">i", length) + head + body + end


def png(w, h, rgba=(128, 128, 128, 255)):
    """a blank PNG of one colour"""
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    rows = b"".join(b"\0" + bytes(rgba) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def cpng(name, w, h):
    data = png(w, h)
    return framed(b"CPNG", b"CEND", name, struct.pack(">i", len(data)) + data)


def cxml(name, columns, rows):
    """rows: list of (row name, {column: value}); tags 0x1000+row, 0x2000+column, end 3"""
    body = bytes([len(rows)]) + b"".join(utf(r) for r, _ in rows)
    body += bytes([len(columns)]) + b"".join(utf(c) for c in columns)
    for i, (_, cells) in enumerate(rows):
        body += struct.pack(">hb", 0x1000 + i, len(cells))
        for c, v in cells.items():
            body += struct.pack(">h", 0x2000 + columns.index(c)) + utf(v)
    body += struct.pack(">h", 3)
    return framed(b"CXML", b"CEND", name, body)


def bprp(name, values):
    """int n, n x (UTF key, byte 0 string / 1 int, UTF value)"""
    body = struct.pack(">i", len(values))
    for k, v in values.items():
        body += utf(k) + bytes([1 if isinstance(v, int) else 0]) + utf(str(v))
    return framed(b"SPRP", b"SEND", name, body)


def pack(name, files):
    """int total, short n, n x (UTF path, int cumulative end), then the files"""
    index, blobs, end = b"", b"", 0
    for path, data in files:
        end += len(data)
        index += utf(path) + struct.pack(">i", end)
        blobs += data
    return framed(b"PACK", b"PEND", name, struct.pack(">ih", end, len(files)) + index + blobs)


# record layouts (GameObject.readFields): row = field, column type = byte/ubyte/short/int/long/string
def layout(name, fields):
    return cxml(name, ["type", "name"], [(f, {"type": t, "name": n}) for f, t, n in fields])


MDATA = [
    # server list (AccountController 261, GameCommandHandler go rllt): id, name, load, game server address
    ("area.cxml", layout("area.cxml", [("id", "int", "编号"), ("name", "string", "名称"),
                                       ("rnum", "byte", "人数"), ("adss", "string", "地址")])),
]

# NPCs, quests and their groups (jobs 14, 15): rows field, type[, parm: the table of a group's records]
def layout2(name, fields):
    return cxml(name, ["type", "parm"], [(f[0], dict(zip(("type", "parm"), f[1:]))) for f in fields])


PLACE = [("mapid", "int"), ("mname", "string"), ("npcid", "int"), ("nname", "string"), ("npcx", "short"),
         ("npcy", "short")]
MDATA += [
    # Npc(reader, "npc"): then its menu (Npc.loadMenu); chan left|right, icon ques|sigh|"", idis 1 not in the list
    ("npc.cxml", layout2("npc.cxml", [("id", "int"), ("name", "string"), ("anmt", "string"), ("mapx", "short"),
                                      ("mapy", "short"), ("chan", "string"), ("icon", "string"), ("idis", "byte")])),
    # a quest's goals (Quest.updateFnum by type and id), where they are, where to take and hand it in, rewards
    ("dsts.cxml", layout2("dsts.cxml", [("type", "string"), ("id", "int"), ("name", "string"), ("fnum", "int"),
                                        ("num", "int")])),
    ("tkpt.cxml", layout2("tkpt.cxml", [("name", "string"), ("cmpid", "int"), ("cmpx", "short"), ("cmpy", "short")])),
    ("fpos.cxml", layout2("fpos.cxml", PLACE)),
    ("jpos.cxml", layout2("jpos.cxml", PLACE)),
    ("awds.cxml", layout2("awds.cxml", [("name", "string"), ("num", "int")])),
    ("awdc.cxml", layout2("awdc.cxml", [("name", "string"), ("num", "int")])),
    # TODO(npc-quest): task and grup belong to map-roles' tables; these stand until its branch is merged
    ("grup.cxml", layout2("grup.cxml", [("gid", "int")])),
    ("task.cxml", layout2("task.cxml", [("id", "int"), ("name", "string"), ("state", "string"), ("grade", "string"),
                                        ("desc", "string"), ("beac", "byte"), ("dsts", "grup", "dsts"),
                                        ("tkpt", "grup", "tkpt"), ("fpos", "grup", "fpos"), ("jpos", "grup", "jpos"),
                                        ("awds", "grup", "awds"), ("awdc", "grup", "awdc")])),
]

UI = [(n + ".cpng", cpng(n + ".cpng", 8, 8)) for n in
      ("ui_s_00", "ui_s_01", "ui_s_npc", "ui_s_p0", "ui_s_p1", "ui_s_p00", "ui_s_p10")]
UI.append(("shdw.cpng", cpng("shdw.cpng", 24, 12)))

FACES = [("face%02d.cpng" % i, cpng("face%02d.cpng" % i, 16, 16)) for i in range(23)]

TEXT_COLUMNS = ["name", "value", "anmt", "contype", "fullpos"]
TABLES = {
    "cglb": [("yes", {"name": "是"}), ("no", {"name": "否"})],
    "ceqp": [(slot, {"name": text, "value": "ieq_" + slot, "fullpos": slot}) for slot, text in
             (("head", "头部"), ("bosom", "身体"), ("feet", "脚"), ("hand", "武器"), ("wrist", "护腕"),
              ("belt", "腰带"), ("waist", "腰饰"), ("finger", "戒指"), ("neck", "项链"), ("fabao", "法宝"))],
    # network (contype: NetClient 0 http, 1 http through the cmwap gateway, 2 socket) and traffic settings
    "cmbl": [("httpd", {"name": "cmnet", "contype": "0"}), ("httpa", {"name": "cmwap", "contype": "1"}),
             ("scket", {"name": "socket", "contype": "2"}),
             ("high", {"name": "高"}), ("low", {"name": "低"})],
    "cskl": [("gjwg", {"name": "攻击"})],
    "cpop": [("equp", {"name": "装备"}), ("prop", {"name": "道具"})],
}

# quest states (TaskBridge: the quest list's right column)
TABLES["cglb"] += [("can", {"name": "可接"}),
                   ("acc", {"name": "进行中"}),
                   ("fin", {"name": "已完成"})]

MESSAGES = {
    "CANCEL": "取消", "VALIDATE": "确定",
    "about_msg": "仙侠传说 版本{0}", "about_msg_ct": "仙侠传说 版本{0}<br/>中国电信",
    "help_msg": "方向键移动, 确定键选择, 右软键返回。",
    "input_mes": "请输入{0}", "ucwebreg_mes": "注册成功, 您的帐号是{0}",
    "passworld_mes": "密码修改成功", "wjmm_mes_uc": "请到官方网站找回密码",
}

SETTINGS = {"netset": "httpd", "fluxset": "high"}

# --- the map (job 12) ---

def anmt(name, parts, w, h, actions=8):
    """Animation: short origin x, y, width, height; parts (<part>.cpng); one frame with every part at the origin's
    top left; each action one direction of one step (frame 0)"""
    body = struct.pack(">hhhh", w // 2, h, w, h) + bytes([len(parts)]) + b"".join(utf(p) for p in parts)
    body += bytes([1, len(parts)]) + b"".join(struct.pack(">Bhh", i, -(w // 2), -h) for i in range(len(parts)))
    body += bytes([actions]) + bytes([1, 1, 0]) * actions
    return framed(b"ANMT", b"AEND", name, body)


def cpng_colour(name, w, h, rgba):
    data = png(w, h, rgba)
    return framed(b"CPNG", b"CEND", name, struct.pack(">i", len(data)) + data)


# map record (Game(DataInputStream)): id, name, version (settings mapv_<name>), type flags, mini-map image
MDATA.append(("map.cxml", layout("map.cxml", [("id", "int", "编号"), ("name", "string", "名称"), ("mapv", "int", "版本"),
                                              ("mpty", "byte", "类型"), ("mnmp", "string", "小地图")])))

# loose files in the jar: status bars and the go icon of the map screen, the tap marker, the loading screen's figure
MAP_FILES = {
    "ui_hp.cpng": cpng_colour("ui_hp.cpng", 64, 4, (220, 40, 40, 255)),
    "ui_mp.cpng": cpng_colour("ui_mp.cpng", 64, 4, (40, 80, 220, 255)),
    "ui_exp.cpng": cpng_colour("ui_exp.cpng", 64, 4, (220, 200, 40, 255)),
    "ui_go.cpng": cpng("ui_go.cpng", 16, 16),
    "ui_mark.cpng": cpng_colour("ui_mark.cpng", 8, 8, (255, 255, 0, 255)),
    "shou.anmt": anmt("shou.anmt", ["ui_mark"], 8, 8, 1),
}


# --- battle (BattleController, BattleScene, BattleManager) ---
def patn(name):
    """a bitmap font without glyphs: drawn with the phone's font"""
    return framed(b"PATN", b"PEND", name, struct.pack(">h", 0))


# battle units (BattleController 2298/2303/2316): role, pet, monster; the fighting values BattleManager reads
FIGHT = [("hp", "int", "气血"), ("maxhp", "int", "气血上限"), ("mp", "int", "法力"), ("maxmp", "int", "法力上限"),
         ("grade", "short", "等级"), ("sd", "int", "速度"), ("mz", "int", "命中"), ("sb", "int", "闪避"),
         ("wlgj", "int", "物理攻击"), ("wlfy", "int", "物理防御"), ("fsgj", "int", "法术攻击"),
         ("fsfy", "int", "法术防御"), ("wlbj", "int", "暴击"), ("bjsh", "int", "暴击伤害"), ("strth", "int", "力量"),
         ("sprit", "int", "灵力")]
BATTLE_MDATA = [
    ("brle.cxml", layout("brle.cxml", [("id", "int", "编号"), ("name", "string", "名称"), ("job", "string", "职业"),
                                       ("sex", "string", "性别"), ("head", "string", "头像")] + FIGHT)),
    ("bpet.cxml", layout("bpet.cxml", [("id", "int", "编号"), ("name", "string", "名称"), ("anmt", "string", "动画"),
                                       ("zc", "int", "忠诚")] + FIGHT)),
    ("mnst.cxml", layout("mnst.cxml", [("id", "int", "编号"), ("name", "string", "名称"), ("anmt", "string", "动画"),
                                       ("cbz", "byte", "可捕捉"), ("cgrad", "short", "捕捉等级")] + FIGHT)),
    # skill effects (ItemInfo.getEffects, BattleManager): kind, when, on whom, chance, value, how it adds, rounds
    ("efct.cxml", layout("efct.cxml", [("name", "string", "名称"), ("type", "string", "类型"), ("event", "string", "时机"),
                                       ("aim", "string", "对象"), ("rand", "int", "几率"), ("value", "int", "数值"),
                                       ("addt", "string", "方式"), ("cd", "int", "回合"), ("icon", "string", "图标")])),
]
MDATA += BATTLE_MDATA

# blank battle art: background, ready mark, cursor, fonts, effects; units' bodies have the actions 0..9
BATTLE_FILES = [("ba_bj_s.cpng", cpng("ba_bj_s.cpng", 176, 208)), ("ba_ok.cpng", cpng("ba_ok.cpng", 16, 8)),
                ("ba_unit.cpng", cpng("ba_unit.cpng", 24, 40)), ("ba_fx.cpng", cpng("ba_fx.cpng", 8, 8)),
                ("mt_gw_00.anmt", anmt("mt_gw_00.anmt", ["ba_unit"], 24, 40, 10))]
BATTLE_FILES += [(n + ".patn", patn(n + ".patn")) for n in ("ba_hh", "ba_sj", "ri_lel")]
BATTLE_FILES += [(n + ".anmt", anmt(n + ".anmt", ["ba_fx"], 8, 8)) for n in
                 ("hand", "ba_catch", "ba_call", "ba_wmz", "ba_gj1", "ba_gj2", "ba_eff")]
# NPCs (job 14): the body of an NPC not placed by the map file (Actor.getNpcAnimationModel), the marks over its head
# (Npc.loadDescriptor: icon ques, sigh); the bodies the map files place use npc_body too (tools/maps.py)
NPC_FILES = {
    "npc_body.cpng": cpng_colour("npc_body.cpng", 16, 24, (230, 180, 60, 255)),
    "npc_ques.cpng": cpng_colour("npc_ques.cpng", 8, 8, (255, 240, 0, 255)),
    "npc_sigh.cpng": cpng_colour("npc_sigh.cpng", 8, 8, (200, 200, 200, 255)),
    "npc_de.anmt": anmt("npc_de.anmt", ["npc_body"], 16, 24),
    "question.anmt": anmt("question.anmt", ["npc_ques"], 8, 8),
    "sigh.anmt": anmt("sigh.anmt", ["npc_sigh"], 8, 8),
}
MAP_FILES.update(NPC_FILES)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        "mdata.pack": pack("mdata.pack", MDATA),
        "ui.pack": pack("ui.pack", UI),
        "face.pack": pack("face.pack", FACES),
        "mesg.bprp": bprp("mesg.bprp", MESSAGES),
        "settings.bprp": bprp("settings.bprp", SETTINGS),
        "feijoy.cpng": cpng("feijoy.cpng", 64, 32),
    }
    files.update(MAP_FILES)
    for t, rows in TABLES.items():
        files[t + ".cxml"] = cxml(t + ".cxml", TEXT_COLUMNS, rows)
    files.update(BATTLE_FILES)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
