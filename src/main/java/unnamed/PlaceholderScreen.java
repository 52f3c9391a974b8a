/*
 * Slot of a ChoiceElement that shows the element's selected callback, or a localized
 * "PLEASE_SELECT" text while none is chosen. Style and border come from the callback when one is
 * set. getLayout also swaps the content: it installs the prompt when the slot is empty, and once a
 * callback exists it replaces the prompt or empty slot with the callback.
 */
package unnamed;

final class PlaceholderScreen extends Widget2 {
    private ChoiceElement owner;

    PlaceholderScreen(ChoiceElement choiceElement, String tagName) {
        super(tagName);
        this.owner = choiceElement;
    }

    /**
     * 如果ChoiceElement已设置回调，则使用回调的getStyle（），否则调用super.getStyle（）
     */
    public final Alignment getStyle() {
        return ChoiceElement.getCallback(this.owner) != null ? ChoiceElement.getCallback(this.owner).getStyle() : super.getStyle();
    }

    public final Padding getBorder() {
        return ChoiceElement.getCallback(this.owner) != null ? ChoiceElement.getCallback(this.owner).getBorder() : super.getBorder();
    }

    public final Updatable getLayout() {
        if (ChoiceElement.getCallback(this.owner) != null) {
            // Only an empty slot or the prompt is replaced, so other content stays; the pending
            // target is then cleared.
            if (focusChild == null || focusChild == ChoiceElement.getPendingTarget(this.owner)) {
                replaceChild(ChoiceElement.getCallback(this.owner));
                ChoiceElement.setPendingTarget(this.owner, null);
            }

            return ChoiceElement.getCallback(this.owner).getLayout();
        } else {
            if (focusChild == null) {
                ChoiceElement.setPendingTarget(this.owner, new ScrollingText().setText(Display2.localize("PLEASE_SELECT")));
                attachChild(ChoiceElement.getPendingTarget(this.owner));
            }

            return super.getLayout();
        }
    }
}
