/*
 * Defines a button that reacts to pointer states by number. When both enabled flags are set, state
 * 24 makes a double-sized copy of the button named "dndclone", centres it on the original, and
 * hands it to the screen's hitTestChildren; it then runs the command script. State 22, while the
 * button is the screen's focused child, forwards further pointer positions through the same
 * hitTestChildren call. State 23 releases the screen's drag target and runs the cancel script.
 * readSelf and readLayout parse the same field layout, and copyInto carries the three button
 * fields into copies such as the clone.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class CommandButton extends StyledActionWidget
{
	/**
	 * Script run through runScript after a state-24 press starts a clone; when null, that press
	 * still makes the clone but returns false.
	 */
	private String commandName;
	/**
	 * Script run on pointer state 23; when null, that state returns false instead of being
	 * consumed.
	 */
	private String cancelName;
	/**
	 * Second enable flag; it must be true together with isEnabled() before a press can start a
	 * clone or forward pointer moves.
	 */
	private boolean enabled2 = true;

	/**
	 * Class that describes a button which triggers a command.
	 */
	public CommandButton()
	{
		super(31);
	}

	private CommandButton(final int typeId)
	{
		super(typeId);
	}

	public final void readSelf(final DataInputStream stream) throws IOException
	{
		// The style widget's fields are copied first so that every field read after it overrides
		// the style. Each optional string follows its own boolean presence flag, so the read order
		// must match the stream byte for byte.
		final Widget styleWidget = UiManager.getWidget(stream.readShort());
		if (styleWidget != null)
		{
			styleWidget.copyInto(this);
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
			super.setActionName(stream.readUTF());
		}
		if (stream.readBoolean())
		{
			this.commandName = stream.readUTF();
		}
		if (stream.readBoolean())
		{
			this.cancelName = stream.readUTF();
		}
		if (stream.readBoolean())
		{
			this.setText(stream.readUTF());
		}
		// The superclass data follows the six optional strings in the stream.
		super.readSelf(stream);
	}

	public final void readLayout(final DataInputStream stream) throws IOException
	{
		// Same stream layout as readSelf, with only the final superclass call differing.
		final Widget styleWidget = UiManager.getWidget(stream.readShort());
		if (styleWidget != null)
		{
			styleWidget.copyInto(this);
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
			super.setActionName(stream.readUTF());
		}
		if (stream.readBoolean())
		{
			this.commandName = stream.readUTF();
		}
		if (stream.readBoolean())
		{
			this.cancelName = stream.readUTF();
		}
		if (stream.readBoolean())
		{
			this.setText(stream.readUTF());
		}
		super.readLayout(stream);
	}

	public final boolean handlePointer(
		final byte touchState,
		final int x,
		final int y)
	{
		// Any case other than state 24 with both flags set is routed through the checks below;
		// only that one case falls through to the cloning code.
		if (
			!(this.isEnabled()) ||
				!(this.enabled2) ||
				(touchState != 24)
			)
		{
			// State 22 on the focused button passes its position to the screen's hitTestChildren
			// with this button, which moves whatever that call is already tracking.
			if (
				this.isEnabled() &&
					(this.enabled2) &&
					(touchState == 22) &&
					(this.getScreen().getFocusedChild() == this)
				)
			{
				final PageContainer localScreen = this.getScreen();
				localScreen.hitTestChildren(this, x, y);
				this.clearLayoutDirty();
				return true;
			}
			// State 23 releases the drag target (argument false) only when this button is focused;
			// it is consumed only if a cancel script exists.
			if (this.isEnabled() && (touchState == 23))
			{
				if (this.getScreen().getFocusedChild() == this)
				{
					this.getScreen().releaseDragTarget(false);
				}
				if (this.cancelName != null)
				{
					this.runScript(this.cancelName, false);
					return true;
				}
				return false;
			}
			if (this.isEnabled() && (touchState == 21))
			{
				if (this.getScreen().getFocusedChild() == this)
				{
					this.getScreen().releaseDragTarget(false);
				}
				return super.handlePointer(touchState, x, y);
			}
			return super.handlePointer(touchState, x, y);
		}
		// Start dragging a double-sized clone of this button
		final PageContainer screen = this.getScreen();
		// Any earlier drag target is released (argument true) before the new clone is created.
		screen.releaseDragTarget(true);
		// Passing null makes copyInto build a fresh CommandButton with this button's typeId and
		// scripts.
		final CommandButton font = (CommandButton) this.copyInto((Widget) null);
		font.name = "dndclone";
		font.setBounds(x, y, this.width, this.height);
		// Width and height are doubled by shifting left one bit, so a 40 by 20 button gives an 80
		// by 40 clone.
		final int layoutWidth = this.width << 1;
		final int layoutHeight = this.height << 1;
		int hostWidth = layoutWidth;
		int hostHeight = layoutHeight;
		Widget highlightWidget = font;
		for (
			Widget candidateFont = font.getFirstChild();
			candidateFont != null;
			candidateFont = candidateFont.nextSibling
		)
		{
			// Tiled image children are doubled as well, so the clone's contents scale with its
			// frame.
			if (candidateFont instanceof TiledImageWidget)
			{
				final TiledImageWidget style =
					(TiledImageWidget) candidateFont;
				style.resize(style.getWidth2() << 1, style.getHeight2() << 1);
			}
		}
		highlightWidget.left =
			(highlightWidget.left * hostWidth) / highlightWidget.getWidth2();
		highlightWidget.top =
			(highlightWidget.top * hostHeight) / highlightWidget.getHeight2();
		highlightWidget.width = hostWidth;
		highlightWidget.height = hostHeight;
		// Centring example: at width 40 with the clone 80 wide, the offset is (40 - 80) / 2 = -20,
		// so the clone overhangs each side by 20 pixels. This overwrites the scaled left and top
		// set above.
		font.left = this.getAbsoluteLeft() + ((this.width - font.width) / 2);
		font.top = this.getAbsoluteTop() + ((this.height - font.height) / 2);
		font.markMeasured();
		// The clone is passed to the screen at the press position, which starts tracking it there.
		screen.hitTestChildren(font, x, y);
		this.clearLayoutDirty();
		if (this.commandName != null)
		{
			this.runScript(this.commandName, false);
			return true;
		}
		return false;
	}

	public final Widget copyInto(final Widget out)
	{
		// A null argument creates a new button with the same typeId; a non-null argument must
		// already be a CommandButton, or the cast fails.
		CommandButton object = (CommandButton) out;
		if (object == null)
		{
			object = new CommandButton(this.typeId);
		}
		super.copyInto(object);
		object.commandName = this.commandName;
		object.cancelName = this.cancelName;
		object.enabled2 = this.enabled2;
		return object;
	}
}
