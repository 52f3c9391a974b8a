/*
 * Keeps at most one selected Option. select(option, true) clears the previous option before
 * marking the new one, and select(option, false) unmarks the option but forgets it only if it is
 * the current one.
 */
package unnamed;

// 单选组 (标签 28, "radiogroup"): 组内只有一个选中的单选按钮
public class OptionGroup extends FlowContainer {
    private Option selected;

    public OptionGroup() {
        super(28);
    }

    public void select(Option option, boolean select) {
        if (select && this.selected != null && this.selected != option) {
            this.selected.setSelected(false);
        }
        if (option != null) {
            option.setSelected(select);
        }
        // E.g. with A selected, select(B, true) clears A, marks B and stores B, while select(null,
        // true) clears A and leaves nothing selected.
        if (select) {
            this.selected = option;
        } else if (this.selected == option) {
            this.selected = null;
        }
    }

    public Option getSelected() {
        return this.selected;
    }
}
