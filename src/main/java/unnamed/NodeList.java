package unnamed;

/*
 * A doubly linked list of {@link ResultCallback} nodes, tracking its first and last node and its size.
 *
 * @see unnamed.NodeIterator
 * @see unnamed.ResultCallback
 */
public final class NodeList {
    /**
     * add and remove keep size in step with the links. Direct writes to these public fields do not
     * update it.
     */
    public LinkNode first;
    public LinkNode last;
    public int size;

    /**
     * Appends a node to the end of the list; null is ignored.
     * @param node
     */
    public final void add(LinkNode node) {
        if (node != null) {
            // In an empty list the node becomes both first and last.
            if (first == null) {
                last = node;
                first = node;
                node.setPrevious(null);
                size = 1;
            } else {
                node.setPrevious(last);
                last.setNext(node);
                last = node;
                size++;
            }
            // next is always cleared, so a node that was linked elsewhere does not bring its old
            // tail along.
            node.setNext(null);
        }
    }
    
    /**
     * Unlinks the given node if it is in the list.
     * @param node
     */
    public final void remove(LinkNode node) {
    	// Searches by identity. A node not in the list leaves the list and size unchanged.
    	for (LinkNode iterator = first; iterator != null; iterator = iterator.getNext()) {
            if (iterator == node) {   
                if (iterator == first) {
                    first = iterator.getNext();
                }
                if (iterator == last) {
                    last = iterator.getPrevious();
                }
                if (iterator.getPrevious() != null) {
                    iterator.getPrevious().setNext(iterator.getNext());
                }
                if (iterator.getNext() != null) {
                    iterator.getNext().setPrevious(iterator.getPrevious());
                    iterator.setNext(null);
                }
                iterator.setPrevious(null);
                size--;
                break;
            }
        }
    }
}
