/*
 * Doubly linked node joining neighbouring members of a following party.
 */
package unnamed;

/**
 * 链表结点: 跟随队伍中的前后角色
 */
public interface EffectNode {
    EffectNode getNextNode();

    void setNextNode(EffectNode next);

    EffectNode getPrevNode();

    void setPrevNode(EffectNode prev);
}
