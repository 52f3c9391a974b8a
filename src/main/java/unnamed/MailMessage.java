package unnamed;

public final class MailMessage
        extends GameObject {
    public final Object lookupFallback(String paramString) {
        if ("smes".equals(paramString)) {
            StringBuffer localStringBuffer;
            (localStringBuffer = new StringBuffer()).append("发件人:").append(getString2("from")).append("<br/>");
            localStringBuffer.append("发件时间:").append(getString2("time")).append("<br/>");
            localStringBuffer.append(getString2("desc"));
            return localStringBuffer.toString();
        }
        if ("itm0".equals(paramString)) {
            return getItemAt(0);
        }
        if ("itm1".equals(paramString)) {
            return getItemAt(1);
        }
        if ("itm2".equals(paramString)) {
            return getItemAt(2);
        }
        if ("itm3".equals(paramString)) {
            return getItemAt(3);
        }
        return super.lookupFallback(paramString);
    }

    private GameObject getItemAt(int paramInt) {
        ItemList list;
        int i = 0;
        ListNode localListNode;
        for (localListNode = (list = getPack()).first(); localListNode != null; localListNode = localListNode.next()) {
            if (i == paramInt) {
                return ((BagEntry) localListNode).copy(null);
            }
            i++;
        }
        return null;
    }

    public final ItemList getPack() {
        return ((RecordGroupLoader) getChild("pack")).getRecords();
    }

    public final GameObject copy(GameObject paramModule) {
        Object localModule = paramModule;
        if (paramModule == null) {
            localModule = new MailMessage();
        }
        return super.copy((GameObject) localModule);
    }
}
