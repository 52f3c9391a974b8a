/*
 * Matches PayWayDetail records whose type equals a given integer; every record passed in must be a
 * PayWayDetail.
 */
package unnamed;

final class IdMatcher implements RecordMatcher {
    private final int id;

    IdMatcher(int id) {
        this.id = id;
    }

    public final boolean contains(ResultCallback record) {
        if (((PayWayDetail) record).type == id) {
            return true;
        }
        return false;
    }
}
