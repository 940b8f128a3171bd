package LorbeVel;

/**
 * Maps a boolean input to one of two strings, defaulting to "true" and "false".
 */
public class IfFunction3
	extends AttributeFormatter
	implements Formatter
{
	@Override
	public String formatValue(String value, String[] parameters)
		throws ODataException
	{
		String trueVal = "true";
		String falseVal = "false";
		if( parameters.length > 0 ) trueVal = parameters[0];
		if( parameters.length > 1 ) falseVal = parameters[1];
		try
		{
			// Any failure while converting the value yields the false text, never an exception.
			if( StringUtils.toBoolean(value, false) )
				return trueVal;

			return falseVal;
		}
		catch(Throwable e)
		{
		}
		return falseVal;
	}
}
