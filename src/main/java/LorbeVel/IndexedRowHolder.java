package LorbeVel;

/**
 * A simple <code>BatchIterator</code> implementation holding a fixed value.
 */
class IndexedRowHolder extends BatchIterator {
	
	/**
	 * Creates a new <code>IndexedRowHolder</code>
	 * 
	 * @param idx	The value to return from fetchRows
	 * @param context The execution settings
	 */
	 public static IndexedRowHolder of(int idx, ExecSettings context) {
        return new IndexedRowHolder(idx, context);
    }

	private IndexedRowHolder(int idx, ExecSettings context) {
		// The base iterator is given no rows or sources; fetchRows always returns the fixed value.
		super(0, null, null, context);
		this.value = idx;
	}
	
	/** The value. */
	private int value;

	public int fetchRows() {
		return value;
	}
}
