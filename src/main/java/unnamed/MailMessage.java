/*
 * Mail record whose lookupFallback builds the message text from the from, time and desc properties
 * and exposes the first four entries of its "pack" group as itm0 to itm3.
 */
package unnamed;

public final class MailMessage
        extends GameObject {
    public final Object lookupFallback(String key) {
        if ("smes".equals(key)) {
            StringBuffer text;
            (text = new StringBuffer()).append("发件人:").append(getString2("from")).append("<br/>");
            text.append("发件时间:").append(getString2("time")).append("<br/>");
            text.append(getString2("desc"));
            return text.toString();
        }
        if ("itm0".equals(key)) {
            return getItemAt(0);
        }
        if ("itm1".equals(key)) {
            return getItemAt(1);
        }
        if ("itm2".equals(key)) {
            return getItemAt(2);
        }
        if ("itm3".equals(key)) {
            return getItemAt(3);
        }
        return super.lookupFallback(key);
    }

    /**
     * Counts along the pack list and returns a copy of the entry at that position rather than the
     * stored node; past the end it returns null.
     */
    private GameObject getItemAt(int index) {
        int i = 0;
        ListNode node;
        for (node = getPack().first(); node != null; node = node.next()) {
            if (i == index) {
                return ((BagEntry) node).copy(null);
            }
            i++;
        }
        return null;
    }

    public final ItemList getPack() {
        // The pack child is cast to RecordGroupLoader and its records are returned.
        return ((RecordGroupLoader) getChild("pack")).getRecords();
    }

    public final GameObject copy(GameObject target) {
        GameObject mail = target;
        if (target == null) {
            // Passing a MailMessage keeps the copy's class, so its smes and itm lookups still
            // work.
            mail = new MailMessage();
        }
        return super.copy(mail);
    }
}
