package LorbeVel;

import java.util.ArrayList;

/**
 * The input streams of a 7z coder, by index.
 */
class SourceList {
  private final ArrayList<StreamSource> items = new ArrayList<StreamSource>();

  /** Makes room for n streams (unset ones are null). */
  void setSize(int n) {
    while (items.size() < n)
      items.add(null);
    while (items.size() > n)
      items.remove(items.size() - 1);
  }

  void set(int index, StreamSource source) {
    items.set(index, source);
  }

  StreamSource get(int index) {
    return items.get(index);
  }

  int size() {
    return items.size();
  }
}
