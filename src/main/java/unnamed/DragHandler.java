/*
 * Moves one dragged widget by pointer deltas. The first non-null widget is attached as a child and
 * becomes the target, and a null widget clears the state. Removing a child clears the target and
 * detaches this handler from its parent.
 */
package unnamed;

final class DragHandler extends Widget
{
	private Widget dragTarget;
	private int lastX;
	private int lastY;

	private final PageContainer screen;

	protected final void hitTestChildren(final Widget selectedChild, final int x, final int y)
	{
		if (selectedChild == null)
		{
			dragTarget = null;
			lastX = 0;
			lastY = 0;
			return;
		}
		if (dragTarget == null)
		{
			if (selectedChild != null)
			{
				lastX = x;
				lastY = y;
				if (!(selectedChild.isAttached()))
				{
					appendChild(selectedChild);
				}
				dragTarget = selectedChild;
			}
		}
		// Move the dragged widget by the pointer delta since the last call
		if ((selectedChild != null) && (selectedChild == dragTarget))
		{
			// For example, calls at (10,10) and then (15,12) move the target 5 right and 2 down. A
			// widget other than the target only updates the stored position.
			selectedChild.left += (x - lastX);
			selectedChild.top += (y - lastY);
		}
		lastX = x;
		lastY = y;
	}

	public final Widget getDragTarget()
	{
		return dragTarget;
	}

	protected final void onChildAdded(final Widget newChild)
	{
		screen.notifyChild(newChild);
	}

	protected final void onChildRemoved(final Widget oldChild)
	{
		dragTarget = null;
		removeFromParent();
	}

	DragHandler(final PageContainer screen)
	{
		super();
		this.screen = screen;
	}
}
