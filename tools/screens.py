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


def part(wid, name, g, layout=False):
    """the Widget fields of a widget: readLayout (control.cntl's templates) or readSelf (screen files)"""
    return layout_part(name, g) if layout else self_part(wid, name, g)


def tree_part(wid, items, name=None):
    """Widget.readTree (control.cntl's templates): id, name, children read by readLayout"""
    return short(wid) + opt_utf(name) + ub(0) + children(items)


def children(items):
    return ub(len(items)) + b''.join(items)


# --- widgets as read by readSelf (screen files): tag byte + fields; with layout=True as read by readLayout (the
# parts of control.cntl's templates) ---

def rect(g, fill_color, border=None, wid=0, name=None, layout=False):
    out = ub(RECT) + boolean(border is not None)
    if border is not None:
        out += short(1) + i32(border)
    return out + boolean(True) + ub(255) + i32(fill_color) + short(0) + short(0) + part(wid, name, g, layout)


def label(g, text, color=0xFFFFFF, align=CENTER, wid=0, name=None, size=0, layout=False):
    return (ub(LABEL) + b(0) + b(0) + b(size) + b(0) + b(align) + utf(text) + i32(color) + i32(0) + utf('')
            + part(wid, name, g, layout))


def chip(g, name, wid=0, align=CENTER, layout=False):
    """TiledImageWidget: shows the image bound to its name"""
    return ub(CHIP) + short(-1) + ub(0) + ub(align) + part(wid, name, g, layout)


def image(g, name, image_name='', align=CENTER, layout=False):
    """ImageWidget (tag 9): an image or an animation (setImage), or the one bound to its name"""
    return ub(IMAGE) + ub(0) + utf(image_name) + ub(align) + part(0, name, g, layout)


def button(g, wid, name, text, action, template=BUTTON_T, focus=None, actions=()):
    """StyledActionWidget from a control.cntl template; action is a UiManager command, focus one run when it takes
    the focus; actions: (key code, script) pairs it runs too (e.g. a soft key)"""
    out = ub(BUTTON) + short(template) + b(0)
    out += opt_utf(focus) + opt_utf(None) + opt_utf(action) + opt_utf(text)
    return out + b(-1) + b(-1) + b(-1) + b(-1) + self_part(wid, name, g, actions)


def row(action=None, focus=None, template=ROW_T, w=168, h=16, name=None):
    """a list row (FlowContainer template, a button): focus runs when it gets the focus, action on fire; the
    template's focused look shows the focus"""
    return button(box(w, h), 0, name, None, action, template, focus)


def text_area(g, text='', color=0xFFFFFF, name=None, layout=False):
    """FlowLayout: a label whose text wraps over lines (and breaks at <br/>)"""
    return ub(TEXT_AREA) + boolean(False) + label(g, text, color, TOP_LEFT, name=name, layout=layout)[1:]


def input_field(g, name, title, constraints=0, max_len=16):
    """InputField from the INPUT_T template; fire or a digit key opens the phone's text box titled title"""
    return (ub(INPUT) + short(INPUT_T) + i32(constraints) + i32(max_len) + opt_utf(None) + utf(title) + utf('')
            + opt_utf(None) + self_part(0, name, g))


def slider(g, name):
    """Slider from the SLIDER_T template: a bar filled as far as setRange(value, max) says"""
    return ub(SLIDER) + short(SLIDER_T) + opt_utf(None) * 4 + self_part(0, name, g)


def list_item(g, items=(), wid=0, name=None, actions=(), text=None, action=None):
    """LeafWidget: a list row (fire only selects it) or a tab (a ListView's item by its id; fire selects it, its page
    shows, and runs its key action); its named children show the bound data's values; the button behind them (showing
    text, running action) takes on its focused look"""
    return ub(LISTITEM) + self_part(wid, name, g, actions) + children([button(fill(), 0, None, text, action)] + list(items))


def flow_list(g, name, template=None, items=(), horizontal=False, wid=0, tag=LIST, visible=True, scrolled=None):
    """FlowContainer (or OptionGroup, tag OPTION_GROUP): rows stacked in order; addItemByKey(data) adds a copy of
    template bound to data. The list grows with its rows: a list of rows (vertical, with a template) goes in a scroll
    pane of its box, which keeps the rows inside and scrolls to the focused one (scrolled=False: a list that is one
    place, or already in a pane)"""
    if scrolled is None:
        scrolled = not horizontal and tag == LIST and template is not None
    out = (ub(tag) + boolean(horizontal) + self_part(wid, name, box(g[3], g[6]) if scrolled else g, visible=visible)
           + boolean(template is not None) + (template or b'') + children(list(items)))
    return scrolling(g, out) if scrolled else out


def scrolling(g, content):
    """ScrollPane (no template, no scroll bar) of box g holding the widget content"""
    return ub(SCROLL) + short(-1) + b(0) + boolean(False) + self_part(0, None, g) + content


def screen(name, items, stacked=False, actions=()):
    """actions: (key code, command) pairs, e.g. (KEY_RIGHT_SOFT, '!back')"""
    return ub(SCREEN) + boolean(stacked) + self_part(0, name, fill(), actions) + children(items)


def panel(name, g, items, actions=()):
    """Panel (popup dialog: UiManager.loadPopup, named as its file, or Screen.getPanel, after its screen in the file):
    Widget.readSelf and children over the dialog's frame"""
    return ub(PANEL) + self_part(0, name, g, actions) + children([rect(fill(), 0x202850, 0xC0C0C0)] + list(items))


CLOSE = [(KEY_RIGHT_SOFT, 'close')]  # a dialog's key action: the right soft key closes it


def screen_file(widgets):
    """UiManager.readScreen: int, int, byte, byte, widgets, transitions, int"""
    return i32(0) + i32(0) + b(0) + b(0) + children(widgets) + ub(0) + i32(0)


# --- control.cntl (UiManager.loadControls): widgets read by readTree / readLayout ---

def button_template(wid, fill_color, border, focus_id, labels=(label(fill(), '', layout=True),)):
    """StyledActionWidget.readTree: persist flag, state template ids, then ActionWidget/Widget.readTree.
    Named labels show the bound value of their name; the focused look takes them over (ActionWidget.unlinkChild)."""
    out = ub(BUTTON)
    if focus_id is None:
        out += boolean(False)
    else:
        out += boolean(True) + short(focus_id) + short(-1) + short(-1) + short(-1) + boolean(False) + boolean(True)
    return out + tree_part(wid, [rect(fill(), fill_color, border, layout=True)] + list(labels))


def input_template(wid):
    """InputField.readTree: TextWidget's link flag, ActionWidget's focusable flag, Widget.readTree; white box"""
    return (ub(INPUT) + boolean(False) + boolean(True)
            + tree_part(wid, [rect(fill(), 0xFFFFFF, 0x8090A0, layout=True),
                              label(fill(3, 0, 3, 0), '', 0x000000, LEFT_VCENTER, layout=True)]))


def slider_template(wid):
    """Slider.readTree: byte 0 (has a track), persist flag, Widget.readTree, short offset, the track"""
    return (ub(SLIDER) + b(0) + boolean(False) + tree_part(wid, [rect(fill(), 0x202020, 0x8090A0, layout=True)])
            + short(0) + rect(fill(), 0x30A030, 0x30A030, layout=True))


def control_file():
    looks = [[label(fill(), '', layout=True)]] + [[label(fill(), '', name='lb%d' % i, layout=True)] for i in range(3)]
    looks.append([label(fill(4, 0, 4, 0), '', 0xFFFFFF, LEFT_VCENTER, name='left', layout=True),
                  label(fill(4, 0, 4, 0), '', 0xFFFF80, RIGHT_VCENTER, name='right', layout=True)])
    widgets = []
    for i, labels in enumerate(looks):   # ids 1, 3, 5, 7, 9 focused look; 2, 4, 6, 8, 10 normal look
        widgets += [button_template(2 * i + 1, 0xC06000, 0xFFFFFF, None, labels),
                    button_template(2 * i + 2, 0x203060, 0x8090A0, 2 * i + 1, labels)]
    widgets += [input_template(INPUT_T), slider_template(SLIDER_T)]
    widgets += [talk_template('btalkr'), talk_template('btalkl')]
    widgets += row_templates()
    widgets += role_templates()
    widgets += bag_templates()
    widgets += link_templates()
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


def buttons(top, specs, w=120, step=24, h=20):
    """a column of buttons from top down: (name, text, command)"""
    return [button(box(w, h, TOP_HCENTER, 0, top + step * i), 0, name, text, action)
            for i, (name, text, action) in enumerate(specs)]


def field(top, text, item):
    """a row: caption at the left, item (an input or a label) at the right"""
    return [label(box(50, 20, TOP_LEFT, 4, top), text, 0xC0C0C0, LEFT_VCENTER), item]


def titled(title, h=20, top=2):
    """the background and the title of a page or a window"""
    return [rect(fill(), BG), label(box(176, h, TOP_HCENTER, 0, top), title, 0xFFE080)]


def page(name, title, items, popups=(), rows=None, stacked=True, actions=None):
    """a screen with a background and a title, its popups (Screen.getPanel) after it in the file; the right soft key
    goes back where it is stacked, unless actions say otherwise; rows: the list whose focused row the left soft key
    (操作) opens the menu of: menu(<its data>)"""
    if actions is None:
        actions = [(KEY_RIGHT_SOFT, '!back')] if stacked else []
    if rows:
        actions = actions + [(KEY_LEFT_SOFT, 'menu(#%s.fcuswt.datapd)' % rows)]
        items = items + [label(box(30, 14, TOP_LEFT, 2, 204), '操作', 0xFFE080, LEFT_VCENTER)]
    return screen_file([screen(name, titled(title) + items, stacked, actions)] + list(popups))


def rsld():
    """Loading: the bar "load" (AccountController.tick), the bound text "shur"."""
    return page('rsld', '仙侠传说', [label(box(176, 20, TOP_HCENTER, 0, 120), '正在加载...', 0xC0C0C0),
                                     slider(box(140, 8, TOP_HCENTER, 0, 144), 'load'),
                                     label(box(170, 20, TOP_HCENTER, 0, 160), '', 0xC0C0C0, name='shur')], stacked=False)


