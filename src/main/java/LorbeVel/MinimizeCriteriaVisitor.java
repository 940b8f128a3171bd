package LorbeVel;

import java.util.List;

/**
 * Join Visitor that enables Criteria Rewriting.
 */
final class MinimizeCriteriaVisitor extends AbstractJoinVisitor {

    private SchemaAccess options2;
    /**
     * Construct an instance of this Visitor.
     *
     * @param context The context information for the query.
     * @param options2 The options for processing the query.
     * @param errors The list of errors messages.
     */
    public MinimizeCriteriaVisitor(DataSource context, SchemaAccess options2, List<Exception> errors) {

		super(NodeType.MinimizeCriteria, context, errors);

		this.options2 = options2;
    }

    @Override
    public void rewriteJoin(AbstractDatabaseCatalog plan, ProviderContext data) {

		// Valid joins get expression simplification, and outer-join candidates get the outer-join
		// rewrite. A node is never both.
		if (isValidJoin(plan)) {

		    try {
		    	boolean caseSensitive = false;
		    	if (options2!=null) {
		    		// Case-sensitive simplification applies only when QueryEngineMode equals
		    		// "CaseSensitive"; missing options mean it is off.
		    		caseSensitive = StringUtils.textEquals("CaseSensitive", options2.getProperty("QueryEngineMode"));
		    	}
	
				(new ExpressionSimplifier(caseSensitive)).processStatement(new ExprParser(plan));
	
	
		    } catch (Exception ex) {
			
	
				// Simplification failures are collected rather than thrown, so visiting continues.
				errors.add(ex);
		    }
		} else if (isOuterJoinCandidate(plan)) {
			
			(new OuterJoinRewriter(null, errors)).rewrite(plan, context, data);
		}
    }

    @Override
    protected boolean isJoinCandidate(AbstractDatabaseCatalog join) {
    	// Must agree with the two branches of rewriteJoin.
    	return isValidJoin(join) || isOuterJoinCandidate(join);
    }
}
