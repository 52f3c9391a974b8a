#!/usr/bin/env python3
"""Writes the binary screen files read by UiManager (loadScreen, loadControls) into src/main/resources
(and the test screens into src/test/resources).

control.cntl : button templates (normal and focused look), read by UiManager.loadControls.
<name>       : one file per screen or dialog, named as the code names it (UiManager.loadScreen / loadPopup).
A button's command runs through UiManager.handleCommand; in a dialog the button closes it afterwards unless the
command starts with "~" (ActionWidget.runScript).
To add a screen: write a function returning screen_file([...]) and add it to SCREENS.
Run: python3 tools/screens.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
TEST_OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'test', 'resources')

# Widget tags (WidgetTags.tagClasses)
BUTTON, SCREEN, RECT, CHIP, LABEL, LIST, LISTITEM = 4, 11, 14, 15, 16, 6, 5
INPUT, TEXT_AREA, PANEL, SLIDER = 2, 3, 7, 29
# Graphics anchors
TOP_LEFT, CENTER, TOP_HCENTER, LEFT_VCENTER, RIGHT_VCENTER = 20, 3, 17, 6, 10
# TextField constraint of password inputs (shown as *)
PASSWORD = 0x10000
# control.cntl template ids: buttons (plain, alert buttons bt0..bt2 with label lb0..lb2, list row), input, slider
BUTTON_T, ALERT_T, ROW_T, INPUT_T, SLIDER_T = 2, (4, 6, 8), 10, 11, 12
# key codes of Widget.readSelf actions (EaCanvas): fire, left and right soft keys
KEY_FIRE, KEY_LEFT_SOFT, KEY_RIGHT_SOFT = 16, 32, 64


def b(v): return struct.pack('>b', v)
def ub(v): return struct.pack('>B', v)
def short(v): return struct.pack('>h', v)
def i32(v): return struct.pack('>i', v)
def boolean(v): return ub(1 if v else 0)


def utf(s):
    data = s.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def opt_utf(s):
    return boolean(s is not None) + (utf(s) if s is not None else b'')


# Geometry: fill(l, t, r, b) keeps the given margins to the parent's edges;
# box(w, h, anchor, dx, dy) is a w x h box placed by anchor and moved by dx, dy.
def fill(l=0, t=0, r=0, bt=0):
    return (TOP_LEFT, 1, l, r, 1, t, bt)


def box(w, h, anchor=TOP_LEFT, dx=0, dy=0):
    return (anchor, 0, dx, w, 0, dy, h)


def geometry(g):
    anchor, hmode, l, r, vmode, t, bt = g
    return (b(anchor) + b(hmode) + b(0) + short(l) + b(0) + short(r)
            + b(vmode) + b(0) + short(t) + b(0) + short(bt))


def self_part(wid, name, g, actions=(), visible=True):
    """Widget.readSelf"""
    out = ub(wid) + opt_utf(name) + ub(0) + geometry(g) + b(len(actions))
    for key, script in actions:
        out += i32(key) + utf(script)
    return out + b(1 if visible else 0)


def layout_part(name, g):
    """Widget.readLayout"""
    return opt_utf(name) + ub(0) + geometry(g)


def children(items):
    return ub(len(items)) + b''.join(items)


# --- widgets as read by readSelf (screen files): tag byte + fields ---

def rect(g, fill_color, border=None, wid=0, name=None):
    out = ub(RECT) + boolean(border is not None)
    if border is not None:
        out += short(1) + i32(border)
    return out + boolean(True) + ub(255) + i32(fill_color) + short(0) + short(0) + self_part(wid, name, g)


def label(g, text, color=0xFFFFFF, align=CENTER, wid=0, name=None, size=0):
    return (ub(LABEL) + b(0) + b(0) + b(size) + b(0) + b(align) + utf(text) + i32(color) + i32(0) + utf('')
            + self_part(wid, name, g))


def chip(g, name, wid=0, align=CENTER):
    """TiledImageWidget: shows the image bound to its name"""
    return ub(CHIP) + short(-1) + ub(0) + ub(align) + self_part(wid, name, g)


def button(g, wid, name, text, action, template=2):
    """StyledActionWidget from a control.cntl template; action is a UiManager command"""
    out = ub(BUTTON) + short(template) + b(0)
    out += opt_utf(None) + opt_utf(None) + opt_utf(action) + opt_utf(text)
    return out + b(-1) + b(-1) + b(-1) + b(-1) + self_part(wid, name, g)


def text_area(g, text='', color=0xFFFFFF, name=None):
    """FlowLayout: a label whose text wraps over lines (and breaks at <br/>)"""
    return ub(TEXT_AREA) + boolean(False) + label(g, text, color, TOP_LEFT, name=name)[1:]


def input_field(g, name, title, constraints=0, max_len=16):
    """InputField from the INPUT_T template; fire or a digit key opens the phone's text box titled title"""
    return (ub(INPUT) + short(INPUT_T) + i32(constraints) + i32(max_len) + opt_utf(None) + utf(title) + utf('')
            + opt_utf(None) + self_part(0, name, g))


def slider(g, name):
    """Slider from the SLIDER_T template: a bar filled as far as setRange(value, max) says"""
    return ub(SLIDER) + short(SLIDER_T) + opt_utf(None) * 4 + self_part(0, name, g)


def list_item(g, items, wid=0, name=None):
    """LeafWidget: a list row; its named children show the bound data's values"""
    return ub(LISTITEM) + self_part(wid, name, g) + children(items)


def flow_list(g, name, template=None, items=(), horizontal=False, wid=0):
    """FlowContainer: rows stacked in order; addItemByKey(data) adds a copy of template bound to data"""
    return (ub(LIST) + boolean(horizontal) + self_part(wid, name, g) + boolean(template is not None)
            + (template or b'') + children(list(items)))


def screen(name, items, stacked=False, actions=()):
    """actions: (key code, command) pairs, e.g. (KEY_RIGHT_SOFT, '!back')"""
    return ub(SCREEN) + boolean(stacked) + self_part(0, name, fill(), actions) + children(items)


def panel(name, g, items):
    """Panel (popup dialog, UiManager.loadPopup): Widget.readSelf and children; named as its file"""
    return ub(PANEL) + self_part(0, name, g) + children(items)


def screen_file(widgets):
    """UiManager.readScreen: int, int, byte, byte, widgets, transitions, int"""
    return i32(0) + i32(0) + b(0) + b(0) + children(widgets) + ub(0) + i32(0)


# --- control.cntl (UiManager.loadControls): widgets read by readTree / readLayout ---

def rect_layout(fill_color, border):
    return (ub(RECT) + boolean(True) + short(1) + i32(border) + boolean(True) + ub(255) + i32(fill_color)
            + short(0) + short(0) + layout_part(None, fill()))


def label_layout(color, name=None, align=CENTER, g=fill()):
    return ub(LABEL) + b(0) + b(0) + b(0) + b(0) + b(align) + utf('') + i32(color) + i32(0) + utf('') + layout_part(name, g)


def button_template(wid, fill_color, border, focus_id, labels=(label_layout(0xFFFFFF),)):
    """StyledActionWidget.readTree: persist flag, state template ids, then ActionWidget/Widget.readTree.
    Named labels show the bound value of their name; the focused look takes them over (ActionWidget.unlinkChild)."""
    out = ub(BUTTON)
    if focus_id is None:
        out += boolean(False)
    else:
        out += boolean(True) + short(focus_id) + short(-1) + short(-1) + short(-1) + boolean(False) + boolean(True)
    return out + short(wid) + opt_utf(None) + ub(0) + children([rect_layout(fill_color, border)] + list(labels))


