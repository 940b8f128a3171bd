package LorbeVel;

public class CharCodeFunction extends FunctionBase implements Formatter {

    @Override
    public String evaluate(String[] args) throws ODataException
    {
    	String result;
    	
    	// Only the first character is used; a missing, null or empty first argument gives "0".
    	if (args.length > 0 && args[0] != null && !args[0].isEmpty()) {
    		char c = args[0].charAt(0);
    		// The result is the UTF-16 code unit, so a character outside the BMP yields its high
    		// surrogate, not the full code point.
    		result = ( (int) c) + "";
    	} else {
    		result = "0";
    	}
    	
        return result;
    }
}
