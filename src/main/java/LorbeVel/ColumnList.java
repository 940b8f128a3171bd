package LorbeVel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Ordered list of query items (columns, expressions, definitions) as held by statements and
 * parsed queries.
 */
public class ColumnList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	public ColumnList() {
	}

	public ColumnList(int capacity) {
		super(capacity);
	}

	public ColumnList(T[] items) {
		super(Arrays.asList(items));
	}

	/** Removes the item at the given position and returns it. */
	public T removeAt(int index) {
		return remove(index);
	}
}
