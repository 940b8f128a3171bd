package LorbeVel;

public class AnchorTagFunction extends BaseFormatter implements Formatter
{
	@Override
	public String formatValue(String input, String[] args) throws ConnectorException
	{
		// The anchor name comes from the first argument and is inserted into the markup unescaped,
		// as is the input.
		if (args.length < 1)
		{
			throw new ConnectorException(StringUtils.nameOf(this), "You must set one parameter.");
		}

		return ("<a name=\"" + args[0] + "\">" + input + "</a>");
	}
}
