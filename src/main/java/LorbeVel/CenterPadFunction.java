package LorbeVel;

public class CenterPadFunction extends AttributeFormatter2 implements Formatter
{

	public CenterPadFunction()
	{
	}

	/**
	 * params[0] is the target width and params[1] the pad character, which is a space by default.
	 * An empty params[1] throws StringIndexOutOfBoundsException.
	 */
	@Override
	public String formatValue(String value, String[] params) throws ODataException
	{
		if (params.length < 1)
			throw new ODataException(StringUtils.nameOf(this), "You must set one parameter.");
		char c = ' ';
		if (params.length > 1)
			c = params[1].charAt(0);
		long width = StringUtils.toInt(params[0], 0);
		if (value.length() < width)
		{
			String pad = "";
			long missing = width - value.length();
			for (int j = 0; j < missing / 2L; j++)
				pad = pad + c;
			// With an odd shortfall the extra pad character goes on the left. Width 6 for "ab"
			// gives a shortfall of 4, so "ab" becomes "  ab  ". Width 5 for "ab" gives a shortfall
			// of 3, so "ab" becomes "  ab ".
			String extra = missing - missing / 2L == missing / 2L ? "" : "" + c;
			value = pad + extra + value + pad;
		}
		return value;
	}

}
