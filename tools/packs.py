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


def cpng(name, w, h, rgba=(128, 128, 128, 255)):
    """a blank image of one colour"""
    data = png(w, h, rgba)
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

# NPCs: Npc(reader, "npc"), then its menu (Npc.loadMenu); chan left|right, icon ques|sigh|"", idis 1 not in
# the map's NPC list
MDATA.append(("npc.cxml", layout("npc.cxml", [("id", "int", "编号"), ("name", "string", "名称"), ("anmt", "string", "形象"),
                                              ("mapx", "short", "x"), ("mapy", "short", "y"), ("chan", "string", "朝向"),
                                              ("icon", "string", "头顶"), ("idis", "byte", "不列出")])))

# record layouts with a parm column: (field, type, name, parm); a "grup" field holds a list, parm naming its
# record table or its column types ("string,int"), RecordGroupLoader
def grouped(name, fields):
    rows = [(f[0], dict({"type": f[1], "name": f[2]}, **({"parm": f[3]} if len(f) > 3 else {}))) for f in fields]
    return cxml(name, ["type", "name", "parm"], rows)


# characters: role list rows (srle), the own role (role, GameCommandHandler 508) and what 508 reads
LOOKS = [("job", "string", "门派"), ("sex", "string", "性别"), ("head", "string", "头像"), ("clot", "string", "服色"),
         ("wea", "string", "武器"), ("shin", "string", "武器光"), ("fbxx", "string", "法宝")]
ATTRS = ([("grade", "short", "等级"), ("qiane", "short", "潜能"), ("exp", "long", "经验"), ("mxexp", "long", "升级经验")]
         + [(f, "int", n) for f, n in (("hp", "生命"), ("maxhp", "生命上限"), ("mp", "法力"), ("maxmp", "法力上限"))]
         + [(f, "short", n) for f, n in (("strth", "力量"), ("sprit", "灵力"), ("habit", "体质"), ("endur", "耐力"),
                                          ("agil", "敏捷"))]
         + [(f, "int", n) for f, n in (("wlgj", "物攻"), ("fsgj", "法攻"), ("wlfy", "物防"), ("fsfy", "法防"))]
         + [(f, "short", n) for f, n in (("wlbj", "物暴"), ("fsbj", "法暴"), ("sd", "速度"), ("mz", "命中"),
                                          ("sb", "闪避"), ("fk", "反击"))])
ITEM = [("id", "int", "编号"), ("name", "string", "名称"), ("icon", "string", "图标"), ("type", "string", "类型"),
        ("tag", "string", "标记"), ("color", "string", "颜色"), ("desc", "string", "说明"), ("price", "int", "价格"),
        ("value", "int", "数值"), ("bind", "byte", "绑定"), ("cntra", "byte", "可交易")]
USE = [("zylx", "string", "作用类型"), ("kyx", "string", "可用于"), ("caus", "byte", "可使用"), ("cnuse", "byte", "使用")]
PLACE = [("mapid", "int", "地图"), ("mname", "string", "地图名"), ("npcid", "int", "NPC"), ("nname", "string", "NPC名"),
         ("npcx", "short", "x"), ("npcy", "short", "y")]
