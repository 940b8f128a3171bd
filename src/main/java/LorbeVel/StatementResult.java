package LorbeVel;

/**
 * What a statement returns, worked out before it runs: the description of its result (null when it
 * returns no rows) and the number of rows it changes (null when not known).
 */
public class StatementResult {
	private final Object result;
	private final Integer updateCount;

	public StatementResult(Object result, Integer updateCount) {
		this.result = result;
		this.updateCount = updateCount;
	}

	public Object getResult() {
		return this.result;
	}

	public Integer getUpdateCount() {
		return this.updateCount;
	}
}
