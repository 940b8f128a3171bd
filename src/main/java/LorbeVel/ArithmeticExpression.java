package LorbeVel;

/**
 * Binary operator node whose symbol comes from the operator, and whose value is only computed when
 * both operands are constant.
 */
public final class ArithmeticExpression extends Expression2
{
    private final Operator operator;
    private final Expression2 left;
    private final Expression2 right;

    public ArithmeticExpression(Operator operator, Expression2 left, Expression2 right)
    {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Operator getOperator()
    {
        return operator;
    }

    public String getSymbol()
    {
        if (Operator.PLUS == operator)
            return "+";
        if (Operator.MINUS == operator)
            return "-";
        if (Operator.MULTIPLY == operator)
            return "*";
        if (Operator.DIVIDE == operator)
            return "/";
        if (Operator.MODULUS == operator)
            return "%";
        if (Operator.CONCAT == operator)
            return "||";
        if (Operator.BitwiseAND == operator)
            return "&";
        // Operators not listed here have no symbol and yield null.
        return null;
    }

    @Override
    public boolean isConstant()
    {
        // A missing operand makes the node non-constant, so evaluate never dereferences a null
        // side.
        if ((left == null) || (right == null))
            return false;

        return left.isConstant() && right.isConstant();
    }

    public static SqlValue compute(Operator operator, SqlValue value1, SqlValue value2) {
    	
    	String text1, text2;
    	double d1, d2, result;

    	// A null on either side gives SQL NULL before any string or numeric work.
    	if ((value1 == null) || (ValueType.NULL == value1.getValueType()))
    		return SqlValue.nullValue();

    	if ((value2 == null) || (ValueType.NULL == value2.getValueType()))
    		return SqlValue.nullValue();

    	text1 = value1.getString((String)null);
    	text2 = value2.getString((String)null);

    	// CONCAT always joins the string forms, even for numbers, so 1 || 2 gives "12".
    	if (Operator.CONCAT == operator)
    		return new SqlValue(ValueType.STRING, text1 + text2);

    	if (Operator.PLUS == operator) {

    		// PLUS is string concatenation only when both sides are strings; a string plus a
    		// number falls through to numeric addition.
    		if (value1.getValueType() == ValueType.STRING &&
    			value2.getValueType() == ValueType.STRING)
    			return new SqlValue(ValueType.STRING, text1 + text2);
    	}

    	// Text that cannot be parsed counts as 0, so "abc" + 5 yields 5.0.
    	d1 = 0;
    	try
    	{
    		d1 = StringUtils.parseDoubleOrDefault(text1, 0.0);
    	}
    	catch(Exception e)
    	{
    	}

    	d2 = 0;
    	try
    	{
    		d2 = StringUtils.parseDoubleOrDefault(text2, 0.0);
    	}
    	catch(Exception e)
    	{
    	}

    	if (Operator.PLUS == operator) {

    		result = d1 + d2;
    	}
    	else if (Operator.MINUS == operator) {

    		result = d1 - d2;
    	}
    	else if (Operator.MODULUS == operator) {

    		result = d1 % d2;
    	}
    	else if (Operator.MULTIPLY == operator) {

    		result = d1 * d2;
    	}
    	else if (Operator.DIVIDE == operator) {

    		// Only division checks for zero; modulus by zero follows double rules and yields NaN.
    		if (d2 == 0)
    			throw new RuntimeException(Messages2.message("Divide by zero."));

    		result = d1 / d2;
    	}
    	else if (Operator.BitwiseAND == operator) {

    		result = (double)(((long)d1) & ((long)d2));
    	}
    	else {
    		result = 0D;
    	}

    	// The result is always a double, so 2 * 3 gives 6.0.
    	return new SqlValue(8, Double.valueOf(result), null);
    }

    @Override
    public SqlValue evaluate()
    {
        // A non-constant expression evaluates to SQL NULL here.
        if (isConstant())
            return compute(operator, left.evaluate(), right.evaluate());

        return SqlValue.nullValue();
    }

    @Override
    protected void validate(Expression2 parent)
    {
    }

    public Expression2 getLeft()
    {
        return left;
    }

    public Expression2 getRight()
    {
        return right;
    }

    @Override
    public Object clone()
    {
        return new ArithmeticExpression(operator, this.left, this.right);
    }
}
