package unnamed;

/**
 * 脚本的宿主: 脚本调用的外部方法 (say, guide, gettask ...) 交给它处理
 */
public interface DialogListener {
    Object callScript(ScriptRunner runner, Object funcName, Object[] args);
}
