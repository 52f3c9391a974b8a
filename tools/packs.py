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
    "cskl": [("gjwg", {"name": "攻击"}),
             # 各门派的心法 (技能组, 2/-4 的 skill groups; 6/10, 6/11)
             ("wjxf", {"name": "武极心法"}),
             ("tyxf", {"name": "天音心法"}),
             ("snxf", {"name": "圣女心法"}),
             ("ymxf", {"name": "妖魔心法"})],
    "cpop": [("equp", {"name": "装备"}), ("prop", {"name": "道具"})],
}

MESSAGES = {
    "CANCEL": "取消", "VALIDATE": "确定",
    "about_msg": "仙侠传说 版本{0}", "about_msg_ct": "仙侠传说 版本{0}<br/>中国电信",
    "help_msg": "方向键移动, 确定键选择, 右软键返回。",
    "input_mes": "请输入{0}", "ucwebreg_mes": "注册成功, 您的帐号是{0}",
    "passworld_mes": "密码修改成功", "wjmm_mes_uc": "请到官方网站找回密码",
}

# 技能 (SkillPanel, jobs 20): 快捷键的提示, 心法的说明 (UiManager.getString(心法名))
MESSAGES.update({
    "shortkey_msg0": "被动技能不能设为快捷键",
    "shortkey_msg1": "此类技能不能设为快捷键",
    "shortkey_msg2": "此快捷键还没有设置技能",
    "shortkey_msg3": "此技能现在不能使用",
    "wjxf": "武极门派的根本心法, 提升力量与攻击",
    "tyxf": "天音门派的根本心法, 提升灵力与法术",
    "snxf": "圣女门派的根本心法, 提升治疗与防御",
    "ymxf": "妖魔门派的根本心法, 提升身法与暴击",
})

# 生活技能 (6/2 列表, 6/3 学习与升级): 标签, 名称, 等级, 等级说明, 经验, 熟练度, 最大熟练度, 说明
MDATA.append(("pskil.cxml", layout("pskil.cxml", [("tag", "string", "标签"), ("name", "string", "名称"),
                                                  ("grade", "byte", "等级"), ("slver", "string", "等级说明"),
                                                  ("exp", "int", "经验"), ("sld", "int", "熟练度"),
                                                  ("msld", "int", "最大熟练度"), ("desc", "string", "说明")])))

SETTINGS = {"netset": "httpd", "fluxset": "high"}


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
    for t, rows in TABLES.items():
        files[t + ".cxml"] = cxml(t + ".cxml", TEXT_COLUMNS, rows)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
