package LorbeVel;

import java.sql.Types;

public class MaskFunction extends FunctionBase 
{
	public MaskFunction()
	{
		// MASK takes two to four arguments: text, mask character, then optional counts kept
		// unmasked at the start and end.
		super("MASK",Types.VARCHAR,2,4);
	}

	@Override
	public Object evaluate(AbstractContext parser,Object[] args) throws Exception
	{ 
		checkArgs(args);
		if ((isNullValue(args[0])) || ((isNullValue(args[1]))))
   	        return null;
		
		String text = sharedContext.asString(args[0],null);
		if (StringUtils.isEmpty(text))
			return null;
		String maskCharacter = sharedContext.asString(args[1],null);
		if (StringUtils.isEmpty(maskCharacter))
			return null;
		if (maskCharacter.length() > 1) 
			throw ErrorFactory.createError("Function",ErrorFactory.message("The value for mask_character must be a single character"));
		int start = 0;
		if (args.length > 2)
		{
			start = sharedContext.getInt(args[2],0);
			if (start < 0)
				throw ErrorFactory.createError("Function",ErrorFactory.formatMessage("You must provide a positive number for {0} index.","start"));
		}		
		int end = 0; 
		if (args.length > 3)
		{
			end = sharedContext.getInt(args[3],0);
			if (end < 0)
				throw ErrorFactory.createError("Function",ErrorFactory.formatMessage("You must provide a positive number for {0} index.","end"));
		}
		
		// Number of characters we have to replace with the mask character, LHS and RHS values 
		// remain the same.
		int numToReplace = text.length() - end - start;

		// If the number of characters to be replaced is less than 1 then return the original text
		if(numToReplace < 1)
			return text;
		
		// Start our new string from the beginning of the original string until the 
		// desired starting index
		StringBuilder maskedValue = new StringBuilder(text.substring(0,start));
		
		// Replace the specified number of characters with maskCharacter
		
		for (int i=0; i<numToReplace; i++)
		{
			maskedValue.append(maskCharacter);
		}
	 
		// Copy the ending characters from the original string starting until
         // to the end of the string
		if(end > 0)
			maskedValue.append(text.substring(text.length() - end));
		
		return maskedValue.toString();
	}
}
