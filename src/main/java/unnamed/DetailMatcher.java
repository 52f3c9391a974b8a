/*
 * Matches PayWayDetail records whose type equals a given detail's type; each record is cast, so it
 * handles only PayWayDetail records.
 */
package unnamed;

final class DetailMatcher implements RecordMatcher {
    private final PayWayDetail detail;

    DetailMatcher(PayWayDetail detail) {
        this.detail = detail;
    }

    public final boolean contains(ResultCallback record) {
        if (((PayWayDetail) record).type == detail.type) {
            return true;
        }
        return false;
    }
}
