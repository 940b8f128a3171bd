package LorbeVel;

import java.util.LinkedList;
import java.util.Queue;

/**
 * FIFO over a LinkedList; poll returns null when empty.
 */
class SimpleQueue<T> {
  private Queue<T> queue = new LinkedList<T>();

  public int size() {
    return queue.size();
  }

  public T poll() {
    return queue.poll();
  }
}
