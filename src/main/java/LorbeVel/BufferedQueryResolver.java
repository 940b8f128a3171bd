package LorbeVel;

import java.util.ArrayList;

/**
 * Resolves a set operation (SetOperationQuery) for ExecResultSet: the statement level has one FROM
 * item, the set operation itself as a derived table, which the plan opens with the connection's
 * executor for it (ExecModel.newQuery: UnionExecutor and its kinds). Its sides are not resolved
 * here: each is run as a statement of its own when that executor opens it.
 */
class BufferedQueryResolver extends QueryResolver2 {

	BufferedQueryResolver(QueryContext3 payload, ServiceContext2 context, AbstractDatabaseCatalog statement,
			ParentNode<QueryContext3> parent) {
		super(payload, context, statement, parent);
	}

	@Override
	protected ArrayList<Expression> collectResults(ExprWalker result, AbstractDatabaseCatalog statement) throws Exception {
		ArrayList<Expression> from = new ArrayList<Expression>();
		from.add(resolveRoot(statement));
		return from;
	}

	@Override
	protected Expression resolveSourceFrom(AbstractDatabaseCatalog statement, Expression item) {
		return Expression.subQueryBuilder((AbstractLoadStatement) statement).build();
	}
}
