/*
 * Radio-group selection for a ChoiceElement. Selecting a different callback first gives the shared
 * container back to the old callback if that callback is empty, then records the new callback.
 * Every select relayouts the container and releases the previous state before the normal selection
 * runs.
 */
package unnamed;

final class RadioGroupItem extends SelectableItem {
    private ChoiceElement owner;

    RadioGroupItem(ChoiceElement choiceElement, String tagName) {
        super(tagName);
        this.owner = choiceElement;
    }

    public final String getName() {
        return "radiogroup";
    }

    public final void select(ChoiceCallback choiceCallback, boolean selected) {
        if (choiceCallback != ChoiceElement.getCallback(this.owner)) {
            if (ChoiceElement.getCallback(this.owner) != null && ChoiceElement.getCallback(this.owner).focusChild == null) {
                ChoiceElement.getCallback(this.owner).replaceChild(ChoiceElement.getContainer(this.owner));
            }

            ChoiceElement.setCallback(this.owner, choiceCallback);
        }

        ChoiceElement.getContainer(this.owner).requestLayout();
        ChoiceElement.releasePrevious(this.owner);
        super.select(choiceCallback, selected);
    }
}
