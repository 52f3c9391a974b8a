/*
 * Supplies two shared Boolean objects and the literal text for a primitive boolean.
 */
package unnamed;

public final class BoolUtil {
    public static final Boolean TRUE_BOXED = new Boolean(true);
    public static final Boolean FALSE_BOXED = new Boolean(false);

    /**
     * Returns a cached instance instead of allocating.
     */
    public static Boolean boxBoolean(boolean flag) {
        return flag ? BoolUtil.TRUE_BOXED : BoolUtil.FALSE_BOXED;
    }

    public static String booleanToString(boolean flag) {
        return flag ? "true" : "false";
    }
}