def main_menu(name):
    """Main menu; "quik" (with a saved account) takes the place of "qregt" (without); "_ver" shows the version"""
    items = buttons(28, [(None, '登录', 'go(lgon)'), ('quik', '快速登录', 'quik'), ('regr', '注册', 'go(regt)'),
                         (None, '设置', 'go(setg)'), (None, '帮助', 'go(help)'), (None, '关于', 'go(abut)'),
                         (None, '退出', 'go(exit)')])
    items.insert(2, button(box(120, 20, TOP_HCENTER, 0, 52), 0, 'qregt', '快速注册', 'qregt'))
    if name == 'mainuc':  # this build's sign-in entry: the SDK's login page (SdkBridge)
        items.append(button(box(52, 18, TOP_LEFT, 122, 2), 0, None, 'UC登录', 'go(lgonuc)'))
    return page(name, '仙侠传说', items + [label(box(80, 16, TOP_LEFT, 92, 200), '', 0x808080, RIGHT_VCENTER, name='_ver')],
                stacked=False)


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
    return page('setg', '设置', field(26, '网络', value(box(110, 20, TOP_LEFT, 58, 26), 'netset'))
                + field(48, '流量', value(box(110, 20, TOP_LEFT, 58, 48), 'fluxset'))
                + buttons(76, [(None, '切换网络', 'chnet'), (None, '切换流量', 'chflux'), (None, '清除缓存', 'clearrms'),
                               (None, '保存', 'sset'), (None, '返回', '!back')]))


def text_page(name, title, text_name, specs=((None, '返回', '!back'),)):
    """A page of bound text that wraps (about, help, exit)"""
    return page(name, title, [text_area(box(164, 150, TOP_HCENTER, 0, 26), '', 0xFFFFFF, text_name)]
                + buttons(220 - 24 * len(specs), list(specs)))


def arlt():
    """Server list: a row per area record with its "left" (name) and "right" (rnum); fire enters the area"""
    return page('arlt', '选择服务器', [flow_list(box(168, 160, TOP_HCENTER, 0, 26), 'lt', row('go(rllt,this.datapd)', h=20))]
                + buttons(196, [(None, '返回', '!back')]))


def dialog(name, w, h, items, actions=()):
    """a file of one dialog"""
    return screen_file([panel(name, box(w, h, CENTER), items, actions)])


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


# --- NPC 对话、任务、新手引导 ---
def talk_template(name):
    """control.cntl: the NPC's talk bubble btalkr/btalkl (Npc.showTalkBubble): a box with the wrapping text "txt" """
    return ub(BUTTON) + boolean(False) + tree_part(0, [rect(fill(), 0xFFFFF0, 0x404040, layout=True),
                                                       text_area(fill(4, 4, 4, 4), '', 0x000000, 'txt', True)], name)


# the NPC's list rows (Npc adds copies with addItemByKey): the bound "txt", or the text setText gives it
NPC_ROW = list_item(box(150, 18), [label(fill(4, 0, 4, 0), '', 0xFFFFFF, LEFT_VCENTER, name='txt')])


def pplt():
    """NPC menu: the rows "nmenu" (Npc stepnpc: "txt", fire sends slmenu(type, row))"""
    return dialog('pplt', 164, 150, [label(box(156, 18, TOP_HCENTER, 0, 4), '请选择', 0xFFE080),
                                     flow_list(box(150, 96, TOP_HCENTER, 0, 24), 'nmenu', NPC_ROW),
                                     button(box(60, 20, TOP_HCENTER, 0, 124), 0, None, '离开', 'close')])


def say_panel(name, choices):
    """An NPC's say dialog: "taker" who speaks, "mess" the words; with choices the rows "meli" (slrply(key, row)),
    without them "nnext" goes on (Npc.callScript say)"""
    items = [label(box(160, 16, TOP_LEFT, 4, 2), '', 0xFFE080, LEFT_VCENTER, name='taker'),
             text_area(box(160, 40, TOP_LEFT, 4, 20), '', 0xFFFFFF, 'mess')]
    if choices:
        items.append(flow_list(box(150, 18 * choices, TOP_HCENTER, 0, 62), 'meli', NPC_ROW))
    else:
        items += [label(box(100, 16, TOP_LEFT, 4, 66), '按确定键继续', 0x808080, LEFT_VCENTER, name='ntsay'),
                  button(box(50, 20, TOP_LEFT, 112, 64), 0, 'nnext', '继续', 'slrply(next,this.datapd)')]
    return panel(name, box(168, 90 if choices == 0 else 66 + 18 * choices, CENTER), items)


def nsay():
    """nsay and, registered beside it, nsay1..nsay4 for as many choices (Npc.callScript: getPanel("nsay" + n))"""
    return screen_file([say_panel('nsay', 0)] + [say_panel('nsay%d' % n, n) for n in range(1, 5)])


def ntgd():
    """A script's guide dialog (Npc.callScript guide): "mess" and the rows "meli" (ntguide(key, row))"""
    return dialog('ntgd', 168, 120, [text_area(box(160, 40, TOP_HCENTER, 0, 4), '', 0xFFFFFF, 'mess'),
                                     flow_list(box(150, 72, TOP_HCENTER, 0, 46), 'meli', NPC_ROW)])


def menu(name, specs, w=120, bw=110, pad=8, step=22, bh=20, top=4, actions=(), extra=()):
    """a dialog w wide of buttons (name, text, command) bw x bh, one under the other from top down, each closing it;
    extra: items before them"""
    return panel(name, box(w, pad + step * len(specs), CENTER), list(extra) + buttons(top, specs, bw, step, bh), actions)


BACK = [(None, '返回', 'close')]  # a menu's last button


def tabs(g, specs, w):
    """a strip of tabs (name, text), w wide each, with the ids 1, 2, ... (their ListViews' items)"""
    return flow_list(g, None, None, [list_item(box(w, 16), (), i + 1, name, text=text) for i, (name, text) in enumerate(specs)],
                     horizontal=True)


def scroll_pane(g, name, wid=0):
    """ScrollPane without a template (no scroll bar): ListViews go into it (ListView.attach)"""
    return ub(SCROLL) + short(-1) + b(-1) + boolean(False) + self_part(wid, name, g)


def list_view(name, pane, item, w, h, items):
    """ListView (tag 19), a page of the scroll pane with id pane, shown while the tab with id item is selected;
    given after the screen in its file (UiManager.readScreen: Screen.accept)"""
    return (ub(19) + b(0) + short(w) + short(h) + b(0) + b(pane) + b(item) + ub(0) + opt_utf(name)
            + children(items))


def tklt():
    """Quest list (TaskBridge go(tklt)): the tabs yjbu (已接) and kjbu (可接; TaskBridge gives it kjtab, which asks
    8/5) over the scroll pane "inar" with the pages (ListViews) yjtk: "yjlt" the quests taken (yjtk opens ppyj) and
    kjtk: "kjlt" those that can be taken (kjtk opens ppkj); the left soft key "menu" opens the shown page's menu"""
    items = [tabs(box(168, 16, TOP_HCENTER, 0, 22), [('yjbu', '已接任务'), ('kjbu', '可接任务')], 84),
             scroll_pane(box(168, 150, TOP_HCENTER, 0, 42), 'inar', 3),
             label(box(30, 14, TOP_LEFT, 2, 204), '操作', 0xFFE080, LEFT_VCENTER),
             button(box(60, 20, TOP_HCENTER, 0, 196), 0, None, '返回', '!back')]
    pages = [list_view('yjtk', 3, 1, 168, 150, [flow_list(box(168, 150), 'yjlt', row('yjtk(this.datapd)', h=20),
                                                          scrolled=False)]),
             list_view('kjtk', 3, 2, 168, 150, [flow_list(box(168, 150), 'kjlt', row('kjtk(this.datapd)', h=20),
                                                          scrolled=False)])]
    return page('tklt', '任务', items,
                pages + [menu('ppyj', [(None, '查看', 'go(tkif)'), (None, '寻路', 'findpth'), (None, '放弃', 'retk'),
                                       (None, '共享', 'sharetk'), (None, '返回', 'close')]),
                         menu('ppkj', [(None, '查看', 'go(tkif)'), (None, '寻路', 'findpth'), (None, '返回', 'close')])],
                actions=[(KEY_RIGHT_SOFT, '!back'), (KEY_LEFT_SOFT, 'menu')])


def tkif():
    """A quest (TaskBridge go(tkif)): its "desc" (Quest.lookupFallback)"""
    return screen_file([window('tkif', fill(), titled('任务详情')
                               + [text_area(box(168, 160, TOP_HCENTER, 0, 24), '', 0xFFFFFF, 'desc'),
                                  button(box(60, 20, TOP_LEFT, 20, 196), 0, None, '寻路', '^findpth'),
                                  button(box(60, 20, TOP_LEFT, 96, 196), 0, None, '返回', '^close')], 0)])


# control.cntl: the looks of a FlowLayout's <a ct=".."> (TextWidgets named as the ct the code gives: the quest
# detail's targets cgreen, places cblue, the beacon rwdb) and a link's focused look "lnkfc" (HtmlTagHandler)
LINK_FOCUS_T = 50


def link_templates():
    text = lambda wid, name, color, fill_color=None: (
        ub(TEXT) + boolean(False) + boolean(False)
        + tree_part(wid, ([rect(fill(), fill_color, layout=True)] if fill_color is not None else [])
                    + [label(fill(), '', color, LEFT_VCENTER, layout=True)], name))
    return [text(LINK_FOCUS_T, 'lnkfc', 0xFFFFFF, 0xC06000), text(LINK_FOCUS_T + 1, 'cgreen', 0x40FF40),
            text(LINK_FOCUS_T + 2, 'cblue', 0x60A0FF), text(LINK_FOCUS_T + 3, 'rwdb', 0xFFD040)]


