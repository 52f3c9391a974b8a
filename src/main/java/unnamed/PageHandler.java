package unnamed;

// 页面的处理者 (FrameManager 的一帧): 收页面的动作 (invoke 返回 false 表示已处理), 进栈时 onShow, 出栈时 onHide
public interface PageHandler extends CommandHandler {
    void onShow();

    void onHide();
}
