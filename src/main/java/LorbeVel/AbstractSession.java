package LorbeVel;

/**
 * Base of the conditions of a SQL statement (WHERE, HAVING, ON): an expression that can be
 * tested once its inputs are known and that lets a visitor walk the expressions it holds.
 */
public abstract class AbstractSession extends Expression2 {

	/**
	 * Whether the condition can be evaluated; the flag tells whether unknown inputs count as known.
	 */
	public abstract boolean canHandle(boolean context);

	/**
	 * Evaluates the condition to a boolean Value, or a null Value when it cannot be decided.
	 */
	public abstract Value openSession(boolean context);

	/**
	 * Lets the visitor walk the expressions of this condition.
	 */
	public abstract void process(NodeVisitor2 visitor) throws Exception;

	public boolean canHandleDefault() {
		return canHandle(false);
	}

	public Value evaluateSubValue() {
		return openSession(false);
	}
}
