/*
 * Top-level screen widget that holds ordinary children plus an overlay layer run by an
 * ItemListener, paints that layer on top, and searches it after its own children. It keeps a
 * registry of elements by number and by name, and a stack of focus managers whose top one
 * getOwnHandler returns, with defaultFocus used when the stack is empty. readSelf reads mode,
 * visibility and focusability, then a counted list of child widgets. Pointer events go through the
 * enclosing PageContainer. Attaching and detaching start the "enter" and "exit" handlers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public class Screen2 extends ActionWidget {
	/**
	 * Holds each element under both an Integer id and its name, so get accepts either key.
	 */
	private final Hashtable elementsById = new Hashtable();
	private final FocusManager defaultFocus;
	private ItemListener layerManager;
	private final Stack focusStack;
	private boolean clearOnExit = true;
	private boolean focusable = true;
	/**
	 * -1 makes pushFocus and layoutChildren reset focus managers that have nothing focused.
	 */
	private int mode = -1;
	private boolean initialized = false;

	public final void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		this.layerManager.setBounds(0, 0, w, h);
	}

	/**
	 * Appends the child to the layer instead of detaching it.
	 */
	public final void unlinkChild(Widget child) {
		this.layerManager.appendChild(child);
	}

	public final FocusManager getOwnHandler() {
		if (focusStack.isEmpty()) {
			return defaultFocus;
		}
		return (FocusManager) this.focusStack.lastElement();
	}

	public final Widget findByName(String name) {
		Widget found;

		if ((found = super.findByName(name)) == null) {
			found = this.layerManager.findByName(name);
		}

		return found;
	}

	public final void pushFocus(FocusManager h) {
		// Null and already-stacked handlers are ignored, so each handler appears once.
		if ((h != null) && (!this.focusStack.contains(h))) {
			this.focusStack.push(h);

			if ((mode == -1) && (h.getCurrent() == null))
				h.reset();
		}
	}

	public final void popFocus(FocusManager h) {
		this.focusStack.removeElement(h);
	}

	public Screen2() {
		this(30);
	}

	private Screen2(int type) {
		super(30);
		this.layerManager = new ItemListener(this);

		this.focusStack = new Stack();

		this.defaultFocus = new FocusManager(this, true);
	}

	public final void readSelf(DataInputStream dis) throws IOException {
		this.mode = dis.readByte();
		this.visible2 = dis.readBoolean();
		this.focusable = dis.readBoolean();
		super.readSelf(dis);

		// Read as an unsigned byte, so at most 255 children; each one's type byte picks the class
		// UiManager creates.
		int length = dis.readUnsignedByte();

		for (int i = 0; i < length; i++) {
			Widget child = UiManager.createWidget(dis.readUnsignedByte());
			child.readSelf(dis);
			appendChild(child);
		}
	}

	public final FocusManager getHandler() {
		return this.defaultFocus;
	}

	public final boolean isFocusable() {
		return false;
	}

	public final void layoutChildren() {
		super.layoutChildren();
		this.layerManager.layoutChildren();

		// Resets the default focus when nothing is focused or the focused widget is hidden.
		if (this.mode == -1) {
			Widget fact;

			if ((fact = this.defaultFocus.getCurrent()) == null
					|| (fact != null && !fact.isShown()))
				this.defaultFocus.reset();
		}
	}

	public final void computeLayout(Widget parent) {
		// Only the first call does a full computeLayout; later calls just lay out the existing
		// children again.
		if (!this.initialized) {
			super.computeLayout(parent);
			this.initialized = true;
		} else {
			layoutChildren();
		}
	}

	public final boolean handlePointer(byte type, int x, int y) {
		PageContainer container;

		if ((container = getScreen()) == null) {
			return false;
		}

		// Type 20 is always consumed and brings the screen to the front; hit testing happens only
		// if focusable.
		if (type == 20) {
			if (this.focusable) {
				container.hitTestChildren(this, x, y);

				clearLayoutDirty();
			}

			bringToFront();
			return true;
		}

		// Type 22 is handled only while this screen is the container's focused child.
		if ((type == 22) && (this.focusable)
				&& (container.getFocusedChild() == this)) {
			container.hitTestChildren(this, x, y);

			clearLayoutDirty();
			return true;
		}

		// Types 21 and 23 are always consumed, but release the drag target only for a focused,
		// focusable screen.
		if ((type == 21)
				|| (type == 23)) {
			if ((this.focusable)
					&& (container.getFocusedChild() == this)) {
				container.releaseDragTarget(true);
			}
			return true;
		}

		return false;
	}

	protected final void onAttached(Widget parent) {
		super.onAttached(parent);
		startHandler("enter");
	}

	protected final void onDetached(Widget parent) {
		// clearOnExit starts true and nothing shown changes it.
		if (this.clearOnExit) {
			unregisterBindings();
		}
		Transition t;

		// The exit transition is offset from the parent being left.
		if ((t = startHandler("exit")) != null) {
			t.setOffsetFrom(parent);
		}
		UiManager.getCanvas().refresh();
	}

	protected final void paintChildren(Graphics g) {
		super.paintChildren(g);
		this.layerManager.paintIfVisible(g);
	}

	public final void registerElement(Widget element) {
		// A later element with the same id or name replaces the earlier one.
		this.elementsById.put(new Integer(element.numericId), element);

		if (element.name != null)
			this.elementsById.put(element.name, element);
	}

	public final void open(ListView listView, DataNode routine) {
		listView.attach(this);
		if (routine != null)
			routine.attachComponent(listView, true);
	}

	public final Widget get(Object id) {
		return (Widget) this.elementsById.get(id);
	}

	/**
	 * Throws ClassCastException if the stored widget is not a Panel.
	 */
	public final Panel getWidget(String id) {
		return (Panel) get(id);
	}
}
