package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of the query a {@link QueryResolver} works on: the columns its select list defines,
 * and the table column an expression of the query names. Resolvers hand it to their visitors and
 * criteria listeners.
 */
public class ColumnFactory
{
	private final QueryResolver resolver;

	public ColumnFactory(QueryResolver resolver)
	{
		this.resolver = resolver;
	}

	/**
	 * The columns the select list defines, in order: a star gives every column of its tables, any
	 * other item one column, labelled with the item's label.
	 */
	public List<ColumnSpec> getColumns() throws Exception
	{
		final List<ColumnSpec> columns = new ArrayList<ColumnSpec>();
		ResultVisitor collector = new ResultVisitor()
		{
			@Override
			public void visitColumn(ColumnFactory context, TableName table, Expression2 expr, ColumnSpec spec)
			{
				if(spec == null)
					return;
				if(expr instanceof StarExpression || expr instanceof WildcardMatcher2)
					columns.add(spec);
				else
					columns.add(ColumnSpec.copyWithValues(columns.size(), spec.getTable(), spec.getTableAlias(),
							spec.getColumn(), expr.getLabel(), spec));
			}

			@Override
			public void visitError(ColumnFactory context, TableName table, Expression2 expr, ODataException ex,
					boolean[] cancel)
			{
			}
		};
		ColumnList<Column> items = resolver.getQuery().createItems();
		if(items != null)
			for(Column item : items)
				resolver.visitColumn(item, collector);
		return columns;
	}

	/**
	 * The table column the expression names, carrying the column's metadata; null when the query
	 * has no such column.
	 */
	public Column resolve(Expression2 expr) throws Exception
	{
		ColumnSpec spec = resolver.findColumn(expr);
		if(spec == null)
			return null;
		Column column = new Column(spec.getColumn(), spec.getColumn(), false);
		column.setInfo(new ColumnInfo(spec));
		return column;
	}
}
