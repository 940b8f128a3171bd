package LorbeVel;

import java.math.BigDecimal;

public class NegateFunction extends AbstractFunction{
	public NegateFunction() {
		super("NEGATE", -99, 1, 1);
	}
	/**
	 * Returns the arithmetic negation of the argument; a null argument gives null.
	 */
	@Override
	public Object evaluate(AbstractContext ctx, Object[] args) throws Exception {
		this.checkArgs(args);
		if (isNullValue(args[0])) {
			return null;
		}
		if(args[0] instanceof Short) {
			// Short operands are promoted to int by Java arithmetic, so an Integer comes back.
			// Negating Integer.MIN_VALUE or Long.MIN_VALUE wraps to the same value.
			return (0-((Short)args[0]));
		}else if(args[0] instanceof Integer) {
			return (0-((Integer)args[0]));
		}else if(args[0] instanceof Long) {
			return (0-((Long)args[0]));
		}else if(args[0] instanceof Double) {
			return (0-((Double)args[0]));
		}else if(args[0] instanceof Float) {
			return (0-((Float)args[0]));
		}else if(args[0] instanceof BigDecimal) {
			BigDecimal number = (BigDecimal)args[0];
			 // Exact subtraction keeps the BigDecimal's scale, so 1.50 gives -1.50.
			 return ((new BigDecimal("0")).subtract(number));
		}else {
			throw ErrorMessages4.createError("Function",
					ErrorMessages4.format("Invalid dataTypes for Function NEGATE."), new Object[] {});
		}
	}

}
