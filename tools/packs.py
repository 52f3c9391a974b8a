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
    "cskl": [("gjwg", {"name": "攻击"})],
    "cpop": [("equp", {"name": "装备"}), ("prop", {"name": "道具"})],
}

MESSAGES = {
    "CANCEL": "取消", "VALIDATE": "确定",
    "about_msg": "仙侠传说 版本{0}", "about_msg_ct": "仙侠传说 版本{0}<br/>中国电信",
    "help_msg": "方向键移动, 确定键选择, 右软键返回。",
    "input_mes": "请输入{0}", "ucwebreg_mes": "注册成功, 您的帐号是{0}",
    "passworld_mes": "密码修改成功", "wjmm_mes_uc": "请到官方网站找回密码",
}

SETTINGS = {"netset": "httpd", "fluxset": "high"}


# --- chat, mail and auction ---
# a mail (MailController 2819, MailMessage): sender, time, text, silver sent and asked, attachments (itmz)
MDATA.append(("mail.cxml", cxml("mail.cxml", ["type", "name", "parm"], [
    ("id", {"type": "int", "name": "编号"}), ("from", {"type": "string", "name": "发件人"}),
    ("time", {"type": "string", "name": "时间"}), ("desc", {"type": "string", "name": "内容"}),
    ("fslver", {"type": "int", "name": "付银"}), ("sslver", {"type": "int", "name": "收银"}),
    ("pack", {"type": "grup", "name": "附件", "parm": "itmz"})])))
# a group of records (RecordGroupLoader): short n, then n records of the table its parm names
MDATA.append(("grup.cxml", layout("grup.cxml", [("num", "short", "数量")])))
# a bag slot (BagEntry): the item's record is in the table its category names
MDATA.append(("itmz.cxml", layout("itmz.cxml", [("index", "short", "位置"), ("cate", "string", "类别"),
                                                ("item", "cate", "物品"), ("num", "short", "数量")])))
# an auction lot (AuctionController 2562, 2564)
MDATA.append(("pmmd.cxml", layout("pmmd.cxml", [("id", "int", "编号"), ("itid", "int", "物品"), ("type", "string", "类别"),
                                                ("itna", "string", "名称"), ("itnu", "short", "数量"),
                                                ("jpjg", "int", "竞拍价"), ("ykjg", "int", "一口价")])))
UI += [(n + ".cpng", cpng(n + ".cpng", 16, 16)) for n in ("ui_m_uread", "ui_m_read")]
# chat channels (ChatPanel: buildTagLabel, chtag, cltag)
TABLES["cglb"] += [("chall", {"name": "全部"}), ("map", {"name": "地图"}), ("world", {"name": "世界"}),
                   ("factn", {"name": "帮派"}), ("group", {"name": "队伍"}), ("prvte", {"name": "私聊"}),
                   ("systm", {"name": "系统"}), ("top", {"name": "喇叭"}), ("cast", {"name": "公告"}),
                   ("ctask", {"name": "任务"})]
MESSAGES.update({
    "chat_send_msg": "发送内容不能为空", "chat_send_msg0": "请输入私聊对象", "chat_detect_msg": "输入的内容太长了",
    "mail_send_mes0": "收信人和内容不能为空", "mail_send_mes1": "这只宠物已经放进附件了",
    "auction_mes0": "请先放入要拍卖的物品", "auction_mes1": "起拍价要大于0", "auction_mes2": "起拍价不能高于一口价",
    "auction_mes3": "竞拍价要高于当前价", "auction_mes8": "这件物品没有一口价",
})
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
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