def ntif():
    """A quest tip (TaskBridge 8/-5): "mess", the button "bunam" walks there (findn)"""
    return dialog('ntif', 164, 90, [text_area(box(156, 40, TOP_HCENTER, 0, 4), '', 0xFFFFFF, 'mess'),
                                    button(box(100, 20, TOP_HCENTER, 0, 44), 0, 'bunam', '', None),
                                    button(box(60, 20, TOP_HCENTER, 0, 66), 0, None, '返回', 'close')])


def guide(name, text, action):
    """A step of the new-player guide (GuideActionHandler): the words and the button to the next step"""
    return dialog(name, 164, 96, [label(box(156, 16, TOP_HCENTER, 0, 2), '新手指引', 0xFFE080),
                                  text_area(box(156, 48, TOP_HCENTER, 0, 20), text, 0xFFFFFF),
                                  button(box(60, 20, TOP_LEFT, 14, 72), 0, 'next', '下一步', action),
                                  button(box(60, 20, TOP_LEFT, 90, 72), 0, None, '关闭', 'close')])


GUIDES = {'guid21': ('欢迎来到仙侠世界! 方向键走动, 走到人物身边就能和他说话。', 'gdmn1'),
          'guid22': ('左软键打开菜单: 人物、宠物、任务、技能都在这里。', 'gdmn2'),
          'guid23': ('头顶有问号的人物有任务给你, 接了的任务在菜单的任务中查看。', 'gdmn3'),
          'guid24': ('打开人物属性, 看看你的等级和经验。', 'gdrlif'),
          'guid25': ('经验满了就能升级, 现在升一级试试。', 'gdupgrd'),
          'guid31': ('升级后可以学习心法, 去看看有哪些心法。', 'gdxxjn'),
          'guid32': ('选一门心法, 看看它的说明。', 'gdmm1'),
          'guid33': ('学习选中的心法。', 'gdxxxf'),
          'guid41': ('战斗中可以使用技能, 打开技能栏。', 'gduskil'),
          'guid42': ('再用一次上回的技能。', 'gduesk'),
          'guid43': ('用技能攻击敌人。', 'gdskiatt'),
          'guid44': ('让宠物也攻击。', 'gdatt'),
          'guid45': ('宠物攻击敌人。', 'gdpatt')}


# --- 技能、生活技能、角色属性、称号、效果、声望、查看玩家、游戏设置 ---

# control.cntl: a row showing the bound "txt"; a row showing "left", "mid" and "right"
TXT_T, ROW3_T = 18, 20


def row_templates():
    shown = lambda name, color, align: label(fill(4, 0, 4, 0), '', color, align, name=name, layout=True)
    txt = [shown('txt', 0xFFFFFF, LEFT_VCENTER)]
    row3 = [shown('left', 0xFFFFFF, LEFT_VCENTER), shown('mid', 0xC0FFC0, CENTER), shown('right', 0xFFFF80, RIGHT_VCENTER)]
    return [button_template(TXT_T - 1, 0xC06000, 0xFFFFFF, None, txt), button_template(TXT_T, 0x203060, 0x8090A0, TXT_T - 1, txt),
            button_template(ROW3_T - 1, 0xC06000, 0xFFFFFF, None, row3),
            button_template(ROW3_T, 0x203060, 0x8090A0, ROW3_T - 1, row3)]


def closer(top, left=124, text='关闭'):
    """the window's close button "shut", also on the right soft key"""
    return button(box(48, 18, TOP_LEFT, left, top), 0, 'shut', text, '^close', actions=[(KEY_RIGHT_SOFT, 'close')])


def value(g, name, color=0xFFFFFF, align=LEFT_VCENTER):
    """a label showing the bound value of its name"""
    return label(g, '', color, align, name=name)


def skll():
    """技能 (SkillPanel go skll): 心法 xf0, 生活技能 scil (sclb), 战斗技能 others (gdes on focus, rosk menu on fire),
    心法 / 学技 / 生活 close it (their windows take commands of the same names) and ask for 6/10, 6/13, 6/2;
    说明 desc; popups rosk (use / set key), skey (keys 1 3 7 9), scme (sl fm ck: gather, pr: makepr)"""
    items = [value(box(120, 16, TOP_LEFT, 4, 18), 'xf0', 0xC0FFC0),
             button(box(44, 16, TOP_LEFT, 128, 18), 0, None, '说明', 'gxfi(xf0)'),
             label(box(168, 14, TOP_LEFT, 4, 36), '生活技能', 0xC0C0C0, LEFT_VCENTER),
             flow_list(box(168, 48, TOP_HCENTER, 0, 50), 'scil', row('sclb(this.datapd)', None, ROW3_T)),
             label(box(168, 14, TOP_LEFT, 4, 100), '战斗技能', 0xC0C0C0, LEFT_VCENTER),
             flow_list(box(168, 48, TOP_HCENTER, 0, 114), 'others', row('menu(rosk)', 'gdes(this.datapd)')),
             text_area(box(168, 36, TOP_HCENTER, 0, 164), '', 0xFFFFFF, 'desc'),
             button(box(40, 18, TOP_LEFT, 2, 200), 0, None, '快捷', 'shok'),
             button(box(40, 18, TOP_LEFT, 43, 200), 0, None, '心法', '^sendpt(0,6,10)'),
             button(box(40, 18, TOP_LEFT, 84, 200), 0, None, '学技', '^sendpt(0,6,13)'),
             button(box(40, 18, TOP_LEFT, 125, 200), 0, None, '生活', '^sendpt(0,6,2)'),
             closer(182, 128)]
    scme = panel('scme', box(118, 52, CENTER),
                 [button(box(110, 20, TOP_HCENTER, 0, 4), 0, tag, text, cmd)
                  for tag, text, cmd in (('sl', '狩猎', 'gather'), ('fm', '伐木', 'gather'), ('ck', '采矿', 'gather'),
                                         ('pr', '烹饪', 'makepr'))]
                 + [button(box(110, 20, TOP_HCENTER, 0, 28), 0, None, '返回', 'close')])
    return screen_file([window('skll', fill(), titled('技能', 16, 1) + items),
                        menu('rosk', [(None, '使用', 'use'), (None, '设快捷键', 'setk'), (None, '查看快捷键', 'shok')] + BACK, 118, pad=4),
                        menu('skey', [(None, '数字键%d' % k, 'set(%d)' % k) for k in (1, 3, 7, 9)] + BACK, 118, pad=4),
                        scme])


def scst():
    """学习生活技能 (6/2): nlist (des on focus, the scmu menu on fire: study, upgra runs upgrage, detail)"""
    items = [flow_list(box(168, 120, TOP_HCENTER, 0, 20), 'nlist', row('sitem(this.datapd)', 'des(this.datapd)')),
             label(box(50, 16, TOP_LEFT, 4, 150), '等级', 0xC0C0C0, LEFT_VCENTER),
             label(box(110, 16, TOP_LEFT, 58, 150), '', 0xFFFFFF, LEFT_VCENTER, name='pslver'),
             label(box(50, 16, TOP_LEFT, 4, 168), '经验', 0xC0C0C0, LEFT_VCENTER),
             label(box(110, 16, TOP_LEFT, 58, 168), '', 0xFFFFFF, LEFT_VCENTER, name='pexp'),
             closer(196)]
    return screen_file([window('scst', fill(), titled('学习生活技能', 16, 1) + items),
                        menu('scmu', [('study', '学习', 'study'), ('upgra', '升级', 'upgrage'), (None, '说明', 'detail')] + BACK, 118, pad=4)])


def fcsk():
    """学习战斗技能 (6/13): nlist (gdes on focus, the menu on fire: study or upgra, both 6/14; mes), 要求 suoxll/suoexp/suobg"""
    items = [flow_list(box(168, 112, TOP_HCENTER, 0, 20), 'nlist', row('menu(this.datapd)', 'gdes(this.datapd)'))]
    for i, (name, text) in enumerate((('suoxll', '需心法'), ('suoexp', '需经验'), ('suobg', '需银两'), ('plbg', '银两'))):
        items += field(136 + 15 * i, text, value(box(110, 15, TOP_LEFT, 58, 136 + 15 * i), name))
    return screen_file([window('fcsk', fill(), titled('学习战斗技能', 16, 1) + items + [closer(200)]),
                        menu('menu', [('study', '学习', 'study'), ('upgra', '升级', 'study'), (None, '说明', 'mes')] + BACK, 118, pad=4)])


def xfxx():
    """心法 (6/10): the main group xf0 (stud; the stand-in's roles have one, Player.lookupFallback throws for a missing
    one), 选中 gpri, 名称 gname, 经验 stexp, 银两 stpri, 说明 desc; 修炼 stuxf 6/11"""
    items = [button(box(168, 18, TOP_HCENTER, 0, 20 + 20 * i), 0, 'xf%d' % i, None, 'stud(%d)' % i) for i in range(1)]
    items += [button(box(80, 18, TOP_LEFT, 4, 62), 0, None, '选中', 'gpri(0)'),
              button(box(80, 18, TOP_LEFT, 90, 62), 0, None, '修炼', 'stuxf')]
    for i, (name, text) in enumerate((('gname', '心法'), ('stexp', '需经验'), ('stpri', '需银两'))):
        items += field(84 + 16 * i, text, value(box(110, 16, TOP_LEFT, 58, 84 + 16 * i), name))
    items += [text_area(box(168, 48, TOP_HCENTER, 0, 134), '', 0xFFFFFF, 'desc'), closer(196)]
    return screen_file([window('xfxx', fill(), titled('心法', 16, 1) + items)])


def dxlt():
    """加工分类 (6/4): nmenu rows of "txt", their commands set by SkillPanel"""
    return dialog('dxlt', 150, 110, [flow_list(box(142, 80, TOP_HCENTER, 0, 4), 'nmenu', row(None, None, TXT_T, 142, 18)),
                                     button(box(100, 18, TOP_HCENTER, 0, 88), 0, None, '返回', 'close')])


def stpr():
    """生产中: 物品 name, 进度 gaug, 件数 numb; stop"""
    return dialog('stpr', 150, 84, [label(box(142, 16, TOP_HCENTER, 0, 4), '', 0xFFFFFF, name='name'),
                                    slider(box(130, 8, TOP_HCENTER, 0, 26), 'gaug'),
                                    label(box(142, 16, TOP_HCENTER, 0, 38), '', 0xFFFF80, name='numb'),
                                    button(box(100, 18, TOP_HCENTER, 0, 60), 0, None, '停止', '~stop')])


