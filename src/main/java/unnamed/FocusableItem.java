/*
 * Base widget with focus and enabled state, scripts run on focus gain and loss, and
 * "hover"/"disabled" style states. requestFocus asks the active form to focus the item, or sets a
 * pending flag when no form is reachable; onChildFocus retries that request. Actions 30 and 31
 * arriving in handleSoftKey set or clear the focused flag, post the matching script and notify
 * focus listeners. Hiding, detaching or making the item unfocusable first takes focus away from it
 * in the form.
 */
package unnamed;

public class FocusableItem extends Widget2 {
    protected boolean enabledFlag;
    boolean focusedFlag;
    boolean focusableFlag;
    private String onFocusScript;
    private String onLostFocusScript;
    private boolean pendingFocus;
    /**
     * One array shared by every instance and returned as is by getStateNames, so callers must not
     * modify it.
     */
    private static String[] stateNames = new String[]{"hover", "disabled"};

    public FocusableItem() {
        this.enabledFlag = true;
        this.focusedFlag = false;
        this.focusableFlag = true;
        this.pendingFocus = false;
    }

    public FocusableItem(String name) {
        super(name);
        this.enabledFlag = true;
        this.focusedFlag = false;
        this.focusableFlag = true;
        this.pendingFocus = false;
    }

    public boolean setAttribute(String name, String value) {
        if ("onfocus".equals(name)) {
            this.onFocusScript = value;
            return true;
        } else if ("onlostfocus".equals(name)) {
            this.onLostFocusScript = value;
            return true;
        } else if ("enabled".equals(name)) {
            this.setEnabled(BoolParser.parse(value));
            return true;
        } else if ("focusable".equals(name)) {
            this.setFocusable(BoolParser.parse(value));
            return true;
        } else if ("focused".equals(name)) {
            // A false value does nothing; only true requests focus.
            if (BoolParser.parse(value)) {
                this.requestFocus();
            }

            return true;
        } else {
            return super.setAttribute(name, value);
        }
    }

    public Object getAttribute(String name) {
        if ("focused".equals(name)) {
            return BoolParser.format(this.focusedFlag);
        } else {
            return super.getAttribute(name);
        }
    }

    public final void setFocusable(boolean focusable) {
        // Stored in enabledFlag, which is the field isFocusable reads; the enabled state lives in
        // focusableFlag.
        this.enabledFlag = focusable;
        if (!focusable) {
            this.clearFocus();
        }

    }
    public boolean isFocusable() {
        return this.enabledFlag;
    }

    public final boolean isFocused() { return this.focusedFlag; }

    public final boolean isEnabled() {
        return this.focusableFlag;
    }

    public final void setEnabled(boolean b) {
        this.focusableFlag = b;
        // Marked dirty so the "disabled" state is repainted.
        this.markDirty(true);
    }

    public void setVisible(boolean b) {
        if (!b) {
            this.clearFocus();
        }

        super.setVisible(b);
    }

    public final boolean isVisible() {
        return super.isVisible();
    }

    public final String[] getStateNames() {
        return stateNames;
    }

    public boolean hasState(String stateName) {
        if ("hover".equals(stateName)) {
            return this.focusedFlag;
        } else if ("disabled".equals(stateName)) {
            return !this.focusableFlag;
        } else {
            return false;
        }
    }

    /**
     * Acts only when this item is focused and a form is reachable. The form is asked to move focus
     * with handleFocus(true), then with handleFocus(false) if focus is still here, and as a last
     * step its focus item is cleared.
     */
    private void clearFocus() {
        KeyHandler form = null;
        if (this.focusedFlag && (form = this.getActiveForm()) != null) {
            form.handleFocus(true, null);
            if (form.focusedItem == this) {
                form.handleFocus(false, null);
                if (form.focusedItem == this) {
                    form.setFocusItem(null);
                }
            }
        }

    }

    public final void detach() {
        this.clearFocus();
        super.detach();
    }

    public final void requestFocus() {
        if (this.isFocusable()) {
            KeyHandler form;
            if ((form = this.getActiveForm()) != null) {
                EventSink sink;
                // Any event sink found for this item is told first; then the form makes this item
                // its focus item.
                if ((sink = Display2.findSink(this)) != null) {
                    sink.takeFocus(this, false);
                }

                form.setFocusItem(this);
            } else {
                this.pendingFocus = true;
            }

        }
    }

    public final boolean handleSoftKey(byte action) {
        switch (action) {
            case 30:
                this.focusedFlag = true;
                this.markDirty(true);
                if (this.onFocusScript != null) {
                    Display2.postEvent(Display2.createEvent(this.onFocusScript, this));
                }

                this.fireFocus(this, false);
                return true;
            case 31:
                this.focusedFlag = false;
                this.markDirty(true);
                if (this.onLostFocusScript != null) {
                    Display2.postEvent(Display2.createEvent(this.onLostFocusScript, this));
                }

                this.fireFocus(this, true);
                return true;
            default:
                return super.handleSoftKey(action);
        }
    }

    public boolean handleKey(byte key, int x, int y) {
        // On a focusable item, key 20 is forwarded to the nearest event sink, then focuses the
        // item and is consumed.
        if (this.isFocusable() && key == 20) {
            EventSink sink = Display2.findSink(this);
            if (sink != null) {
                sink.handleKey(key, x, y);
            }

            this.requestFocus();
            return true;
        } else {
            return super.handleKey(key, x, y);
        }
    }

    protected void onChildFocus(Widget2 w) {
        // The flag is cleared after the retry even when requestFocus found no form again, so the
        // retry happens once.
        if (this.pendingFocus) {
            this.requestFocus();
            this.pendingFocus = false;
        }

    }
}
