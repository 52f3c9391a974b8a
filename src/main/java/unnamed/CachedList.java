/*
 * Keeps one shared cached copy of the list that PayCtrl.getPayWay returns. requestList answers at
 * once with a successful Message when the cache is filled. Otherwise it wraps the caller in
 * CachingCallback, which stores successful data through setCachedList before passing the result
 * on.
 */
package unnamed;

import java.util.Vector;

public final class CachedList
{
    private static Vector cachedList;
    
    static {
        CachedList.cachedList = null;
    }
    
    public static void requestList(final ResultListener resultCallback) {
        if (CachedList.cachedList != null) {
            resultCallback.onResult(new Message(true, "", 0, (Object)CachedList.cachedList));
            return;
        }
        PayCtrl.getPayWay("", new CachingCallback(resultCallback));
    }
    
    public static ItemGroup findByType(final int n) {
        if (CachedList.cachedList == null) {
            return null;
        }
        for (int i = 0; i < CachedList.cachedList.size(); ++i) {
            final ItemGroup itemGroup;
            // Matches on the count field and returns the first match in list order. Returns null
            // when nothing matches or the cache is still empty.
            if ((itemGroup = (ItemGroup)CachedList.cachedList.elementAt(i)).count == n) {
                return itemGroup;
            }
        }
        return null;
    }
    
    static void setCachedList(final Vector cachedList) {
        CachedList.cachedList = cachedList;
    }
}
