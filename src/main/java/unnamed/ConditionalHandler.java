/*
 * Wraps another handler: init results flagged as redirects go back to the router's dispatcher with
 * the wrapped handler and callback, while all others pass straight to the wrapped handler.
 */
package unnamed;

final class ConditionalHandler implements EventHandler {
    private Router router;
    private final EventHandler delegate;
    private final Callback condition;

    ConditionalHandler(Router r, EventHandler e, Callback c) {
        this.router = r;
        this.delegate = e;
        this.condition = c;
    }

    @Override
    public final void onInitResult(Message event) {
        if (event.redirect) {
            this.router.target.dispatcher.route(this.delegate, this.condition);
        } else {
            this.delegate.onInitResult(event);
        }
    }
}
