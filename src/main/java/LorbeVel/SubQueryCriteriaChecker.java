package LorbeVel;

import java.util.List;

/**
 * Join Visitor for criteria that contain sub-queries.
 */
final class SubQueryCriteriaChecker extends AbstractJoinVisitor {

	/**
	 * Construct an instance of this Visitor.
	 *
	 * @param context The context information for the query.
	 * @param errors The list of errors messages.
	 */
	public SubQueryCriteriaChecker(DataSource context, List<Exception> errors) {

		// Visits only criteria that contain sub-queries.
		super(NodeType.CriteriaWithSubQuery, context, errors);
	}

    @Override
    public void rewriteJoin(AbstractDatabaseCatalog plan, ProviderContext data) {
		(new CriteriaRewriter(NodeType.CriteriaWithSubQuery, null, errors)).rewrite((AbstractLoadStatement)plan, context, data);
	}

    @Override
    protected boolean isJoinCandidate(AbstractDatabaseCatalog join) {
		return isValidJoin(join);
	}
}
