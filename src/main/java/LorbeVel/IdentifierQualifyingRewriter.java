package LorbeVel;

/**
 * Rebuilds table references, dropping prefix and suffix unless the matching flag keeps them, and
 * maps column types through the connection.
 */
public class IdentifierQualifyingRewriter extends SqlTreeTransformer {

	protected Connection3 connection = null;
	private boolean keepPrefix = false;
	private boolean keepSuffix = false;

	public IdentifierQualifyingRewriter(Connection3 conn, boolean keepPrefix, boolean keepSuffix) {
		connection = conn;
		this.keepPrefix = keepPrefix;
		this.keepSuffix = keepSuffix;
	}

	@Override
	protected Column rewriteExpression(Column column) throws Exception {
		if (column instanceof WildcardMatcher2) {
			WildcardMatcher2 c = (WildcardMatcher2) column;
			return new WildcardMatcher2(qualifyQuery(c.getTable()));
		} else if (column instanceof ColumnRef) {
			ColumnRef ref = (ColumnRef) column;
			// Qualified refs keep their alias; unqualified ones are rebuilt without it.
			if(ref.isQualified()) return new ColumnRef(qualifyQuery(ref.getTable()), ref.getColumn(), ref.getAlias(), ref.getExpression());
			return new ColumnRef(qualifyQuery(ref.getTable()), ref.getColumn(), ref.getExpression());
		} else {
			return super.rewriteExpression(column);
		}
	}

	@Override
	protected Expression rewriteFromClause(Expression from) throws Exception {
		// The FROM expression is rewritten before the base class walks it.
		from = qualifyQuery(from);
		return super.rewriteFromClause(from);
	}

	@Override
	protected ColumnDefinition rewriteHeader(ColumnDefinition col) throws Exception {
		if(!StringUtils.isEmpty(col.sqlType)){
			int typeCode = AbstractRealDbDataAccess.getTypeCodeByName(col.sqlType);
			boolean unsigned = AbstractRealDbDataAccess.isUnsignedType(typeCode);
			String[] parts;
			// Date/time types pass the label as scale with no precision, and the default value is
			// cleared.
			if(AbstractRealDbDataAccess.isDateTimeType(typeCode)){
				parts = resolveNames(col.sqlType, col.label, null, col.label, unsigned);
				col.sqlType = parts[0];
				col.label = parts[2];
				col.defaultValue = "";
			}else{
				parts = resolveNames(col.sqlType, col.label, col.label, col.defaultValue, unsigned);
				col.sqlType = parts[0];
				col.label = parts[1];
				col.defaultValue = parts[2];
			}
		}
		return super.rewriteHeader(col);
	}

	protected String[] resolveNames(String type, String sizeParam, String precisionParam, String scaleParam, boolean unsigned) throws Exception{
		// Unparseable or missing numbers become -1.
		int iSize = StringUtils.parseIntOrDefault(sizeParam, -1);
		int iPrecision = StringUtils.parseIntOrDefault(precisionParam, -1);
		int iScale = StringUtils.parseIntOrDefault(scaleParam, -1);
		return AbstractRealDbDataAccess.getTypeArguments(((AbstractRealDbDataAccess) connection).getTypeParams(type, iSize, iPrecision, iScale, unsigned), iSize, iPrecision, iScale);
	}

	private Expression qualifyQuery(Expression expr) {
		if (expr == null) {
			return expr;
		} else {
			String prefix = expr.getPrefix();
			String suffix = expr.getSuffix();
			if(!keepPrefix) prefix = null;
			if(!keepSuffix) suffix = null;
			// Returns the same object when nothing would change, avoiding a rebuild.
			if(StringUtils.equalsIgnoreCase(prefix, expr.getPrefix()) &&
					StringUtils.equalsIgnoreCase(suffix, expr.getSuffix())) return expr;
			// Every other attribute is copied so only prefix and suffix differ.
			return Expression.builder(prefix, suffix, expr.getName())
					.setAlias(expr.getAlias())
					.setPredicate(expr.getPredicate())
					.setParent(expr.getParent())
					.setSubQuery(expr.getSubQuery())
					.setNamespace(expr.getNamespace())
					.setLocation(expr.getLocation())
					.setStep(expr.getStep())
					.build();
		}
	}
}
