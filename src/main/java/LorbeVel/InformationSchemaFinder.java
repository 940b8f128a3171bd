package LorbeVel;

/**
 * Gathers the parts of a query over INFORMATION_SCHEMA: the catalog node, its subquery, and
 * constant TABLE_NAME and TABLE_SCHEMA filters. Visits only record state, and a later match
 * overwrites an earlier one.
 */
final class InformationSchemaFinder
  implements NodeVisitor2
{
	private LiteralValue schemaFilter;
	private LiteralValue tableFilter;
	private Expression infoSchemaCatalog;
	private AbstractLoadStatement infoSchemaTable;

	@Override
	public void visit(Expression catalog) throws ConnectorException
	{
		if (!StringUtils.equalsIgnoreCase("INFORMATION_SCHEMA", catalog.getSuffix()))
		{
			return;
		}
		if (!catalog.hasPredicate())
		{
			return;
		}
		Expression table = catalog.getPredicate().getTarget();
		if (!table.hasSubQuery())
		{
			return;
		}
		AbstractLoadStatement query = table.getSubQuery();
		Expression name = query.getTable();

		if (!StringUtils.equalsIgnoreCase("INFORMATION_SCHEMA", name.getSuffix()))
		{
			return;
		}

		// The catalog is recorded only when the inner table name is simple.
		if (name.isSimple())
		{
			infoSchemaCatalog = catalog;
			infoSchemaTable = query;
		}
	}

	@Override
	public void visit(AbstractDatabaseCatalog catalogName) throws ConnectorException
	{
	}

	@Override
	public void visit(Column column) throws ConnectorException
	{
	}

	@Override
	public void visit(Condition predicate) throws ConnectorException
	{
		if (!(predicate instanceof ComparisonPredicate))
		{
			return;
		}
		ComparisonPredicate condition = (ComparisonPredicate)predicate;
		LiteralValue constant = condition.getRight() instanceof ColumnExpression ? ((ColumnExpression) condition.getRight()).getLiteral() : null;

		// Only comparisons against constants are captured; a comparison against a column or
		// expression leaves the filter unset.
		if (StringUtils.equalsIgnoreCase("TABLE_NAME", condition.getColumnName()) && constant != null)
		{
			tableFilter = constant;
			return;
		}

		if (StringUtils.equalsIgnoreCase("TABLE_SCHEMA", condition.getColumnName()) && constant != null)
		{
			schemaFilter = constant;
			return;
		}
	}

	@Override
	public void visit(VisitableEntry expr) throws ConnectorException
	{
	}

	/**
	 * True only when both the catalog query and both filters have been found.
	 */
	public boolean isComplete()
	{
		if (infoSchemaCatalog == null || infoSchemaTable == null)
			return false;
		if (tableFilter == null || schemaFilter == null)
			return false;
		return true;
	}

	public LiteralValue getTableFilter()
	{
		return tableFilter;
	}

	public LiteralValue getSchemaFilter()
	{
		return schemaFilter;
	}

	public Expression getInfoSchemaCatalog()
	{
		return infoSchemaCatalog;
	}
}
