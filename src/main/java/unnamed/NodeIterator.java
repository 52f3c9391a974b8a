package unnamed;

import java.util.NoSuchElementException;

/**
 * Walks the nodes of a {@link unnamed.NodeList NodeList} from first to last.
 *<p>
 * @see unnamed.NodeList
 * @see unnamed.ResultCallback
 */

public final class NodeIterator {
    public final NodeList list;
    private LinkNode current;
    /**
     * Holds a node fetched ahead by hasNext, so that next returns it without advancing a second
     * time.
     */
    private LinkNode pending;
    /**
     * Set once the walk steps past the last node. It stays set until reset.
     */
    private boolean done;

    private NodeIterator(NodeList nodeList, byte dummy) {
        list = nodeList;
        reset();
    }
    /**
     * Return the node after the current one, or <code>null</code>
     * if the end of the {@link unnamed.NodeList NodeList}
     * has been reached.
     */
    private LinkNode advance() {
        if (done) {
            return null;
        }
        LinkNode advanced;
        // A null current means the walk has not started yet, so it begins at list.first.
        if (current == null) {
            advanced = list.first;
        } else {
            advanced = current.getNext();
        }
        done = (advanced == null);
        return advanced;
    }
    /**
     * Return the next node in the {@link unnamed.NodeList NodeList}.
     * @throws NoSuchElementException
     * NodeIterator was already at the end of the list.
     */
    public final LinkNode next() {
        LinkNode next;
        // Each step reads getNext() from the current node at the time of the call, so links
        // changed during the walk are followed.
        if ((next = pending != null ? pending : advance()) == null) {
            throw new NoSuchElementException();
        } else {
            current = next;
            pending = null;
            return current;
        }
    }
    /**
     * Tests if there is at least one more node available.
     * The next node is fetched ahead if needed; the current node is not changed.
     * @return true if there is another node available, false if there are no
     * more nodes.
     */
    public final boolean hasNext() {
        if (!done && pending == null) {
            pending = advance();
            if (pending == null) {
                done = true;
            }
        }
        return !done && pending != null;
    }

    /**
     * Resets the iterator to the start of the list.
     */
    public final void reset() {
        pending = null;
        current = null;
        done = false;
    }

    public NodeIterator(NodeList nodeList) {
        this(nodeList, (byte) 0);
    }
}