def input_template(wid):
    """InputField.readTree: TextWidget's link flag, ActionWidget's focusable flag, Widget.readTree; white box"""
    return (ub(INPUT) + boolean(False) + boolean(True) + short(wid) + opt_utf(None) + ub(0)
            + children([rect_layout(0xFFFFFF, 0x8090A0), label_layout(0x000000, None, LEFT_VCENTER, fill(3, 0, 3, 0))]))


def slider_template(wid):
    """Slider.readTree: byte 0 (has a track), persist flag, Widget.readTree, short offset, the track"""
    return (ub(SLIDER) + b(0) + boolean(False) + short(wid) + opt_utf(None) + ub(0)
            + children([rect_layout(0x202020, 0x8090A0)]) + short(0) + rect_layout(0x30A030, 0x30A030))


def control_file():
    looks = [[label_layout(0xFFFFFF)]] + [[label_layout(0xFFFFFF, 'lb%d' % i)] for i in range(3)]
    looks.append([label_layout(0xFFFFFF, 'left', LEFT_VCENTER, fill(4, 0, 4, 0)),
                  label_layout(0xFFFF80, 'right', RIGHT_VCENTER, fill(4, 0, 4, 0))])
    widgets = []
    for i, labels in enumerate(looks):   # ids 1, 3, 5, 7, 9 focused look; 2, 4, 6, 8, 10 normal look
        widgets += [button_template(2 * i + 1, 0xC06000, 0xFFFFFF, None, labels),
                    button_template(2 * i + 2, 0x203060, 0x8090A0, 2 * i + 1, labels)]
    widgets += [input_template(INPUT_T), slider_template(SLIDER_T)]
    widgets += role_templates()
    widgets += bag_templates()
    return i32(0) + b(0) + b(0) + short(0) + short(0) + short(len(widgets)) + b''.join(widgets)


# --- screens ---

def splg():
    """Splash: the icon bound to "icon" (AccountController.showSplash) on a dark background"""
    return screen_file([screen('splg', [
        rect(fill(), 0x000000),
        chip(box(64, 64, CENTER), 'icon'),
        label(box(176, 20, CENTER, 0, 50), '载入中...', 0xC0C0C0),
    ])])


BG = 0x101830


def buttons(top, specs, w=120, step=24):
    """a column of buttons from top down: (name, text, command)"""
    return [button(box(w, 20, TOP_HCENTER, 0, top + step * i), 0, name, text, action)
            for i, (name, text, action) in enumerate(specs)]


def field(top, text, item):
    """a row: caption at the left, item (an input or a label) at the right"""
    return [label(box(50, 20, TOP_LEFT, 4, top), text, 0xC0C0C0, LEFT_VCENTER), item]


def page(name, title, items, stacked=True):
    """a screen with a background and a title; the right soft key goes back"""
    return screen_file([screen(name, [rect(fill(), BG), label(box(176, 20, TOP_HCENTER, 0, 2), title, 0xFFE080)]
                               + items, stacked, [(KEY_RIGHT_SOFT, '!back')] if stacked else ())])


def rsld():
    """Loading: the bar "load" (AccountController.tick), the bound text "shur"."""
    return page('rsld', '仙侠传说', [label(box(176, 20, TOP_HCENTER, 0, 120), '正在加载...', 0xC0C0C0),
                                     slider(box(140, 8, TOP_HCENTER, 0, 144), 'load'),
                                     label(box(170, 20, TOP_HCENTER, 0, 160), '', 0xC0C0C0, name='shur')], False)


def main_menu(name):
    """Main menu; "quik" (with a saved account) takes the place of "qregt" (without); "_ver" shows the version"""
    items = buttons(28, [(None, '登录', 'go(lgon)'), ('quik', '快速登录', 'quik'), ('regr', '注册', 'go(regt)'),
                         (None, '设置', 'go(setg)'), (None, '帮助', 'go(help)'), (None, '关于', 'go(abut)'),
                         (None, '退出', 'go(exit)')])
    items.insert(2, button(box(120, 20, TOP_HCENTER, 0, 52), 0, 'qregt', '快速注册', 'qregt'))
    return page(name, '仙侠传说', items + [label(box(80, 16, TOP_LEFT, 92, 200), '', 0x808080, RIGHT_VCENTER, name='_ver')],
                False)


def lgon():
    return page('lgon', '登录', field(28, '帐号', input_field(box(110, 20, TOP_LEFT, 58, 28), 'acct', '帐号'))
                + field(54, '密码', input_field(box(110, 20, TOP_LEFT, 58, 54), 'pswd', '密码', PASSWORD))
                + buttons(90, [(None, '登录', 'lgon(#acct.text,#pswd.text)'), (None, '忘记密码', 'wjmm'),
                               (None, '修改密码', 'go(xgmmuc)'), (None, '返回', '!back')]))


def regt():
    return page('regt', '注册', field(28, '帐号', input_field(box(110, 20, TOP_LEFT, 58, 28), 'acct', '帐号'))
                + field(54, '密码', input_field(box(110, 20, TOP_LEFT, 58, 54), 'pswd', '密码', PASSWORD))
                + buttons(90, [(None, '注册', 'regt(#acct.text,#pswd.text)'), (None, '返回', '!back')]))


def xgmmuc():
    """Change password; "desc" shows a note (forgotten password)"""
    return page('xgmmuc', '修改密码', [text_area(box(168, 30, TOP_HCENTER, 0, 22), '', 0xC0C0C0, 'desc')]
                + field(56, '帐号', input_field(box(110, 20, TOP_LEFT, 58, 56), 'acct', '帐号'))
                + field(80, '原密码', input_field(box(110, 20, TOP_LEFT, 58, 80), 'oldp', '原密码', PASSWORD))
                + field(104, '新密码', input_field(box(110, 20, TOP_LEFT, 58, 104), 'newp', '新密码', PASSWORD))
                + buttons(136, [(None, '确定', 'etpd(#acct.text,#oldp.text,#newp.text)'), (None, '返回', '!back')]))


def setg():
    value = lambda top, name: label(box(110, 20, TOP_LEFT, 58, top), '', 0xFFFFFF, LEFT_VCENTER, name=name)
    return page('setg', '设置', field(26, '网络', value(26, 'netset')) + field(48, '流量', value(48, 'fluxset'))
                + buttons(76, [(None, '切换网络', 'chnet'), (None, '切换流量', 'chflux'), (None, '清除缓存', 'clearrms'),
                               (None, '保存', 'sset'), (None, '返回', '!back')]))


def text_page(name, title, text_name, specs=((None, '返回', '!back'),)):
    """A page of bound text that wraps (about, help, exit)"""
    return page(name, title, [text_area(box(164, 150, TOP_HCENTER, 0, 26), '', 0xFFFFFF, text_name)]
                + buttons(220 - 24 * len(specs), list(specs)))


def arlt():
    """Server list: a row per area record with its "left" (name) and "right" (rnum); fire enters the area"""
    row = button(box(168, 20), 0, None, None, 'go(rllt,this.datapd)', ROW_T)
    return page('arlt', '选择服务器', [flow_list(box(168, 160, TOP_HCENTER, 0, 26), 'lt', row)]
                + buttons(196, [(None, '返回', '!back')]))


def dialog(name, w, h, items):
    return screen_file([panel(name, box(w, h, CENTER), [rect(fill(), 0x202850, 0xC0C0C0)] + items)])


