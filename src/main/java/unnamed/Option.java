/*
 * A radio button that, when activated, asks its nearest tag-28 ancestor group to make it the
 * group's selected option.
 */
package unnamed;

// 单选按钮 (标签 27, "radiobutton"): 按下时在所在的单选组中选中自己
public class Option extends ActionWidget {
    public Option() {
        super(27);
    }

    public boolean activate() {
        Widget group = this.findAncestor(28);
        if (group != null) {
            ((OptionGroup) group).select(this, true);
        }
        // Counts as handled whenever the button sits inside a group, even if the base activation
        // did nothing.
        return super.activate() || group != null;
    }

    public Widget copyInto(Widget dest) {
        // A null dest gets a fresh Option, so the copy keeps the radio button type.
        return super.copyInto(dest != null ? dest : new Option());
    }
}
