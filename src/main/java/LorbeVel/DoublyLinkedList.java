package LorbeVel;

import java.util.Vector;

class DoublyLinkedList
{
  class Node
  {
    public Node prev = null;
    public Node next = null;
    public Object value = null;
    public Object extra = null;

    public Node(Object o)
    {
      value = o;
    }
  }

  private Node head = null;
  private Node tail = null;

  DoublyLinkedList() { }

  public Node getHead()
  {
    return head;
  }

  public Node getTail()
  {
    return tail;
  }

  public boolean isEmpty()
  {
    return head == null;
  }

  /**
   * The first element becomes both head and tail. Later elements are linked after the tail.
   */
  public Node add(Object o)
  {
    if (tail == null)
    {
      head = new Node(o);
      tail = head;
      return head;
    }
    else
    {
      return insertBefore(tail, o);
    }
  }

  /**
   * Per the code, the new node is linked immediately before targetNode, and head moves when
   * targetNode is the head.
   */
  public Node insertAfter(Node targetNode, Object o)
  {
    Node toInsert = new Node(o);

    if (targetNode == head) /* at list head */
    {
      if (head == tail) /* at list tail */
      {
        head = toInsert;
        head.next = tail;
        tail.prev = head;
      }
      else
      {
        head.prev = toInsert;
        toInsert.next = head;
        head = toInsert;
      }
    }
    else
    {
      Node oldNext = targetNode.prev;
      toInsert.next = targetNode;
      targetNode.prev = toInsert;
      oldNext.next = toInsert;
      toInsert.prev  = oldNext;
    }

    return toInsert;
  }

  /**
   * Per the code, the new node is linked immediately after targetNode, and tail moves when
   * targetNode is the tail.
   */
  public Node insertBefore(Node targetNode, Object o)
  {
    Node toInsert = new Node(o);

    if (targetNode == tail) /* at list tail */
    {
      if (head == tail) /* at list head */
      {
        tail = toInsert;
        head.next = tail;
        tail.prev = head;
      }
      else
      {
        tail.next = toInsert;
        toInsert.prev = tail;
        tail = toInsert;
      }
    }
    else
    {
      Node oldNext = targetNode.next;
      targetNode.next = toInsert;
      toInsert.prev = targetNode;
      toInsert.next = oldNext;
      oldNext.prev  = toInsert;
    }

    return toInsert;
  }

  /**
   * n must belong to this list. Its links are cleared and its value returned.
   */
  public Object remove(Node n)
  {
    if (n == head)
    {
      head = n.next;
      if (head == null)
      { 
        tail = null; /* no more nodes */
      }
      else
      {
        head.prev = null;
      }
    }
    else if (n == tail)
    {
      tail = n.prev;
      if (tail == null)
      {
        head = null; /* no more nodes */
      }
      else
      {
        tail.next = null;
      }
    }
    else
    {
      Node prev = n.prev;
      Node next = n.next;
      prev.next = next;
      next.prev = prev;
    }

    n.prev = null;
    n.next = null;

    return n.value;
  }

  /**
   * Removes nodes from the head until the given node is reached. A null or absent node empties the
   * list.
   */
  public void removeHeadUntil(Node terminateListHere)
  {
    while (head != null && head != terminateListHere)
    {
      remove(head);
    }
  }

  /**
   * Splices out startNode..endNode inclusive; endNode must follow startNode. The removed nodes
   * keep their inner links.
   */
  public void unlinkRange(Node startNode, Node endNode)
  {
    if (head == startNode)
    {
      head = endNode.next;
    }

    if (tail == endNode)
    {
      tail = startNode.prev;
    }

    if (startNode.prev != null)
    {
      startNode.prev.next = endNode.next;
    }

    if (endNode.next != null)
    {
      endNode.next.prev = startNode.prev;
    }
  }

  /**
   * Drops the ends only. Former nodes keep their links to each other.
   */
  public void clear()
  {
    head = null;
    tail = null;
  }

  public Vector toVector()
  {
    Vector vec = new Vector();

    Node n = head;
    while (n != null)
    {
      vec.add(n.value);
      n = n.next;
    }

    return vec;
  }
}
