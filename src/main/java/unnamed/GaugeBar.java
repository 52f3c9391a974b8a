/*
 * Child bar of a Gauge, laid out by its gauge's valueRange placement.
 */
package unnamed;

final class GaugeBar extends Widget2 {
    private Gauge gauge;

    GaugeBar(Gauge gauge, String tagName) {
        super(tagName);
        this.gauge = gauge;
    }

    public final Updatable getLayoutData() {
        return Gauge.getValueRange(this.gauge);
    }
}
