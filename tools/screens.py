#!/usr/bin/env python3
"""Writes the binary screen files read by UiManager (loadScreen, loadControls) into src/main/resources
(and the test screens into src/test/resources).

control.cntl : button templates (normal and focused look), read by UiManager.loadControls.
<name>       : one file per screen, named as the code names it (UiManager.loadScreen(name, node)).
To add a screen: write a function returning screen_file([...]) and add it to SCREENS.
Run: python3 tools/screens.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
TEST_OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'test', 'resources')

# Widget tags (WidgetTags.tagClasses)
BUTTON, SCREEN, RECT, CHIP, LABEL, LIST, LISTITEM = 4, 11, 14, 15, 16, 6, 5
# Graphics anchors
TOP_LEFT, CENTER, TOP_HCENTER = 20, 3, 17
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


def screen_file(widgets):
    """UiManager.readScreen: int, int, byte, byte, widgets, transitions, int"""
    return i32(0) + i32(0) + b(0) + b(0) + children(widgets) + ub(0) + i32(0)


# --- control.cntl (UiManager.loadControls): widgets read by readTree / readLayout ---

def rect_layout(fill_color, border):
    return (ub(RECT) + boolean(True) + short(1) + i32(border) + boolean(True) + ub(255) + i32(fill_color)
            + short(0) + short(0) + layout_part(None, fill()))


def label_layout(color):
    return ub(LABEL) + b(0) + b(0) + b(0) + b(0) + b(CENTER) + utf('') + i32(color) + i32(0) + utf('') + layout_part(None, fill())


def button_template(wid, fill_color, border, focus_id):
    """StyledActionWidget.readTree: persist flag, state template ids, then ActionWidget/Widget.readTree"""
    out = ub(BUTTON)
    if focus_id is None:
        out += boolean(False)
    else:
        out += boolean(True) + short(focus_id) + short(-1) + short(-1) + short(-1) + boolean(False) + boolean(True)
    return out + short(wid) + opt_utf(None) + ub(0) + children([rect_layout(fill_color, border), label_layout(0xFFFFFF)])


def control_file():
    widgets = [button_template(1, 0xC06000, 0xFFFFFF, None),   # focused button
               button_template(2, 0x203060, 0x8090A0, 1)]      # button
    return i32(0) + b(0) + b(0) + short(0) + short(0) + short(len(widgets)) + b''.join(widgets)


# --- screens ---

def splg():
    """Splash: the icon bound to "icon" (AccountController.showSplash) on a dark background"""
    return screen_file([screen('splg', [
        rect(fill(), 0x000000),
        chip(box(64, 64, CENTER), 'icon'),
        label(box(176, 20, CENTER, 0, 50), '载入中...', 0xC0C0C0),
    ])])


def uitest():
    """Test screen (src/test/resources): two buttons, one sends uitest(<its text>), one goes back"""
    return screen_file([screen('uitest', [
        rect(fill(), 0x101010),
        button(box(120, 30, TOP_HCENTER, 0, 40), 1, 'b1', '确定', 'uitest(this.text)'),
        button(box(120, 30, TOP_HCENTER, 0, 90), 2, 'b2', '返回', '!back'),
    ], stacked=True, actions=[(KEY_RIGHT_SOFT, '!back')])])


SCREENS = {'splg': splg}
TEST_SCREENS = {'uitest': uitest}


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
