package LorbeVel;

import java.math.BigDecimal;

public class HexFunction extends FunctionBase
{
	public HexFunction()
	{
		super("HEX", 12, 1, 1);
	}

	@Override
	public Object evaluate(AbstractContext ctx, Object[] args) throws Exception
	{
		if (!this.checkArgsAndNulls(args, true))
		{
			return null;
		}

		Object arg = args[0];
		String result;

		if (arg instanceof Short || arg instanceof Long || arg instanceof Integer
				|| arg instanceof Double || arg instanceof BigDecimal || arg instanceof Byte)
		{
			// Doubles and decimals are converted to long first, so fractions are dropped;
			// negatives give the two's-complement form, e.g. -1 gives FFFFFFFFFFFFFFFF.
			result = Long.toHexString(sharedContext.getLong(arg, 0L));
		}
		else if (arg instanceof String)
		{
			String sArg =  sharedContext.asString(arg, (String)null);
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < sArg.length(); i++) {
				// Each char is written with no padding, e.g. "A\n" gives "41A", so results may be
				// ambiguous across chars.
				builder.append(Integer.toHexString(sArg.charAt(i)));
			}

			result = builder.toString();
		}
		else
		{
			throw ErrorFactory3.createError("Function", ErrorFactory3.format("The parameter is not a valid value."), new Object[0]);
		}

		return result.toUpperCase();
	}
}
