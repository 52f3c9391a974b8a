package unnamed;

import java.util.Vector;

final class CachingCallback implements ResultCallback {
    private final ResultCallback delegate;

    CachingCallback(final ResultCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onResult(final Message message) {
        if (message.success) {
            CachedList.setCachedList((Vector)message.payload);
        }
        this.delegate.onResult(message);
    }
}
