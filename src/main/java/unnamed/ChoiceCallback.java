/*
 * An option that, when fired, first hands itself as the selection to the nearest SelectableItem
 * ancestor and then runs its own action through the superclass.
 */
package unnamed;

// 选择框的一个选项 (option): 选中时交给所在的单选组
public final class ChoiceCallback extends ActionElement {
    public ChoiceCallback() {
        super("option");
    }

    public final boolean fireAction() {
        for (Widget2 w = this.parent; w != null; w = w.parent) {
            if (w instanceof SelectableItem) {
                ((SelectableItem) w).select(this, true);
                break;
            }
        }
        return super.fireAction();
    }
}
