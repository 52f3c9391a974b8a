/*
 * Holds a fixed-point fraction from 0 to FixedPoint.ONE and sizes a track child in proportion to
 * it. The value changes from arrow key codes 4 and 8 (by step), from a pointer x position, or from
 * a "low/high" string attribute through setRange. Every change passes through applyValue. When the
 * slider is focusable and has a bind command, applyValue runs that command and reverts the value
 * if the command fails. The track is read after the superclass tree, and copyInto gives each copy
 * its own track.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Slider extends ActionWidget
{
	/**
	 * Fixed-point fraction, kept by applyValue between 0 and FixedPoint.ONE.
	 */
	private int value;
	/**
	 * Fixed-point increment for keys and rounding; 0 disables rounding, and keys then leave the
	 * value unchanged.
	 */
	private int step = 0;
	private String bindName;
	private Widget trackWidget;
	/**
	 * Set to the range's low end by setRange and to -1 by key and pointer input.
	 */
	private int previousValue;
	/**
	 * Pixel amount read after the tree: half of it is added to the track width, and the whole of
	 * it is the minimum width.
	 */
	private int offset;

	/**
	 * Class that describes a slider.
	 */
	public Slider()
	{
		this(29);
	}

	private Slider(final int typeId)
	{
		super(typeId);
		applyBinding(false);
	}

	@Override
	public final boolean setAttribute(final String key, final Object value)
	{
		if (value == null)
		{
			return false;
		}
		else if ((value instanceof String))
		{
			// Accepts "low/high", also with a full-width slash
			int index = ((String) value).indexOf('/');
			if (index == -1)
			{
				index = ((String) value).indexOf('\uFF0F');
			}
			int lastIndex = ((String) value).lastIndexOf('/');
			if (lastIndex == -1)
			{
				lastIndex = ((String) value).lastIndexOf('\uFF0F');
			}
			// The text must contain exactly one slash, neither first nor last. So "3/10" is a
			// range, while "3/10/2", "/5" and "5/" are not. Either way the value is also passed to
			// the superclass.
			if (
				(index != -1) && (index == lastIndex) && (index != 0) &&
					(lastIndex != (((String) value).length() - 1))
				)
			{
				final String lowStr = ((String) value).substring(0, index);
				final String highStr = ((String) value).substring(index + 1);
				try
				{
					setRange(Integer.parseInt(lowStr), Integer.parseInt(highStr));
				}
				catch (final NumberFormatException e)
				{
					// not a range; handled as a plain attribute below
				}
			}
		}
		return super.setAttribute(key, value);
	}

	@Override
	public final Object getAttribute(final String key)
	{
		if (WidgetTags.attributeNames[5].equals(key))
		{
			// Exposes the value, formatted by FixedPoint, under the attribute name at index 5.
			return FixedPoint.format(value);
		}
		return super.getAttribute(key);
	}

	public final boolean setRange(final int min, final int max)
	{
		// Rejects a negative low end, a high end of 0 or less, and a low end above the high end,
		// leaving the slider unchanged.
		if ((min < 0) || (max <= 0) || (min > max))
		{
			return false;
		}
		// The old previousValue is restored when the value is not applied, including when it is
		// unchanged.
		final int oldRollbackValue = previousValue;
		previousValue = min;
		if (!(applyValue(FixedPoint.divide(min, max))))
		{
			previousValue = oldRollbackValue;
			return false;
		}
		return true;
	}

	private boolean applyValue(final int newValue)
	{
		if (newValue != value)
		{
			int valueToApply = newValue;
			if (step != 0)
			{
				// Rounds up to the next multiple of step; for example, a step of one quarter turns
				// 0.3 into 0.5. Clamping follows, so a rounded value above ONE becomes ONE.
				final int steps =
					FixedPoint.ceil(FixedPoint.divide(valueToApply, step));
				valueToApply = FixedPoint.multiply(steps, step);
			}
			valueToApply = Math.max(0, valueToApply);
			valueToApply = Math.min(FixedPoint.ONE, valueToApply);
			if (valueToApply != value)
			{
				// Without focus or a bind command, the value is applied directly. Otherwise it is
				// set before the command is parsed so the command sees the new value, and it is
				// reverted if handleCommand returns false.
				if (!(isFocusable()) || (bindName == null))
				{
					value = valueToApply;
					invalidate();
					return true;
				}
				final int oldValue = value;
				value = valueToApply;
				if (!(UiManager.handleCommand(UiManager.parseCommand(bindName, this))))
				{
					value = oldValue;
				}
				else
				{
					invalidate();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compute the layout of this widget
	 */
	public final void layoutChildren()
	{
		super.layoutChildren();
		if (trackWidget == null)
		{
			return;
		}
		trackWidget.computeLayout(this);
		int width = FixedPoint.multiply(
			FixedPoint.fromInt(trackWidget.getWidth2()),
			value);
		// Any non-zero product below one pixel is raised to 1.1 so that a small value still shows
		// a visible sliver.
		if ((width != 0) && (width < FixedPoint.ONE))
		{
			width = FixedPoint.parse("1.1");
		}
		// Example: a track 100 wide at half value gives 50 pixels; with offset 6 this becomes 53,
		// then is kept between 6 and 100.
		width = FixedPoint.toInt(width) + (offset / 2);
		if (width < offset)
		{
			width = offset;
		}
		if (width <= trackWidget.getWidth2())
		{ /* nothing to do */
		}
		else
		{
			width = trackWidget.getWidth2();
		}
		trackWidget.setSize(width, trackWidget.height);
	}

	protected final void paintChildren(final Graphics g)
	{
		super.paintChildren(g);
		if (trackWidget != null)
		{
			trackWidget.paintIfVisible(g);
		}
	}

	public final boolean handleKey(final byte keyStatus, final int keyCode)
	{
		// Only key states 10 and 12 on a focusable slider are handled; key codes 4 and 8 are
		// consumed even when the value does not change.
		if (!(isFocusable()) || ((keyStatus != 10) && (keyStatus != 12)))
		{
		}
		else
		{
			switch (keyCode)
			{
				case 4:
					previousValue = -1;
					applyValue(value - step);
					return true;

				case 8:
					previousValue = -1;
					applyValue(value + step);
					return true;
			}
		}
		return super.handleKey(keyStatus, keyCode);
	}

	public final boolean handlePointer(final byte touchState, int x, int y)
	{
		if (
			isFocusable() && isEnabled() &&
				((touchState == 20) ||
					(touchState == 22))
			)
		{
			// Subtracting the left of this widget and of each ancestor turns the screen x into a
			// local x. Example: x 70 with lefts summing to 20 gives 50, so a width of 100 gives
			// half. Presses outside the bar clamp to 0 or ONE.
			for (Widget widget = this; widget != null;
				widget = widget.parent)
			{
				x -= widget.getLeft();
			}
			previousValue = -1;
			applyValue(FixedPoint.divide(FixedPoint.fromInt(x), FixedPoint.fromInt(getWidth2())));
			return true;
		}
		return super.handlePointer(touchState, x, y);
	}

	public final void readTree(final DataInputStream stream) throws IOException
	{
		// Order: type byte, persist flag with optional focus state id, the superclass tree, the
		// offset, and then, unless the type is -1, a track child read with readLayout.
		final byte type = stream.readByte();
		persistVisible = stream.readBoolean();
		if (persistVisible)
		{
			focusStateId = stream.readShort();
		}
		super.readTree(stream);
		offset = stream.readShort();
		if (type != -1)
		{
			final Widget childWidget =
				UiManager.createWidget(stream.readUnsignedByte());
			childWidget.readLayout(stream);
			trackWidget = childWidget;
		}
	}

	public final void readSelf(final DataInputStream stream) throws IOException
	{
		// The style is copied first so the optional text, labels and bind command read afterwards
		// override it.
		final Widget styleWidget = UiManager.getWidget(stream.readShort());
		if (styleWidget != null)
		{
			styleWidget.copyInto(this);
		}
		if (stream.readBoolean())
		{
			final String text = stream.readUTF();
			setText(text);
		}
		if (stream.readBoolean())
		{
			super.setFocusLabel(stream.readUTF());
		}
		if (stream.readBoolean())
		{
			super.setSelectLabel(stream.readUTF());
		}
		if (stream.readBoolean())
		{
			bindName = stream.readUTF();
		}
		super.readSelf(stream);
	}

	public final void readLayout(final DataInputStream stream) throws IOException
	{
		final Widget styleWidget = UiManager.getWidget(stream.readShort());
		if (styleWidget != null)
		{
			styleWidget.copyInto(this);
		}
		super.readLayout(stream);
	}

	public final Widget copyInto(final Widget out)
	{
		Slider object = (Slider) out;
		if (object == null)
		{
			object = new Slider(typeId);
		}
		super.copyInto(object);
		// The track is copied rather than shared, so resizing one slider's track leaves the copy's
		// track alone; previousValue is not copied.
		object.trackWidget =
			(trackWidget == null) ? null : trackWidget.copyInto((Widget) null);
		object.value = value;
		object.step = step;
		object.bindName = bindName;
		object.offset = offset;
		return object;
	}
}
