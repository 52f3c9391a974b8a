/*
 * Holds a shared, modifiable array of two account type labels, indexed from zero.
 */
package unnamed;

public final class AccountTypeNames {
	public static String[] accountTypeNames = {"UC号/手机号", "游戏帐号"};
}
