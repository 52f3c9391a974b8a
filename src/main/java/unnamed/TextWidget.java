/*
 * Text-bearing action widget that reads an optional link id, a template and its text from the
 * binary UI stream, and copies its text when cloned.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TextWidget extends ActionWidget {
	private boolean hasLinkTarget;
	private short linkId;

	public TextWidget() {
		super(1);
	}

	public TextWidget(int type) {
		super(type);
	}

	public void readTree(DataInputStream dis) {
		try {
			// The flag comes first, and the short link id follows only when it is set.
			hasLinkTarget = dis.readBoolean();

			if (hasLinkTarget) {
				linkId = dis.readShort();
			}

			super.readTree(dis);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public void readSelf(DataInputStream dis) throws IOException {
		Widget wt;

		// Only type 1 reads a template id here; InputField, type 2, reads its own before calling
		// this method.
		if (typeId == 1) {
			if ((wt = UiManager.getWidget(dis.readShort())) != null) {
				wt.copyInto(this);
			}
		}

		if (dis.readBoolean()) {
			setText(dis.readUTF());
		}

		super.readSelf(dis);
	}

	public void readLayout(DataInputStream dis) throws IOException {
		Widget wt;

		if ((wt = UiManager.getWidget(dis.readShort())) != null) {
			wt.copyInto(this);
		}

		super.readLayout(dis);
	}

	public Widget copyInto(Widget to) {
		ActionWidget d;

		if ((d = (TextWidget) to) == null)
			d = new TextWidget(typeId);

		super.copyInto(d);
		// Copied after super.copyInto so the source's text is kept in the clone.
		d.text = text;
		return d;
	}

	private static <T extends Throwable> RuntimeException rethrow(
			Throwable t) throws T {
		throw (T) t;
	}

}
