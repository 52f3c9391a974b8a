/*
 * Tab header button that, when activated, asks its tab's owning folder to select that tab, and
 * that never takes focus.
 */
package unnamed;

public class TabItemButton extends StyledActionWidget {
	private final TabItem tab;

	public TabItemButton(TabItem item) {
		super(24);
		this.tab = item;
	}

	public final boolean activate() {
		if (TabItem.getOwner(tab) != null) {
			TabItem.getOwner(tab).selectTab(tab);
		}

		return true;
	}

	public final boolean isFocusable() {
		return false;
	}
}