def reer():
    """The account already exists: "_des" why, "racc" the account offered"""
    return dialog('reer', 164, 120, [text_area(box(156, 44, TOP_HCENTER, 0, 4), '', 0xFFFFFF, '_des'),
                                     label(box(156, 20, TOP_HCENTER, 0, 50), '', 0xFFFF80, name='racc')]
                  + buttons(74, [(None, '用此帐号', 'reset(#racc.text)'), (None, '返回', 'close')], step=22))


def auup():
    """Resource update: "text" and the bar "load"."""
    return dialog('auup', 150, 50, [label(box(146, 20, TOP_HCENTER, 0, 4), '', 0xFFFFFF, name='text'),
                                    slider(box(130, 8, TOP_HCENTER, 0, 30), 'load')])


def alert(name, h):
    """Message "text" and up to three buttons bt0..bt2 showing lb0..lb2 (MainMIDlet.showAlert sets their action)"""
    return dialog(name, 168, h, [text_area(box(160, h - 30, TOP_HCENTER, 0, 4), '', 0xFFFFFF, 'text')]
                  + [button(box(52, 20, TOP_LEFT, 4 + 54 * i, h - 24), 0, 'bt%d' % i, None, None, ALERT_T[i])
                     for i in range(3)])


def toast():
    return dialog('toast', 150, 40, [text_area(box(144, 36, CENTER), '', 0xFFFFFF, 'text')])


def ninp():
    """Number input: "title", the number "num"; + and - change it (~: the dialog stays), 确定 sends onac"""
    return dialog('ninp', 150, 100, [label(box(146, 20, TOP_HCENTER, 0, 4), '', 0xFFFFFF, name='title'),
                                     button(box(30, 20, TOP_LEFT, 8, 28), 0, None, '-', '~nmsub'),
                                     label(box(70, 20, TOP_HCENTER, 0, 28), '', 0xFFFF80, name='num'),
                                     button(box(30, 20, TOP_LEFT, 112, 28), 0, None, '+', '~nmadd')]
                  + buttons(54, [(None, '确定', 'onac'), (None, '返回', 'close')], step=22))


def uitest():
    """Test screen (src/test/resources): two buttons, one sends uitest(<its text>), one goes back"""
    return screen_file([screen('uitest', [
        rect(fill(), 0x101010),
        button(box(120, 30, TOP_HCENTER, 0, 40), 1, 'b1', '确定', 'uitest(this.text)'),
        button(box(120, 30, TOP_HCENTER, 0, 90), 2, 'b2', '返回', '!back'),
    ], stacked=True, actions=[(KEY_RIGHT_SOFT, '!back')])])


# --- characters (job 11): the role screen "rllt" (GameCommandHandler 513 and the commands of handleRoleListCommand) ---
# control.cntl ids: a text line (TextWidget, not focusable), a role row (normal and focused look) with the role's
# figure "anmt" and "cjim" (create) shown on an empty slot
TEXT_T, ROLE_T, ROLE_FOCUS_T = 13, 15, 14
IMAGE, TEXT, SCROLL, OPTION, OPTION_GROUP, BOX = 9, 1, 26, 27, 28, 8


def role_templates():
    text = (ub(TEXT) + boolean(False) + boolean(False) + short(TEXT_T) + opt_utf(None) + ub(0)
            + children([label_layout(0xFFFFFF, None, LEFT_VCENTER)]))
    figure = ub(IMAGE) + ub(0) + utf('') + ub(TOP_LEFT) + layout_part('anmt', box(32, 48, TOP_HCENTER, 0, 6))
    create = (ub(LABEL) + b(0) + b(0) + b(0) + b(0) + b(CENTER) + utf('新建') + i32(0xFFFF80) + i32(0) + utf('')
              + layout_part('cjim', fill()))
    return [button_template(ROLE_FOCUS_T, 0xC06000, 0xFFFFFF, None, [figure, create]),
            button_template(ROLE_T, 0x203060, 0x8090A0, ROLE_FOCUS_T, [figure, create])]


def image(g, name):
    """ImageWidget: shows the animation bound to its name"""
    return ub(IMAGE) + ub(0) + utf('') + ub(TOP_LEFT) + self_part(0, name, g)


def text_line(g, name):
    """TextWidget from TEXT_T: a line the code sets with setText"""
    return ub(TEXT) + short(TEXT_T) + boolean(False) + self_part(0, name, g)


def option_group(name, options):
    """OptionGroup of Options (radio buttons; no look of their own): holds the choice the code selects"""
    opts = [ub(OPTION) + self_part(0, o, box(1, 1)) for o in options]
    return ub(OPTION_GROUP) + boolean(True) + self_part(0, name, box(1, 1), visible=False) + boolean(False) + children(opts)


def rllt():
    """Roles: "lt" a row per role slot (focus or fire: chang shows it in "inar"), "rllt1" a role's name/job/grade,
    "rllt2" a new role (name, sex, job, head, colour; the OptionGroups keep the choice), "rme" enters or creates"""
    chang = 'chang(this,this.datapd)'
    row = (ub(BUTTON) + short(ROLE_T) + b(0) + opt_utf(chang) + opt_utf(None) + opt_utf(chang) + opt_utf(None)
           + b(-1) * 4 + self_part(0, None, box(54, 62)))
    line = lambda top, caption, item: field(top, caption, item)
    small = lambda x, top, text, action, w=26: button(box(w, 19, TOP_LEFT, x, top), 0, None, text, action)
    one = ([rect(fill(), BG)] + line(0, '名字', text_line(box(110, 20, TOP_LEFT, 58, 0), 'name'))
           + line(24, '门派', text_line(box(110, 20, TOP_LEFT, 58, 24), 'job'))
           + line(48, '等级', text_line(box(110, 20, TOP_LEFT, 58, 48), 'grade')))
    two = ([rect(fill(), BG)] + line(0, '名字', input_field(box(110, 20, TOP_LEFT, 58, 0), 'name', '角色名', 0, 8))
           + line(22, '性别', small(58, 22, '男', 'sexs(m)', 40)) + [small(102, 22, '女', 'sexs(f)', 40)]
           + line(44, '门派', small(58, 44, '武尊', 'jobs(wj)')) + [small(86, 44, '散仙', 'jobs(sn)'),
                                                               small(114, 44, '天音', 'jobs(ty)'),
                                                               small(142, 44, '幽冥', 'jobs(ym)')]
           + line(66, '头像', small(58, 66, '<', 'headsu', 20)) + [chip(box(16, 16, TOP_LEFT, 84, 68), 'headI'),
                                                               small(106, 66, '>', 'headsd', 20)]
           + line(88, '颜色', small(58, 88, '<', 'coloru', 20)) + [chip(box(16, 16, TOP_LEFT, 84, 90), 'colorI'),
                                                               small(106, 88, '>', 'colord', 20)]
           + [option_group('sex', ['m', 'f']), option_group('job', ['wj', 'sn', 'ty', 'ym']),
              option_group('head', ['h01', 'h02', 'h03']), option_group('color', ['01', '02', '03'])])
    items = [rect(fill(), BG), label(box(176, 20, TOP_HCENTER, 0, 2), '选择角色', 0xFFE080),
             flow_list(box(168, 64, TOP_HCENTER, 0, 22), 'lt', row, horizontal=True),
             ub(SCROLL) + short(-1) + b(-1) + boolean(False) + self_part(0, 'inar', box(168, 108, TOP_HCENTER, 0, 88)),
             button(box(54, 20, TOP_LEFT, 4, 198), 0, 'rme', '进入', None), button(box(54, 20, TOP_LEFT, 61, 198), 0,
                                                                                 None, '删除', 'dlrl'),
             button(box(54, 20, TOP_LEFT, 118, 198), 0, None, '返回', 'exitmain')]
    return screen_file([screen('rllt', items, False, [(KEY_RIGHT_SOFT, 'exitmain')]),
                        ub(BOX) + self_part(0, 'rllt1', fill()) + children(one),
                        ub(BOX) + self_part(0, 'rllt2', fill()) + children(two)])


