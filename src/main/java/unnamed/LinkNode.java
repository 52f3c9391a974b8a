/*
 * Node links for a doubly linked list, readable and settable in both directions.
 */
package unnamed;

// 双向链表 (NodeList) 的节点
public interface LinkNode {
    LinkNode getNext();

    LinkNode getPrevious();

    void setNext(LinkNode node);

    void setPrevious(LinkNode node);
}
