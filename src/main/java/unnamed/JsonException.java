/*
 * Checked exception whose wrapping constructor keeps only the given throwable's message text.
 */
package unnamed;

public final class JsonException extends Exception {
	public JsonException(String msg) {
		super(msg);
	}

	public JsonException(Throwable th) {
		super(th.getMessage());
	}
}
