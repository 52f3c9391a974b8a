/*
 * Timer task whose only action is closing the given NetClient's streams; cancelling it before it
 * fires leaves them open.
 */
package unnamed;

import java.util.TimerTask;

/***
 * HTTP 请求的超时看门狗: 30 秒内没有回应就关闭连接，让等待中的读取出错返回。
 */
final class ConnectTimeoutTask extends TimerTask {
    private final NetClient client;

    ConnectTimeoutTask(NetClient client) {
        this.client = client;
    }

    public final void run() {
        client.closeStreams();
    }
}
