package unnamed;

/**
 * Event handler interface, games implement this interface to receive the results of SDK calls.
 */
public interface EventHandler {
    /**
     * Receives the result of an SDK request.
     */
    public void onInitResult(Message result);

}