SCREENS = {'splg': splg, 'rsld': rsld, 'main': lambda: main_menu('main'), 'mainuc': lambda: main_menu('mainuc'),
           'lgon': lgon, 'regt': regt, 'xgmmuc': xgmmuc, 'setg': setg,
           'abut': lambda: text_page('abut', '关于', '_about'), 'help': lambda: text_page('help', '帮助', '_help'),
           'exit': lambda: text_page('exit', '退出', '_exit', ((None, '退出', '!exit'), (None, '返回', '!back'))),
           'arlt': arlt, 'reer': reer, 'auup': auup, 'alert': lambda: alert('alert', 120),
           'salert': lambda: alert('salert', 80), 'toast': toast, 'ninp': ninp}
SCREENS['rllt'] = rllt
TEST_SCREENS = {'uitest': uitest}


# --- battle (BattleController, BattleScene) ---

def row(focus, action):
    """a list row (ROW_T): focus runs focus(this.datapd), fire runs action(this.datapd)"""
    return (ub(BUTTON) + short(ROW_T) + b(0) + opt_utf(focus) + opt_utf(None) + opt_utf(action) + opt_utf(None)
            + b(-1) * 4 + self_part(0, None, box(100, 16)))


def head(name, x, extra):
    """portrait hanmt, bars hpc/mpc/expc, level levc; extra: the hidden radd/radd1 (padd/padd1)"""
    bar = lambda n, y, c: rect(box(56, 4, TOP_LEFT, 26, y), c, name=n)
    return group(box(86, 30, TOP_LEFT, x, 0), [
        rect(box(86, 30), 0x202850), image(box(22, 22, TOP_LEFT, 2, 2), 'hanmt'),
        bar('hpc', 3, 0x401010), bar('mpc', 11, 0x101040), bar('expc', 19, 0x404010),
        label(box(22, 6, TOP_LEFT, 2, 24), '', 0xFFFFFF, name='levc')]
        + [label(box(20, 10, TOP_LEFT, 62, 18), '+', 0x80FF80, name=n) for n in extra], name)


def command_panel(name, specs):
    """a column of commands at the right; a button closes its panel, showCommandMenu shows it again"""
    return panel(name, box(56, 21 * len(specs) + 4, RIGHT_VCENTER, -2, 10), [rect(fill(), 0x202850, 0xC0C0C0)]
                 + [button(box(52, 19, TOP_HCENTER, 0, 2 + 21 * i), 0, n, text, n) for i, (n, text) in enumerate(specs)])


def batl():
    """Battle: "bat" where BattleScene draws the fight and takes the keys, the heads rhead/phead, round "baro" and
    timer "bati" positions, "viback" (watch again) after the end; kept for getItem: ch1, ch2, vbac, the command
    panels rome (hero), peme (pet) and zdba (auto battle, text "desc")"""
    return screen_file([
        screen('batl', [
            action(fill(), 'bat'), head('rhead', 0, ('radd', 'radd1')), head('phead', 90, ('padd', 'padd1')),
            rect(box(28, 14, TOP_HCENTER, 0, 34), 0x000000, name='baro'),
            rect(box(28, 14, TOP_HCENTER, 0, 50), 0x000000, name='bati'),
            button(box(60, 20, TOP_HCENTER, 0, 196), 0, 'viback', '回看', 'backview')]),
        label(box(40, 14), '人物', name='ch1'), label(box(40, 14), '宠物', name='ch2'),
        button(box(40, 20), 0, 'vbac', '返回', 'opback'),
        command_panel('rome', [('att', '攻击'), ('uskil', '技能'), ('uprop', '道具'), ('catch', '捕捉'),
                               ('prote', '保护'), ('call', '召唤'), ('defe', '防御'), ('flee', '逃跑'),
                               ('zdzd', '自动')]),
        command_panel('peme', [('att', '攻击'), ('uskil', '技能'), ('uprop', '道具'), ('prote', '保护'),
                               ('defe', '防御'), ('flee', '逃跑')]),
        panel('zdba', box(160, 44, TOP_HCENTER, 0, 150), [
            rect(fill(), 0x202850, 0xC0C0C0), text_area(box(150, 18, TOP_HCENTER, 0, 2), '', 0xFFFFFF, 'desc'),
            button(box(70, 18, TOP_HCENTER, 0, 22), 0, None, '取消自动', 'qxzd')])])


def battle_list(name, tabs, focus, use, use_sel):
    """baup/baus: tabs pag0.. (fire: chag(i) fills the list), list "pali" (focus shows "desc"), use and back"""
    items = [ub(LISTITEM) + self_part(0, 'pag%d' % i, box(38, 16, TOP_LEFT, 4 + 40 * i, 4), [(KEY_FIRE, 'chag(%d)' % i)])
             + children([label(fill(), t)]) for i, t in enumerate(tabs)]
    return dialog(name, 168, 180, items + [
        flow_list(box(104, 130, TOP_LEFT, 4, 22), 'pali', row(focus, use)),
        text_area(box(56, 130, TOP_LEFT, 110, 22), '', 0xFFFFFF, 'desc')]
        + [button(box(60, 20, TOP_LEFT, 14 + 76 * i, 156), 0, None, t, c)
           for i, (t, c) in enumerate((('使用', use_sel), ('返回', 'paba')))])


def baup():
    return battle_list('baup', ('药品', '道具', '任务', '宠物'), 'gdes(this.datapd)', 'usep(this.datapd)', 'usepe')


def baus():
    return battle_list('baus', (), 'gdes(this.datapd)', 'uesk(this.datapd)', 'ueske')


SCREENS.update({'batl': batl, 'baup': baup, 'baus': baus})
# --- chat, mail and auction (ChatController, MailController, AuctionController) ---

OPTION, OPTION_GROUP = 27, 28


def fbutton(g, name, text, action, focus=None, template=BUTTON_T):
    """a button that also runs focus (a command) when it takes the focus"""
    out = ub(BUTTON) + short(template) + b(0)
    out += opt_utf(focus) + opt_utf(None) + opt_utf(action) + opt_utf(text)
    return out + b(-1) + b(-1) + b(-1) + b(-1) + self_part(0, name, g)


def key_item(g, items, action, name=None):
    """LeafWidget that runs action on the fire key"""
    return ub(LISTITEM) + self_part(0, name, g, [(KEY_FIRE, action)]) + children(items)


def options(g, specs, command):
    """OptionGroup "chg" of Options named by the channel tags; fire on one runs command(tag)"""
    items = []
    for i, (tag, text) in enumerate(specs):
        items.append(label(box(100, 18, TOP_LEFT, 30, 20 * i), text, 0xFFFFFF, LEFT_VCENTER))
        items.append(ub(OPTION) + self_part(0, tag, box(120, 18, TOP_LEFT, 10, 20 * i),
                                            [(KEY_FIRE, '%s(%s)' % (command, tag))]))
    return ub(OPTION_GROUP) + boolean(False) + self_part(0, 'chg', g) + boolean(False) + children(items)


def popup(name, w, h, items):
    """a dialog kept in a screen file (Screen.getPanel); the right soft key closes it"""
    return ub(PANEL) + self_part(0, name, box(w, h, CENTER), [(KEY_RIGHT_SOFT, 'close')]) + children(
        [rect(fill(), 0x202850, 0xC0C0C0)] + items)


