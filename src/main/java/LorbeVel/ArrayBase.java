package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the small typed lists: holds the items; subclasses read them with their own type.
 */
abstract class ArrayBase {
	protected final List<Object> items = new ArrayList<Object>();

	public void add(Object item) {
		this.items.add(item);
	}

	/** Replaces the item at the index. */
	public void set(int index, Object item) {
		this.items.set(index, item);
	}

	public int size() {
		return this.items.size();
	}

	public void clear() {
		this.items.clear();
	}
}
