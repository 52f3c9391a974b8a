/*
 * Record filter that casts each candidate to LoginInfo and accepts it only when both its name
 * equals the given name and its type equals the given id.
 */
package unnamed;

final class NameIdMatcher implements RecordMatcher {
    private final String name;
    private final int id;

    NameIdMatcher(final String name, final int id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public final boolean contains(final ResultCallback o) {
        final LoginInfo loginInfo;
        return (loginInfo = (LoginInfo)o).name.equals(this.name) && loginInfo.type == this.id;
    }
}
