/*
 * Text field widget that shows its value inline but does real editing in a native MIDP Form
 * holding one TextField. activate builds that form from the label text3, the current text,
 * maxLength and the MIDP constraint flags, then shows it. commandAction reads the value back on
 * validate, runs the onSubmit command if it changed, and returns the display to the UI canvas.
 * With the NUMERIC flag (0x2) some keys edit the digits in place and submit each change.
 * refreshState takes the widget off the main worker's task list and clears the key timer that tick
 * checks.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class InputField extends TextWidget implements Task, CommandListener {
	/**
	 * Command type 4 is Command.OK and 2 is Command.BACK in MIDP.
	 */
	private final Command validateCommand = new Command(
			UiManager.getString("VALIDATE"), 4, 1);
	private final Command cancelCommand = new Command(
			UiManager.getString("CANCEL"), 2, 0);
	/**
	 * Rebuilt on every activate.
	 */
	private Form form;
	private String text3 = null;
	private int maxLength = 1000;
	/**
	 * MIDP TextField constraint bits: 0x2 is NUMERIC and 0x10000 is PASSWORD.
	 */
	private int constraints = 0;
	private boolean allowSpecialKeys;
	private long lastKeyTime;
	private boolean timedOut;
	private String onSubmit;
	private String hint;

	public InputField() {
		this(2);
	}

	private InputField(int type) {
		super(type);
		allowSpecialKeys = true;
	}

	public final void readTree(DataInputStream dis) {
		super.readTree(dis);
	}

	public final void readSelf(DataInputStream dis) {
		try {
			Widget wt;

			// A template widget named by id is copied in first, and the fields below then override
			// it; the read order has to match the stream.
			if ((wt = UiManager.getWidget(dis.readShort())) != null) {
				wt.copyInto(this);
			}

			constraints = dis.readInt();
			setMaxLength(dis.readInt());

			if (dis.readBoolean())
				onSubmit = dis.readUTF();

			text3 = dis.readUTF();
			hint = dis.readUTF();
			super.readSelf(dis);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final void readLayout(DataInputStream dis) {
		try {
			constraints = dis.readInt();
			setMaxLength(dis.readInt());

			if (dis.readBoolean())
				setText(dis.readUTF());

			super.readLayout(dis);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final void setDefaultText(String command) {
		text3 = command;
	}

	public final int getMaxLength() {
		return maxLength;
	}

	public final void setMaxLength(int v) {
		// Clamped to at least 1; text longer than the new limit is set again so setText cuts it.
		maxLength = Math.max(1, v);

		if ((text != null) && (text.length() > v))
			setText(text);
	}

	public final void setHint(String s) {
		hint = s;
	}

	public final void setOnSubmit(String s) {
		onSubmit = s;
	}

	public final void setText(String s) {
		refreshState();
		String masked;

		// In numeric mode maxLength caps the value, not its length. Example: maxLength 1000 and
		// "1234" store "1000". An empty string becomes "0", and non-digits make Long.parseLong
		// throw NumberFormatException.
		if ((constraints & 0x2) == 2) {
			masked = (s != null) ? String.valueOf(Math.min(Long.parseLong("".equals(s) ? "0"
					: s), maxLength)) : null;
		} else {
			// Other modes keep the first maxLength characters, e.g. "abcdefg" with a limit of 5
			// becomes "abcde".
			masked = (s != null) ? s.substring(0, Math.min(s.length(),
					maxLength)) : null;
		}

		super.setText(masked);

		// With PASSWORD set, the text box shows one asterisk per character while text keeps the
		// real value.
		if (((constraints & 0x10000) == 65536) && (text != null)) {
			StringBuffer s2 = new StringBuffer();

			for (int i = 0; i < text.length(); i++) {
				s2.append('*');
			}

			Label tb;

			if ((tb = getTextBox()) != null)
				tb.setWrappedText(s2.toString());
		}
	}

	protected final void paintChildren(Graphics g) {
		super.paintChildren(g);

		// Bit 3 of the worker's tick count is 1 for 8 ticks and then 0 for the next 8, so the
		// caret blinks. It is drawn after the unmasked text's width.
		if (isSelectable()
				&& (WorkerThread.MAIN_WORKER_FIELD.tickCount >> 3 & 0x1) == 1) {
			Label tb;

			g.setColor((tb = getTextBox()).color);
			g.setStrokeStyle(Graphics.SOLID);
			int x = tb.left + tb.textX
					+ tb.getFont().stringWidth(text == null ? "" : text);
			int y = tb.top + tb.textY;
			g.drawLine(x, y, x, y + tb.getFont().getHeight() - 1);
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == validateCommand) {
			// The TextField is the form's first item, as added in activate.
			String newValue = ((TextField) this.form.get(0)).getString();
			refreshState();
			// Compared before setText, so onSubmit runs only when the value really changed.
			boolean dirty = (newValue != null)
					&& (!newValue.equals(getText()));
			setText(newValue);

			if (dirty && (onSubmit != null)) {
				UiManager.handleCommand(UiManager.parseCommand(
						onSubmit, this));
			}
		}

		// Both validate and cancel return to the canvas.
		Display.getDisplay(UiManager.getCanvas().getDisplay()).setCurrent(
				UiManager.getCanvas());
	}

	public final boolean handlePointer(byte type, int x, int y) {
		if (!isEnabled()) {
			return super.handlePointer(type, x, y);
		}

		boolean handled;

		if (type == 21) {
			// In numeric mode this pointer type runs onSubmit instead of opening the editor.
			if ((constraints & 0x2) == 2) {
				if (onSubmit != null) {
					UiManager.handleCommand(UiManager.parseCommand(
							onSubmit, this));
				}

				handled = true;
			} else {
				handled = activate();
			}
		} else
			handled = super.handlePointer(type, x, y);

		return handled;
	}

	public final boolean handleKey(byte type, int code) {
		if (!isEnabled())
			return false;

		boolean handled = false;

		if (type == 10) {
			int keyChar;

			if ((constraints & 0x2) == 2) {
				if ((code == 1024) || (code == 2048)
						|| (code == 4096)
						|| (code == 8192)
						|| (code == 16384)
						|| (code == 32768)
						|| (code == 65536)
						|| (code == 131072)
						|| (code == 262144)
						|| (code == 524288)) {
					keyChar = EaCanvas.getKeyChar(code);
					// Turns the key's character into a digit by subtracting 48, the code of '0',
					// and appends it. A "0" or null value is replaced, not extended. Example: "0"
					// plus 7 gives "7", and "12" plus 7 gives "127".
					setText(new StringBuffer().append(
							("0".equals(text) || text == null) ? "" : text)
							.append(String.valueOf(keyChar - 48)).toString());

					if (onSubmit != null) {
						UiManager.handleCommand(UiManager.parseCommand(
								onSubmit, this));
					}

					return true;
				}

				if (code == 4) {
					// Deletes the last digit and falls back to "0" when one digit or none is left.
					setText(text == null || text.length() == 1 ? "0" : text.substring(0,
							text.length() - 1));

					if (onSubmit != null) {
						UiManager.handleCommand(UiManager.parseCommand(
								onSubmit, this));
					}

					return true;
				}
			}

			// Code 16 opens the editor only outside numeric mode. The listed codes open it while
			// allowSpecialKeys is set, which the constructor does.
			handled = ((code == 16) && ((constraints & 0x2) != 2))
					|| (allowSpecialKeys
							&& ((code == 1024)
									|| (code == 2048)
									|| (code == 4096)
									|| (code == 8192)
									|| (code == 16384)
									|| (code == 32768)
									|| (code == 65536)
									|| (code == 131072)
									|| (code == 262144)
									|| (code == 524288)
									|| (code == 2097152)
									|| (code == 1048576) || (code == 512)));

			if (handled) {
				activate();
			}
		}

		return handled;
	}

	public final boolean activate() {
		this.form = new Form("");
		this.form.append(new TextField((text3 == null) ? "" : text3,
				(text == null) ? "" : text, maxLength, constraints));
		// The hint, or an empty string, is shown below the field.
		this.form.append(hint == null ? "" : hint);
		this.form.addCommand(this.validateCommand);
		this.form.addCommand(this.cancelCommand);
		this.form.setCommandListener(this);
		Display.getDisplay(UiManager.getCanvas().getDisplay()).setCurrent(
				this.form);
		return true;
	}

	private void refreshState() {
		// The timer fields are cleared only when the worker reports that it held this task.
		if (WorkerThread.MAIN_WORKER_FIELD.removeTask(this)) {
			lastKeyTime = 0L;
			timedOut = false;
		}
	}

	protected final void onTreeEnter(Widget rootNode) {
		super.onTreeEnter(rootNode);
	}

	protected final void onTreeLeave(Widget rootNode) {
		super.onTreeLeave(rootNode);
		refreshState();
	}

	public final void reset(int msec) {

	}

	/**
	 * A zero lastKeyTime means no key is pending. Once more than 2000 ms have passed since it was
	 * set, timedOut is raised and the widget relaid out; in both cases tick returns true, and it
	 * returns false while still waiting.
	 */
	public final boolean tick(int elapsedMsec) {
		if (lastKeyTime == 0L) {
			return true;
		}

		if (System.currentTimeMillis() - lastKeyTime > 2000L) {
			timedOut = true;
			relayout();
			return true;
		}

		return false;
	}

	public final Widget copyInto(Widget to) {
		InputField d;

		if ((d = (InputField) to) == null)
			d = new InputField(typeId);

		super.copyInto(d);
		return d;
	}

	private static <T extends Throwable> RuntimeException rethrow(
			Throwable t) throws T {
		throw (T) t;
	}
}
