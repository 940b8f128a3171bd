package LorbeVel;

public class PowerFunction extends AbstractFunction
{
	public PowerFunction ()
	{
		super("POWER", -99, 2, 2);
	}

	@Override
	public Object evaluate (AbstractContext context, Object[] args) throws Exception
	{
		// A null in either argument gives null, not a number.
		checkArgs(args);
		if (isNullValue(args[0]) || isNullValue(args[1]))
			return null;
		// The fallback of 0.0 applies only to values that cannot be converted, because nulls have
		// already been handled.
		return Math.pow(ArgUtil.toDouble(args[0], 0.0), ArgUtil.toDouble(args[1], 0.0));
	}
}

// EOF
