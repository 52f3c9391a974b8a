/*
 * Callback interface through which a NetClient reports queueing, sending, errors, received packets
 * and finished handling.
 */
package unnamed;

public interface NetListener {
    public abstract void onQueued();

    // 指令处理完成
    public abstract void onFinished(Packet ct);

    // 发送指令
    public abstract void onSent();

    // 错误信息
    public abstract void onError(Throwable e, Object errType, String msg);

    // 接到返回信息
    public abstract void onReceived(Packet ct);

}
