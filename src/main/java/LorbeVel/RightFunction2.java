package LorbeVel;

public class RightFunction2
	extends FunctionBase
	implements Formatter
{
	@Override
	public String evaluate(String[] parameters)
		throws ODataException
	{
		if (parameters.length != 2)
		{
			throw FunctionErrors.create("right", "You must set two parameters.");
		}

		if (parameters[0] == null)
			return null;
		String value = parameters[0];
		int count = -1;
		try
		{
			count = Integer.parseInt(parameters[1]);
		}
		catch (Exception e)
		{
		}
		if (count < 0)
			throw FunctionErrors.create("right", "You must provide a positive number for the characters to count.");

		// Clamped at 0, so a count above the length returns the whole string; for example "abcd"
		// with 2 gives "cd".
		int i = Math.max(0, value.length() - count);
		return value.substring(i, value.length());
	}
}
