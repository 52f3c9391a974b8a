/*
 * Tab page paired with its own TabItemButton and its own focus manager. Its owning TabFolder comes
 * from the attach root's parent, and its active state is stored in the button's selection.
 */
package unnamed;

public class TabItem extends Widget {
	private TabFolder tabFolder;
	private final TabItemButton tabButton = new TabItemButton(this);
	private final FocusManager focusHandler = new FocusManager(this, false);

	public TabItem() {
		this(23);
	}

	private TabItem(int type) {
		super(type);
	}

	public final FocusManager getHandler() {
		return focusHandler;
	}

	public final TabItemButton getTabButton() {
		return tabButton;
	}

	/**
	 * Reports the button's enabled state, not its selection.
	 */
	public final boolean isSelected() {
		return tabButton.isEnabled();
	}

	public final boolean isShown2() {
		return tabButton.isSelected();
	}

	protected final void setActive(boolean active, boolean notify) {
		// notify is not used; the button changes only when the state differs.
		if (active != tabButton.isSelected()) {
			tabButton.setSelected(active);
		}
	}

	public final void layoutChildren() {
		super.layoutChildren();

		Widget fact;

		// Refocuses when nothing is focused or the focused widget is no longer shown.
		if ((fact = focusHandler.getCurrent()) == null
				|| (fact != null && !fact.isShown()))
			focusHandler.reset();
	}

	protected final void onAttached(Widget rootNode) {
		// Any other parent leaves the previous owner unchanged.
		if (rootNode.parent instanceof TabFolder) {
			tabFolder = (TabFolder) rootNode.parent;
		}
	}

	protected final void onDetached(Widget rootNode) {
		if (tabButton != null)
			tabButton.removeFromParent();

		tabFolder = null;
	}

	static TabFolder getOwner(TabItem i) {
		return i.tabFolder;
	}
}
