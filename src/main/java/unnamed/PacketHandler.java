package unnamed;

/***
 * 网络包处理器。回包先交给发出请求时挂上的拦截器 (Packet.interceptor)，
 * 再交给 Connection2.defaultHandler 中登记的各模块处理器。
 */
public interface PacketHandler {
    // 正常回包与服务器推送 (状态 0 / -10)，处理了返回 true
    public abstract boolean tryHandle(Packet packet);

    // 错误与提示 (状态 -5、-100、-101 等)，处理了返回 true
    public abstract boolean tryHandleDefault(Packet packet);
}