def gath():
    """采集中 (the gauge is drawn over the player)"""
    return dialog('gath', 120, 30, [label(box(116, 20, CENTER), '采集中...', 0xFFFFFF)])


def sclt():
    """配方 (6/5): list (selectpf: the scmu menu), 页 pag"""
    return page('sclt', '配方', [flow_list(box(168, 150, TOP_HCENTER, 0, 22), 'list', row('selectpf(this.datapd)')),
                                 label(box(168, 16, TOP_HCENTER, 0, 176), '', 0xC0C0C0, name='pag')]
                + buttons(196, [(None, '返回', '!back')]),
                [menu('scmu', [('produ', '制造', 'produ'), (None, '详情', 'mesg'), ('pgup', '上一页', 'pgup'),
                               ('pgdw', '下一页', 'pgdw'), ('jump', '跳页', 'jump')] + BACK, 118, pad=4)])


def prgd():
    """制造 (produ): name, materials cl0..cl3 / nm0..nm3, 品级 cllv + group pj0..pj2 (selt), 数量 scnum; produce"""
    items = [label(box(168, 16, TOP_HCENTER, 0, 20), '', 0xFFFF80, name='name')]
    for i in range(4):
        items += [label(box(100, 15, TOP_LEFT, 4, 38 + 15 * i), '', 0xFFFFFF, LEFT_VCENTER, name='cl%d' % i),
                  label(box(60, 15, TOP_LEFT, 110, 38 + 15 * i), '', 0xC0C0C0, RIGHT_VCENTER, name='nm%d' % i)]
    items += [label(box(40, 18, TOP_LEFT, 4, 100), '品级', 0xC0C0C0, LEFT_VCENTER, name='cllv'),
              option_group('group', ['pj0', 'pj1', 'pj2'])]
    items += field(124, '数量', input_field(box(110, 20, TOP_LEFT, 58, 124), 'scnum', '数量', 0x2, 3))
    return page('prgd', '制造', items + buttons(156, [(None, '生产', 'produce'), (None, '返回', '!back')]))


def rlif():
    """角色属性 (GameCommandHandler go rlif, bound to the player): 等级 经验 生命 法力; 潜能 qiane and the five
    attributes (buttons showing the value; - and + move points, rlautopt, radd confirms with rlconfpt); rupd levels up;
    称号 chagch, 效果 lookxg, 声望 looksw"""
    items = []
    for i, (text, a, b_) in enumerate((('等级', 'grade', None), ('经验', 'exp', 'mxexp'), ('生命', 'hp', 'maxhp'),
                                       ('法力', 'mp', 'maxmp'))):
        top = 20 + 15 * i
        # 经验是 long: 按钮 (ActionWidget) 显示, Label 不显示
        shown = (lambda g, n: button(g, 0, n, None, None)) if a == 'exp' else value
        items += [label(box(40, 15, TOP_LEFT, 4, top), text, 0xC0C0C0, LEFT_VCENTER),
                  shown(box(60, 15, TOP_LEFT, 46, top), a)]
        if b_:
            items += [label(box(8, 15, TOP_LEFT, 108, top), '/', 0xC0C0C0), shown(box(60, 15, TOP_LEFT, 116, top), b_)]
    items += [label(box(40, 17, TOP_LEFT, 4, 82), '潜能', 0xC0C0C0, LEFT_VCENTER),
              button(box(50, 17, TOP_LEFT, 70, 82), 0, 'qiane', None, None)]
    for i, (text, key, code) in enumerate((('力量', 'strth', 'pw'), ('灵力', 'sprit', 'st'), ('根骨', 'habit', 'ht'),
                                           ('耐力', 'endur', 'ed'), ('身法', 'agil', 'ag'))):
        top = 100 + 18 * i
        items += [label(box(40, 17, TOP_LEFT, 4, top), text, 0xC0C0C0, LEFT_VCENTER),
                  button(box(22, 17, TOP_LEFT, 46, top), 0, None, '-', 'rlrd' + code),
                  button(box(50, 17, TOP_LEFT, 70, top), 0, key, None, None),
                  button(box(22, 17, TOP_LEFT, 122, top), 0, None, '+', 'rlad' + code)]
    items += [button(box(40, 18, TOP_LEFT, 2, 192), 0, None, '自动', 'rlautopt'),
              button(box(40, 18, TOP_LEFT, 45, 192), 0, 'radd', '确定', 'rlconfpt'),
              button(box(40, 18, TOP_LEFT, 88, 192), 0, 'rupd', '升级', 'uplv'),
              button(box(40, 18, TOP_LEFT, 131, 192), 0, None, '返回', '!back'),
              button(box(56, 16, TOP_LEFT, 2, 1), 0, None, '称号', 'chagch'),
              button(box(56, 16, TOP_LEFT, 60, 1), 0, None, '效果', 'lookxg'),
              button(box(56, 16, TOP_LEFT, 118, 1), 0, None, '声望', 'looksw')]
    return page('rlif', '', items)


def usch():
    """称号 (2/16): list (des on focus, the chmu menu on fire), 页 page, 说明 desc; usech and remch are disabled"""
    items = [flow_list(box(168, 112, TOP_HCENTER, 0, 20), 'list', row('menu(this.datapd)', 'des(this.datapd)')),
             label(box(168, 14, TOP_HCENTER, 0, 134), '', 0xC0C0C0, name='page'),
             text_area(box(168, 40, TOP_HCENTER, 0, 150), '', 0xFFFFFF, 'desc'),
             button(box(50, 18, TOP_LEFT, 4, 196), 0, 'usech', '使用', None),
             button(box(50, 18, TOP_LEFT, 58, 196), 0, 'remch', '取消', None), closer(196)]
    return screen_file([window('usch', fill(), titled('称号', 16, 1) + items),
                        menu('chmu', [('item1', '上一页', 'pgup'), ('item2', '下一页', 'pgdw'), ('item3', '跳页', 'jump'),
                                      ('item4', '使用称号', 'usetitle'), ('item5', '取消称号', 'cxtitle')] + BACK, 118, pad=4)])


def ckxg():
    """效果 (2/18): list (the xgmu menu on fire: desc, loseeff 2/19)"""
    return screen_file([window('ckxg', fill(), titled('效果', 16, 1) + [flow_list(box(168, 170, TOP_HCENTER, 0, 20), 'list', row('menu(this.datapd)')),
                                              closer(196)]),
                        menu('xgmu', [(None, '说明', 'desc'), (None, '取消效果', 'loseeff')] + BACK, 118, pad=4)])


def cksw():
    """声望 (2/13): list of reputations and their values"""
    return screen_file([window('cksw', fill(), titled('声望', 16, 1) + [flow_list(box(168, 170, TOP_HCENTER, 0, 20), 'list', row(None)),
                                              closer(196)])])


SLOTS = (('head', '头部'), ('bosom', '身体'), ('feet', '脚'), ('hand', '武器'), ('wrist', '护腕'),
         ('belt', '腰带'), ('waist', '腰饰'), ('finger', '戒指'), ('neck', '项链'), ('fabao', '法宝'))