ROLE_TABLES = [
    ("srle.cxml", layout("srle.cxml", [("id", "int", "编号"), ("name", "string", "名称")] + LOOKS
                         + [("grade", "short", "等级")])),
    ("role.cxml", layout("role.cxml", [("id", "int", "编号"), ("name", "string", "名称")] + LOOKS + ATTRS
                         + [("flyf", "string", "飞行"), ("usetl", "string", "称号"), ("stanm", "string", "摊位名"),
                            ("rednm", "byte", "红名"),
                            ("slver", "int", "银两"),
                            ("peba", "byte", "宠物栏")])),
    ("skil.cxml", grouped("skil.cxml", ITEM + USE + [("grade", "short", "等级"), ("mpuse", "int", "耗法"),
                                                    ("hluse", "int", "耗活力"), ("lquse", "int", "耗灵气"),
                                                    ("nsklv", "int", "需等级"), ("sld", "int", "熟练度"),
                                                    ("msld", "int", "熟练上限"),
                                                    ("useob", "string", "使用对象"), ("bound", "int", "目标数"),
                                                    ("efcts", "grup", "效果", "efct")])),
    ("pet.cxml", grouped("pet.cxml", [("id", "int", "编号"), ("name", "string", "名称"), ("anmt", "string", "形象"),
                                      ("icon", "string", "图标"), ("race", "string", "种族"), ("batt", "byte", "出战")]
                         + USE + ATTRS + [(f, "short", "资质") for f in ("hpzz", "sdzz", "wgzz", "fgzz", "wfzz", "ffzz")]
                         + [("skils", "grup", "技能", "skil")]
                         + [("life", "int", "寿命"),
                            ("cary", "short", "携带等级"),
                            ("binds", "int", "绑定技能"),
                            ("zc", "short", "忠诚"),
                            ("zcm", "short", "忠诚上限"),
                            ("yaol", "string", "妖力")])),
    ("equp.cxml", grouped("equp.cxml", ITEM + [("sex", "string", "性别"), ("job", "string", "门派"),
                                               ("wearcur", "int", "耐久"), ("wearmax", "int", "耐久上限"),
                                               ("suid", "int", "套装"), ("lsxn", "byte", "灵性"), ("hsxm", "byte", "魂数"),
                                               ("hsxc", "byte", "魂数上限"), ("god", "byte", "神器"),
                                               ("canm", "byte", "可合成"), ("xhsx", "grup", "续魂", "string,int"),
                                               ("grade", "short", "等级"),
                                               ("cnuse", "byte", "可使用"),
                                               ("cnubt", "byte", "战斗可用"),
                                               ("petr", "byte", "宠物装备"),
                                               ("clesp", "string", "使用脚本"),
                                               ("lsx", "grup", "灵性", "lsx"),
                                               ("hsx", "grup", "魂", "hsx")])),
    ("prop.cxml", grouped("prop.cxml", ITEM + USE + [("numax", "int", "叠加上限"), ("value1", "int", "数值2"),
                                                    ("canm", "byte", "可合成"),
                                                    ("efcts", "grup", "效果", "efct"),
                                                    ("grade", "short", "等级"),
                                                    ("cnubt", "byte", "战斗可用"),
                                                    ("petr", "byte", "宠物装备"),
                                                    ("clesp", "string", "使用脚本")])),
    ("fmla.cxml", layout("fmla.cxml", ITEM
                         + [("nsklv", "int", "需技能等级"),
                            ("vity", "int", "耗活力"),
                            ("cnuse", "byte", "可使用"),
                            ("cnubt", "byte", "战斗可用"),
                            ("petr", "byte", "宠物装备"),
                            ("clesp", "string", "使用脚本")])),
    ("task.cxml", grouped("task.cxml", [("id", "int", "编号"), ("name", "string", "名称"), ("desc", "string", "说明"),
                                        ("state", "string", "状态"), ("beac", "byte", "导标旗"),
                                        ("grade", "string", "等级"),
                                        ("dsts", "grup", "目标", "dsts"), ("tkpt", "grup", "目标位置", "tkpt"),
                                        ("fpos", "grup", "交任务", "fpos"), ("jpos", "grup", "接任务", "jpos"),
                                        ("awds", "grup", "奖励", "awds"), ("awdc", "grup", "可选奖励", "awdc")])),
    ("dsts.cxml", layout("dsts.cxml", [("name", "string", "名称"), ("fnum", "short", "已完成"), ("num", "short", "数量"),
                                       ("type", "string", "类型"),
                                       ("id", "int", "编号")])),
    ("tkpt.cxml", layout("tkpt.cxml", [("name", "string", "名称"), ("cmpid", "int", "地图"), ("cmpx", "short", "x"),
                                       ("cmpy", "short", "y")])),
    ("fpos.cxml", layout("fpos.cxml", PLACE)),
    ("jpos.cxml", layout("jpos.cxml", PLACE)),
    ("awds.cxml", layout("awds.cxml", [("name", "string", "名称"), ("num", "short", "数量")])),
    ("awdc.cxml", layout("awdc.cxml", [("name", "string", "名称"), ("num", "short", "数量")])),
    ("grup.cxml", layout("grup.cxml", [("gid", "int", "序号")])),
]
MDATA += ROLE_TABLES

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

