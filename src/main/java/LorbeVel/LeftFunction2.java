package LorbeVel;

public class LeftFunction2
	extends FunctionBase
	implements Formatter
{
	@Override
	public String evaluate(String[] parameters)
		throws ODataException
	{
		// The count must parse as a non-negative int; a non-numeric value is reported as not
		// positive.
		if (parameters.length != 2)
		{
			throw FunctionErrors.create("left", "Two parameters are required.");
		}

		if (parameters[0] == null)
			return null;
		String value = parameters[0];
		int endIndex = -1;
		try
		{
			endIndex = Integer.parseInt(parameters[1]);
		}
		catch (Exception e)
		{
		}
		if (endIndex < 0)
			throw FunctionErrors.create("left", "The count value requires a positive number.");

		// A count above the length returns the whole string, for example "abc" with 5 gives "abc".
		return value.substring(0, Math.min(value.length(), endIndex));
	}
}
