package LorbeVel;

import java.util.List;

/**
 * Visitor that fills in missing prefixes of table references from the
 * defaults of the data source.
 */
public class ReferenceResolver2 extends ExpressionVisitor
{
	public ReferenceResolver2(ExpressionVisitor parent, List<Exception> errorHandler) {
		super(parent, errorHandler);
	}

	@Override
	public void visit(AbstractDatabaseCatalog statement, DataSource source, ProviderContext parentProviderContext) throws Exception
	{
		if (statement instanceof AbstractLoadStatement) {
			
			if (statement instanceof SetOperationQuery) {
				// visit the left and right sides of the union
				visit(((SetOperationQuery)statement).getLeft(), source, parentProviderContext);
				visit(((SetOperationQuery)statement).getRight(), source, parentProviderContext);
			} else {
				SelectNode select = (SelectNode)statement;

				// Column rewriting runs even when there is no data source; only prefix resolution
				// needs one.
				new ErrorCollectingVisitor2(this, errors, source, parentProviderContext).rewriteColumns(statement);
				if (source == null)
					return;

				Expression fromExpression = select.getSchema();
				if (fromExpression == null)
					return;
				
				// if fromExpression has a namespace then we assume it is fully qualified. so we do not try to resolve it.
				if (fromExpression.hasNamespace())
					return;

				// resolve the first element and potentially following elements if it is a join
				fromExpression = resolveFrom(fromExpression, source);
				
				Expression t;
				// Each join is read from the latest replacement, so the walk follows the rebuilt
				// chain.
				for (Join join=fromExpression.getPredicate(); join!= null; join = t.getPredicate()) {
					// Now, we have to go through each following table
					t = resolveFrom(join.getTable(), source);
					
					if (t != join.getTable()) {
						Join replacementJoin = new Join(join.getJoinType(), t, join.getCondition(), join.getUsing(), join.getHint());
						// replace join
						fromExpression = ColumnFilter.replace(fromExpression, join, replacementJoin);
					}
				}
						
				select.setSchema(fromExpression);

			}	
		}else if (statement instanceof InsertStatement || statement instanceof SubqueryTable ||
				  statement instanceof NestedQuery) {
			// Recursively visit the entity. 
			Expression expression = statement.getSchema();

			if (source != null)
				expression = resolveFrom(expression, source);
			
			statement.setSchema(expression);
			
			AbstractLoadStatement subquery = null;
			if (statement instanceof InsertStatement)
				subquery = ((InsertStatement) statement).getSource();
			else if (statement instanceof SubqueryTable)
				subquery = ((SubqueryTable) statement).getQuery();
			else if (statement instanceof NestedQuery)
				subquery = ((NestedQuery) statement).getQuery();

			if (subquery != null)
				visit(subquery, source, parentProviderContext);
		}
	}

	/**
	 * Resolves a table reference, filling in missing prefixes from the data source. 
	 */
	private Expression resolveFrom(Expression expression, DataSource source) throws Exception {
		// A reference with a parent is resolved by running this visitor on a temporary select
		// whose source is that parent.
		if (expression.hasParent()) {
			// create a dummy select
			SelectNode sel = new SelectNode(null);
			sel.setSchema(expression.getParent());
			sel.setSources(new ColumnList<Column>());

			// apply visitor on sel to resolve references from parent
			visit(sel, source, ProviderContext.of(sel));

			// rebuild the reference if the parent changed
			if (expression.getParent() != sel.getSchema())
				expression = Expression.builder(null,null,expression.getName())
												   .setAlias(expression.getAlias())
												   .setPredicate(expression.getPredicate())
												   .setParent(sel.getSchema())
												   .setSubQuery(null)
												   .setNamespace(null)
												   .build();
		} else {
			// Subquery references have no prefix to fill and pass through unchanged.
			if (!expression.hasSubQuery()) {
				// A table reference without schema
				
				String schemaName = expression.getPrefix();
				String tableName = expression.getSuffix();
				
				// Only missing parts are filled from the source defaults; parts already given are
				// kept.
				if (schemaName == null || tableName == null) {
					if (schemaName == null) {
						schemaName = source.getDefaultPrefix();
					}
					if (tableName == null) {
						tableName = source.getDefaultSuffix();
					}		

					expression = Expression.builder(schemaName,tableName,expression.getName())
							.setAlias(expression.getAlias())
							.setPredicate(expression.getPredicate())
							.build();
				}
			}
		}
		return expression;
	}

}