def menu_popup(name, specs, w=110):
    """a dialog of buttons (name, text, command), one under the other"""
    return popup(name, w, 8 + 22 * len(specs), [button(box(w - 10, 20, TOP_HCENTER, 0, 4 + 22 * i), 0, n, t, a)
                                                 for i, (n, t, a) in enumerate(specs)])


def game_page(name, title, items, panels=()):
    """a stacked screen with its dialogs after it in the file"""
    return screen_file([screen(name, [rect(fill(), BG), label(box(176, 20, TOP_HCENTER, 0, 2), title, 0xFFE080)]
                               + items, True, [(KEY_RIGHT_SOFT, '!back')])] + list(panels))


SEND_CHANNELS = [('world', '世界'), ('map', '地图'), ('factn', '帮派'), ('group', '队伍'), ('prvte', '私聊')]
LOG_CHANNELS = [('chall', '全部')] + SEND_CHANNELS[:5] + [('systm', '系统')]


def faces(top):
    """cfac: the faces (ChatController.buildFaceList), fire adds one to the line"""
    face = key_item(box(16, 16), [chip(box(16, 16), 'icon')], 'face(#mesc.text,this.datapd)')
    return flow_list(box(168, 18, TOP_HCENTER, 0, top), 'cfac', face, horizontal=True)


def chat_input(name, title, top, send, extra=()):
    """talk, rpri, rata: the line "mesc", faces, send, item and pet links; talb goes back (its command set by code)"""
    items = [label(box(60, 20, TOP_LEFT, 4, 24), '', 0x80FF80, LEFT_VCENTER, name='chtag')] if name != 'rata' else []
    items += list(extra) + [input_field(box(168, 20, TOP_HCENTER, 0, top), 'mesc', '聊天内容', 0, 40), faces(top + 24)]
    specs = [('send', '发送', send), ('puti', '物品', 'puti(#mesc.text)'), ('putp', '宠物', 'putp(#mesc.text)')]
    if name != 'rata':
        specs.insert(1, ('chan', '频道', 'chan'))
    items += buttons(top + 48, specs, step=22)
    items.append(button(box(120, 20, TOP_HCENTER, 0, top + 48 + 22 * len(specs)), 0, 'talb', '返回', 'cbak'))
    return items


def talk():
    return game_page('talk', '聊天', chat_input('talk', '聊天', 48, 'send(#mesc.text)'),
                     [popup('annl', 130, 110, [options(fill(0, 4, 0, 0), SEND_CHANNELS, 'setc')])])


def rpri():
    """private line: the target "cont" (typed or taken from the recent names na0..na4 in "prim")"""
    target = field(48, '对象', input_field(box(80, 20, TOP_LEFT, 58, 48), 'cont', '私聊对象', 0, 12))
    target.append(button(box(34, 20, TOP_LEFT, 140, 48), 0, 'sena', '最近', 'sena'))
    return game_page('rpri', '私聊', chat_input('rpri', '私聊', 72, 'send(#mesc.text,#cont.text)', target),
                     [popup('annl', 130, 110, [options(fill(0, 4, 0, 0), SEND_CHANNELS, 'setc')]),
                      menu_popup('prim', [('na%d' % i, '', 'set(%d)' % i) for i in range(5)])])


def rata():
    """the top ticker's line (channel "top")"""
    return game_page('rata', '喇叭', chat_input('rata', '喇叭', 28, 'send(#mesc.text)'))


def clog():
    """channel log "chlog" of "cltag"; fire on a line opens "clme" for its speaker"""
    row = key_item(box(168, 30), [text_area(box(166, 30, TOP_LEFT, 1, 0), '', 0xFFFFFF, 'txt')],
                   'menu(this.datapd)')
    return game_page('clog', '聊天记录', [label(box(60, 20, TOP_LEFT, 4, 2), '', 0x80FF80, LEFT_VCENTER, name='cltag'),
                                      flow_list(box(172, 150, TOP_HCENTER, 0, 24), 'chlog', row),
                                      button(box(60, 20, TOP_LEFT, 10, 180), 0, 'chan', '频道', 'chan'),
                                      button(box(60, 20, TOP_LEFT, 106, 180), 0, 'talb', '返回', 'cbak')],
                     [popup('canl', 130, 150, [options(fill(0, 4, 0, 0), LOG_CHANNELS, 'setc')]),
                      menu_popup('clme', [('tbac', '回复', 'tabc'), ('tprv', '私聊', 'tapv'), ('tadd', '密语', 'taad'),
                                          ('titeam', '邀请组队', 'titeam'), ('jiteam', '申请入队', 'jiteam'),
                                          ('chtbt', '查看', 'chtbt')])])


def ptst():
    """pet list: "title", "ltme" / "rtme" column heads, rows "ptlt" (left, right); fire picks the pet"""
    row = button(box(156, 20), 0, None, None, 'stobj(this.datapd)', ROW_T)
    return dialog('ptst', 164, 150, [button(box(156, 20, TOP_HCENTER, 0, 4), 0, 'title', '', 'close'),
                                     label(box(70, 16, TOP_LEFT, 8, 26), '', 0xC0C0C0, LEFT_VCENTER, name='ltme'),
                                     label(box(70, 16, TOP_LEFT, 86, 26), '', 0xC0C0C0, RIGHT_VCENTER, name='rtme'),
                                     flow_list(box(156, 100, TOP_HCENTER, 0, 44), 'ptlt', row)])


def ppbp():
    """bag pages pag0..pag3 and their items "pali" (focus shows "gname", fire picks the item)"""
    tabs = [button(box(36, 18, TOP_LEFT, 4 + 40 * i, 4), 0, 'pag%d' % i, t, '~chag(%d)' % i)
            for i, t in enumerate(('包一', '包二', '宠物', '包四'))]
    row = fbutton(box(156, 18), None, None, 'menu(this.datapd)', 'gdes(this.datapd)')
    return dialog('ppbp', 168, 170, tabs + [flow_list(box(160, 120, TOP_HCENTER, 0, 26), 'pali', row),
                                            label(box(160, 18, TOP_HCENTER, 0, 148), '', 0xFFFF80, name='gname')])


def mlst():
    """mail list "mals" (mid, icon, name, time), "page"; fire opens "mmnu" """
    row = key_item(box(168, 20), [chip(box(16, 16, LEFT_VCENTER, 2, 0), 'icon'),
                                  label(box(90, 20, TOP_LEFT, 22, 0), '', 0xFFFFFF, LEFT_VCENTER, name='name'),
                                  label(box(56, 20, TOP_LEFT, 112, 0), '', 0xC0C0C0, RIGHT_VCENTER, name='time')],
                   'menu(this.datapd)')
    return game_page('mlst', '邮件', [flow_list(box(172, 160, TOP_HCENTER, 0, 24), 'mals', row),
                                    label(box(60, 16, TOP_HCENTER, 0, 190), '', 0xC0C0C0, name='page')],
                     [menu_popup('mmnu', [('read', '阅读', 'read'), ('repl', '回信', 'repl'), ('delo', '删除', 'delo'),
                                          ('dela', '删除已读', 'del'), ('bnce', '退信', 'bnce'),
                                          ('priv', '上一页', 'privp'), ('next', '下一页', 'nextp'),
                                          ('jump', '跳页', 'jumpp')])])


def slots(top, command):
    """the four attachment slots: fire runs command(i)"""
    return [button(box(38, 20, TOP_LEFT, 6 + 42 * i, top), 0, None, '附件%d' % (i + 1), '%s(%d)' % (command, i))
            for i in range(4)]


