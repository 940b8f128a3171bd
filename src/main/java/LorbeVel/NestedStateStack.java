package LorbeVel;

import java.util.Vector;

class NestedStateStack {

  private Vector states = new Vector();
  private BlockState current = null;
  private int fallbackState = 0;

  public void push(int state) {
    // Only states 0 and 1 are pushed; other values are ignored.
    if (state == 0 || state == 1) {
      states.add(new BlockState(state));
      current = (BlockState) states.get(states.size() - 1);
    }
  }

  public void pop() {
    if (states.size() <= 0) {
      return;
    }
    states.removeElementAt(states.size() - 1);
    current = states.size() > 0 ? (BlockState) states.get(states.size() - 1) :
        null;
    if (current == null) {
      // Popping the last entry sets the fallback state to 4.
      fallbackState = 4;
    }
  }

  public void increment() {
    // increment and currentCount throw when the stack is empty; check hasCurrent first.
    current.index++;
  }

  public int currentCount() {
    return current.index;
  }

  public int depth() {
    return states.size();
  }

  public boolean hasCurrent() {
    return current != null;
  }

  public void reset() {
    states.clear();
    this.current = null;
    this.fallbackState = 0;
  }

  public int currentState() {
    // With no entry pushed, the fallback state is returned.
    return current == null ? fallbackState : current.width;
  }

  public void setCurrentState(int block) {
    if (current != null) {
      current.width = block;
    }
    else {
      fallbackState = block;
    }
  }
}
