package LorbeVel;

/**
 * The options of a run of the automatic cache: the naming rules of the cache's columns (no limit on
 * their length, names compared without case), the kind of run (1 for a query answered from the
 * cache) and the query, as rewritten onto the cache columns.
 */
class CacheOptions {
	/** The longest column name the cache takes; 0 for no limit. */
	int columnNameLimit;
	/** Whether the cache tells column names apart by case. */
	boolean caseSensitive;
	private int mode;
	private ExprParser query;

	void setMode(int mode) {
		this.mode = mode;
	}

	void setQuery(ExprParser query) {
		this.query = query;
	}
}
