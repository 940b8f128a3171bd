package LorbeVel;

/**
 * Valid operators include concatenate (||), addition (+), subtraction (-),
 * multiplication (*), division (/), modulus (%), and bitwise AND (&).
 */
public class OperatorFunction extends AbstractFunction {
	private boolean singleValued;
	
	public OperatorFunction() {
		this(false);
	}
	
	public OperatorFunction(boolean singleValued) {
		// Accepts one to three arguments: either a single expression or an operator with two
		// operands.
		super("EXPR", -99, 1, 3); 
		this.singleValued = singleValued;
	}

	/**
	 * A single-valued instance reports itself as aggregate.
	 */
	@Override
	public boolean isAggregate() {
		return singleValued;
	}
	
	/**
	 * Matching is exact and case-sensitive; any other text, including an empty string, raises a
	 * syntax error.
	 */
	public static Operator parseOperator(String op) throws Exception {
		if (op.equals("||"))
			return Operator.CONCAT;
		else if (op.equals("+"))
			return Operator.PLUS;
		else if (op.equals("-"))
			return Operator.MINUS;
		else if (op.equals("*"))
			return Operator.MULTIPLY;
		else if (op.equals("/"))
			return Operator.DIVIDE;
		else if (op.equals("%"))
			return Operator.MODULUS;
		else if (op.equals("&"))
			return Operator.BitwiseAND;
		throw ErrorMessages4.createError("Function", ErrorMessages4.format("Invalid expression syntax {0}.", new Object[]{op}), new Object[0]);
	}
	
	@Override
	public Object evaluate(AbstractContext context, Object[] argumentValues) throws Exception {
		checkArgs(argumentValues);
		Object o = null;
		
		if (argumentValues.length == 3) {
			// A null operator argument becomes an empty string and so fails parsing with a syntax
			// error.
			String tmp = "";
			if (argumentValues[0] != null)
				tmp = argumentValues[0]+"";
			
			Operator op = parseOperator(tmp);
			SqlValue left, right, t;
			
			if (isNullValue(argumentValues[1]))
				left = new Value(ValueType.NULL, null);
			else
				left = ExpressionUtils.toValue(argumentValues[1]);
			
			if (isNullValue(argumentValues[2]))
				right = new Value(ValueType.NULL, null);
			else
				right = ExpressionUtils.toValue(argumentValues[2]);
			t = ArithmeticExpression.compute(op, left, right);
			// A NULL result is returned as Java null rather than a Value.
			if (t.getValueType() == ValueType.NULL)
				o = null;
			else
				o = t.getValue();
		}
		else { 
			if (argumentValues[0] instanceof String) {
				String v = (String)argumentValues[0];
				// Null or empty input is returned unchanged without parsing.
				if (StringUtils.isNullOrEmpty(v))
					o = v;
				else {
					try {
						o = ExpressionParser.parse(v).evaluate(null);
					} catch (ParseError pe) {
						// Shows the expression with a caret under the error position.
						String arrow = "";
						if (pe.getPosition() > 0) {
							arrow += StringUtils.NEW_LINE + v + StringUtils.NEW_LINE;
							// Position is treated as 1-based: position 4 puts three spaces before
							// the caret. Position 0 or less gives no caret line.
							for (int i = 0; i < pe.getPosition()-1; i++)
								arrow += " ";
							arrow += "^";
						}
						throw ErrorMessages4.createError("Function", ErrorMessages4.format("Invalid expression syntax {0}.", new Object[]{arrow}), new Object[0]);
					}
				}
			} else
				o = argumentValues[0];
		}
		
		ResolvedType type = context.getOwner();
		// When the context has an owning type, the result is converted to its data type and
		// precision.
		if (type != null) {
			o = sharedContext.getObject(o, type.dataType, type.precision, null);
		}

		return o;
	}
	
}
