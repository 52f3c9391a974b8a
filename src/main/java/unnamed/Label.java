/*
 * Displays one line of text using the font, alignment, colours and optional bitmap renderer read
 * from the stream. layoutChildren aligns the text inside the box. When the text is wider than the
 * box, it schedules a ScrollTask on the main worker; onTreeEnter and onTreeLeave restart or stop
 * that task. paintChildren draws through the renderer when one loads, otherwise in one of five
 * outline modes. A wrapped string, when set, is shown in place of text until setText clears it.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Label extends Widget
{
	/**
	 * Paint mode for the no-renderer path: 0 is plain, 1 adds a drop shadow, 2 a four-way outline,
	 * 3 an eight-way outline and 4 a filled, framed box. Any other value draws nothing.
	 */
	protected byte style = 0;
	protected String rawText = "";
	protected String text = null;
	protected int color;
	protected int shadowColor;
	protected Anchor alignment = Anchor.TOP_LEFT;
	protected Font font = Constants.defaultFont;
	private String rendererName;
	private BitmapFont renderer;
	/**
	 * Shown instead of text while non-null; setText resets it, so it must be set again after each
	 * text change.
	 */
	private String wrappedText = null;
	protected int textX;
	protected int textY;
	private boolean scrolling = true;
	/**
	 * The textX computed by the last layout, restored when the label leaves the tree.
	 */
	private int scrollStart;
	private int scrollDir = 1;
	private Task scrollEffect;

	public Label()
	{
		this(16);
	}

	public Label(final int typeId)
	{
		super(typeId);
	}

	public void readSelf(final DataInputStream stream)
	{
		try
		{
			// Stream order: mode, font style, size code, custom size byte, alignment, text,
			// colour, shadow colour, renderer name, then the superclass data.
			style = stream.readByte();
			final byte fontStyle = stream.readByte();
			final byte fontSize = stream.readByte();
			final byte customSize = stream.readByte();
			final byte fontStyleValue;
			switch (fontStyle)
			{
				case Font.STYLE_BOLD:
					fontStyleValue = Font.STYLE_BOLD;
					break;

				case Font.STYLE_ITALIC:
					fontStyleValue = Font.STYLE_ITALIC;
					break;

				case 3:
					fontStyleValue = 3;
					break;

				default:
					fontStyleValue = Font.STYLE_PLAIN;
					break;
			}
			final byte fontSizeValue;
			switch (fontSize)
			{
				case 0:
					fontSizeValue = Font.SIZE_SMALL;
					break;

				case 1:
					fontSizeValue = Font.SIZE_MEDIUM;
					break;

				case 2:
					fontSizeValue = Font.SIZE_LARGE;
					break;

				case 3:
					fontSizeValue = customSize;
					break;

				default:
					fontSizeValue = Font.SIZE_SMALL;
					break;
			}
			// Size code 3 uses the custom size byte and face value 128; the other codes use the
			// system face with a small, medium or large size, and unknown codes give small.
			font =
				Font.getFont(
						((fontSize == 3) ? 128 :
							Font.FACE_SYSTEM), fontStyleValue,
						fontSizeValue);
			alignment = Anchor.fromValue(stream.readByte());
			final String jamlLabel = stream.readUTF();
			rawText = jamlLabel;
			// An empty string leaves text as it was, so the label stays unset instead of holding
			// "".
			if (!("".equals(jamlLabel)))
			{
				setText(jamlLabel);
			}
			color = stream.readInt();
			shadowColor = stream.readInt();
			rendererName = stream.readUTF();
			super.readSelf(stream);
		}
		catch (Throwable thrown)
		{
			// rethrow lets a checked exception from the stream escape unchanged, even though this
			// method declares none.
			throw Label.rethrow(thrown);
		}
	}

	public void readLayout(final DataInputStream stream)
	{
		try
		{
			style = stream.readByte();
			final byte fontStyle = stream.readByte();
			final byte fontSize = stream.readByte();
			// The custom size byte is read only to keep the stream aligned; here size code 3 falls
			// back to small with the system face.
			stream.readByte();
			final byte fontStyleValue;
			switch (fontStyle)
			{
				case Font.STYLE_BOLD:
					fontStyleValue = Font.STYLE_BOLD;
					break;

				case Font.STYLE_ITALIC:
					fontStyleValue = Font.STYLE_ITALIC;
					break;

				case 3:
					fontStyleValue = 3;
					break;

				default:
					fontStyleValue = Font.STYLE_PLAIN;
					break;
			}
			final byte fontSizeValue;
			switch (fontSize)
			{
				case 1:
					fontSizeValue = Font.SIZE_MEDIUM;
					break;

				case 2:
					fontSizeValue = Font.SIZE_LARGE;
					break;

				default:
					fontSizeValue = Font.SIZE_SMALL;
					break;
			}
			font =
				Font.getFont(
						Font.FACE_SYSTEM,
						fontStyleValue, fontSizeValue);
			alignment = Anchor.fromValue(stream.readByte());
			// Text is assigned directly, so unlike setText this neither clears the wrapped string
			// nor calls invalidate.
			text = stream.readUTF();
			rawText = text;
			color = stream.readInt();
			shadowColor = stream.readInt();
			rendererName = stream.readUTF();
			super.readLayout(stream);
		}
		catch (Throwable thrown)
		{
			throw Label.rethrow(thrown);
		}
	}

	public final Object getAttribute(final String key)
	{
		// Only the attribute name at index 6 exposes the text; every other key is answered by the
		// superclass.
		if (WidgetTags.attributeNames[6].equals(key))
		{
			return text;
		}
		return super.getAttribute(key);
	}

	public final BitmapFont getRenderer()
	{
		// The model is loaded at most once per successful load and gets the current font then. If
		// the load returns null, the next call tries again; an empty name never loads.
		if ((renderer == null) && !("".equals(rendererName)))
		{
			renderer =
				(BitmapFont)
				ResourceCache.instance.loadModel(rendererName);
			if (renderer != null)
			{
				renderer.setFont(font);
			}
		}
		return renderer;
	}

	public final boolean setAttribute(final String key, final Object value)
	{
		// The key is not checked, so any key with a null, String, Integer or Long value replaces
		// the text and returns true. Only other value types reach the superclass.
		if (value == null)
		{
			setText((String) null);
			return true;
		}
		else if ((value instanceof String))
		{
			setText((String) value);
			return true;
		}
		else if ((value instanceof Integer))
		{
			setText(((Integer) value).toString());
			return true;
		}
		else if (value instanceof Long) // 如拍卖行一行的竞拍价、一口价 (setLong)
		{
			setText(value.toString());
			return true;
		}
		return super.setAttribute(key, value);
	}

	public final String getText()
	{
		return text;
	}

	public void setText(final String text)
	{
		this.text = text;
		wrappedText = null;
		invalidate();
	}

	public final Font getFont()
	{
		return font;
	}

	public final void setFontStyle(final int style)
	{
		font =
			Font.getFont(
					font.getFace(), style,
					font.getSize());
	}

	public final void setFontSize(final int size)
	{
		font =
			Font.getFont(
					font.getFace(), font.getStyle(),
					size);
	}

	public final void setTextColor(final int color)
	{
		this.color = color;
	}

	public final void setBackColor(final int shadowColor)
	{
		this.shadowColor = shadowColor;
	}

	public final void setMode(final byte style)
	{
		this.style = style;
	}

	private String getDisplayText()
	{
		return (this.wrappedText != null) ? this.wrappedText : text;
	}

	protected final void setWrappedText(final String value)
	{
		wrappedText = value;
	}

	public void layoutChildren()
	{
		final int height = getHeight2();
		// Offsets start at 0 and then take the alignment's offsets, so a null alignment leaves the
		// text at the top left.
		textX = (textY = 0);
		String text;
		if ((text = getDisplayText()) == null)
		{ /* nothing to do */
		}
		else
		{
			final Font font = this.font;
			final Anchor alignment = this.alignment;
			final BitmapFont renderer;
			// Width and height come from the bitmap renderer when it loads, otherwise from the
			// font.
			final int textWidth =
				((renderer = getRenderer()) != null) ?
					renderer.measureWidth(text) : font.stringWidth(text);
			final int textHeight =
				(renderer != null) ? renderer.measureHeight(text) :
					font.getHeight();
			final int boxWidth = getWidth2();
			if (alignment != null)
			{
				textX += alignment.alignX(boxWidth, textWidth);
				textY += alignment.alignY(height, textHeight);
			}
			scrollStart = textX;
			// The old task is removed before any new one is made, so repeated layouts never leave
			// two scroll tasks running.
			if (scrollEffect != null)
			{
				WorkerThread.MAIN_WORKER_FIELD.removeTask(
					scrollEffect);
				scrollEffect = null;
			}
			// Text wider than the box scrolls back and forth
			if (textWidth > boxWidth)
			{
				// Example: a box 100 wide with text 140 wide gives overflow 40. With textX at 0
				// this gives minX -40 and maxX 0, the range the text scrolls over.
				final int overflow = textWidth - boxWidth;
				final int minX = Math.min(textX, -(overflow));
				final int maxX = minX + overflow;
				scrollDir = 1;
				scrollEffect =
					new ScrollTask(
							this, minX, maxX);
				// The task starts at once only when scrolling is off or the label is selectable in
				// its tree; otherwise it is only created, and onTreeEnter starts it.
				if (!(scrolling) || (isSelectableInTree()))
				{
					WorkerThread.MAIN_WORKER_FIELD.schedule(
						scrollEffect, 0);
				}
			}
		}
		clearLayoutDirty();
	}

	protected final void onTreeEnter(final Widget tree)
	{
		// Cancelling before scheduling keeps the single task from being queued twice.
		if (scrollEffect != null)
		{
			WorkerThread.MAIN_WORKER_FIELD.cancel(
				scrollEffect, 0);
			WorkerThread.MAIN_WORKER_FIELD.schedule(
				scrollEffect, 0);
		}
	}

	protected final void onTreeLeave(final Widget tree)
	{
		if (scrollEffect != null)
		{
			WorkerThread.MAIN_WORKER_FIELD.cancel(
				scrollEffect, 0);
			// Resets the text to its laid-out position and the direction to forward, so the next
			// start begins from a known state.
			textX = scrollStart;
			scrollDir = 1;
		}
	}

	// Used by the scroll task to reverse and read the scroll direction
	static int negateScrollDir(final Label label)
	{
		// Returns the new direction, 1 or -1, after flipping it.
		return label.scrollDir = -label.scrollDir;
	}

	static int getScrollDir(final Label l)
	{
		return l.scrollDir;
	}

	public int[] computeExtent()
	{
		markMeasured();
		// Returns {left, top, width, height}; with text set, the width becomes the font's string
		// width and the height becomes the font height plus 2. The widget is resized to match. The
		// bitmap renderer is not consulted here.
		final int[] values = new int[4];
		values[0] = left;
		values[1] = top;
		values[2] = width;
		values[3] = height;
		if (text != null)
		{
			values[2] = font.stringWidth(text);
			values[3] = font.getHeight() + 2;
		}
		setSize(values[2], values[3]);
		return values;
	}

	public void paintChildren(final Graphics g)
	{
		String text;
		if ((text = getDisplayText()) == null)
		{ /* nothing to do */
		}
		else
		{
			g.setFont(font);
			final BitmapFont renderer;
			// The renderer path uses only the main colour and ignores the paint mode.
			if ((renderer = getRenderer()) != null)
			{
				g.setColor(color);
				renderer.drawAligned(g, text, textX, textY, 0);
			}
			else
			{
				switch (style)
				{
					case 0:
						g.setColor(color);
						// Anchor 0 is treated by MIDP as top-left, so textX and textY are the
						// text's top-left corner.
						g.drawString(text, textX, textY, 0);
						break;

					case 1:
						g.setColor(shadowColor);
						g.drawString(text, textX + 1, textY + 1, 0);
						g.setColor(color);
						g.drawString(text, textX, textY, 0);
						break;

					case 2:
						g.setColor(shadowColor);
						g.drawString(text, textX - 1, textY, 0);
						g.drawString(text, textX + 1, textY, 0);
						g.drawString(text, textX, textY - 1, 0);
						g.drawString(text, textX, textY + 1, 0);
						g.setColor(color);
						g.drawString(text, textX, textY, 0);
						break;

					case 3:
						g.setColor(shadowColor);
						g.drawString(text, textX - 1, textY - 1, 0);
						g.drawString(text, textX - 1, textY, 0);
						g.drawString(text, textX - 1, textY + 1, 0);
						g.drawString(text, textX, textY - 1, 0);
						g.drawString(text, textX, textY + 1, 0);
						g.drawString(text, textX + 1, textY - 1, 0);
						g.drawString(text, textX + 1, textY, 0);
						g.drawString(text, textX + 1, textY + 1, 0);
						g.setColor(color);
						g.drawString(text, textX, textY, 0);
						break;

					case 4:
						// The box pads the text by 2 pixels left, top and right. Example: text 50
						// wide in a 12-pixel font at (10,5) fills 54 by 14 from (8,3).
						final int stringWidth = font.stringWidth(text);
						final int height = font.getHeight();
						g.setColor(shadowColor);
						g.fillRect(textX - 2, textY - 2, stringWidth + 4,
								height + 2);
						g.setColor(color);
						g.drawString(text, textX, textY, 0);
						g.drawRect(
								textX - 2, textY - 2, stringWidth + 4,
								height + 2);
						break;
				}
			}
		}
	}

	public final Vector saveState(final Vector out)
	{
		final Vector v = super.saveState(out);
		// The text goes after the superclass's entries, so restoreState must read the same order.
		v.addElement(text);
		return v;
	}

	public final void restoreState(final Vector in)
	{
		super.restoreState(in);
		// After the superclass has removed its own entries, the text is at index 0.
		final String text = (String) in.elementAt(0);
		in.removeElementAt(0);
		setText(text);
	}

	public Widget copyInto(final Widget out)
	{
		Label object = (Label) out;
		if (object == null)
		{
			object = new Label(typeId);
		}
		super.copyInto(object);
		object.style = style;
		object.font = font;
		object.color = color;
		object.text = text;
		object.rawText = rawText;
		object.shadowColor = shadowColor;
		object.alignment = alignment;
		object.rendererName = rendererName;
		// The loaded renderer instance is shared with the copy. The wrapped string and scroll
		// state are not copied, so the copy lays itself out again.
		object.renderer = renderer;
		return object;
	}

	public String toString()
	{
		return (new StringBuffer()).append(super.toString()).append("^txt=").
			append(text).toString();
	}

	/**
	 * The unchecked cast to T lets any Throwable be thrown without a throws clause. The
	 * RuntimeException return type lets callers write "throw" so the compiler sees the branch end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(
		Throwable thrown)
		throws T
	{
		throw (T) thrown;
	}

}
