/*
 * Keeps at most one selected item: selecting one replaces the previous item, and deselecting
 * clears the selection only if that item is the current one.
 */
package unnamed;

// 单选组: 选中其中一项 (ChoiceCallback)
public class SelectableItem extends Widget2 {
    private ChoiceCallback selected;

    public SelectableItem(String name) {
        super(name);
    }

    public void select(ChoiceCallback item, boolean selected) {
        if (selected) {
            this.selected = item;
        } else if (this.selected == item) {
            this.selected = null;
        }
        // Layout is requested on every call, even when the selection did not change.
        this.requestLayout();
    }

    public final ChoiceCallback getSelected() {
        return this.selected;
    }
}
