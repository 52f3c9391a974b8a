package unnamed;

public final class FrameNode implements ResultCallback {
    ResultCallback frame;
    boolean removed = false;
    public FrameNode next;
    FrameNode prev;

    public FrameNode(ResultCallback handler) {
        this.frame = handler;
    }

    public final ResultCallback getNext() {
        return this.prev;
    }

    public final ResultCallback getPrevious() {
        return this.next;
    }

    public final void setNext(ResultCallback node) {
        this.prev = ((FrameNode) node);
    }

    public final void setPrevious(ResultCallback node) {
        this.next = ((FrameNode) node);
    }
}
