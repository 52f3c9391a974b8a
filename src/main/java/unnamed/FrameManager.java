/*
 * Keeps an ordered list of page handlers and delivers events to them under one lock, deferring
 * removals while a dispatch is in progress. dispatchEvent raises lockDepth around its walk, and
 * releaseNode then only marks nodes removed. The outermost dispatch sweeps the marked nodes out
 * when it finishes. Lookups skip marked nodes, so a handler removed mid-dispatch is neither found
 * nor invoked again.
 */
package unnamed;

public final class FrameManager {
    public final NodeList frames;
    private int lockDepth;
    private int pendingRemovals;
    public final Object lock;

    public FrameManager() {
        frames = new NodeList();
        lockDepth = 0;
        pendingRemovals = 0;
        lock = new Object();
    }

    /**
     * Walks from frames.first along the prev field, which FrameNode exposes as getNext.
     */
    private FrameNode findFrame(PageHandler target) {
        synchronized (lock) {
            FrameNode node = (FrameNode) frames.first;
            for (; node != null; node = node.prev) {
                if ((node.frame == target) && (!node.removed)) {
                    return node;
                }
            }
            return null;
        }
    }

    /**
     * A handler that is present and not marked removed is refused with false. Otherwise it is
     * added and shown while the lock is held.
     */
    public final boolean addFrame(PageHandler handler) {
        synchronized (lock) {
            if (findFrame(handler) != null) {
                return false;
            }
            FrameNode node = new FrameNode(handler);
            frames.add(node);
            handler.onShow();
            return true;
        }
    }

    public final boolean removeFrame(PageHandler handler) {
        synchronized (lock) {
            FrameNode node = findFrame(handler);
            if (node == null) {
                return false;
            }
            releaseNode(node);
            return true;
        }
    }

    /**
     * Not synchronized itself; removeFrame calls it under the lock. onHide runs in both branches,
     * so a deferred removal is hidden at once.
     */
    public final void releaseNode(FrameNode node) {
        // while an event is being dispatched, removal is deferred
        if (lockDepth == 0) {
            frames.remove(node);
        } else {
            node.removed = true;
            pendingRemovals += 1;
        }
        node.frame.onHide();
    }

    /**
     * Java monitors are reentrant, so a handler may call removeFrame or dispatchEvent from inside
     * invoke on the same thread; lockDepth counts that nesting. The walk runs from frames.last
     * along next and stops at the first handler whose invoke returns false, which sets consumed to
     * true.
     */
    public final boolean dispatchEvent(Object parent, Object[] result) {
        boolean consumed = false;
        synchronized (lock) {
            lockDepth += 1;
            FrameNode node = (FrameNode) frames.last;
            for (; node != null; node = node.next) {
                if ((!node.removed) && (!node.frame.invoke(parent, result))) {
                    consumed = true;
                    break;
                }
            }
            lockDepth -= 1;
            // Only the outermost dispatch sweeps, so a nested dispatch never unlinks nodes that an
            // outer walk still holds.
            if ((lockDepth == 0) && (pendingRemovals != 0)) {
                node = null;
                node = (FrameNode) frames.first;
                while (node != null) {
                    if (node.removed) {
                        FrameNode following = node.prev;
                        frames.remove(node);
                        node = following;
                    } else {
                        node = (FrameNode) node.prev;
                    }
                }
                pendingRemovals = 0;
            }
            return consumed;
        }
    }

    // 是否还有没被移除的处理者
    public final boolean hasFrames() {
        synchronized (lock) {
            for (FrameNode node = (FrameNode) frames.first; node != null; node = node.prev) {
                if (!node.removed) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reads the list without taking the lock and includes nodes marked removed, printing each
     * class name after its last dot.
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer("framesHandler :");
        FrameNode node = (FrameNode) frames.last;
        for (; node != null; node = node.next) {
            String frameName = node.frame.getClass().getName();
            buf.append(new StringBuffer("\n > ").append(frameName.substring(1 + frameName.lastIndexOf('.'))).toString());
        }
        return buf.toString();
    }
}
