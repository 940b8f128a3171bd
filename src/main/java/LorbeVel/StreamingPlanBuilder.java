package LorbeVel;

/**
 * Plans a set operation (SetOperationQuery) for ExecResultSet: the plan is the one row source of
 * the set operation (see BufferedQueryResolver), whose rows are limited by the LIMIT and OFFSET
 * of the set operation.
 */
class StreamingPlanBuilder extends QueryPlanBuilder {

	StreamingPlanBuilder(QueryContext3 chain, ServiceContext2 db, ExprWalker result) {
		super(chain, db, result);
	}

	@Override
	protected int getOffset(ParentNode<QueryContext3> select) {
		return ((AbstractLoadStatement) select.getContext()).getUpperValue();
	}

	@Override
	protected int getLimit(ParentNode<QueryContext3> select) {
		return ((AbstractLoadStatement) select.getContext()).getLowerValue();
	}
}
