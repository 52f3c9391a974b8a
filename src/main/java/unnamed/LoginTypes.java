package unnamed;

/**
 * 登录方式: 0 UC号/手机号, 1 游戏帐号
 */
public final class LoginTypes {
    public static final String[] names = AccountTypeNames.accountTypeNames;
}
