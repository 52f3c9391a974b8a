/*
 * Keeps a login history in the record book "LoginHis". Each read reloads the whole book and sorts
 * it newest first by timestamp, so index zero is always the latest entry. addBean stamps the
 * current time, replaces an entry with the same name and type, and otherwise drops the oldest
 * entry of a type that already has five. Failures are logged and become null returns or a skipped
 * write.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

public final class LoginHistoryDao {

    private static Logger log = Logger.forTag("LoginHisDao");
    public static PayWayInfo lock = new PayWayInfo();

    private static Marker cache = new Marker();

    /**
     * Returns the newest login of any type, or null when the book is empty or fails to load.
     */
    public static LoginInfo lastBean() {
        try {
            Vector beans = rawBeanLst();
            if (beans == null) {
                return null;
            }
            if (beans.size() > 0) {
                return (LoginInfo) beans.elementAt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.log(0, "method=lastBean`err=" + e.toString());
        }
        return null;
    }

    public static LoginInfo firstByType(int type) {
        Vector result = getAllByType(type);
        if (result == null || result.size() <= 0) {
            return null;
        }
        return (LoginInfo) result.elementAt(0);
    }

    /**
     * Filters in sorted order, so the result stays newest first; it is null only when loading
     * failed, and empty when nothing matches.
     */
    public static Vector getAllByType(int type) {
        Vector beans = rawBeanLst();
        if (beans == null) {
            return null;
        }
        Vector result = new Vector();
        for (int i = 0; i < beans.size(); i++) {
            LoginInfo item = (LoginInfo) beans.elementAt(i);
            if (item.type == type) {
                result.addElement(item);
            }
        }
        return result;
    }

    // loads all stored logins, sorted newest first by timestamp
    private static Vector rawBeanLst() {
        try {
            RecordBook book = new RecordBook(new LoginInfo(), "LoginHis");
            LoginInfo previous = null;
            LoginInfo current = null;
            // Insertion sort from index 1: each item moves toward the front while the entry before
            // it is strictly older. Ids are swapped in step so each id stays paired with its item.
            // Example timestamps [10, 30, 20] become [30, 10, 20], then [30, 20, 10].
            for (int i = 1; i < book.items.size(); i++) {
                ResultCallback raw = (ResultCallback) book.items.elementAt(i);
                Integer ri = (Integer) book.ids.elementAt(i);
                int j = i;
                while (j > 0) {
                    previous = (LoginInfo) book.items.elementAt(j - 1);
                    current = (LoginInfo) raw;
                    if (previous.timestamp < current.timestamp) {
                        book.items.setElementAt(book.items.elementAt(j - 1), j);
                        book.ids.setElementAt(book.ids.elementAt(j - 1), j);
                        book.items.setElementAt(raw, j - 1);
                        book.ids.setElementAt(ri, j - 1);
                        j--;
                    } else {
                        break;
                    }
                }
            }
            return book.items;
        } catch (Exception e) {
            log.log(0, "method=rawBeanLst`err=" + e.toString());
        }
        return null;
    }

    public static void addBean(LoginInfo bean) {
        if (bean == null) {
            return;
        }

        // Stamping before the write makes the new or replacing entry sort to the front on the next
        // read.
        bean.timestamp = Calendar.getInstance().getTime().getTime();
        RecordBook book = null;
        Vector result = null;
        try {
            book = new RecordBook(new LoginInfo(), "LoginHis");
            result = book.findMatching(new LoginBeanMatcher(bean));
            // A repeat login with the same name and type replaces its old record instead of
            // growing the history.
            if (result.size() > 0) {
                book.remove((LoginInfo) result.elementAt(0));
                book.add(bean);
                return;
            }

            // each login type has max 5 items
            result = getAllByType(bean.type);
            // The list is newest first, so its last element is the oldest of this type; removing
            // it keeps each type at five entries.
            if (result.size() >= 5) {
                book.remove((ResultCallback) result.elementAt(result.size() - 1));
            }
            book.add(bean);
        } catch (Exception e) {
            e.printStackTrace();
            log.log(0, "method=addBeanLst`err=" + e.toString());
        }
    }

    public static LoginInfo getByName(String name, int type) {
        try {
            RecordBook book = new RecordBook(new LoginInfo(), "LoginHis");
            Vector result = book.findMatching(new NameIdMatcher(name, type));
            if (result == null || result.size() <= 0) {
                return null;
            }
            return (LoginInfo) result.elementAt(0);
        } catch (Exception e) {
            log.log(0, "method=getByName`err=" + e.toString());
        }
        return null;
    }
}
