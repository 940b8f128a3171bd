package LorbeVel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base class for a transformer that pushes nested expressions
 * down to their own subselect.
 */
public abstract class NestedQueryRewriter
	extends QueryTransformer
{
	private final String alias;

	public NestedQueryRewriter( QueryPushdown optimizer )
	{
		this(optimizer, null);
	}

	public NestedQueryRewriter( QueryPushdown optimizer, String alias )
	{
		super(optimizer);
		this.alias = alias;
	}

	/**
	 * Returns null when nothing can be pushed down; otherwise a two-level select whose inner level
	 * computes the extracted columns.
	 */
	@Override
	protected AbstractLoadStatement transform(QueryPushdown optimizer, TransformContext settings)
		throws Exception
	{
		List selectList = optimizer.getClauses(ClauseType.SelectListItem);
		if( optimizer.canPushSelect() )
		{
			return null;
		}
		// Past grouping, work only proceeds when a select list exists to limit which fields are
		// handled.
		if( optimizer.getClauseLevel().compareTo(ClauseType.Grouping) > 0 && selectList == null )
		{
			// Past the grouping level only a select list can be processed
			return null;
		}
		AbstractDatabaseCatalog query = optimizer.getQuery();
		if( query instanceof SetOperationQuery ) return null;

		// Index the result fields by their names
		ColumnList fields = query.createItems();	
		Database qualifier = Database.createDefault();
		// Case-insensitive lookup, so "Name" and "NAME" resolve to the same result field.
		Map namesMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		for( Iterator it = fields.iterator(); it.hasNext(); )
		{
			Column field = (Column)it.next();
			namesMap.put(qualifier.columnName(field), field);
		}

		ColumnList otherFields = new ColumnList();
		Map otherFieldsMap = new HashMap();
		ColumnList newFields = new ColumnList();
		ColumnList nestedFields = new ColumnList();
		// A fixed alias is used when given, otherwise a generated unique name.
		String tName = alias != null ? alias : uniqueName("NESTED_QUERY_mq1234567890");
		for( Iterator it = fields.iterator(); it.hasNext(); )
		{
			Column expr = (Column)it.next();
			Column copy = (Column)expr.clone();
			// Only function expressions with arguments, in the select list when one exists, and
			// accepted by the subclass are split out.
			if( expr instanceof FunctionExpression && !((FunctionExpression)expr).getArguments().isEmpty() &&
				(selectList == null || selectList.contains(expr)) && isNestable(optimizer, (FunctionExpression)expr) )
			{
				// Extract the nested expression to a subselect
				ColumnList foundColumns = collectNested(optimizer, query.getSchema(), (FunctionExpression ) expr);
				if( foundColumns != null && !foundColumns.isEmpty() )
				{
					for( Iterator it2 = foundColumns.iterator(); it2.hasNext(); )
					{
						Column nested = (Column)it2.next();
						String name = qualifier.columnName(nested);
						String qName = qualifier.tableName(query.getSchema()) + "." + name;
						String location;
						// A nested column is matched by plain name first, then by table-qualified
						// name such as "T.COL".
						if( namesMap.containsKey(name) )
						{
							location = name;
						}
						else if( namesMap.containsKey(qName) )
						{
							location = qName;
						}
						else
						{
							location = null;
						}
						String fieldName;
						if( location != null )
						{
							fieldName = ((Column)namesMap.get(location)).getAlias();
						}
						else
						{
							// Unmatched columns are added once per name, so repeated uses share
							// one generated alias.
							Column existing = (Column)otherFieldsMap.get(name);
							if( existing == null )
							{
								fieldName = uniqueName("HPC0123456789");
								Column aliased = nested;
								// A wrapper with the new alias is built only when the column does
								// not already carry it.
								if( !fieldName.equals(nested.getAlias()) )
								{
									aliased = new RecordBuilder().setExpression(nested).setAlias(fieldName).build();
								}
								otherFields.add(aliased);
								otherFieldsMap.put(name, aliased);
								newFields.add(aliased);
							}
							else
							{
								fieldName = existing.getAlias();
							}
						}
						// Every nested column reference in the copy is redirected to the new alias
						// and field name.
						copy = new TableAliasRewriter(nested, tName, fieldName).rewrite(copy);
					}
					nestedFields.add(copy);
				}
				else
				{
					newFields.add(copy);
				}
			}
			else
			{
				newFields.add(copy);
			}
		}
		// With nothing extracted the query is left unchanged.
		if( nestedFields.isEmpty() )
		{
			return null;
		}

		SelectNode subSelect = (SelectNode ) query.clone();
		subSelect = applyRewrite(optimizer, subSelect);
		SelectNode nestedSelect = new WrappedSelect(subSelect, true, WrappedSelect.Scope.Full);
		nestedSelect.setSelectList(newFields);

		SelectNode mainSelect = wrapSelect(nestedSelect, tName, null, nestedFields);
		WrappedSelect clause = new WrappedSelect(mainSelect, false, WrappedSelect.Scope.None);
		// Extra columns are appended to the outer select so they stay visible.
		clause.getSelectList().addAll(otherFields);
		return clause;
	}

	protected abstract ColumnList<Column> collectNested( QueryPushdown optimizer, Expression tbd, FunctionExpression expr )
		throws Exception;

	protected abstract boolean isNestable( QueryPushdown optimizer, FunctionExpression expr )
		throws Exception;

	private SelectNode applyRewrite( QueryPushdown optimizer, SelectNode subSelect )
	{
		ValueNormalizer ce = ValueNormalizer.create(getNestedNames());
		return (SelectNode)new NodeRewriter().rewrite(ce, subSelect, optimizer.getSettings());
	}

	protected abstract String[] getNestedNames( );


	/**
	 * Replaces one specific column instance, matched by identity, with a reference through the
	 * given alias.
	 */
	class TableAliasRewriter
			extends SqlTreeTransformer
	{
		private final Column original;
		private final String schemaName;
		private final String newName;

		public TableAliasRewriter( Column expression, String schemaName, String newName )
		{
			this.original = expression;
			this.schemaName = schemaName;
			this.newName = newName;
		}

		public Column rewrite( Column roll )
			throws Exception
		{
			return rewriteExpression(roll);
		}

		@Override
		protected Expression2 rewriteValue( Expression2 value )
			throws Exception
		{
			// Column and wrapped values are kept as they are instead of being descended into.
			if( value instanceof ColumnExpression || value instanceof WrappedValue )
			{
				return value;
			}
			return super.rewriteValue(value);
		}

		@Override
		protected Column rewriteExpression( Column expression )
			throws Exception
		{
			if( expression instanceof ConstantExpression )
			{
				return expression;
			}
			// Identity comparison: an equal but distinct column is not replaced.
			if( expression == original )
			{
				return new ColumnRef(Expression.builder(schemaName).build(), newName);
			}
			return super.rewriteExpression(expression);
		}
	}
}
