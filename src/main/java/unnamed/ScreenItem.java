/*
 * Screen of a ChoiceElement that reports its name as "screen" and consumes every menu command. A
 * soft-key command sends select key 10 with code 16 to the top form; any other command releases
 * the element's previous state.
 */
package unnamed;

final class ScreenItem extends Item2 {
    private ChoiceElement owner;

    ScreenItem(ChoiceElement choiceElement, String tagName) {
        super(tagName);
        this.owner = choiceElement;
    }

    public final String getName() {
        return "screen";
    }

    protected final boolean handleMenuCommand(Menu2 menu, boolean keyPress, boolean softKey) {
        KeyHandler form;
        if (softKey && (form = this.getRoot().getTopForm()) != null) {
            form.handleSelectKey((byte)10, 16);
            return true;
        } else {
            ChoiceElement.releasePrevious(this.owner);
            return true;
        }
    }

}