def ckzb():
    """查看玩家 (2/11, a popup bound to the player seen): name, grade, job; andlookequip shows the panel ckzb
    (the equipment's icons); ckmu: lookequip"""
    info = []
    for i, (key, text) in enumerate((('name', '名字'), ('grade', '等级'), ('job', '门派'))):
        info += field(4 + 18 * i, text, value(box(90, 18, TOP_LEFT, 58, 4 + 18 * i), key))
    info += buttons(62, [(None, '查看装备', 'andlookequip'), (None, '返回', 'close')], 110, 22)
    equip = []
    for i, (key, text) in enumerate(SLOTS):
        x, y = 4 + 80 * (i % 2), 4 + 20 * (i // 2)
        equip += [chip(box(16, 16, TOP_LEFT, x, y), key), label(box(56, 16, TOP_LEFT, x + 20, y), text, 0xC0C0C0, LEFT_VCENTER)]
    equip += [button(box(100, 18, TOP_HCENTER, 0, 108), 0, None, '返回', 'close')]
    return screen_file([panel('ckzb', box(160, 112, CENTER), info), panel('ckzb', box(168, 132, CENTER), equip),
                        menu('ckmu', [(None, '查看', 'lookequip')] + BACK, 118, pad=4)])


def syse():
    """游戏设置 (go syse): libase 8 options (baop), lichat 6 channels (syop); 保存 syseb sends 2/21 and 2/25"""
    items = [flow_list(box(168, 8 * 12, TOP_HCENTER, 0, 17), 'libase', row('baop(this.datapd)', h=12)),
             label(box(168, 12, TOP_LEFT, 4, 113), '聊天频道', 0xC0C0C0, LEFT_VCENTER),
             flow_list(box(168, 6 * 12, TOP_HCENTER, 0, 125), 'lichat', row('syop(this.datapd)', h=12)),
             button(box(56, 18, TOP_LEFT, 4, 200), 0, 'save', '保存', '^syseb', actions=[(KEY_LEFT_SOFT, 'close')]), closer(200, 116, '返回')]
    return screen_file([window('syse', fill(), titled('游戏设置', 16, 1) + items)])

# --- characters: the role screen "rllt" (GameCommandHandler 513 and the commands of handleRoleListCommand) ---
# control.cntl ids: a text line (TextWidget, not focusable), a role row (normal and focused look) with the role's
# figure "anmt" drawn over "cjim" (create; chang shows it on the empty slots). No "name" in a row: the screen's
# "name" is the new role's InputField
TEXT_T, ROLE_T, ROLE_FOCUS_T = 13, 15, 14
IMAGE, TEXT, SCROLL, OPTION, OPTION_GROUP, BOX = 9, 1, 26, 27, 28, 8


def role_templates():
    text = ub(TEXT) + boolean(False) + boolean(False) + tree_part(TEXT_T, [label(fill(), '', 0xFFFFFF, LEFT_VCENTER, layout=True)])
    figure = image(box(32, 48, TOP_HCENTER, 0, 6), 'anmt', '', TOP_LEFT, True)
    create = label(fill(), '新建', 0xFFFF80, name='cjim', layout=True)
    return [text, button_template(ROLE_FOCUS_T, 0xC06000, 0xFFFFFF, None, [create, figure]),
            button_template(ROLE_T, 0x203060, 0x8090A0, ROLE_FOCUS_T, [create, figure])]


def text_line(g, name):
    """TextWidget from TEXT_T: a line the code sets with setText"""
    return ub(TEXT) + short(TEXT_T) + boolean(False) + self_part(0, name, g)


def option(name, g=box(1, 1), actions=()):
    """Option (a radio button; no look of its own)"""
    return ub(OPTION) + self_part(0, name, g, actions)


def option_group(name, options):
    """a hidden OptionGroup of Options: holds the choice the code selects"""
    return flow_list(box(1, 1), name, None, [option(o) for o in options], True, tag=OPTION_GROUP, visible=False)


def rllt():
    """Roles: "lt" a row per role slot (focus or fire: chang shows it in "inar"), "rllt1" a role's name/job/grade,
    "rllt2" a new role (name, sex, job, head, colour; the OptionGroups keep the choice), "rme" enters or creates"""
    chang = 'chang(this,this.datapd)'
    small = lambda x, top, text, action, w=26: button(box(w, 19, TOP_LEFT, x, top), 0, None, text, action)
    one = ([rect(fill(), BG)] + field(0, '名字', text_line(box(110, 20, TOP_LEFT, 58, 0), 'name'))
           + field(24, '门派', text_line(box(110, 20, TOP_LEFT, 58, 24), 'job'))
           + field(48, '等级', text_line(box(110, 20, TOP_LEFT, 58, 48), 'grade')))
    two = ([rect(fill(), BG)] + field(0, '名字', input_field(box(110, 20, TOP_LEFT, 58, 0), 'name', '角色名', 0, 8))
           + field(22, '性别', small(58, 22, '男', 'sexs(m)', 40)) + [small(102, 22, '女', 'sexs(f)', 40)]
           + field(44, '门派', small(58, 44, '武尊', 'jobs(wj)')) + [small(86, 44, '散仙', 'jobs(sn)'),
                                                               small(114, 44, '天音', 'jobs(ty)'),
                                                               small(142, 44, '幽冥', 'jobs(ym)')]
           + field(66, '头像', small(58, 66, '<', 'headsu', 20)) + [chip(box(16, 16, TOP_LEFT, 84, 68), 'headI'),
                                                               small(106, 66, '>', 'headsd', 20)]
           + field(88, '颜色', small(58, 88, '<', 'coloru', 20)) + [chip(box(16, 16, TOP_LEFT, 84, 90), 'colorI'),
                                                               small(106, 88, '>', 'colord', 20)]
           + [option_group('sex', ['m', 'f']), option_group('job', ['wj', 'sn', 'ty', 'ym']),
              option_group('head', ['h01', 'h02', 'h03']), option_group('color', ['01', '02', '03'])])
    items = [flow_list(box(168, 64, TOP_HCENTER, 0, 22), 'lt', row(chang, chang, ROLE_T, 54, 62), horizontal=True),
             scroll_pane(box(168, 108, TOP_HCENTER, 0, 88), 'inar'),
             button(box(54, 20, TOP_LEFT, 4, 198), 0, 'rme', '进入', None), button(box(54, 20, TOP_LEFT, 61, 198), 0,
                                                                                 None, '删除', 'dlrl'),
             button(box(54, 20, TOP_LEFT, 118, 198), 0, None, '返回', 'exitmain')]
    return page('rllt', '选择角色', items, [group(fill(), one, 'rllt1'), group(fill(), two, 'rllt2')], stacked=False,
                actions=[(KEY_RIGHT_SOFT, 'exitmain')])


SCREENS = {'splg': splg, 'rsld': rsld, 'main': lambda: main_menu('main'), 'mainuc': lambda: main_menu('mainuc'),
           'lgon': lgon, 'regt': regt, 'xgmmuc': xgmmuc, 'setg': setg,
           'abut': lambda: text_page('abut', '关于', '_about'), 'help': lambda: text_page('help', '帮助', '_help'),
           'exit': lambda: text_page('exit', '退出', '_exit', ((None, '退出', '!exit'), (None, '返回', '!back'))),
           'arlt': arlt, 'reer': reer, 'auup': auup, 'alert': lambda: alert('alert', 120),
           'salert': lambda: alert('salert', 80), 'toast': toast, 'ninp': ninp}
SCREENS['pplt'] = pplt
SCREENS['nsay'] = nsay
SCREENS['ntgd'] = ntgd
SCREENS['tklt'] = tklt
SCREENS['tkif'] = tkif
SCREENS['ntif'] = ntif
SCREENS.update((name, (lambda n, t, a: lambda: guide(n, t, a))(name, *v)) for name, v in GUIDES.items())
SCREENS.update({'skll': skll, 'scst': scst, 'fcsk': fcsk, 'xfxx': xfxx, 'dxlt': dxlt, 'stpr': stpr, 'gath': gath,
                'sclt': sclt, 'prgd': prgd, 'rlif': rlif, 'usch': usch, 'ckxg': ckxg, 'cksw': cksw, 'ckzb': ckzb,
                'syse': syse})
SCREENS['rllt'] = rllt
TEST_SCREENS = {'uitest': uitest}


# --- battle (BattleController, BattleScene) ---

def head(name, x, extra):
    """portrait hanmt, bars hpc/mpc/expc, level levc; extra: the hidden radd/radd1 (padd/padd1); not painted by
    the screen: BattleScene paints it and draws its bars at their getLeft/getTop, so the group starts at the
    screen's left and its parts stand x further"""
    bar = lambda n, y, c: rect(box(56, 4, TOP_LEFT, x + 26, y), c, name=n)
    return group(box(x + 86, 30, TOP_LEFT, 0, 0), [
        rect(box(86, 30, TOP_LEFT, x, 0), 0x202850), image(box(22, 22, TOP_LEFT, x + 2, 2), 'hanmt'),
        bar('hpc', 3, 0x401010), bar('mpc', 11, 0x101040), bar('expc', 19, 0x404010),
        label(box(22, 6, TOP_LEFT, x + 2, 24), '', 0xFFFFFF, name='levc')]
        + [label(box(20, 10, TOP_LEFT, x + 62, 18), '+', 0x80FF80, name=n) for n in extra], name, visible=False)


def command_panel(name, specs, actions=()):
    """commands in rows of three at the bottom; a button closes its panel, showCommandMenu shows it again"""
    h = 18 * ((len(specs) + 2) // 3) + 4
    return panel(name, box(174, h, TOP_HCENTER, 0, 218 - h),
                 [button(box(56, 16, TOP_LEFT, 2 + 57 * (i % 3), 2 + 18 * (i // 3)), 0, n, text, n)
                  for i, (n, text) in enumerate(specs)], actions)


def batl():
    """Battle: "bat" where BattleScene draws the fight and takes the keys, the heads rhead/phead, round "baro" and
    timer "bati" positions, "viback" (watch again) after the end; kept for getItem: ch1, ch2, vbac, the command
    panels rome (hero; the hot keys 1 3 7 9 run usek), peme (pet) and zdba (auto battle, text "desc")"""
    return screen_file([
        screen('batl', [
            action(fill(), 'bat'), head('rhead', 0, ('radd', 'radd1')), head('phead', 90, ('padd', 'padd1')),
            label(box(28, 14, TOP_HCENTER, 0, 34), '', name='baro'), label(box(28, 14, TOP_HCENTER, 0, 50), '', name='bati'),
            button(box(60, 20, TOP_HCENTER, 0, 196), 0, 'viback', '回看', 'backview')]),
        label(box(40, 14), '人物', name='ch1'), label(box(40, 14), '宠物', name='ch2'),
        button(box(40, 20), 0, 'vbac', '返回', 'opback'),
        command_panel('rome', [('att', '攻击'), ('uskil', '技能'), ('uprop', '道具'), ('catch', '捕捉'),
                               ('prote', '保护'), ('call', '召唤'), ('defe', '防御'), ('flee', '逃跑'),
                               ('zdzd', '自动')],
                      [(code, 'usek(%d)' % n) for n, code in ((1, 1024), (3, 4096), (7, 65536), (9, 262144))]),
        command_panel('peme', [('att', '攻击'), ('uskil', '技能'), ('uprop', '道具'), ('prote', '保护'),
                               ('defe', '防御'), ('flee', '逃跑')]),
        panel('zdba', box(160, 44, TOP_HCENTER, 0, 150), [
            text_area(box(150, 18, TOP_HCENTER, 0, 2), '', 0xFFFFFF, 'desc'),
            button(box(70, 18, TOP_HCENTER, 0, 22), 0, None, '取消自动', 'qxzd')])])


def battle_list(name, tabs, focus, use, use_sel):
    """baup/baus: tabs pag0.. (their button: chag(i) fills the list, ~ keeps the popup), list "pali" (focus shows
    "desc"), use and back"""
    items = [list_item(box(38, 16, TOP_LEFT, 4 + 40 * i, 4), (), 0, 'pag%d' % i, [(KEY_FIRE, '~chag(%d)' % i)], t,
                       '~chag(%d)' % i) for i, t in enumerate(tabs)]
    return dialog(name, 168, 180, items + [
        flow_list(box(104, 130, TOP_LEFT, 4, 22), 'pali', row(use, focus, BUTTON_T, 100, name='name')),
        text_area(box(56, 130, TOP_LEFT, 110, 22), '', 0xFFFFFF, 'desc')]
        + [button(box(60, 20, TOP_LEFT, 14 + 76 * i, 156), 0, None, t, c)
           for i, (t, c) in enumerate((('使用', use_sel), ('返回', 'paba')))])


def baup():
    return battle_list('baup', ('药品', '道具', '任务', '宠物'), 'gdes(this.datapd)', 'usep(this.datapd)', 'usepe')


def baus():
    return battle_list('baus', (), 'gdes(this.datapd)', 'uesk(this.datapd)', 'ueske')


SCREENS.update({'batl': batl, 'baup': baup, 'baus': baus})
# --- chat, mail and auction (ChatController, MailController, AuctionController) ---

def channels(name, specs):
    """a dialog of channel buttons (fire: setc(tag)); the hidden OptionGroup "chg" holds the channel shown as chosen"""
    return menu(name, [(None, text, 'setc(%s)' % tag) for tag, text in specs], 90, 80, actions=CLOSE,
                extra=[option_group('chg', [t for t, _ in specs])])


SEND_CHANNELS = [('world', '世界'), ('map', '地图'), ('factn', '帮派'), ('group', '队伍'), ('prvte', '私聊')]
LOG_CHANNELS = [('chall', '全部')] + SEND_CHANNELS[:5] + [('systm', '系统')]


def faces(top):
    """cfac: the faces (ChatController.buildFaceList), fire adds one to the line"""
    return flow_list(box(168, 18, TOP_HCENTER, 0, top), 'cfac', row('face(#mesc.text,this.datapd)', None, BUTTON_T, 16, 16),
                     horizontal=True)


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
    return page('talk', '聊天', chat_input('talk', '聊天', 48, 'send(#mesc.text)'),
                [channels('annl', SEND_CHANNELS)])


def rpri():
    """private line: the target "cont" (typed or taken from the recent names na0..na4 in "prim")"""
    target = field(48, '对象', input_field(box(80, 20, TOP_LEFT, 58, 48), 'cont', '私聊对象', 0, 12))
    target.append(button(box(34, 20, TOP_LEFT, 140, 48), 0, 'sena', '最近', 'sena'))
    return page('rpri', '私聊', chat_input('rpri', '私聊', 72, 'send(#mesc.text,#cont.text)', target),
                [channels('annl', SEND_CHANNELS),
                 menu('prim', [('na%d' % i, '', 'set(%d)' % i) for i in range(5)], 110, 100, actions=CLOSE)])


def rata():
    """the top ticker's line (channel "top")"""
    return page('rata', '喇叭', chat_input('rata', '喇叭', 28, 'send(#mesc.text)'))


def clog():
    """channel log "chlog" of "cltag"; the left soft key on a line opens "clme" for its speaker"""
    line = list_item(box(168, 30), [text_area(box(166, 30, TOP_LEFT, 1, 0), '', 0xFFFFFF, 'txt')])
    return page('clog', '聊天记录', [label(box(60, 20, TOP_LEFT, 4, 2), '', 0x80FF80, LEFT_VCENTER, name='cltag'),
                                 flow_list(box(172, 150, TOP_HCENTER, 0, 24), 'chlog', line),
                                 button(box(60, 20, TOP_LEFT, 10, 180), 0, 'chan', '频道', 'chan'),
                                 button(box(60, 20, TOP_LEFT, 106, 180), 0, 'talb', '返回', 'cbak')],
                [channels('canl', LOG_CHANNELS),
                 menu('clme', [('tbac', '回复', 'tabc'), ('tprv', '私聊', 'tapv'), ('tadd', '密语', 'taad'),
                               ('titeam', '邀请组队', 'titeam'), ('jiteam', '申请入队', 'jiteam'),
                               ('chtbt', '查看', 'chtbt')], 110, 100, actions=CLOSE)], 'chlog')


def ptst():
    """pet list: "title", "ltme" / "rtme" column heads, rows "ptlt" (left, right); fire picks the pet"""
    return dialog('ptst', 164, 150, [button(box(156, 20, TOP_HCENTER, 0, 4), 0, 'title', '', 'close'),
                                     label(box(70, 16, TOP_LEFT, 8, 26), '', 0xC0C0C0, LEFT_VCENTER, name='ltme'),
                                     label(box(70, 16, TOP_LEFT, 86, 26), '', 0xC0C0C0, RIGHT_VCENTER, name='rtme'),
                                     flow_list(box(156, 100, TOP_HCENTER, 0, 44), 'ptlt', row('stobj(this.datapd)', w=156, h=20))],
                  CLOSE)


def ppbp():
    """bag pages pag0..pag3 and their items "pali" (focus shows "gname", fire picks the item)"""
    tabs = [button(box(36, 18, TOP_LEFT, 4 + 40 * i, 4), 0, 'pag%d' % i, t, '~chag(%d)' % i)
            for i, t in enumerate(('包一', '包二', '宠物', '包四'))]
    return dialog('ppbp', 168, 170, tabs + [flow_list(box(160, 120, TOP_HCENTER, 0, 26), 'pali',
                                                      row('menu(this.datapd)', 'gdes(this.datapd)', BUTTON_T, 156, 18)),
                                            label(box(160, 18, TOP_HCENTER, 0, 148), '', 0xFFFF80, name='gname')], CLOSE)


def mlst():
    """mail list "mals" (mid, icon, name, time), "page"; the left soft key on a mail opens "mmnu" """
    line = list_item(box(168, 20), [chip(box(16, 16, LEFT_VCENTER, 2, 0), 'icon'),
                                  label(box(90, 20, TOP_LEFT, 22, 0), '', 0xFFFFFF, LEFT_VCENTER, name='name'),
                                  label(box(56, 20, TOP_LEFT, 112, 0), '', 0xC0C0C0, RIGHT_VCENTER, name='time')])
    return page('mlst', '邮件', [flow_list(box(172, 160, TOP_HCENTER, 0, 24), 'mals', line),
                               label(box(60, 16, TOP_HCENTER, 0, 190), '', 0xC0C0C0, name='page')],
                [menu('mmnu', [('read', '阅读', 'read'), ('repl', '回信', 'repl'), ('delo', '删除', 'delo'),
                               ('dela', '删除已读', 'del'), ('bnce', '退信', 'bnce'),
                               ('priv', '上一页', 'privp'), ('next', '下一页', 'nextp'),
                               ('jump', '跳页', 'jumpp')], 110, 100, actions=CLOSE)], 'mals')


def slots(top, command):
    """the four attachment slots: fire runs command(i)"""
    return [button(box(38, 20, TOP_LEFT, 6 + 42 * i, top), 0, None, '附件%d' % (i + 1), '%s(%d)' % (command, i))
            for i in range(4)]


def msed():
    """write a mail: to "snam", text "smes", silver sent "fslver" and asked "sslver", slots (panels nime / hame),
    a bag item (panel puit) or a pet (panel pupe)"""
    return page('msed', '写信', field(24, '收信人', input_field(box(110, 20, TOP_LEFT, 58, 24), 'snam', '收信人', 0, 12))
                + field(48, '内容', input_field(box(110, 20, TOP_LEFT, 58, 48), 'smes', '内容', 0, 60))
                + field(72, '付银', button(box(110, 20, TOP_LEFT, 58, 72), 0, 'fslver', '', 'zsyl'))
                + field(96, '收银', button(box(110, 20, TOP_LEFT, 58, 96), 0, 'sslver', '', 'sfyl'))
                + slots(122, 'sel')
                + [label(box(168, 18, TOP_HCENTER, 0, 146), '', 0xFFFF80, name='gname'),
                   button(box(60, 20, TOP_LEFT, 10, 170), 0, 'semail', '发送', 'semail'),
                   button(box(60, 20, TOP_LEFT, 106, 170), 0, 'mback', '返回', 'mback')],
                [menu('nime', [('puti', '放物品', 'puti'), ('putp', '放宠物', 'putp')], 110, 100, actions=CLOSE),
                 menu('hame', [('mame', '查看', 'mame'), ('escb', '取回', 'escb')], 110, 100, actions=CLOSE),
                 menu('puit', [('itmes', '查看', 'itmes'), ('itpu', '放入', 'itpu')], 110, 100, actions=CLOSE),
                 menu('pupe', [('pems', '查看', 'pems'), ('pepu', '放入', 'pepu')], 110, 100, actions=CLOSE)])


def mred():
    """read a mail (bound to the MailMessage): "smes", silver "fslver" / "sslver", the slots: lists named as the
    mail's items itm0..itm3 (an item's cell, focus gnam shows it in "gname"; without one, the 附件 button), fire sel
    opens "rmnu" (查看 an item, 收取附件)"""
    return page('mred', '读信', [text_area(box(168, 80, TOP_HCENTER, 0, 24), '', 0xFFFFFF, 'smes')]
                + field(108, '付银', label(box(110, 20, TOP_LEFT, 58, 108), '', 0xFFFF80, LEFT_VCENTER, name='fslver'))
                + field(130, '收银', label(box(110, 20, TOP_LEFT, 58, 130), '', 0xFFFF80, LEFT_VCENTER, name='sslver'))
                + [flow_list(box(38, 20, TOP_LEFT, 6 + 42 * i, 154), 'itm%d' % i, cell(38, 20, 'gnam', 'sel'),
                             [button(box(38, 20), 0, None, '附件%d' % (i + 1), 'sel(this.datapd)', focus='glost')],
                             scrolled=False)
                   for i in range(4)]
                + [label(box(168, 14, TOP_HCENTER, 0, 176), '', 0xFFFF80, name='gname'),
                   button(box(120, 20, TOP_HCENTER, 0, 192), 0, None, '返回', '!back')],
                [menu('rmnu', [('fmes', '查看', 'mess'), ('mget', '收取附件', 'mgpa')], 110, 100, actions=CLOSE)])


def magm():
    """mail to the GM (a window): "smes" """
    return screen_file([window('magm', box(168, 110, CENTER), [rect(fill(), 0x202850, 0xC0C0C0),
                                                              label(box(160, 20, TOP_HCENTER, 0, 4), '给GM写信', 0xFFE080),
                                                              input_field(box(156, 20, TOP_HCENTER, 0, 30), 'smes', '内容', 0, 60)]
                               + buttons(58, [('semail', '发送', 'semail'), (None, '返回', 'cgam')], step=24),
                               actions=[(KEY_RIGHT_SOFT, 'cgam')])])


def llpm():
    """auction list "pmlist" (left: item x count, mid: bid, right: buyout), "page"; a category button or 搜索 (words)
    lists the lots; "pmmu" bids and buys"""
    kinds = [('道具', 'prop', 'djfl'), ('装备', 'equp', 'zhb'), ('宠物', 'pet', 'petfl'), ('配方', 'fmla', 'pffl')]
    heads = [label(box(164, 14, TOP_HCENTER, 0, 24), text, 0xC0C0C0, align) for text, align in
             (('物品', LEFT_VCENTER), ('竞拍价', CENTER), ('一口价', RIGHT_VCENTER))]
    return page('llpm', '拍卖行', heads + [flow_list(box(172, 114, TOP_HCENTER, 0, 40), 'pmlist',
                                                    row('menu(this.datapd)', None, ROW3_T, h=20)),
                                label(box(40, 16, TOP_LEFT, 4, 178), '', 0xC0C0C0, name='page'),
                                button(box(50, 18, TOP_LEFT, 120, 176), 0, 'sswp', '搜索', 'sswp')]
                + [button(box(40, 18, TOP_LEFT, 4 + 42 * i, 156), 0, None, text, 'auct(%s,%s)' % (cate, key))
                   for i, (text, cate, key) in enumerate(kinds)],
                [menu('pmmu', [('mes', '查看', 'mess'), ('wyjp', '竞拍', 'wyjp'), ('ykjp', '一口价', 'wyyk'),
                               ('priv', '上一页', 'privp'), ('next', '下一页', 'nextp'),
                               ('jump', '跳页', 'jumpp')], 110, 100, actions=CLOSE)])


def wypm():
    """put up a lot: the item (panel puit picks from the bag, putm puts it), start "qpjg" and buyout "ykjg"
    prices (numeric: an empty one is 0, at most 100000000 as 输入 allows); the hidden OptionGroup "time" holds the
    duration the code selects (twel, 12 hours)"""
    return page('wypm', '我要拍卖', [label(box(168, 18, TOP_HCENTER, 0, 24), '', 0xFFFF80, name='iname'),
                                 button(box(80, 20, TOP_HCENTER, 0, 44), 0, 'put', '放入物品', 'put')]
                + field(68, '起拍价', input_field(box(70, 20, TOP_LEFT, 58, 68), 'qpjg', '起拍价', 0x2, 100000000))
                + [button(box(40, 20, TOP_LEFT, 132, 68), 0, None, '输入', 'qpac')]
                + field(124, '一口价', input_field(box(70, 20, TOP_LEFT, 58, 124), 'ykjg', '一口价', 0x2, 100000000))
                + [button(box(40, 20, TOP_LEFT, 132, 124), 0, None, '输入', 'ykac'), option_group('time', ['twel']),
                   button(box(60, 20, TOP_LEFT, 10, 176), 0, 'auct', '拍卖', 'auct'),
                   button(box(60, 20, TOP_LEFT, 106, 176), 0, None, '返回', 'bwypm')],
                [menu('puit', [('puti', '物品', 'puti'), ('putp', '宠物', 'putp')], 110, 100, actions=CLOSE),
                 menu('putm', [('mesg', '查看', 'mesg'), ('putpm', '放入', 'putpm')], 110, 100, actions=CLOSE)])


def wdpm():
    """my lots "pmls"; "pmenu" cancels one"""
    return page('wdpm', '我的拍卖', [flow_list(box(172, 120, TOP_HCENTER, 0, 24), 'pmls',
                                           row('menu(this.datapd)', None, ROW3_T, h=20)),
                                 text_area(box(168, 40, TOP_HCENTER, 0, 148), '', 0xC0C0C0, 'desc')],
                [menu('pmenu', [('gmes', '查看', 'gmes'), ('escpm', '取消拍卖', 'escpm')], 110, 100, actions=CLOSE)])


SCREENS.update({'talk': talk, 'rpri': rpri, 'rata': rata, 'clog': clog, 'ptst': ptst, 'ppbp': ppbp,
                'mlst': mlst, 'msed': msed, 'mred': mred, 'magm': magm, 'llpm': llpm, 'wypm': wypm, 'wdpm': wdpm})
# --- the map: "risk" and "load" ---

def action(g, name, wid=0):
    """ActionWidget (tag 12) without a template: what it shows is drawn by its listener (setListener)"""
    return ub(12) + short(-1) + self_part(wid, name, g)


def group(g, items, name=None, visible=True):
    """Box (tag 8): widgets kept together"""
    return ub(BOX) + self_part(0, name, g, visible=visible) + children(items)


def window(name, g, items, mode=-1, actions=()):
    """Screen2 (tag 30, "window", UiManager.loadWindow, MainMIDlet.openWindow), shown over the screen: byte mode,
    shown, takes focus, Widget.readSelf, children; a button whose command starts with ^ closes it"""
    return ub(30) + b(mode) + boolean(True) + boolean(True) + self_part(0, name, g, actions) + children(items)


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
    screen but gives Game the places of the status bars, icons and message areas (GameState.getRiskMenu; the pet's
    spot is "ptinf", as "ptif" would make MainMIDlet.findScreen("ptif") take the map for the pet window).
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
        chip(box(16, 16, TOP_LEFT, 140, 30), 'hanmt'), button(box(34, 16, TOP_LEFT, 100, 30), 0, 'guide', '指引', 'go(guid2)'),
        spot(box(16, 16, TOP_LEFT, 140, 4), 'mail'), spot(box(30, 16, TOP_LEFT, 100, 4), 'timer'),
        spot(box(16, 16, TOP_LEFT, 158, 30), 'gob'), spot(box(120, 100, CENTER), 'modal'),
        spot(box(60, 60, TOP_LEFT, 114, 126), 'cmap'),
        button(box(26, 16, TOP_LEFT, 148, 186), 0, 'minib', '地图', 'minico'),
        label(box(80, 12, TOP_LEFT, 92, 0), '', name='mname'), label(box(40, 12, TOP_LEFT, 130, 14), '', name='coord'),
    ], 'hud', visible=False)
    items = [action(fill(), 'rik'), hud, label(box(30, 14, TOP_LEFT, 2, 192), '菜单', 0xFFE080, LEFT_VCENTER)]
    entries = [button(box(84, 18, TOP_LEFT, 2 + 86 * (i % 2), 4 + 19 * (i // 2)), 0, None, text, 'go(%s)' % dest)
               for i, (dest, text) in enumerate(RISK_MENU)]
    last = 4 + 19 * ((len(RISK_MENU) + 1) // 2)  # 充值: czpay, SdkBridge opens the SDK's pay pages
    entries += [button(box(84, 18, TOP_LEFT, 2, last), 0, None, '充值', 'czpay'),
                button(box(84, 18, TOP_LEFT, 88, last), 0, None, '返回', 'close')]
    h = 8 + 19 * ((len(RISK_MENU) + 1) // 2 + 1)
    # the mini-map window (Game.enterRisk): Game paints the mini-map in "mrisk" centred on 300 x 300 (here at
    # 88, 80), the npcs in "npcst" (four rows under it); a tap walks there; fire or a tap on an npc's row walks to the
    # npc (findn with the row's hidden mapid, x, y), the window staying as for a tap (closed, the fire key's release
    # would reach the map and stop the walk); 返回 or the right soft key closes it
    hidden = lambda name: label(box(1, 1), '', name=name)[:-1] + b(0)  # the last byte of readSelf: not visible
    npc_row = list_item(box(168, 16), [label(fill(4, 0, 4, 0), '', 0xFFFFFF, LEFT_VCENTER, name='left')]
                        + [hidden(n) for n in ('mapid', 'x', 'y')],
                        actions=[(KEY_FIRE, 'findn(this.#mapid.text,this.#x.text,this.#y.text)')])
    bmap = window('bmap', fill(), [rect(fill(), 0x101830), action(box(300, 300, TOP_LEFT, -62, -70), 'mrisk'),
                                   label(box(120, 14, TOP_HCENTER, 0, 2), '', name='mname'),
                                   flow_list(box(168, 64, TOP_HCENTER, 0, 116), 'npcst', npc_row),
                                   closer(198, 124, '返回')])
    return screen_file([screen('risk', items, actions=[(KEY_LEFT_SOFT, 'menu')]),
                        panel('menu', box(176, h, CENTER), entries), bmap])


def load():
    """Entering a map: a figure ("anmt0"), the text "_desc"; "rik" takes Game's overlay while it shows"""
    return page('load', '仙侠传说', [action(box(1, 1), 'rik'), image(box(60, 80, CENTER, 0, -10), 'anmt0'),
                                     text_area(box(168, 30, TOP_HCENTER, 0, 160), '正在进入地图...', 0xC0C0C0, '_desc')],
                stacked=False)


SCREENS['risk'] = risk
SCREENS['load'] = load


# --- the world map and the teleport page ---

def wmap():
    """World map (Game.initWorldMap): Game paints worldm.bord in "rik" and marks the current map; arrows pick the
    nearest map, fire or a tap runs "menu": the panel "menu" names the chosen map ("wname", Game.getTargetName)"""
    return page('wmap', '世界地图', [action(box(176, 160, TOP_LEFT, 0, 22), 'rik'),
                                    label(box(30, 14, TOP_LEFT, 144, 192), '返回', 0xFFE080, RIGHT_VCENTER)],
                [panel('menu', box(120, 52, CENTER), [label(box(112, 20, TOP_HCENTER, 0, 4), '', name='wname'),
                                                             button(box(60, 20, TOP_HCENTER, 0, 28), 0, None, '返回', 'close')])])


def flyg():
    """Teleport (GameCommandHandler 520): "flct" the fixed spots (cmen), "flro" the saved slots (rmen); the panel
    "menu" shows ftxt (飞往..., 3/5), fset (save here, 2/9) or fdel (delete, 2/10) as the row allows"""
    items = [label(box(168, 16, TOP_LEFT, 4, 22), '固定地点', 0xC0C0C0, LEFT_VCENTER),
             flow_list(box(168, 54, TOP_HCENTER, 0, 38), 'flct', row('cmen(this.datapd)', h=18)),
             label(box(168, 16, TOP_LEFT, 4, 94), '记录的地点', 0xC0C0C0, LEFT_VCENTER),
             flow_list(box(168, 72, TOP_HCENTER, 0, 110), 'flro', row('rmen(this.datapd)', h=18)),
             button(box(60, 18, TOP_LEFT, 112, 186), 0, None, '返回', '!back')]
    return page('flyg', '飞行', items, [menu('menu', [('ftxt', '飞往', 'ftxt'), ('fset', '记录此处', 'fset'),
                                                  ('fdel', '删除', 'fdel'), (None, '返回', 'close')])])


SCREENS['wmap'] = wmap
SCREENS['flyg'] = flyg
# --- pets, bag, equipment and storage (PetController, PetPanel) ---
# control.cntl ids: a bag or equipment cell (normal, focused) showing the bound item's "icon" and count "num1"
BAG_T, BAG_FOCUS_T = 41, 40


def bag_templates():
    cell = lambda: [chip(box(16, 16, LEFT_VCENTER, 2, 0), 'icon', layout=True),
                    label(fill(2, 0, 2, 0), '', 0xFFFF80, RIGHT_VCENTER, name='num1', layout=True)]
    return [button_template(BAG_FOCUS_T, 0xC06000, 0xFFFFFF, None, cell()),
            button_template(BAG_T, 0x203060, 0x8090A0, BAG_FOCUS_T, cell())]


def cell(w, h, focus, action):
    """a cell bound to an item (BagEntry or ItemInfo): focus runs focus(this.datapd), fire action(this.datapd)"""
    return row(action + '(this.datapd)', focus and focus + '(this.datapd)', BAG_T, w, h)


def slot(g, name, focus, action):
    """an equipment place: a list named as the bound value (an ItemInfo), shown as its one cell"""
    return flow_list(g, name, cell(g[3], g[6], focus, action), scrolled=False)


ROLE_SLOTS = ('head', 'bosom', 'feet', 'hand', 'wrist', 'belt', 'waist', 'finger', 'neck', 'fabao')


def rlpg():
    """the bag (GameCommandHandler go rlpg, bound to the player): worn equipment (focus gde, fire mene), bags pag0..pag3
    (chag), "pali" the slots of the bag (focus gdes, fire menu); "gname" / "desc" / "pric" of the focused one;
    panels rpme (the item's commands) and vipmu (the VIP bag when not VIP)"""
    items = [slot(box(17, 18, TOP_LEFT, 3 + 17 * i, 20), n, 'gde', 'mene') for i, n in enumerate(ROLE_SLOTS)]
    items.append(flow_list(box(168, 16, TOP_LEFT, 4, 40), 'pags', None, [
        list_item(box(40, 16), (), 0, 'pag%d' % i, [(KEY_FIRE, 'chag(%d)' % i)], t)
        for i, t in enumerate(('包裹一', '包裹二', '任务', 'VIP'))], horizontal=True))
    items += [label(box(168, 14, TOP_HCENTER, 0, 58), '', 0xFFFF80, name='gname'),
              label(box(168, 14, TOP_HCENTER, 0, 72), '', 0xC0C0C0, name='pric'),
              flow_list(box(168, 112, TOP_HCENTER, 0, 88), 'pali', cell(168, 14, 'gdes', 'menu'))]
    rpme = menu('rpme', [('mes', '查看', 'gmes'), ('use', '使用', 'puse'), ('equ', '装备', 'eequ'),
                         ('com', '比较', 'comp'), ('unl', '卸下', 'ulod'), ('dis', '丢弃', 'loss'),
                         ('arr', '整理', 'arra'), ('zdh', '兑换', 'dhzb')], 90, 82, 6, 16, 15, 3, CLOSE)
    vipmu = menu('vipmu', [('vbuy', '开通VIP', 'conbuyvip'), ('vall', '全部取出', 'pickall')], 90, 82, 6, 16, 15, 3, CLOSE)
    return page('rlpg', '包裹', items, [rpme, vipmu])


def qpif():
    """details (PetPanel.showDetailBox): "title", the text "box" """
    return dialog('qpif', 168, 150, [label(box(160, 18, TOP_HCENTER, 0, 4), '', 0xFFE080, name='title'),
                                     text_area(box(160, 100, TOP_HCENTER, 0, 24), '', 0xFFFFFF, 'box')]
                  + buttons(126, [(None, '返回', 'close')], 80))


def zbdh():
    """exchange an equipment's 魂 (PetPanel dhzb): the 魂 "chli" (rows showing "txt" over an option: a tap, or fire
    on the row, chooses it), remov sends the chosen one"""
    one = list_item(box(150, 16), [label(fill(), '', name='txt'), option(None, fill(), [(KEY_FIRE, '~nop')])])
    group_ = flow_list(box(150, 80, TOP_HCENTER, 0, 4), 'chli', one, tag=OPTION_GROUP)
    return dialog('zbdh', 160, 130, [group_] + buttons(86, [(None, '兑换', 'remov(#chli)'), (None, '返回', 'close')], 80, 20))


def plst():
    """pets (PetController.openPetList): "petl" a row per pet slot showing its "name" (fire: ptltmenu), "petadanm"
    when it has points; popm the pet's commands (shown by mode), prpmu a bag item's (sydj, proppack)"""
    popm = menu('popm', [('ptxx', '宠物信息', 'go(ptif)'), ('chuz', '出战', 'state'), ('xiux', '休息', 'state'),
                         ('sydj', '使用道具', 'proppack'), ('xgmc', '修改名称', 'chname'), ('zshi', '展示', 'show'),
                         ('shui', '收回', 'show'), ('fscw', '放生', 'rele'), ('ckcwu', '查看', 'viewmesg'),
                         ('save', '寄存', 'savepet'), ('pick', '提取', 'pickpet')], 80, 72, 6, 15, 14, 3, CLOSE)
    prpmu = menu('prpmu', [('use', '使用', 'use'), ('desc', '查看', 'desc')], 90, 82, 6, 16, 15, 3, CLOSE)
    return page('plst', '宠物', [flow_list(box(168, 144, TOP_HCENTER, 0, 22), 'petl', row('ptltmenu(this.datapd)', h=18, name='name')),
                                        label(box(168, 14, TOP_HCENTER, 0, 170), '有潜能点可分配', 0x80FF80,
                                              name='petadanm'),
                                        button(box(60, 18, TOP_HCENTER, 0, 188), 0, None, '返回', 'plbk')],
                [popm, prpmu], actions=[(KEY_RIGHT_SOFT, 'plbk')])


def ptif():
    """a pet (PetController.showPet, bound to the Ghost): the tabs ptb0 (属性) and ptb1 (装备) over the scroll pane
    "inar" with their pages (ListViews; cgif, the left soft key, shows the next); talb back (cbak/babc), points qiane
    and the five attributes (sub/add, badd confirms), equipment bosom/neckp/hufu (focus des, fire equip; "wpne" the
    name), skills "sklt" (fire skit); panel ptmu: gmes, unl (ulod) or equ (eequ)"""
    value = lambda g, key: button(g, 0, key, None, None)  # shows the bound value (adjustAttribute reads its text)
    info = [value(box(80, 16, TOP_LEFT, 4, 0), 'name'), value(box(40, 16, TOP_LEFT, 90, 0), 'grade')]
    for i, (text, a, b_) in enumerate((('生命', 'hp', 'maxhp'), ('法力', 'mp', 'maxmp'))):
        info += [label(box(30, 14, TOP_LEFT, 4, 18 + 14 * i), text, 0xC0C0C0, LEFT_VCENTER),
                 value(box(50, 14, TOP_LEFT, 36, 18 + 14 * i), a), value(box(50, 14, TOP_LEFT, 90, 18 + 14 * i), b_)]
    info += [label(box(30, 16, TOP_LEFT, 4, 48), '潜能', 0xC0C0C0, LEFT_VCENTER), value(box(40, 16, TOP_LEFT, 56, 48), 'qiane')]
    for i, (text, key, code) in enumerate((('力量', 'strth', 'pw'), ('灵力', 'sprit', 'st'), ('体质', 'habit', 'ht'),
                                           ('耐力', 'endur', 'ed'), ('敏捷', 'agil', 'hg'))):
        top = 66 + 17 * i
        info += [label(box(30, 16, TOP_LEFT, 4, top), text, 0xC0C0C0, LEFT_VCENTER),
                 button(box(18, 16, TOP_LEFT, 36, top), 0, 'sub%d' % i, '-', 'ptrd' + code),
                 value(box(40, 16, TOP_LEFT, 56, top), key),
                 button(box(18, 16, TOP_LEFT, 98, top), 0, 'add%d' % i, '+', 'ptad' + code)]
    equip = [slot(box(18, 18, TOP_LEFT, 4, 4 + 20 * i), n, 'des', 'equip') for i, n in enumerate(('bosom', 'neckp', 'hufu'))]
    equip += [label(box(140, 14, TOP_LEFT, 26, 4), '', 0xFFFF80, LEFT_VCENTER, name='wpne'),
              label(box(60, 14, TOP_LEFT, 4, 70), '技能', 0xC0C0C0, LEFT_VCENTER),
              flow_list(box(160, 12, TOP_LEFT, 4, 86), 'sklt', cell(10, 12, None, 'skit'), horizontal=True)]
    items = [tabs(box(72, 16, TOP_LEFT, 102, 2), [('ptb0', '属性'), ('ptb1', '装备')], 36),
             scroll_pane(box(176, 166, TOP_LEFT, 0, 20), 'inar', 3),
             button(box(50, 18, TOP_LEFT, 10, 188), 0, 'badd', '确定', 'confpt'),
             button(box(50, 18, TOP_LEFT, 116, 188), 0, 'talb', '返回', 'cbak')]
    pages = [list_view(None, 3, 1, 176, 166, info), list_view(None, 3, 2, 176, 166, equip)]
    ptmu = menu('ptmu', [('gmes', '查看', 'gmes'), ('unl', '卸下', 'ulod'), ('equ', '装备', 'eequ')], 90, 82, 6, 16, 15, 3, CLOSE)
    return screen_file([screen('ptif', [rect(fill(), BG), label(box(96, 20, TOP_LEFT, 4, 2), '宠物信息', 0xFFE080, LEFT_VCENTER)]
                               + items, True, [(KEY_RIGHT_SOFT, 'cbak'), (KEY_LEFT_SOFT, 'cgif')])] + pages + [ptmu])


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
