package unnamed;

/**
 * 游戏帐号登录 (登录方式 1, LoginController.startLogin): 以正要登录的游戏帐号 (主菜单的注册、快速注册所得) 发出
 * LoginCtrl.gameLogin, 把请求的ID交给 LoginController; 回应 (该游戏帐号绑定的 UC 帐号, 记入 LoginHistoryDao.lock)
 * 由 LoginController.onResult 处理
 */
final class LoginStarter {

    /**
     * Depends on LoginController having set the account first. Both callers of startLogin set it.
     */
    LoginStarter(LoginController _loginFrame) {
        LoginInfo account = _loginFrame.getLoginAccount();
        _loginFrame.setRequestId(LoginCtrl.gameLogin(account.name, account.pwd, _loginFrame));
    }
}
