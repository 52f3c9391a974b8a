/*
 * Bar whose value is a fixed-point fraction clamped to the range 0 to ONE, drawn by the gaugebar
 * child sized from valueRange. A value comes from the "value" attribute, from keys 4 and 8
 * stepping by increment, or from a pointer position mapped across the inner width. setValue snaps
 * the value to the increment, clamps it, relayouts and, when the gauge is focusable, posts the
 * onchange script. refresh turns the value into the bar size before layout.
 */
package unnamed;

public final class Gauge extends FocusableItem {
    public Gauge() {
        this("gauge");
    }

    private Gauge(String name) {
        super(name);
        this.increment = 0;
        this.valueRange = new Placement(Alignment.TOP, 0, -1);
        this.gaugeBar = new GaugeBar(this, "gaugebar");
        this.attachChild(this.gaugeBar);
        // Starts unfocusable, so keys and pointer input are ignored until "focusable" is set.
        this.setFocusable(false);
    }

    public final boolean setAttribute(String name, String value) {
        if ("value".equals(name)) {
            this.setValue(FixedPoint2.parseFixed(value));
            return true;
        } else if ("increment".equals(name)) {
            this.increment = FixedPoint2.parseFixed(value);
            return true;
        } else if ("onchange".equals(name)) {
            this.onChangeScript = value;
            return true;
        } else {
            return super.setAttribute(name, value);
        }
    }

    public final Object getAttribute(String name) {
        return "value".equals(name) ? FixedPoint2.toDecimalString(this.value) : super.getAttribute(name);
    }

    public final Widget2 findChild(String tag) {
        return "gaugebar".equals(tag) ? this.gaugeBar : super.findChild(tag);
    }

    private void setValue(int value) {
        if (value != this.value) {
            if (this.increment != 0) {
                // Rounds up to a multiple of increment: with increment 0.25, a value of 0.3
                // becomes ceil(1.2) × 0.25 = 0.5.
                value = FixedPoint2.multiply(FixedPoint2.ceil(FixedPoint2.divide(value, this.increment)), this.increment);
            }

            int x = Math.min(FixedPoint2.ONE, Math.max(0, value));
            // Compared again after snapping and clamping, so a step past either end that lands on
            // the same value posts nothing.
            if (x != this.value) {
                this.value = x;
                this.requestLayout();
                if (this.isFocusable() && this.onChangeScript != null) {
                    Display2.postEvent(Display2.createEvent(this.onChangeScript, this));
                }

            }
        }
    }

    public final Updatable getLayout() {
        return PlacementLayout.INSTANCE;
    }

    protected final void refresh() {
        Padding padding = this.getPadding();
        int sz = FixedPoint2.multiply(FixedPoint2.toFixed(this.width - padding.left - padding.right), this.value);
        // A nonzero bar narrower than one pixel is raised to 1.1 so a tiny value stays visible.
        if (sz != 0 && sz < FixedPoint2.ONE) {
            sz = FixedPoint2.parseFixed("1.1");
        }

        this.valueRange.size = sz;
        super.refresh();
    }

    public final boolean handleKeyPress(byte action, int keyCode) {
        if (this.isFocusable() && (action == 10 || action == 12)) {
            switch (keyCode) {
                case 4:
                    this.setValue(this.value - this.increment);
                    return true;
                case 5:
                case 6:
                case 7:
                default:
                    break;
                case 8:
                    this.setValue(this.value + this.increment);
                    return true;
            }
        }

        return super.handleKeyPress(action, keyCode);
    }

    public final boolean handleKey(byte key, int x, int y) {
        if (this.isFocusable() && (key == 20 || key == 22)) {
            // Converts x to local coordinates by subtracting posX of this gauge and of each
            // ancestor.
            for(Widget2 p = this; p != null; p = p.parent) {
                x -= p.posX;
            }

            Padding padding = this.getPadding();
            // With an inner width of 100, padding.left 5 and local x 55, the value becomes 50/100
            // = 0.5.
            this.setValue(FixedPoint2.divide(FixedPoint2.toFixed(x - padding.left), FixedPoint2.toFixed(this.width - padding.left - padding.right)));
            return true;
        } else {
            return super.handleKey(key, x, y);
        }
    }

    static Placement getValueRange(Gauge item) {
        return item.valueRange;
    }

    private final Placement valueRange;
    private final Widget2 gaugeBar;
    private int value;
    private int increment;
    private String onChangeScript;
}
