package LorbeVel;

import java.util.Vector;

/**
 * Queue of objects ordered by a long priority that is stored in each node's extra field.
 */
class SortedQueue
{
    // Private instance variables
    private DoublyLinkedList list = new DoublyLinkedList();


    // Public methods
    public DoublyLinkedList.Node getHead()
    {
        return this.list.getHead();
    }

    public boolean isEmpty()
    {
        return this.list.isEmpty();
    }

    // Insert an object with the given priority.
    public DoublyLinkedList.Node insert(long priority, Object obj)
    {
        // The walk stops at the last node whose priority is lower than the new one.
        DoublyLinkedList.Node pos = null;

        // Walk back from the tail past all entries whose priority is not
        // lower than the new one.
        for (pos = this.list.getTail();
             pos != null && ((Long)pos.extra).longValue() >= priority;
             pos = pos.prev)
            ;

        DoublyLinkedList.Node result;
        // With no lower node, a non-empty queue gets the object after the head, not before it.
        if (pos == null) {
            // No lower entry found: add to an empty queue, or after the head.
            result = (this.list.isEmpty()) ? this.list.add(obj)
                                          : this.list.insertAfter(this.list.getHead(), obj);
        }

        else {
            // Otherwise place the object next to the entry that was found.
            result = this.list.insertBefore(pos, obj);
        }

        // The priority is boxed to Long here, which the cast in the walk relies on.
        result.extra = priority;
        return result;
    }

    public Object removeNode(DoublyLinkedList.Node node)
    {
        return this.list.remove(node);
    }

    public void deleteNode(DoublyLinkedList.Node pos)
    {
        // Removes entries starting at the head up to the given node.
        this.list.removeHeadUntil(pos);
    }

    public void moveNode(DoublyLinkedList.Node first, DoublyLinkedList.Node last)
    {
        this.list.unlinkRange(first, last);
    }

    // Clear all entries from the queue.
    public void clear()
    {
        this.list.clear();
    }

    // Convert the queue to a Vector for iteration.
    public Vector toVector()
    {
        return this.list.toVector();
    }
}
