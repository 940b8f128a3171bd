package LorbeVel;

/**
 * Base of the wrappers built on the pushdown decision of a query.
 */
public class PushdownWrapper {
	protected final QueryPushdown pushdown;

	public PushdownWrapper(QueryPushdown pushdown) {
		this.pushdown = pushdown;
	}
}
