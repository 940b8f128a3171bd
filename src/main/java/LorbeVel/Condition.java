package LorbeVel;

public abstract class Condition extends Expression2 implements Visitable {
	/**
	 * Left empty, so a Condition never takes a child expression.
	 */
	protected void attach(Expression2 arg) {
	}

	/**
	 * Lets a Visitor walk this condition; any exception from the visit is passed to the caller.
	 */
	public abstract void process(NodeVisitor2 argVisitor) throws Exception;

	public abstract boolean canHandle(boolean addCondition);

	public abstract Value openSession(boolean openCondition);
}
