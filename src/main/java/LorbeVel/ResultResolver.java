package LorbeVel;

import java.sql.Types;
import java.util.Hashtable;
import java.util.List;

/**
 * Resolves result column meta data based on the
 * expression coming from the parser.
 * 
 **/
public class ResultResolver extends ExpressionResolver {

	private AbstractDatabaseCatalog context;
	private TableName defaultCatalog;
	private Hashtable<String, ColumnArrayMetadata> cache;

	private ExpressionPlanner planner;
	private ColumnType evaluator;

	private boolean allowMissing;

	public ResultResolver(ConnectionContext2 connection,
			AbstractDatabaseCatalog context,
			Hashtable<String, ColumnArrayMetadata> cache,
			boolean allowMissing) {

		this.context = context;
		this.cache = cache;
		this.planner = new ExpressionPlanner();
		this.defaultCatalog = context.getSchema();
		this.evaluator = new CatalogColumnType(connection, context, defaultCatalog, cache);
		this.allowMissing = allowMissing;
	}

	/**
	 * Aliases, binary operations, references and casts are typed from the expression itself;
	 * everything else is looked up as a table column in the cache.
	 */
	@Override
	public ColumnSpec resolve(Expression table, Column column) throws Exception {
		return resolve((TableName) table, (Expression2) column);
	}

	public ColumnSpec resolve(TableName cat, Expression2 expr)
	throws Exception{

		if(expr instanceof AliasExpression){

			return resolveAlias((AliasExpression)expr);
		}
		else if(expr instanceof BinaryExpression){

			return resolveBinary((BinaryExpression)expr);
		}
		else if(expr instanceof ReferenceExpression){

			return resolveReference((ReferenceExpression)expr);
		}
		else if(expr instanceof CastExpression){

			return resolveCast((CastExpression)expr);
		}
		else{

			return resolveFromCache(cat, expr);
		}
	}

	private ColumnSpec resolveReference(ReferenceExpression constant) throws Exception{

		// get the typed value
		Value value = constant.getValue();

		// calculate precision 
		int precision = TypeLimits.precisionOf(value.getType());
		// Scale depends on the precision computed just above, so the two must stay in this order.
		int scale = TypeLimits.scaleOf(value.getType(), precision);
		int radix = TypeLimits.radixOf(value.getType());

		// return a column spec
		return new ColumnSpec(
			-1,
			"",
			"",
			null,
			null,
			constant.getName(),
			constant.getLabel(),
			value.getType(),
			0,
			precision,
			scale,
			radix,
			false,
			false, 
			false,
			true, 
			true, false, false, null, null, (List) null);
	}

	private ColumnSpec resolveBinary(BinaryExpression binOp) throws Exception{

		return resolveGeneric(binOp);
	}

	private ColumnSpec resolveCast(CastExpression castExpr) throws Exception{

		return resolveGeneric(castExpr);
	}

	private ColumnSpec resolveAlias(AliasExpression alias) throws Exception{

		return resolveGeneric(alias);
	}

	private ColumnSpec resolveGeneric(Expression2 expr) throws Exception{

		// plan the expression
		ResolvedType type = planner.plan(expr).evaluate(evaluator);

		// return a column spec
		return new ColumnSpec(
			-1,
			"",
			"",
			null,
			null,
			expr.getName(),
			expr.getLabel(),
			TypeMapper.toSqlType(type.baseType),
			0,
			type.precision,
			type.scale,
			type.radix,
			false,
			false, 
			false,
			true, 
			true, false, false, null, null, (List) null);
	}

	/**
	 * The table comes from the expression first, then the given catalog, then the connection
	 * default; null is returned when none resolves.
	 */
	private ColumnSpec resolveFromCache(TableName defaultCatalog2, 
			Expression2 expr) throws Exception{

		TableName cat = null;

		// use the expression's table if present
		if(expr.getTable() != null){

			cat = context.findSchema(expr.getTable().getName());
		}
		else if(defaultCatalog2 != null){

			cat = context.findSchema(defaultCatalog2.getName());

		}
		else{
			cat = defaultCatalog;
		}

		// can't continue unless table is resolved at this point
		if(cat == null){

			return null;
		}

		// check if we have the table key
		String tableKey = cat.getName();
		// Cache keys are looked up in lower case, so the cache must be filled with lower-cased
		// keys.
		String lowerTableKey = tableKey.toLowerCase();
		if(cache.containsKey(lowerTableKey)){

			// get the list
			ColumnArrayMetadata list = cache.get(lowerTableKey);
			String column = expr.getName();

			// check if it contains requested column
			if(list != null && list.hasColumn(column)){
				ColumnSpec cs = list.getColumn(column);

				// With remapping on, the cached spec is rebuilt instead of being returned
				// directly; its ordinal is -1 and one of its flags changes from the cached form.
				if (context!=null && context.isRemapped()) {
					cs = new ColumnSpec(-1,cs.getCatalog(),cs.getSchema(),cs.getTable(),cs.getColumn(),cs.getDataType(),0,cs.getPrecision(),cs.getScale(),cs.getRadix(),false,false,false,true,false,false,false,cs.getComment(),cs.getDefaultValue(),cs.getTypeInfoList());
				}

				// return it
				return cs;
			}
			else if(allowMissing){

				// When missing columns are allowed, an unknown column is reported as VARCHAR with
				// a precision of 2000, not as null.
				return new ColumnSpec(
						-1,
						"",
						"",
						tableKey,
						column,
						Types.VARCHAR,
						0,
						2000,
						0,
						0,
						false,
						false, 
						false,
						true, 
						true, false, false, null, null, null);
			}

		}

		// Returns null when the table is not in the cache, or when the column is missing and
		// allowMissing is not set.
		return null;
	}



}
