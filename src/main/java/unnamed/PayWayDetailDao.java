/*
 * Reads and writes PayWayDetail records in the record book named "PayWayDetail", opening a new
 * RecordBook on each call. getById returns the first IdMatcher match. update stores the given
 * detail, replacing an existing record that DetailMatcher finds.
 */
package unnamed;

import java.util.Vector;

public final class PayWayDetailDao
{
    private static Logger log;
    
    static {
        PayWayDetailDao.log = Logger.forTag("PayWayDetailDao");
    }
    
    public static PayWayDetail getById(final int n) {
        Vector vector = null;
        try {
            // A null result and an empty result both give null, and so does any exception, which
            // is only logged.
            if ((vector = new RecordBook(new PayWayDetail(), "PayWayDetail").findMatching(new IdMatcher(n))) == null || vector.size() <= 0) {
                return null;
            }
            return (PayWayDetail)vector.elementAt(0);
        }
        catch (final Exception ex) {
            PayWayDetailDao.log.log(0, "method=getById`err=" + ex.toString());
            return null;
        }
    }
    
    public static void update(final PayWayDetail payWayDetail) {
        try {
            final RecordBook recordBook;
            final Vector vector;
            // Only the first matching record is removed before the add. Errors are logged and
            // swallowed, so callers get no failure signal.
            if ((vector = (recordBook = new RecordBook(new PayWayDetail(), "PayWayDetail")).findMatching(new DetailMatcher(payWayDetail))) != null && vector.size() > 0) {
                recordBook.remove((PayWayDetail)vector.elementAt(0));
            }
            recordBook.add(payWayDetail);
        }
        catch (final Exception ex) {
            PayWayDetailDao.log.log(0, "method=updateBean`err=" + ex.toString());
        }
    }
}
