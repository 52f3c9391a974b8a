/*
 * Lays out a text string as a row of text widgets inside a private container child, wrapping them
 * into lines no wider than maxWidth. setText marks the text dirty, and the next computeLayout
 * reflows it. reflow clears the container. It then either wraps the plain text itself or wraps it
 * in a <t> element and hands it to XmlParser with an HtmlTagHandler built on this widget. The
 * placement state (lineX, currentY, lineWidth, lineHeight) is shared by wrapText, newLine,
 * appendChild and the static helpers at the bottom, and reflow resets it first. computeExtent then
 * sizes the container from its pieces and either grows this widget or aligns the container inside
 * it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class FlowLayout extends Label {
	private boolean autoFlow;
	private boolean needsReflow;
	/**
	 * Picks the clipping test in paintChildren; applyBinding turns it off.
	 */
	private boolean forwardDirection;
	/**
	 * Read from the layout stream and exposed only through isReversed.
	 */
	private boolean reversed;
	private Widget container;
	private int maxWidth;
	/**
	 * X where the next appended piece starts; appendChild copies lineWidth into it.
	 */
	private int lineX;
	/**
	 * Top of the current line, advanced by newLine.
	 */
	private int currentY;
	/**
	 * Width used so far on the current line, including a character that overflowed it.
	 */
	private int lineWidth;
	/**
	 * Height of the tallest piece on the current line.
	 */
	private int lineHeight;

	public FlowLayout() {
		this(3);
	}

	private FlowLayout(int type) {
		super(type);
		autoFlow = true;
		forwardDirection = true;
		reversed = false;
		this.container = new Widget();
		// Uses super.appendChild because this class's appendChild sends widgets into the container
		// instead.
		super.appendChild(this.container);
	}

	public final void readTree(DataInputStream dis) throws IOException {
		super.readTree(dis);
	}

	public final void readSelf(DataInputStream dis) {
		try {
			reversed = dis.readBoolean();
			super.readSelf(dis);
		} catch (Throwable e) {
			// Rethrows the original Throwable as is, so IOException escapes without being declared
			// or wrapped.
			throw rethrow(e);
		}
	}

	public final void readLayout(DataInputStream dis) {
		try {
			reversed = dis.readBoolean();
			super.readLayout(dis);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final synchronized void setText(String text) {
		super.setText(text);
		needsReflow = true;
		// Both flags force the next computeLayout to rebuild and remeasure the pieces.
		measured = false;
	}

	public final void applyBinding(boolean property) {
		// Ignores its argument and switches painting to the stricter test for the rest of this
		// widget's life.
		forwardDirection = false;
	}

	/**
	 * Works in the container's coordinates, so the clip bounds are compared directly with each
	 * child's top. In forward mode only pieces wholly above or below the clip are skipped.
	 * Otherwise any piece not wholly inside the clip is skipped. Example: clip 0..100 and a piece
	 * at top 90 with height 20: forward mode paints it partly, the other mode skips it.
	 */
	public final void paintChildren(Graphics g) {
		g.translate(this.container.left, this.container.top);
		int absMinY = g.getClipY();
		int absMaxY = absMinY + g.getClipHeight();

		for (Widget item = this.container.getFirstChild(); item != null; item = item.nextSibling) {
			if (forwardDirection) {
				if (((item.getTop() + item.getHeight2()) < absMinY)
						|| (item.getTop() >= absMaxY))
					continue;
			} else if ((item.getTop() < absMinY)
					|| ((item.getTop() + item.getHeight2()) > absMaxY))
				continue;

			item.paintIfVisible(g);
		}

		g.translate(-this.container.left, -this.container.top);
	}

	protected final void notifyTree(Widget rootNode, boolean attaching) {

	}

	public final synchronized void layoutChildren() {
		// A shorter container is placed by the anchor's alignment. A taller one is pinned at the
		// origin so overflow runs downward.
		if (this.container.height < this.height)
			this.container.setPosition(anchor.alignX(this.width,
					this.container.width), anchor.alignY(this.height,
					this.container.height));
		else
			this.container.setPosition(0, 0);

		clearLayoutDirty();
	}

	public final synchronized void computeLayout(Widget width) {
		if (needsReflow) {
			super.computeLayout(width);
			// Overwrites any value given to setMaxWidth with the current width before wrapping.
			maxWidth = getWidth2();
			reflow();
		}
	}

	public final synchronized void setMaxWidth(int width) {
		this.maxWidth = width;
		// Rewraps at once, whether or not the text is dirty.
		reflow();
	}

	private void reflow() {
		needsReflow = false;
		lineX = 0;
		currentY = 0;
		lineWidth = 0;
		lineHeight = 0;
		this.container.removeAllChildren();

		// Leaves the container empty and skips computeExtent, so this widget keeps its old size.
		if ((text == null) || (text.length() == 0) || (maxWidth <= 0)) {
			return;
		}

		if (!autoFlow) {
			wrapText(text, 0, null);
			computeExtent();
			return;
		}

		// The root element lets text with several top-level tags or bare text parse as one
		// document.
		String xml = new StringBuffer().append("<t>").append(text)
				.append("</t>").toString();

		try {
			XmlParser.parse(Widget.closedStream(xml.getBytes("UTF-8")),
					"UTF-8", new HtmlTagHandler(this));
		} catch (Exception e) {
			// Logged, not thrown; pieces appended before the failure stay and are measured below.
			ConsoleForm.logError("reflow.parse", e);
		}

		computeExtent();
	}

	private void newLine() {
		lineX = 0;
		currentY += lineHeight;
		lineWidth = 0;
		lineHeight = 0;
	}

	/**
	 * Cuts the string into chunks, each holding as many characters as fit in the room left on the
	 * current line. It adds each character's width to lineWidth until the total passes maxWidth. A
	 * character that is first in its chunk and alone on an empty line is kept even if wider than
	 * maxWidth, so the loop always advances. Example: maxWidth 50, 10-pixel characters, lineWidth
	 * 30: two characters bring it to 50, the third makes 60, so the chunk holds two, and newLine
	 * starts the next chunk at that third character.
	 */
	private void wrapText(String string, int fontStyle, String id) {
		char[] c = string.toCharArray();
		int start = 0;

		for (int i = 0; i != c.length;) {
			TextWidget newtext = null;

			// A named widget, when found, serves as a template and is cloned rather than shared.
			if (id != null && null != (newtext = (TextWidget) UiManager.getNamedWidget(id))) {
				newtext = (TextWidget) newtext.copyInto((Widget) null);
			}

			if (newtext == null) {
				newtext = new TextWidget();
				newtext.appendChild(copyAttributes());
			}

			newtext.applyBinding(false);

			for (int len = c.length; i < len; i++) {
				int cw = newtext.getTextBox().getFont().charsWidth(c, i, 1);
				lineWidth += cw;

				if (lineWidth <= maxWidth || (i == start && lineWidth == cw)) {
					continue;
				}

				break;
			}

			newtext.setText(new String(c, start, i - start));
			if (fontStyle != 0 && newtext.getTextBox() != null) {
				newtext.getTextBox().setFontStyle(fontStyle);
			}

			int[] extent = newtext.computeExtent();
			// lineX still holds the start set by the previous append; appendChild moves it
			// afterwards.
			newtext.setBounds(lineX, currentY, extent[2], extent[3]);
			appendChild(newtext);

			// Only an overflow starts a new line; a last chunk that fits leaves the line open for
			// whatever follows.
			if (lineWidth > maxWidth) {
				newLine();
			}

			start = i;
		}
	}

	/**
	 * Carries this widget's style, font, colours and alignment into each new text piece as its
	 * child.
	 */
	private Label copyAttributes() {
		Label attrs = new Label();
		attrs.style = style;
		attrs.font = font;
		attrs.color = color;
		attrs.shadowColor = shadowColor;
		attrs.alignment = alignment;
		return attrs;
	}

	/**
	 * Grows the line height, moves lineX to the end of the line and puts the widget into the
	 * container, not into this widget.
	 */
	public final Widget appendChild(Widget widget) {
		lineHeight = Math.max(lineHeight, widget.getHeight2());
		lineX = lineWidth;
		return this.container.appendChild(widget);
	}

	/**
	 * Merges every piece's extent into one rectangle that starts at 0,0, then reports it at this
	 * widget's position. Taller content resizes both the container and this widget and tells the
	 * parent. Otherwise only the container is resized and then realigned through layoutChildren.
	 */
	public final synchronized int[] computeExtent() {
		markMeasured();
		int[] extent = { 0, 0, 0, 0 };

		for (Widget w = this.container.getFirstChild(); w != null; w = w.nextSibling) {
			RectUtil.union(extent, w.computeExtent());
		}

		extent[0] = left;
		extent[1] = top;

		if (extent[3] > height) {
			this.container.setSize(extent[2], extent[3]);
			setSize(width, extent[3]);

			if (parent != null)
				parent.onChildChanged(this);
		} else {
			this.container.setSize(extent[2], extent[3]);
			layoutChildren();
		}

		return extent;
	}

	public final Widget copyInto(Widget to) {
		FlowLayout d;

		if ((d = (FlowLayout) to) == null)
			d = new FlowLayout(typeId);

		super.copyInto(d);
		return d;
	}

	static boolean isReversed(FlowLayout al) {
		return al.reversed;
	}

	static int addToLineWidth(FlowLayout al, int width) {
		return al.lineWidth += width;
	}

	static int getLineWidth(FlowLayout al) {
		return al.lineWidth;
	}

	static int getMaxWidth(FlowLayout fl) {
		return fl.maxWidth;
	}

	static void newLineOf(FlowLayout fl) {
		fl.newLine();
	}

	static int getLineX(FlowLayout r) {
		return r.lineX;
	}

	static int getLineY(FlowLayout r) {
		return r.currentY;
	}

	static Label copyAttributesOf(FlowLayout r) {
		return r.copyAttributes();
	}

	static void wrapTextOf(FlowLayout r, String string, int fontStyle, String id) {
		r.wrapText(string, fontStyle, id);
	}

	// 排好的各段文字和图片的父控件
	static Widget itemsOf(FlowLayout r) {
		return r.container;
	}

	private static <T extends Throwable> RuntimeException rethrow(
			Throwable t) throws T {
		throw (T) t;
	}
}
