package LorbeVel;

/**
 * A statement whose stub carries the type resolved from the column expression.
 */
class ColumnInfoStatement extends BaseStatement {

	public ColumnInfoStatement(TerminalNode node, //
			QueryNode parent, String function) {
		super(node.getExpression(), parent, function);
	}

	private ColumnInfoStatement(ColumnInfoStatement source) throws Exception {
		super(source);
	}

	@Override
	protected AbstractValueNode createCopy() throws Exception {
		return new ColumnInfoStatement(this);
	}

	@Override
	protected ColumnSpec createStub(String base, int input, //
			int output, QueryContext3 context) throws Exception {
		// The base stub is rebuilt with the resolved data type, precision, scale and length. All
		// other fields are copied from it unchanged.
		ColumnSpec result = super.createStub(base, input, output, context);
		SettingsProvider2 settings = context.getTableInfo();
		DecimalExpression expression = new DecimalExpression(((ColumnExpression) getSource()).getLiteral());
		ColumnType type = settings.getColumnType();
		ResolvedType spec = expression.resolveType(type);
		int dataType = TypeMapper.toSqlType(spec.baseType);
		int precision = spec.precision;
		int scale = spec.scale;
		int length = spec.length;
		ColumnSpec info = new ColumnSpec(result.getId(), result.getCatalog(), //
				result.getSchema(), result.getTable(), result.getTableAlias(), //
				result.getColumn(), result.getRemarks(), dataType, //
				result.getDecimalDigits(), precision, scale, length, result.isUnsigned(), //
				result.isAutoIncrement(), result.isNullable(), result.isSearchable(), //
				result.isCaseSensitive(), result.isFixedScale(), result.isReadOnly(), //
				result.getDefaultValue(), result.getComment(), //
				ResultBuilder.fromProperties(result));
		// The value is resolved from the same type, so it is assigned to match the returned stub.
		assignValue(expression.resolveType(type, null));
		return info;
	}
}
