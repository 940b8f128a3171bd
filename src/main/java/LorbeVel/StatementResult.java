package LorbeVel;

/**
 * What a statement returns, worked out before it runs: the columns of its result (null when it
 * returns no rows) and the number of rows it changes (null when not known).
 */
public class StatementResult {
	private final ColumnArrayMetadata result;
	private final Integer updateCount;

	public StatementResult(ColumnArrayMetadata result, Integer updateCount) {
		this.result = result;
		this.updateCount = updateCount;
	}

	public ColumnArrayMetadata getResult() {
		return this.result;
	}

	public Integer getUpdateCount() {
		return this.updateCount;
	}
}
