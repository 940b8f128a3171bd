package LorbeVel;

public class InsertFunction extends AttributeFormatter2 implements Formatter
{

	/**
	 * Inserts params[1] into text at the index given by params[0].
	 */
	@Override
	public String formatValue(String text, String[] params) throws ConnectorException
	{
		if (params.length < 2)
		{
			throw new ConnectorException(CoreUtil.className(this), "Not enough arguments.");
		}

		// The index is clamped to the range 0 to the text length. For example, "abc" with index 9
		// and "X" gives "abcX", and an unparsable index counts as 0.
		int index = Math.min(Math.max(CoreUtil.toInt(params[0], 0), 0), text.length());
		String extra = params[1];
		
		return text.substring(0, index) + extra + text.substring(index);
	}
}
