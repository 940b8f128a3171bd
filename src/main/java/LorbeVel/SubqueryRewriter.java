package LorbeVel;

import java.util.List;

/**
 * Rewrites RIGHT joins in select queries into LEFT joins by swapping the joined tables; set
 * operations are handled side by side.
 */
class SubqueryRewriter extends ExpressionVisitor
{

	public SubqueryRewriter(ExpressionVisitor pParent, List<Exception> pExceptionList)
	{
		super(pParent, pExceptionList);
	}

	@Override
	public void visit(AbstractDatabaseCatalog pNode, DataSource pCtx, ProviderContext pOptions)
			throws Exception {
		// Nodes other than load statements are left unchanged.
		if (!(pNode instanceof AbstractLoadStatement))
			return;
		if (pNode instanceof SetOperationQuery) {
			visit(((SetOperationQuery) pNode).getLeft(), pCtx, pOptions);
			visit(((SetOperationQuery) pNode).getRight(), pCtx, pOptions);
		} else {
			SelectNode select = (SelectNode) pNode;
			(new ErrorCollectingVisitor2(this, errors, pCtx, pOptions))
					.rewriteColumns(select);
			TableName table = select.getFromTables();
			// The FROM is only written back when it has a right join to convert.
			if (table != null && containsRightJoin(table))
				select.setFrom(convertRightJoins(rewriteJoinChain(table)));
		}
	}

	/**
	 * Flattens a chain of joins into a left-nested combination, taking each joined table without
	 * its own predicate.
	 */
	private static TableName rewriteJoinChain(TableName pTblName) throws Exception {
		if (pTblName == null || pTblName.getPredicate() == null)
			return pTblName;
		TableName result = null;
		if (pTblName.hasParent())
			result = pTblName.getParent();
		else
		if (pTblName.hasSubQuery())
			result = TableName.subQueryBuilder(pTblName.getSubQuery())
					.setAlias(pTblName.getAlias()).build();
		else
			result = TableName
					.builder(pTblName.getPrefix(), pTblName.getSuffix(),
							pTblName.getName()).setAlias(pTblName.getAlias())
					.build();
		Join join = pTblName.getPredicate();
		do {
			TableName joined = join.getTable();
			TableName plain = TableName
					.builder(joined.getPrefix(), joined.getSuffix(), joined.getName())
					.setAlias(joined.getAlias()).setPredicate(null)
					.setParent((Expression) joined.getParent()).setSubQuery(joined.getSubQuery())
					.setNamespace(joined.getNamespace())
					.setLocation(joined.getLocation()).setStep(joined.getStep())
					.build();
			// A result that already carries a predicate is wrapped first so the next join nests
			// around it.
			if (result.hasPredicate())
				result = TableName.joinBuilder(result).build();
			result = TableName.builderFrom(result).setPredicate(new Join(join.getType(), plain, join.getCondition(), join.getColumns(),
					join.getModifier())).build();
			join = joined.getPredicate();
		} while (join != null);
		return result;
	}

	/**
	 * Searches the parent first, then along the join chain, for any RIGHT join.
	 */
	private static boolean containsRightJoin(TableName pTblName) {
		boolean flag = false;
		if (pTblName == null || !pTblName.hasPredicate() && !pTblName.hasParent())
			return flag;
		if (pTblName.hasParent())
			flag = containsRightJoin(pTblName.getParent());
		if (!flag && pTblName.hasPredicate()) {
			Join join = pTblName.getPredicate();
			if (RowMode.RIGHT == join.getType())
				flag = true;
			else
				flag = containsRightJoin(join.getTable());
		}
		return flag;
	}

	private static TableName convertRightJoins(TableName pTblName) throws Exception {
		if (pTblName == null || !pTblName.hasPredicate() && !pTblName.hasParent())
			return pTblName;
		// A converted parent requires rebuilding this table around it, keeping every other
		// attribute.
		if (pTblName.hasParent()) {
			TableName parent = pTblName.getParent();
			TableName converted = convertRightJoins(parent);
			if (parent != converted)
				pTblName = TableName
						.builder(pTblName.getPrefix(), pTblName.getSuffix(),
								pTblName.getName()).setAlias(pTblName.getAlias())
						.setPredicate(pTblName.getPredicate()).setParent((Expression) converted)
						.setSubQuery(pTblName.getSubQuery())
						.setNamespace(pTblName.getNamespace())
						.setLocation(pTblName.getLocation())
						.setStep(pTblName.getStep()).build();
		}
		if (pTblName.getPredicate() != null) {
			Join join = pTblName.getPredicate();
			// A RIGHT join of A to B becomes B LEFT JOIN A with the same condition, columns and
			// modifier.
			if (RowMode.RIGHT == join.getType()) {
				TableName right = join.getTable();
				if (right.hasParent())
					right = convertRightJoins(right);
				TableName target = right;
				TableName left;
				// The left side is rebuilt from the parent, subquery, namespace or plain name, in
				// that order of preference.
				if (pTblName.hasParent()) {
					left = TableName.joinBuilder(pTblName.getParent()).build();
				} else
				if (pTblName.hasSubQuery()) {
					left = TableName.namedBuilder(pTblName.getName())
							.setSubQuery(pTblName.getSubQuery()).setAlias(pTblName.getAlias())
							.build();
				} else
				if (pTblName.hasNamespace()) {
					SpecPair index = pTblName.getNamespace();
					left = TableName.namedBuilder(index.getSecondName())
							.setNamespace(index).build();
				} else {
					left = TableName
							.builder(pTblName.getPrefix(), pTblName.getSuffix(),
									pTblName.getName()).setAlias(pTblName.getAlias())
							.setPredicate(null).setParent((Expression) pTblName.getParent())
							.setSubQuery(pTblName.getSubQuery())
							.setNamespace(pTblName.getNamespace())
							.setLocation(pTblName.getLocation())
							.setStep(pTblName.getStep()).build();
				}
				Join leftJoin = new Join(RowMode.LEFT, left,
						join.getCondition(), join.getColumns(), join.getModifier());
				pTblName = TableName
						.builder(target.getPrefix(), target.getSuffix(),
								target.getName()).setAlias(target.getAlias())
						.setPredicate(leftJoin).setParent((Expression) target.getParent())
						.setSubQuery(target.getSubQuery())
						.setNamespace(target.getNamespace())
						.setLocation(target.getLocation()).setStep(target.getStep())
						.build();
			}
		}
		return pTblName;
	}
}
