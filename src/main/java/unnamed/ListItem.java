/*
 * Row element that answers its "layout" style with one shared ItemLayout, built in the static
 * initializer, and leaves other style properties to ActionElement.
 */
package unnamed;

public class ListItem extends ActionElement {
    private static final Updatable listLayout;

    public ListItem() {
        this("listitem");
    }

    public ListItem(String tagName) {
        super(tagName);
    }

    protected final Object getStyleProperty(String name) {
        return "layout".equals(name) ? listLayout : super.getStyleProperty(name);
    }

    static {
        listLayout = new ItemLayout(true, Alignment.FILL);
    }
}