# quest states (TaskBridge: the quest list's right column)
TABLES["cglb"] += [("can", {"name": "可接"}),
                   ("acc", {"name": "进行中"}),
                   ("fin", {"name": "已完成"})]
# characters: the job names shown for a role (Player "job" -> cglb), and the blank role art loaded from
# the jar: rl_<job>_<sex>.anmt with the parts rlt/rly/rlw (Player.loadSlotImages: rlt_<sex>_<head>,
# rly_<job>_<sex>_<clot>, rlw_<job>_<sex>_00), the colour swatches ui_loin_<clot> of the role screen
JOBS = (("wj", "武尊"), ("sn", "散仙"), ("ty", "天音"), ("ym", "幽冥"))
TABLES["cglb"] += [(job, {"name": text}) for job, text in JOBS]
SHADES = {"01": (200, 60, 60, 255), "02": (60, 160, 60, 255), "03": (60, 90, 200, 255)}


def anmt(name, parts, w, h, actions=8, origin=None, blocks=None):
    """Animation.readBody: short origin x, y, width, height; part names (<part>.cpng); one frame of (part, x, y),
    by default every part at the origin's top left, the origin at the bottom's middle; each action one direction of
    one step (frame 0)"""
    origin = origin or (w // 2, h)
    blocks = blocks or [(i, -(w // 2), -h) for i in range(len(parts))]
    body = struct.pack(">hhhh", *origin, w, h) + bytes([len(parts)]) + b"".join(utf(p) for p in parts)
    body += bytes([1, len(blocks)]) + b"".join(struct.pack(">Bhh", *blk) for blk in blocks)
    body += bytes([actions]) + bytes([1, 1, 0]) * actions
    return framed(b"ANMT", b"AEND", name, body)


ROLE_FILES = {}
for _sex in ("m", "f"):
    for _code, _rgba in SHADES.items():  # heads: lighter for f
        _head = tuple(min(255, c + (90 if _sex == "f" else 0)) for c in _rgba[:3]) + (255,)
        ROLE_FILES["rlt_%s_%s.cpng" % (_sex, _code)] = cpng("rlt_%s_%s.cpng" % (_sex, _code), 16, 16, _head)
    for _job, _ in JOBS:
        _n = "rl_%s_%s.anmt" % (_job, _sex)
        ROLE_FILES[_n] = anmt(_n, ["rly", "rlt", "rlw"], 32, 48, 7, (16, 24),
                              [(0, -12, -8), (1, -8, -24), (2, 10, -6)])
        ROLE_FILES["rlw_%s_%s_00.cpng" % (_job, _sex)] = cpng("rlw_%s_%s_00.cpng" % (_job, _sex), 6, 24)
        for _code, _rgba in SHADES.items():
            _n = "rly_%s_%s_%s.cpng" % (_job, _sex, _code)
            ROLE_FILES[_n] = cpng(_n, 24, 32, _rgba)
for _code, _rgba in SHADES.items():
    ROLE_FILES["ui_loin_%s.cpng" % _code] = cpng("ui_loin_%s.cpng" % _code, 16, 16, _rgba)

MESSAGES = {
    "CANCEL": "取消", "VALIDATE": "确定",
    "about_msg": "仙侠传说 版本{0}", "about_msg_ct": "仙侠传说 版本{0}<br/>中国电信",
    "help_msg": "方向键移动, 确定键选择, 右软键返回。",
    "input_mes": "请输入{0}", "ucwebreg_mes": "注册成功, 您的帐号是{0}",
    "passworld_mes": "密码修改成功", "wjmm_mes_uc": "请到官方网站找回密码",
}

# 技能 (SkillPanel): 快捷键的提示, 心法的说明 (UiManager.getString(心法名))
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

# --- chat, mail and auction ---
# a mail (MailController 2819, MailMessage): sender, time, text, silver sent and asked, attachments (itmz)
MDATA.append(("mail.cxml", cxml("mail.cxml", ["type", "name", "parm"], [
    ("id", {"type": "int", "name": "编号"}), ("from", {"type": "string", "name": "发件人"}),
    ("time", {"type": "string", "name": "时间"}), ("desc", {"type": "string", "name": "内容"}),
    ("fslver", {"type": "int", "name": "付银"}), ("sslver", {"type": "int", "name": "收银"}),
    ("pack", {"type": "grup", "name": "附件", "parm": "itmz"})])))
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
# --- the map ---

# map record (Game(DataInputStream)): id, name, version (settings mapv_<name>), type flags, mini-map image
MDATA.append(("map.cxml", layout("map.cxml", [("id", "int", "编号"), ("name", "string", "名称"), ("mapv", "int", "版本"),
                                              ("mpty", "byte", "类型"), ("mnmp", "string", "小地图")])))
# a pet shown beside its role on the map (13/15, SpetTickListener: Ghost.load(reader, "spet"))
MDATA.append(("spet.cxml", layout("spet.cxml", [("id", "int", "编号"), ("name", "string", "名称"), ("anmt", "string", "形象"),
                                                ("grade", "short", "等级")])))

# loose files in the jar: status bars and the go icon of the map screen, the tap marker, the loading screen's figure
MAP_FILES = {
    "ui_hp.cpng": cpng("ui_hp.cpng", 64, 4, (220, 40, 40, 255)),
    "ui_mp.cpng": cpng("ui_mp.cpng", 64, 4, (40, 80, 220, 255)),
    "ui_exp.cpng": cpng("ui_exp.cpng", 64, 4, (220, 200, 40, 255)),
    "ui_go.cpng": cpng("ui_go.cpng", 16, 16),
    "ui_mark.cpng": cpng("ui_mark.cpng", 8, 8, (255, 255, 0, 255)),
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
# the hero's fall (Player.onStepped 8: ef_wing.anmt), the invisible role's mark and the side icon (Player.paintNpc)
BATTLE_FILES += [("ef_wing.anmt", anmt("ef_wing.anmt", ["ba_fx"], 8, 8)), ("ri_dtan.cpng", cpng("ri_dtan.cpng", 16, 16)),
                 ("ba_icon.cpng", cpng("ba_icon.cpng", 16, 16))]
# the battle's item popup (ItemInfo.buildPropText): an item's type (its "type") by name
TABLES["cpop"] += [("yao", {"name": "药品"})]
# NPCs: the body of an NPC not placed by the map file (Actor.getNpcAnimationModel), the marks over its head
# (Npc.loadDescriptor: icon ques, sigh); the bodies the map files place use npc_body too (tools/maps.py)
NPC_FILES = {
    "npc_body.cpng": cpng("npc_body.cpng", 16, 24, (230, 180, 60, 255)),
    "npc_ques.cpng": cpng("npc_ques.cpng", 8, 8, (255, 240, 0, 255)),
    "npc_sigh.cpng": cpng("npc_sigh.cpng", 8, 8, (200, 200, 200, 255)),
    "npc_de.anmt": anmt("npc_de.anmt", ["npc_body"], 16, 24),
    "question.anmt": anmt("question.anmt", ["npc_ques"], 8, 8),
    "sigh.anmt": anmt("sigh.anmt", ["npc_sigh"], 8, 8),
}
MAP_FILES.update(NPC_FILES)


# the world map (Game.initWorldMap): wmap.pack holds its images, worldm.bord (loose in the jar) names them;
# one element (type 0) a map of the stand-in, named as the map (the current one is marked with shou.anmt);
# the teleport's refusal when the role may not save a spot (GameCommandHandler fset)
MESSAGES["role_fxq0"] = "此处不能记录飞行点"
WMAP_IMAGES = [("wm_land", 16, 16, (40, 90, 140, 255)), ("wm_town", 32, 32, (200, 160, 60, 255)),
               ("wm_field", 32, 32, (60, 160, 60, 255))]
WMAP_MAPS = [("town", 1, 3, 5), ("field", 2, 8, 5)]  # name, image, col, row


def wmap_board(cols=11, rows=10):
    body = utf("worldm") + struct.pack(">bbbhhh", 0, 16, 16, cols, rows, len(WMAP_IMAGES))
    body += b"".join(utf(n) + bytes([1, 0]) for n, *_ in WMAP_IMAGES)  # images by name (format 0): wmap.pack's
    body += struct.pack(">h", 2) + b"COLS" + bytes(cols * rows)  # layers: collision, tiles
    body += b"SFBT" + struct.pack(">h", 1) + bytes(3) + struct.pack(">h", 1) * (cols * rows)
    body += struct.pack(">h", len(WMAP_MAPS)) + b"".join(struct.pack(">Bhhhhb", i, 0, 0, 32, 32, 0)
                                                        for _, i, _, _ in WMAP_MAPS)
    body += bytes([len(WMAP_MAPS)]) + b"".join(utf(n) + struct.pack(">bBhhh", 0, 1, k, -16, -24)
                                               for k, (n, *_) in enumerate(WMAP_MAPS))
    body += bytes([len(WMAP_MAPS)]) + b"".join(struct.pack(">bBhh", 0, k, c, r) for k, (_, _, c, r) in enumerate(WMAP_MAPS))
    return framed(b"BORD", b"BEND", "worldm.bord", body + bytes(4))  # no animations, characters, tiles


MAP_FILES["wmap.pack"] = pack("wmap.pack", [(n + ".cpng", cpng(n + ".cpng", w, h, c)) for n, w, h, c in WMAP_IMAGES])
MAP_FILES["worldm.bord"] = wmap_board()

# --- pets, bag, equipment and storage (PetController, PetPanel) ---
# an equipment's 灵性 and 魂 rows (ItemInfo.buildTooltip, getHsxList; zbdh lists the 魂 by id "cid")
MDATA.append(("lsx.cxml", layout("lsx.cxml", [("tag", "string", "属性"), ("value", "int", "数值"),
                                              ("value1", "int", "附加")])))
MDATA.append(("hsx.cxml", layout("hsx.cxml", [("id", "int", "编号"), ("tag", "string", "属性"),
                                              ("value", "int", "数值"), ("canm", "byte", "可转移")])))
# the name of a 魂's attribute (tag, cglb), as zbdh and the tooltip show it: the stand-in's 青钢剑 has a 力量 魂
TABLES["cglb"] += [("strth", {"name": "力量"})]
# the pet's equipment places (Ghost: bosom, neckp, hufu) beside the role's
TABLES["ceqp"] += [(slot, {"name": text, "value": "ieq_" + slot, "fullpos": slot}) for slot, text in
                   (("neckp", "颈圈"), ("hufu", "护符"))]
MESSAGES.update({
    "item_loss": "确定要丢弃{0}吗?",
    "equdh_mes0": "这件装备没有可以兑换的魂",
})
# blank art: the empty pet slot's figure, the item/pet icons of the stand-in's goods, the empty equipment places
# and the colour frames (BagEntry/ItemInfo "icolo")
PET_FILES = {"mt_jz_00.anmt": anmt("mt_jz_00.anmt", ["ba_unit"], 24, 40, 10)}
PET_FILES.update({n + ".cpng": cpng(n + ".cpng", 16, 16) for n in
                  ["it_yao", "it_jian", "it_pf", "pt_tu"] + ["ieq_" + r[0] for r in TABLES["ceqp"]]
                  + ["ioth_" + c for c in "gbpo"]})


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
    files.update(ROLE_FILES)
    files.update(MAP_FILES)
    for t, rows in TABLES.items():
        files[t + ".cxml"] = cxml(t + ".cxml", TEXT_COLUMNS, rows)
    files.update(BATTLE_FILES)
    files.update(PET_FILES)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
