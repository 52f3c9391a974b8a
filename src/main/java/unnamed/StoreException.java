/*
 * Checked exception, with or without a message, that adds nothing beyond Exception.
 */
package unnamed;

public final class StoreException extends Exception {
    public StoreException() {}

    public StoreException(String message) {
        super(message);
    }
}
