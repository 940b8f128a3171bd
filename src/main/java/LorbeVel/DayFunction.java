package LorbeVel;

public class DayFunction extends FunctionBase implements Formatter
{
	private static final EvalFunction2 delegate;

	static
	{
		delegate = new EvalFunction2();
	}

	public DayFunction()
	{
	}

	/**
	 * DAY takes exactly one argument and hands it to the shared evaluator, which is created once
	 * and used by all instances.
	 */
	@Override
	public String evaluate(String[] params) throws ODataException
	{
		if (params.length != 1)
			throw FunctionErrors.error("DAY", "You must set one parameter.", new Object[0]);
		return delegate.formatValue(params[0], new String[0]);
	}
}
