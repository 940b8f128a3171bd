package LorbeVel;

/**
 * LEFT(s, n) returns the first n characters of s. If n is larger than the length, it returns the
 * whole string. Either argument being null gives null.
 */
public class LeftFunction extends AbstractFunction {
	public LeftFunction()	{
		super("LEFT", 12, 2, 2);
	}

	@Override
	public Object evaluate(AbstractContext context, Object[] args)
			throws Exception {
		checkArgs(args);

		if (isNullValue(args[0]) || isNullValue(args[1]) ) {
			return null;
		}

		String s = FormatUtil.asString(args[0], null);
		int start = -1;
		int len = FormatUtil.asInt(args[1], 0);

		// 0 is allowed and returns an empty string. Only negative counts are rejected.
		if (len<0) {
			throw ErrorMessages4.createError("Function", 
					ErrorMessages4.format("The count value requires a positive number."), new Object[0]);
		}

		return s.substring(0, Math.min(s.length(),len));
	}
}
