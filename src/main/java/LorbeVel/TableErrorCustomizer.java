package LorbeVel;

/**
 * Set by a provider as the TableCapabilityErrorCustomizer option: gives the text added to the error
 * raised when a statement may not write a table (a view, or a table whose flags forbid the
 * operation); null to add nothing.
 */
public interface TableErrorCustomizer {
	String customize(Connection2 connection, ExprParser statement, Action operation);
}
