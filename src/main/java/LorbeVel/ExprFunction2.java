package LorbeVel;

import java.util.List;

public final class ExprFunction2 extends FunctionNode {
    private ResolvedType cachedResult;

    public ExprFunction2(AliasExpression alias, List<ValueExpression> arguments) {
        super(alias, "EXPR", arguments);
    }

    @Override
    public ResolvedType resolveType(ColumnType columnType) throws Exception {
        // The resolved type is computed once and reused on later calls, so a later ColumnType
        // passed in does not change the result.
        if(this.cachedResult == null) {
            SchemaAccess conn = columnType.getConnection();
            // -99 stays the type when neither a matching column nor a known argument pattern gives
            // one.
            int dataType = -99;
            Integer size0 = null;
            Integer precision0 = null;
            Integer scale0 = null;
            Column column = columnType.findColumn(this.expression);
            if(column != null) {
                dataType = column.getDataType();
                size0 = column.getSize();
                precision0 = column.getPrecision();
                scale0 = column.getScale();
            } else {
                int argCount = this.getArgumentCount();
                // With three arguments, the first evaluates to an operator symbol and the other
                // two are the operands.
                if(argCount == 3) {
                    Operator leftTypeOp = OperatorFunction.parseOperator((String)this.getArgument(0).evaluate(columnType, null));
                    // Concatenation always yields type 12 without looking at the operand types.
                    if(leftTypeOp == Operator.CONCAT) {
                        dataType = 12;
                    } else {
                        ResolvedType leftType = this.getArgument(1).resolveType(columnType);
                        ResolvedType rightType = this.getArgument(2).resolveType(columnType);
                        dataType = TypePromotion.promote(leftType.dataType, rightType.dataType);
                        if(SqlTypes.isNumeric(dataType) || SqlTypes.isDecimal(dataType)) {
                            boolean leftHasPS = SqlTypes.isNumeric(leftType.dataType) || SqlTypes.isDecimal(leftType.dataType);
                            boolean rightHasPS = SqlTypes.isNumeric(rightType.dataType) || SqlTypes.isDecimal(rightType.dataType);
                            // When both operands carry precision and scale, the larger of each is
                            // kept, e.g. (10,2) and (8,4) give (10,4).
                            if(leftHasPS && rightHasPS) {
                                precision0 = leftType.precision > rightType.precision?leftType.precision:rightType.precision;
                                scale0 = leftType.scale > rightType.scale?leftType.scale:rightType.scale;
                            } else if(leftHasPS) {
                                precision0 = leftType.precision;
                                scale0 = leftType.scale;
                            } else {
                                precision0 = rightType.precision;
                                scale0 = rightType.scale;
                            }

                            // Only a Connection2 supplies minimums; the result is raised to at
                            // least those values.
                            if(conn instanceof Connection2) {
                                TypeMapper3 typeMapper = ((Connection2)conn).getTypeMapper();
                                int minPrecision = typeMapper.getMinPrecision(dataType);
                                int minScale = typeMapper.getMinScale(dataType);
                                precision0 = precision0.intValue() > minPrecision?precision0.intValue():minPrecision;
                                scale0 = scale0.intValue() > minScale?scale0.intValue():minScale;
                            }
                        }
                    }
                } else if(argCount == 1) {
                    dataType = this.getArgument(0).resolveType(columnType).dataType;
                }
            }

            if(conn instanceof Connection2) {
                this.cachedResult = ((Connection2)conn).getTypeMapper().createRange(dataType, size0 == null ? -1 : size0, precision0 == null ? -1 : precision0, scale0 == null ? -1 : scale0);
            } else {
                int[] defaults = SqlTypes.getDefaults(columnType.getConnection(), dataType, size0 == null ? null : size0.toString(),
                        precision0 == null ? null : precision0.toString(), scale0 == null ? null : scale0.toString(), false);
                this.cachedResult = new ResolvedType(dataType, defaults[0], defaults[1], defaults[2]);
            }
        }

        return this.cachedResult;
    }

    @Override
    public Object evaluate(ColumnType columnType, ResultSet2 resultSet) throws Exception {
        // The raw result is converted to the resolved type and scale, so the value matches what
        // resolveType reports. A scale of 0 is the default of a decimal that declares none (as a
        // literal's), so the value keeps its fraction then, as the column's own values do.
        Object value = super.evaluate(columnType, resultSet);
        ResolvedType resolvedType = this.resolveType(columnType);
        ValueConverter helper = columnType.getConverter();
        return helper.convert(value, resolvedType.dataType, resolvedType.scale > 0 ? resolvedType.scale : -1, null);
    }
}
