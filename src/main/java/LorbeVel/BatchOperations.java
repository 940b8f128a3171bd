package LorbeVel;

/**
 * Collects statements (with their parameters) into a batch, runs it, and reports each entry's
 * update count or error.
 */
public interface BatchOperations {
	void addBatch(ResultHandle handle, ExprParser statement) throws Exception;

	void addBatchWithParams(ResultHandle handle, ExprParser statement, ParamList params) throws Exception;

	void clearBatch() throws Exception;

	int[] executeBatch() throws Exception;

	int getBatchUpdateCount(int index);

	Exception getBatchError(int index);

	int getBatchSize();

	/** The update count of every entry of the last run batch. */
	default int[] getUpdateCounts() {
		int[] counts = new int[getBatchSize()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = getBatchUpdateCount(i);
		}
		return counts;
	}

	default Exception getError(int index) {
		return getBatchError(index);
	}

	default void clear() throws Exception {
		clearBatch();
	}

	default void close() throws Exception {
		clearBatch();
	}
}
