/*
 * Popup box built from a TopBar that holds a CenterBar, plus an optional bottom bar created on
 * first use for up to two soft-key menu items. Every addChild and setContent call lands in the
 * CenterBar, while the bars themselves are attached through the superclass. Style getters are
 * fixed to defaults. barsOnTop switches both this box's background and the TopBar's layout data. A
 * PopupBoxKeyHandler drives focus, and findMenuItem maps a key code onto the first or second item.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PopupBox extends PopupBase {
    private static final Updatable CENTER_PLACEMENT = new Placement(Alignment.CENTER);
    public boolean barsOnTop = false;
    private Widget2 bottomBar;
    private final Widget2 centerBar;
    /**
     * When set, onReset calls cleanup before firing the action.
     */
    private boolean cleanupWhenRemoved = false;
    private PopupItem firstItem;
    private final KeyHandler keyHandler;
    /**
     * -1 means nothing is pending; onChildFocus schedules a PopupTask only for other values.
     */
    private int pendingIndex = -1;
    private PopupItem secondItem;
    private final Widget2 topBar;

    public PopupBox() {
        this("popupbox");
    }

    private PopupBox(String str) {
        super(str);
        this.topBar = new TopBar(this);
        // super.addChild is needed here because this class's addChild forwards to the CenterBar.
        super.addChild(this.topBar);
        this.centerBar = new CenterBar(this);
        this.topBar.addChild(this.centerBar);
        this.keyHandler = new PopupBoxKeyHandler(this, this);
    }

    /**
     * Looking up a bar or item by these names creates it on demand, together with the bottom bar.
     */
    public final Widget2 findChild(String str) {
        if ("popupboxbottombar".equals(str)) {
            return bottomBar();
        }
        if ("popupboxfirstmenuitem".equals(str)) {
            return firstMenuItem();
        }
        if ("popupboxsecondmenuitem".equals(str)) {
            return secondMenuItem();
        }
        return super.findChild(str);
    }

    public final boolean setAttribute(String str, String str2) {
        if ("focusloop".equals(str)) {
            this.keyHandler.focusLoop = BoolParser.parse(str2);
            return true;
        } else if ("cleanupwhenremoved".equals(str)) {
            this.cleanupWhenRemoved = BoolParser.parse(str2);
            return true;
        } else if ("barsontop".equals(str)) {
            this.barsOnTop = BoolParser.parse(str2);
            // Bars on top change the background and the TopBar's placement, so layout is redone.
            requestLayout();
            return true;
        } else {
            return super.setAttribute(str, str2);
        }
    }

    private Widget2 bottomBar() {
        if (this.bottomBar == null) {
            this.bottomBar = new BottomBar(this, "popupboxbottombar");
            // Attached to the box itself, not to the CenterBar, for the same reason as the TopBar.
            super.addChild(this.bottomBar);
        }
        return this.bottomBar;
    }

    public final KeyHandler getKeyHandler() {
        return this.keyHandler;
    }

    public final boolean isFocusable() {
        return false;
    }

    protected final Object getAttributeObject(String str) {
        if ("layout".equals(str)) {
            return LayoutKind.INSTANCE;
        }
        if ("layout-data".equals(str)) {
            return CENTER_PLACEMENT;
        }
        return super.getAttributeObject(str);
    }

    public final Padding getMargin() {
        return Widget2.DEFAULT_MARGIN;
    }

    public final Padding getPadding() {
        return Widget2.DEFAULT_PADDING;
    }

    public final Padding getBorder() {
        return Widget2.DEFAULT_BORDER;
    }

    public final Alignment getAlignment() {
        return Widget2.DEFAULT_ALIGNMENT;
    }

    public final Orientation getOrientation() {
        return Widget2.DEFAULT_ORIENTATION;
    }

    public final Updatable getBackground() {
        return this.barsOnTop ? BackgroundFill.INSTANCE : BackgroundNone.INSTANCE;
    }

    public final Updatable getLayoutData() {
        return Placement.INSTANCE;
    }

    public final Color getBackgroundColor() {
        return null;
    }

    public final Image[] getIcons() {
        return null;
    }

    public final void resetPending() {
        this.pendingIndex = -1;
    }

    public final void setContent(Object obj) {
        // New content replaces whatever the CenterBar held. Strings become a TextArea, and any
        // other type, null included, leaves the CenterBar empty.
        this.centerBar.clearAll();
        if (obj instanceof String) {
            this.centerBar.addChild(new TextArea().setText((String) obj));
        } else if (obj instanceof Widget2) {
            this.centerBar.addChild((Widget2) obj);
        }
    }

    protected final void layoutSelf() {
        super.layoutSelf();
        Widget2 widget = this.keyHandler.focusedItem;
        // Resets focus when nothing is focused or the focused widget is disabled.
        if (widget == null || !(widget == null || widget.isEnabled())) {
            this.keyHandler.reset();
        }
    }

    public final Widget2 addChild(Widget2 widget) {
        return this.centerBar.addChild(widget);
    }

    public final MenuItem findMenuItem(int i) {
        // Key code 64 picks the first item and 32 picks the second; the two are swapped when
        // Display2.swapSoftKeys is set. Any other code also picks the second item. A missing or
        // disabled item gives null.
        if ((Display2.swapSoftKeys && i == 32) || (!Display2.swapSoftKeys && i == 64)) {
            if (this.firstItem == null || !this.firstItem.isEnabled()) {
                return null;
            }
            return this.firstItem;
        } else if (this.secondItem == null || !this.secondItem.isEnabled()) {
            return null;
        } else {
            return this.secondItem;
        }
    }

    public final MenuItem firstMenuItem() {
        if (this.firstItem == null) {
            // Created lazily and added to the bottom bar, which is created too if needed.
            this.firstItem = new PopupItem(this, "popupboxfirstmenuitem", true);
            bottomBar().addChild(this.firstItem);
        }
        return this.firstItem;
    }

    public final MenuItem secondMenuItem() {
        if (this.secondItem == null) {
            this.secondItem = new PopupItem(this, "popupboxsecondmenuitem", false);
            bottomBar().addChild(this.secondItem);
        }
        return this.secondItem;
    }

    protected final void onChildFocus(Widget2 widget) {
        if (this.pendingIndex != -1) {
            TaskScheduler.instance.addTask(new PopupTask(this));
        }
    }

    /**
     * Order: optional cleanup, then the box's action, then a refresh of the current display.
     */
    protected final void onReset() {
        if (this.cleanupWhenRemoved) {
            cleanup();
        }
        fireAction();
        Display2.current().refresh();
    }

    static int getPendingIndex(PopupBox popupBox) {
        return popupBox.pendingIndex;
    }
}
