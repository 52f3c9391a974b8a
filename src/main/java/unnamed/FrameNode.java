/*
 * A list node holding one handler and a deferred-removal mark. The LinkNode accessors are crossed:
 * getNext and setNext use the prev field, while getPrevious and setPrevious use next.
 */
package unnamed;

public final class FrameNode implements LinkNode {
    PageHandler frame;
    boolean removed = false;
    public FrameNode next;
    FrameNode prev;

    public FrameNode(PageHandler handler) {
        this.frame = handler;
    }

    public final LinkNode getNext() {
        return this.prev;
    }

    public final LinkNode getPrevious() {
        return this.next;
    }

    public final void setNext(LinkNode node) {
        this.prev = ((FrameNode) node);
    }

    public final void setPrevious(LinkNode node) {
        this.next = ((FrameNode) node);
    }
}
