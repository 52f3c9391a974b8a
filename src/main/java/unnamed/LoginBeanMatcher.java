/*
 * Matches a stored login against a reference login when both the name and the integer type are
 * equal.
 */
package unnamed;

final class LoginBeanMatcher implements RecordMatcher {
    private final LoginInfo bean;

    LoginBeanMatcher(LoginInfo b) {
        this.bean = b;
    }

    @Override
    public final boolean contains(ResultCallback r) {
        LoginInfo other = (LoginInfo) r;
        return other.name.equals(this.bean.name) && other.type == this.bean.type;
    }
}
