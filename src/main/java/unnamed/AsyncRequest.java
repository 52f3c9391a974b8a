/*
 * Runs one blocking SdkHttpUtil request on the thread that executes it. It passes the result,
 * which may be null, to the listener wrapped in a Message.
 */
package unnamed;

final class AsyncRequest implements Runnable {
    private final String url;
    private final String data;
    private final ResultListener callback;

    AsyncRequest(String url, String data, ResultListener callback) {
        this.url = url;
        this.data = data;
        this.callback = callback;
    }

    public final void run() {
        SdkResponse result = SdkHttpUtil.request(url, data);
        callback.onResult(new Message(result));
    }
}
