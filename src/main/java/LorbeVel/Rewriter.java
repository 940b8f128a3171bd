package LorbeVel;

/**
 * Rewrites a function call of a statement into a form the engine or the source runs, such as
 * TIMESTAMP(a) into a CAST.
 */
interface Rewriter {
	/** Whether this rewriter rewrites the given expression. */
	boolean supports(Expression2 source);

	/** The rewritten expression; the expression itself when it is not one this rewriter handles. */
	Expression2 plan(Expression2 source) throws Exception;
}
