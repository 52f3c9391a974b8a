/*
 * Plain holder for a payment way's descriptive fields, a value, a timestamp and extra text, plus
 * the current account's details; it has no methods.
 */
package unnamed;

public final class PayWayInfo {
    public String remark;
    public String name;
    public String code;
    public int type = 0;
    public String value;
    public long timestamp;
    public String extra;

    // 当前登录的帐号 (LoginHistoryDao.lock): UC号、昵称、密码、会话号, status 1 为已登录
    public String ucid;
    public String account;
    public String nickName;
    public String password;
    public String sid;
    public int status;
    // 游戏名 (充值页显示)
    public String gameName = "";
}
