package LorbeVel;

import java.util.ArrayList;

/**
 * The output targets of a 7z coder, by index.
 */
class TargetList {
  private final ArrayList<StreamTarget> items = new ArrayList<StreamTarget>();

  /** Makes room for n streams (unset ones are null). */
  void setSize(int n) {
    while (items.size() < n)
      items.add(null);
    while (items.size() > n)
      items.remove(items.size() - 1);
  }

  void set(int index, StreamTarget target) {
    items.set(index, target);
  }

  StreamTarget get(int index) {
    return items.get(index);
  }

  int size() {
    return items.size();
  }
}
