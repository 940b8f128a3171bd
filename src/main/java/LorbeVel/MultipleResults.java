package LorbeVel;

/**
 * A result that holds several results one after another (the result sets and update counts of a
 * procedure call).
 */
interface MultipleResults {
	/** Moves to the next result; false when there is none left. */
	boolean moveToNextResult() throws Exception;

	/** Whether the current result is a result set (not an update count). */
	boolean hasResultSet();
}
