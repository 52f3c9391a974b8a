/*
 * Wraps a ResultListener so that a successful message's data becomes the CachedList cache before
 * the same message goes to the wrapped listener. Failed messages pass through without being
 * cached.
 */
package unnamed;

import java.util.Vector;

final class CachingCallback implements ResultListener {
    private final ResultListener delegate;

    CachingCallback(final ResultListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onResult(final Message message) {
        if (message.success) {
            CachedList.setCachedList((Vector)message.data);
        }
        this.delegate.onResult(message);
    }
}
