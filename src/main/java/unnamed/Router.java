package unnamed;

// ConditionalHandler 的转向: 交给 target (AppContext) 的 dispatcher (SdkCore.route)
final class Router {
    AppContext target = AppContext.getContext();
}
