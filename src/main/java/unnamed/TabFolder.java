/*
 * Builds a tab folder from two children: a scroll pane of tab buttons and a container that holds
 * the TabItem pages. appendChild sends each TabItem into the page container. selectTab hides the
 * previous item, shows the new one and scrolls its button into view. The selectedTab field drives
 * key handling and moveFocus, which cycles through the tab buttons.
 */
package unnamed;

public class TabFolder extends FlowContainer {
	private final ScrollPane buttonsContainer;
	private final Widget tabContainer;
	private TabItem selectedTab;

	public TabFolder() {
		this(25);
	}

	private TabFolder(int type) {
		super(type);
		buttonsContainer = new ScrollPane("tabfolderbuttonscontainer", false);
		buttonsContainer.applyBinding(true);
		buttonsContainer.setBarVisible(false);
		buttonsContainer.showIndicators(true);

		// super.appendChild is used because this class's own appendChild accepts only TabItem
		// children.
		super.appendChild(buttonsContainer);
		tabContainer = new LinkHandler(this, "tabfoldercontainer");
		super.appendChild(tabContainer);
	}

	public final Object getAttribute(String key) {
		return super.getAttribute(key);
	}

	public final boolean isSelectableInTree() {
		return false;
	}

	public final void selectTab(TabItem tab) {
		// A tab that is not a child of tabContainer is ignored, while null clears the selection.
		if ((tab != null) && (tab.parent != tabContainer))
			return;

		if (selectedTab != null) {
			selectedTab.setActive(false, false);
			selectedTab.setVisible(false);
		}

		selectedTab = tab;

		if (tab != null) {
			tab.setActive(true, false);
			tab.setVisible(true);
			buttonsContainer.scrollToChild(tab.getTabButton(), false);
		}
	}

	public final Widget appendChild(Widget child) {
		if (child instanceof TabItem) {
			TabItem tab = (TabItem) child;

			// A tab already in tabContainer is not added again.
			if (tab == null || tab.parent == tabContainer) {
				return this;
			}

			buttonsContainer.focusChild(tab.getTabButton());
			tabContainer.appendChild(tab);

			// The new tab is selected only if it reports isSelected and either no tab is selected
			// yet or isShown2 is true; otherwise it is added hidden.
			if ((selectedTab != null && !tab.isShown2()) || !tab.isSelected()) {
				tab.setVisible(false);
			} else {
				selectTab(tab);
			}
		}

		return this;
	}

	public final void markDirty() {
		super.markDirty();
	}

	public final void removeAllChildren() {
		tabContainer.removeAllChildren();
		selectTab(null);
	}

	protected final void moveFocus(boolean fwd, boolean defaultSelect) {
		// Starts from the selected tab's button, or from the first or last button when nothing is
		// selected.
		Widget startItem = (selectedTab != null) ? (Widget) selectedTab.getTabButton()
				: (fwd ? buttonsContainer.markDirty().getFirstChild()
						: buttonsContainer.markDirty().getLastChild());

		// walks the tab buttons, wrapping around at either end
		for (Widget item = startItem; item != null;) {
			item = (fwd) ? item.nextSibling : item.prevSibling;

			if (item == null) {
				item = (fwd) ? buttonsContainer.markDirty().getFirstChild()
						: buttonsContainer.markDirty().getLastChild();
			}

			if (item == null) {
				continue;
			}

			// Returning to the start means the search has gone all the way round. For example,
			// with buttons A, B and C, B selected and fwd true, it checks C, wraps to A, then
			// stops at B.
			if (item == startItem) {
				break;
			}

			if (((PlainActionWidget) item).isEnabled()) {
				((PlainActionWidget) item).activate();
				return;
			}
		}

		// Reached when no other enabled button was found, or when there are no buttons.
		if (defaultSelect)
			selectTab(null);
	}

	public final boolean handleKey(byte type, int code) {
		if (selectedTab != null) {
			// Key codes 4 and 8 move focus back or forward. Any other key goes to the selected
			// tab's handler.
			if ((type == 10) || (type == 12)) {
				if (code == 4) {
					moveFocus(false, false);
					return true;
				} else if (code == 8) {
					moveFocus(true, false);
					return true;
				}
			}

			return selectedTab.getHandler().handleKey(type, code);
		}

		return false;
	}

	protected final void notifyTree(Widget rootNode, boolean attaching) {
		if (attaching)
			onTreeLeave(rootNode);
		else
			onTreeEnter(rootNode);
	}

	protected final void onAttached(Widget desktop) {
		FocusManager mgr;

		if ((mgr = getHandler()) != null)
			mgr.setCurrent(this);
	}

	/**
	 * Static access to a folder's current selection, which is null when no tab is selected.
	 */
	static TabItem getSelectedTab(TabFolder f) {
		return f.selectedTab;
	}
}
