/*
 * Background thread, started by its constructor, that calls the client's processNext about every
 * 100 ms until stop clears its flag. Any Throwable disconnects the client, which stops this sender
 * through closeStreams, so a failure ends the loop.
 */
package unnamed;

/***
 * Socket 发送线程：持续读取待发指令并写入底层连接。
 */
final class SocketSender implements Runnable {
    private boolean running; // 标记线程是否继续运行
    private Thread thread; // 后台线程实例
    private final SocketClient client; // 所属客户端

    public SocketSender(SocketClient client) {
        this.client = client;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    // -----------------------------------------------------------------
    // 作用: 发送线程主循环，按间隔调用 processNext() 推动队列消费。
    // 参数: 无。
    // 返回: 无。
    // -----------------------------------------------------------------
    public final void run() {
        while (running) {
            try {
                client.processNext();
                Thread.sleep(100);
            } catch (Throwable e) {
                client.disconnect();
                ConsoleForm.logError("SocketSender.run", e);
            }
        }
    }

    // -----------------------------------------------------------------
    // 作用: 停止发送线程并释放引用。
    // 参数: 无。
    // 返回: 无。
    // -----------------------------------------------------------------
    public final void stop() {
        running = false;
        thread = null;
    }
}