def msed():
    """write a mail: to "snam", text "smes", silver sent "fslver" and asked "sslver", slots (panels nime / hame),
    a bag item (panel puit) or a pet (panel pupe)"""
    return game_page('msed', '写信', field(24, '收信人', input_field(box(110, 20, TOP_LEFT, 58, 24), 'snam', '收信人', 0, 12))
                     + field(48, '内容', input_field(box(110, 20, TOP_LEFT, 58, 48), 'smes', '内容', 0, 60))
                     + field(72, '付银', button(box(110, 20, TOP_LEFT, 58, 72), 0, 'fslver', '', 'zsyl'))
                     + field(96, '收银', button(box(110, 20, TOP_LEFT, 58, 96), 0, 'sslver', '', 'sfyl'))
                     + slots(122, 'sel')
                     + [label(box(168, 18, TOP_HCENTER, 0, 146), '', 0xFFFF80, name='gname'),
                        button(box(60, 20, TOP_LEFT, 10, 170), 0, 'semail', '发送', 'semail'),
                        button(box(60, 20, TOP_LEFT, 106, 170), 0, 'mback', '返回', 'mback')],
                     [menu_popup('nime', [('puti', '放物品', 'puti'), ('putp', '放宠物', 'putp')]),
                      menu_popup('hame', [('mame', '查看', 'mame'), ('escb', '取回', 'escb')]),
                      menu_popup('puit', [('itmes', '查看', 'itmes'), ('itpu', '放入', 'itpu')]),
                      menu_popup('pupe', [('pems', '查看', 'pems'), ('pepu', '放入', 'pepu')])])


def mred():
    """read a mail (bound to the MailMessage): "smes", silver "fslver" / "sslver", slots; "rmnu" takes them"""
    return game_page('mred', '读信', [text_area(box(168, 80, TOP_HCENTER, 0, 24), '', 0xFFFFFF, 'smes')]
                     + field(108, '付银', label(box(110, 20, TOP_LEFT, 58, 108), '', 0xFFFF80, LEFT_VCENTER, name='fslver'))
                     + field(130, '收银', label(box(110, 20, TOP_LEFT, 58, 130), '', 0xFFFF80, LEFT_VCENTER, name='sslver'))
                     + [button(box(38, 20, TOP_LEFT, 6 + 42 * i, 154), 0, None, '附件%d' % (i + 1), 'sel(this.datapd)')
                        for i in range(4)]
                     + [button(box(120, 20, TOP_HCENTER, 0, 180), 0, None, '返回', '!back')],
                     [menu_popup('rmnu', [('fmes', '查看', 'mess'), ('mget', '收取附件', 'mgpa')])])


def magm():
    """mail to the GM (a window): "smes" """
    return screen_file([ub(30) + b(-1) + boolean(True) + boolean(True) + self_part(0, 'magm', box(168, 110, CENTER), [(KEY_RIGHT_SOFT, 'cgam')]) + children(
        [rect(fill(), 0x202850, 0xC0C0C0), label(box(160, 20, TOP_HCENTER, 0, 4), '给GM写信', 0xFFE080),
         input_field(box(156, 20, TOP_HCENTER, 0, 30), 'smes', '内容', 0, 60)]
        + buttons(58, [('semail', '发送', 'semail'), (None, '返回', 'cgam')], step=24))])


def llpm():
    """auction list "pmlist" (left: item x count, mid: bid, right: buyout), "page"; "pmmu" bids and buys"""
    row = button(box(168, 20), 0, None, None, 'menu(this.datapd)', ROW_T)
    return game_page('llpm', '拍卖行', [flow_list(box(172, 150, TOP_HCENTER, 0, 24), 'pmlist', row),
                                     label(box(60, 16, TOP_LEFT, 4, 178), '', 0xC0C0C0, name='page'),
                                     button(box(50, 18, TOP_LEFT, 66, 176), 0, 'sswp', '搜索', 'sswp'),
                                     button(box(50, 18, TOP_LEFT, 120, 176), 0, 'all', '全部', 'auct(,)')],
                     [menu_popup('pmmu', [('mes', '查看', 'mess'), ('wyjp', '竞拍', 'wyjp'), ('ykjp', '一口价', 'wyyk'),
                                          ('priv', '上一页', 'privp'), ('next', '下一页', 'nextp'),
                                          ('jump', '跳页', 'jumpp')])])


def wypm():
    """put up a lot: the item (panel puit picks from the bag, putm puts it), start "qpjg" and buyout "ykjg"
    prices, OptionGroup "time" (twel ...)"""
    times = ub(OPTION_GROUP) + boolean(False) + self_part(0, 'time', box(168, 20, TOP_HCENTER, 0, 100)) + boolean(False)
    times += children([item for i, (tag, text) in enumerate((('twel', '12小时'), ('twfo', '24小时'), ('foei', '48小时')))
                       for item in (label(box(50, 18, TOP_LEFT, 56 * i + 10, 0), text, 0xFFFFFF, LEFT_VCENTER),
                                    ub(OPTION) + self_part(0, tag, box(54, 18, TOP_LEFT, 56 * i, 0), [(KEY_FIRE, 'tsel')]))])
    return game_page('wypm', '我要拍卖', [label(box(168, 18, TOP_HCENTER, 0, 24), '', 0xFFFF80, name='iname'),
                                      button(box(80, 20, TOP_HCENTER, 0, 44), 0, 'put', '放入物品', 'put')]
                     + field(68, '起拍价', input_field(box(70, 20, TOP_LEFT, 58, 68), 'qpjg', '起拍价', 0, 9))
                     + [button(box(40, 20, TOP_LEFT, 132, 68), 0, None, '输入', 'qpac')]
                     + field(124, '一口价', input_field(box(70, 20, TOP_LEFT, 58, 124), 'ykjg', '一口价', 0, 9))
                     + [button(box(40, 20, TOP_LEFT, 132, 124), 0, None, '输入', 'ykac'), times,
                        button(box(60, 20, TOP_LEFT, 10, 176), 0, 'auct', '拍卖', 'auct'),
                        button(box(60, 20, TOP_LEFT, 106, 176), 0, None, '返回', 'bwypm')],
                     [menu_popup('puit', [('puti', '物品', 'puti'), ('putp', '宠物', 'putp')]),
                      menu_popup('putm', [('mesg', '查看', 'mesg'), ('putpm', '放入', 'putpm')])])


def wdpm():
    """my lots "pmls"; "pmenu" cancels one"""
    row = button(box(168, 20), 0, None, None, 'menu(this.datapd)', ROW_T)
    return game_page('wdpm', '我的拍卖', [flow_list(box(172, 120, TOP_HCENTER, 0, 24), 'pmls', row),
                                      text_area(box(168, 40, TOP_HCENTER, 0, 148), '', 0xC0C0C0, 'desc')],
                     [menu_popup('pmenu', [('gmes', '查看', 'gmes'), ('escpm', '取消拍卖', 'escpm')])])


SCREENS.update({'talk': talk, 'rpri': rpri, 'rata': rata, 'clog': clog, 'ptst': ptst, 'ppbp': ppbp,
                'mlst': mlst, 'msed': msed, 'mred': mred, 'magm': magm, 'llpm': llpm, 'wypm': wypm, 'wdpm': wdpm})
# --- the map (job 12): "risk" and "load" ---

def action(g, name, wid=0):
    """ActionWidget (tag 12) without a template: what it shows is drawn by its listener (setListener)"""
    return ub(12) + short(-1) + self_part(wid, name, g)


def image(g, name, image_name=''):
    """ImageWidget (tag 9): an image or an animation (setImage)"""
    return ub(9) + ub(0) + utf(image_name) + ub(CENTER) + self_part(0, name, g)


def group(g, items, name=None, visible=True):
    """Box (tag 8): widgets kept together"""
    return ub(8) + self_part(0, name, g, visible=visible) + children(items)


