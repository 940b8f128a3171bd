package LorbeVel;

/**
 * Number of radians in one half-revolution.
 */
public class PiFunction extends AbstractFunction
{
	/**
	 * Creates a Pi function.
	 */
	public PiFunction()
	{
		// PI takes no arguments, so both argument bounds are 0.
		super("PI", 8, 0, 0);
	}

	/**
	 * Returns Pi
	 */
	@Override
	public Object evaluate(AbstractContext ctx, Object[] args)
		throws Exception
	{
		// Rejects calls that pass any argument before returning the constant.
		checkArgs(args);
		return Math.PI;
	}
}
