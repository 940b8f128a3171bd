package LorbeVel;

/**
 * Returns "true" if the value is true; otherwise the first parameter, read as a boolean, decides.
 */
public class BooleanFunction2
	extends AttributeFormatter2
	implements Formatter
{
	@Override
	public String formatValue(String value, String[] parameters)
		throws ODataException
	{
		if (parameters.length < 1)
		{
			throw new ODataException(StringUtils.functionName(this), "You must provide at least one parameter.");
		}
		
		try 
		{
			if (StringUtils.toBoolean(value, false) == true)
				return "true";
		}
		catch(Exception e)
		{
		}	
		
		// A failed conversion of the parameter falls through to "false".
		try
		{
			if (StringUtils.toBoolean(parameters[0], false) == false)
				return "false";
			
			return "true";
		}
		catch(Exception e)
		{
		}
		
		return "false";
	}
}