def spot(g, name):
    """a named place on the map screen that Game paints at or takes taps in"""
    return rect(g, 0x000000, name=name)


# go(...) commands the game's controllers take, reachable from the map's menu
RISK_MENU = [('rlif', '人物'), ('rlpg', '包裹'), ('skll', '技能'), ('plst', '宠物'), ('tklt', '任务'),
             ('talk', '聊天'), ('clog', '聊天记录'), ('rata', '喇叭'), ('mlst', '邮件'), ('magm', '联系GM'),
             ('llpm', '拍卖行'), ('wypm', '我要拍卖'), ('wdpm', '我的拍卖'), ('flyg', '飞行'), ('wmap', '世界地图'),
             ('guid2', '新手指引'), ('syse', '系统设置'), ('oltm', '在线时间')]


def risk():
    """The map: "rik" shows the map (Game paints and takes keys and taps there); the group "hud" is not painted by the
    screen but gives Game the places of the status bars, icons and message areas (GameState.getRiskMenu).
    The left soft key opens the panel "menu" (MapController), one button per game window."""
    bar = lambda name, top: rect(box(50, 4, TOP_LEFT, 30, top), 0x404040, name=name)
    hud = group(fill(), [
        group(box(84, 30, TOP_LEFT, 0, 0), [rect(fill(), 0x203060, 0x8090A0), spot(box(24, 24, TOP_LEFT, 3, 3), 'rlic'),
                                            bar('rlhp', 5), bar('rlmp', 13), bar('rlexp', 21),
                                            label(box(20, 10, TOP_LEFT, 62, 0), '', name='rllv'),
                                            chip(box(8, 8, TOP_LEFT, 76, 22), 'rlst'), chip(box(8, 8, TOP_LEFT, 76, 22), 'rlsb')],
              'rlpn'),
        spot(box(84, 30, TOP_LEFT, 0, 0), 'rlifb'),
        group(box(84, 30, TOP_LEFT, 0, 30), [rect(fill(), 0x203060, 0x8090A0), chip(box(24, 24, TOP_LEFT, 3, 3), 'ptic'),
                                             bar('pthp', 5), bar('ptmp', 13), bar('ptexp', 21),
                                             label(box(20, 10, TOP_LEFT, 62, 0), '', name='ptlv'),
                                             chip(box(8, 8, TOP_LEFT, 76, 22), 'ptst'), chip(box(8, 8, TOP_LEFT, 76, 22), 'ptsb'),
                                             spot(box(24, 24, TOP_LEFT, 3, 3), 'ptinf')], 'ptpn'),
        spot(box(84, 30, TOP_LEFT, 0, 30), 'petb'),
        spot(box(176, 16, TOP_LEFT, 0, 64), 'rtme'), spot(box(176, 16, TOP_LEFT, 0, 80), 'rtsy'),
        spot(box(70, 60, TOP_LEFT, 106, 64), 'lista'), spot(box(176, 16, TOP_LEFT, 0, 150), 'rtra'),
        chip(box(16, 16, TOP_LEFT, 140, 30), 'hanmt'), spot(box(16, 16, TOP_LEFT, 122, 30), 'guide'),
        spot(box(16, 16, TOP_LEFT, 140, 4), 'mail'), spot(box(30, 16, TOP_LEFT, 100, 4), 'timer'),
        spot(box(16, 16, TOP_LEFT, 158, 30), 'gob'), spot(box(120, 100, CENTER), 'modal'),
        spot(box(60, 60, TOP_LEFT, 114, 126), 'cmap'),
        button(box(26, 16, TOP_LEFT, 148, 186), 0, 'minib', '地图', 'minico'),
        label(box(80, 12, TOP_LEFT, 92, 0), '', name='mname'), label(box(40, 12, TOP_LEFT, 130, 14), '', name='coord'),
    ], 'hud', visible=False)
    items = [action(fill(), 'rik'), hud, label(box(30, 14, TOP_LEFT, 2, 192), '菜单', 0xFFE080, LEFT_VCENTER)]
    entries = [button(box(84, 18, TOP_LEFT, 2 + 86 * (i % 2), 4 + 19 * (i // 2)), 0, None, text, 'go(%s)' % dest)
               for i, (dest, text) in enumerate(RISK_MENU)]
    entries.append(button(box(84, 18, TOP_LEFT, 46, 4 + 19 * ((len(RISK_MENU) + 1) // 2)), 0, None, '返回', 'close'))
    h = 8 + 19 * ((len(RISK_MENU) + 1) // 2 + 1)
    return screen_file([screen('risk', items, actions=[(KEY_LEFT_SOFT, 'menu')]),
                        panel('menu', box(176, h, CENTER), [rect(fill(), 0x202850, 0xC0C0C0)] + entries)])


def load():
    """Entering a map: a figure ("anmt0"), the text "_desc"; "rik" takes Game's overlay while it shows"""
    return page('load', '仙侠传说', [action(box(1, 1), 'rik'), image(box(60, 80, CENTER, 0, -10), 'anmt0'),
                                     text_area(box(168, 30, TOP_HCENTER, 0, 160), '正在进入地图...', 0xC0C0C0, '_desc')],
                False)


SCREENS['risk'] = risk
SCREENS['load'] = load


# --- pets, bag, equipment and storage (jobs 18, 19: PetController, PetPanel) ---
# control.cntl ids: a bag or equipment cell (normal, focused) showing the bound item's "icon" and count "num1"
BAG_T, BAG_FOCUS_T = 41, 40


def bag_templates():
    cell = lambda: [ub(CHIP) + short(-1) + ub(0) + ub(CENTER) + layout_part('icon', box(16, 16, LEFT_VCENTER, 2, 0)),
                    label_layout(0xFFFF80, 'num1', RIGHT_VCENTER, fill(2, 0, 2, 0))]
    return [button_template(BAG_FOCUS_T, 0xC06000, 0xFFFFFF, None, cell()),
            button_template(BAG_T, 0x203060, 0x8090A0, BAG_FOCUS_T, cell())]


def cell(w, h, focus, action):
    """a cell bound to an item (BagEntry or ItemInfo): focus runs focus(this.datapd), fire action(this.datapd)"""
    return fbutton(box(w, h), None, None, action + '(this.datapd)', focus and focus + '(this.datapd)', BAG_T)


def slot(g, name, focus, action):
    """an equipment place: a list named as the bound value (an ItemInfo), shown as its one cell"""
    return flow_list(g, name, cell(g[3], g[6], focus, action))


def small_menu(name, specs, w=90, step=16):
    """a dialog of small buttons (name, text, command), one under the other"""
    return popup(name, w, 6 + step * len(specs), [button(box(w - 8, step - 1, TOP_HCENTER, 0, 3 + step * i), 0, n, t, a)
                                                 for i, (n, t, a) in enumerate(specs)])


ROLE_SLOTS = ('head', 'bosom', 'feet', 'hand', 'wrist', 'belt', 'waist', 'finger', 'neck', 'fabao')


def rlpg():
    """the bag (GameCommandHandler go rlpg, bound to the player): worn equipment (focus gde, fire mene), bags pag0..pag3
    (chag), "pali" the slots of the bag (focus gdes, fire menu); "gname" / "desc" / "pric" of the focused one;
    panels rpme (the item's commands) and vipmu (the VIP bag when not VIP)"""
    items = [slot(box(17, 18, TOP_LEFT, 3 + 17 * i, 20), n, 'gde', 'mene') for i, n in enumerate(ROLE_SLOTS)]
    items.append(flow_list(box(168, 16, TOP_LEFT, 4, 40), 'pags', None, [
        ub(LISTITEM) + self_part(0, 'pag%d' % i, box(40, 16), [(KEY_FIRE, 'chag(%d)' % i)]) + children([label(fill(), t)])
        for i, t in enumerate(('包裹一', '包裹二', '任务', 'VIP'))], horizontal=True))
    items += [label(box(168, 14, TOP_HCENTER, 0, 58), '', 0xFFFF80, name='gname'),
              label(box(168, 14, TOP_HCENTER, 0, 72), '', 0xC0C0C0, name='pric'),
              flow_list(box(168, 14, TOP_HCENTER, 0, 88), 'pali', cell(168, 14, 'gdes', 'menu'))]
    rpme = small_menu('rpme', [('mes', '查看', 'gmes'), ('use', '使用', 'puse'), ('equ', '装备', 'eequ'),
                               ('com', '比较', 'comp'), ('unl', '卸下', 'ulod'), ('dis', '丢弃', 'loss'),
                               ('arr', '整理', 'arra'), ('zdh', '兑换', 'dhzb')])
    vipmu = small_menu('vipmu', [('vbuy', '开通VIP', 'conbuyvip'), ('vall', '全部取出', 'pickall')])
    return game_page('rlpg', '包裹', items, [rpme, vipmu])


def qpif():
    """details (PetPanel.showDetailBox): "title", the text "box" """
    return dialog('qpif', 168, 150, [label(box(160, 18, TOP_HCENTER, 0, 4), '', 0xFFE080, name='title'),
                                     text_area(box(160, 100, TOP_HCENTER, 0, 24), '', 0xFFFFFF, 'box')]
                  + buttons(126, [(None, '返回', 'close')], 80))


def zbdh():
    """exchange an equipment's 魂 (PetPanel dhzb): the 魂 "chli" (options showing "txt"), remov sends the chosen one"""
    choice = ub(OPTION) + self_part(0, 'txt', box(150, 16), [(KEY_FIRE, '~nop')])
    group_ = (ub(OPTION_GROUP) + boolean(False) + self_part(0, 'chli', box(150, 80, TOP_HCENTER, 0, 4)) + boolean(True)
              + choice + children([]))
    return dialog('zbdh', 160, 130, [group_] + buttons(86, [(None, '兑换', 'remov(#chli)'), (None, '返回', 'close')], 80, 20))


def plst():
    """pets (PetController.openPetList): "petl" a row per pet slot showing its "name" (fire: ptltmenu), "petadanm"
    when it has points; popm the pet's commands (shown by mode), prpmu a bag item's (sydj, proppack)"""
    row = fbutton(box(168, 18), 'name', None, 'ptltmenu(this.datapd)', None, ROW_T)
    popm = small_menu('popm', [('ptxx', '宠物信息', 'go(ptif)'), ('chuz', '出战', 'state'), ('xiux', '休息', 'state'),
                               ('sydj', '使用道具', 'proppack'), ('xgmc', '修改名称', 'chname'), ('zshi', '展示', 'show'),
                               ('shui', '收回', 'show'), ('fscw', '放生', 'rele'), ('ckcwu', '查看', 'viewmesg'),
                               ('save', '寄存', 'savepet'), ('pick', '提取', 'pickpet')], 80, 15)
    prpmu = small_menu('prpmu', [('use', '使用', 'use'), ('desc', '查看', 'desc')])
    return screen_file([screen('plst', [rect(fill(), BG), label(box(176, 20, TOP_HCENTER, 0, 2), '宠物', 0xFFE080),
                                        flow_list(box(168, 18, TOP_HCENTER, 0, 22), 'petl', row),
                                        label(box(168, 14, TOP_HCENTER, 0, 170), '有潜能点可分配', 0x80FF80,
                                              name='petadanm'),
                                        button(box(60, 18, TOP_HCENTER, 0, 188), 0, None, '返回', 'plbk')],
                               True, [(KEY_RIGHT_SOFT, 'plbk')]), popm, prpmu])


def ptif():
    """a pet (PetController.showPet, bound to the Ghost): talb back (cbak/babc), points qiane and the five attributes
    (sub/add, badd confirms), equipment bosom/neckp/hufu (focus des, fire equip; "wpne" the name), skills "sklt"
    (fire skit); panel ptmu: gmes, unl (ulod) or equ (eequ)"""
    value = lambda g, key: button(g, 0, key, None, None)  # shows the bound value (adjustAttribute reads its text)
    items = [value(box(80, 16, TOP_LEFT, 4, 20), 'name'), value(box(40, 16, TOP_LEFT, 90, 20), 'grade')]
    for i, (text, a, b_) in enumerate((('生命', 'hp', 'maxhp'), ('法力', 'mp', 'maxmp'))):
        items += [label(box(30, 14, TOP_LEFT, 4, 38 + 14 * i), text, 0xC0C0C0, LEFT_VCENTER),
                  value(box(50, 14, TOP_LEFT, 36, 38 + 14 * i), a), value(box(50, 14, TOP_LEFT, 90, 38 + 14 * i), b_)]
    items += [label(box(30, 16, TOP_LEFT, 4, 68), '潜能', 0xC0C0C0, LEFT_VCENTER), value(box(40, 16, TOP_LEFT, 56, 68), 'qiane')]
    for i, (text, key, code) in enumerate((('力量', 'strth', 'pw'), ('灵力', 'sprit', 'st'), ('体质', 'habit', 'ht'),
                                           ('耐力', 'endur', 'ed'), ('敏捷', 'agil', 'hg'))):
        top = 86 + 17 * i
        items += [label(box(30, 16, TOP_LEFT, 4, top), text, 0xC0C0C0, LEFT_VCENTER),
                  button(box(18, 16, TOP_LEFT, 36, top), 0, 'sub%d' % i, '-', 'ptrd' + code),
                  value(box(40, 16, TOP_LEFT, 56, top), key),
                  button(box(18, 16, TOP_LEFT, 98, top), 0, 'add%d' % i, '+', 'ptad' + code)]
    items += [slot(box(18, 18, TOP_LEFT, 124 + 0, 86 + 20 * i), n, 'des', 'equip') for i, n in
              enumerate(('bosom', 'neckp', 'hufu'))]
    items += [label(box(60, 14, TOP_LEFT, 116, 148), '', 0xFFFF80, name='wpne'),
              flow_list(box(160, 12, TOP_LEFT, 4, 172), 'sklt', cell(10, 12, None, 'skit'), horizontal=True),
              button(box(50, 18, TOP_LEFT, 10, 188), 0, 'badd', '确定', 'confpt'),
              button(box(50, 18, TOP_LEFT, 116, 188), 0, 'talb', '返回', 'cbak')]
    ptmu = small_menu('ptmu', [('gmes', '查看', 'gmes'), ('unl', '卸下', 'ulod'), ('equ', '装备', 'eequ')])
    return screen_file([screen('ptif', [rect(fill(), BG), label(box(176, 20, TOP_HCENTER, 0, 2), '宠物信息', 0xFFE080)]
                               + items, True, [(KEY_RIGHT_SOFT, 'cbak')]), ptmu])


SCREENS.update({'rlpg': rlpg, 'qpif': qpif, 'zbdh': zbdh, 'plst': plst, 'ptif': ptif})


def main():
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, 'control.cntl'), 'wb') as f:
        f.write(control_file())
    for out, screens in ((OUT, SCREENS), (TEST_OUT, TEST_SCREENS)):
        os.makedirs(out, exist_ok=True)
        for name, make in screens.items():
            with open(os.path.join(out, name), 'wb') as f:
                f.write(make())


if __name__ == '__main__':
    main()
