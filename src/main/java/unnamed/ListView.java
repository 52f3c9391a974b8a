/*
 * Reads a list header that names, by id, an item inside a flow container and a scroll pane, plus
 * its own children. On attach, attach binds itself as the host of that item, hides itself and
 * focuses the scroll pane on itself. reset hides every pane child, shows this view and scrolls to
 * the origin. activateNextItem cycles through the flow container's items. These methods cast their
 * fields to concrete widget types, so the stream ids must name widgets of those types.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ListView extends Widget
{
	private FlowContainer list;
	private LeafWidget activeItem;
	private Widget scrollable;
	private short width3;
	private short height3;
	private byte scrollableIndex = -1;
	/**
	 * An item id of -1 means attach binds nothing, leaving list and scrollable null.
	 */
	private byte itemIndex = -1;

	public ListView()
	{
		this(19);
	}

	private ListView(final int typeId)
	{
		super(19);
	}

	public final void readTree(final DataInputStream stream) throws IOException
	{
		super.readTree(stream);
	}

	public final void readSelf(final DataInputStream stream) throws IOException
	{
		// Layout: a skipped byte, width and height shorts, another skipped byte, the pane id, the
		// item id, the numeric id, an optional name, then a count and that many children. Each
		// child has a type byte followed by its readSelf data.
		stream.readByte();
		width3 = stream.readShort();
		height3 = stream.readShort();
		stream.readByte();
		scrollableIndex = stream.readByte();
		itemIndex = stream.readByte();
		numericId = stream.readUnsignedByte();
		if (stream.readBoolean())
		{
			name = stream.readUTF();
		}
		final int count = stream.readUnsignedByte();
		for (int i = 0; i < count; i++)
		{
			final Widget childWidget =
				UiManager.createWidget(stream.readUnsignedByte());
			childWidget.readSelf(stream);
			appendChild(childWidget);
		}
	}

	protected final void attach(final Widget page)
	{
		if (itemIndex == -1)
		{
			return;
		}
		activeItem = (LeafWidget) page.findVisibleById(itemIndex);
		activeItem.host = this;
		list = (FlowContainer) activeItem.parent;
		scrollable = page.findVisibleById(scrollableIndex);
		setVisible(false);
		((ScrollPane) scrollable).focusChild(this);
		// When the bound item is last in its container, the first item is selected and marked
		// selected in its flow.
		if (list.getLastChild() == activeItem)
		{
			final LeafWidget font =
				(LeafWidget) list.getFirstChild();
			font.setSelected(true);
			((LeafWidget) font).selectInFlow(true);
		}
	}

	public final void reset()
	{
		// markDirty is expected to return the pane, whose children are then walked and hidden.
		Widget item = ((ScrollPane) scrollable).markDirty().getFirstChild();
		while (item != null)
		{
			item.setVisible(false);
			item = item.nextSibling;
		}
		setVisible(true);
		((ScrollPane) scrollable).setScrollX(0);
		((ScrollPane) scrollable).setScrollY(0);
	}

	// Activates the next enabled item after the one whose host is shown
	public final void activateNextItem()
	{
		LeafWidget listItem = (LeafWidget) list.getFirstChild();
		// The start is the first item whose host is shown, or the first item if none is shown; an
		// empty list makes the loop below do nothing.
		while ((listItem != null) && !(listItem.host.isShown()))
		{
			listItem = (LeafWidget) listItem.nextSibling;
		}
		final LeafWidget startItem = (listItem != null) ? listItem :
			((LeafWidget) list.getFirstChild());
		Widget currentWidget = startItem;
		// The loop walks forward and wraps to the first item, activating the first enabled item it
		// meets. Example: with A, B and C, B's host shown and C disabled, it skips C and activates
		// A. If it returns to the start without finding one, nothing is activated.
		while (currentWidget != null)
		{
			currentWidget = currentWidget.nextSibling;
			if (currentWidget == null)
			{
				currentWidget = list.getFirstChild();
			}
			if (currentWidget == null)
			{ /* nothing to do */
			}
			else if (currentWidget == startItem)
			{
				break;
			}
			else if (((LeafWidget) currentWidget).isEnabled())
			{
				((LeafWidget) currentWidget).activate();
				break;
			}
		}
	}

	public final void computeLayout(final Widget page)
	{
		// The size comes only from the stored width and height, placed at the origin, whatever the
		// page is.
		setBounds(0, 0, width3, height3);
	}
}
