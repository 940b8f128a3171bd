package LorbeVel;

public abstract class Condition extends Expression implements Visitable {
	/**
	 * Left empty, so a Condition never takes a child expression.
	 */
	@Override
	protected void attach(Expression arg) {
	}

	/**
	 * Lets a Visitor walk this condition; any exception from the visit is passed to the caller.
	 */
	public abstract void process(Visitor argVisitor) throws Exception;

	public abstract boolean canHandle(boolean addCondition);

	public abstract DataValue openSession(boolean openCondition);
}
