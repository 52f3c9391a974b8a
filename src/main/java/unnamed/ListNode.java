package unnamed;

/**
 * List node interface, all classes that can be contained in an ItemList must implement this interface.
 */
public interface ListNode {
    /**
     * Get next node
     * 
     * @return Returns the next node.
     */
    public ListNode next();

    /**
     * Set next node
     * 
     * @param inode
     *            node to set as next
     */
    public void setNext(ListNode inode);

    /**
     * Get previous node
     * 
     * @return Returns the previous node.
     */
    public ListNode getPrev();

    /**
     * Set previous node
     * 
     * @param inode
     *            node to set as previous
     */
    public void setPrev(ListNode inode);
}
