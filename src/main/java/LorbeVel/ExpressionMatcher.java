package LorbeVel;

/**
 * Picks the nodes of an expression tree to replace, and gives their replacement; used by
 * ColumnFilter to rewrite expression trees.
 */
interface ExpressionMatcher {
	/** Whether the node, found under the given parent (null at the top), is to be replaced. */
	boolean matches(Expression2 node, Expression2 parent) throws Exception;

	/** The replacement of a matched node; the same node when it is kept. */
	Expression2 rewrite(Expression2 node, Expression2 parent) throws Exception;
}
