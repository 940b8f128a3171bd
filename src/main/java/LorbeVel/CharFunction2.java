package LorbeVel;

public class CharFunction2 extends FunctionBase implements Formatter{
	
	
	@Override
	public String evaluate(String[] expressions) throws ODataException {
		if(expressions.length != 1){
			throw new ODataException("CHAR",FunctionErrors.create("You must set one parameter."));
		} else {
			String val = expressions[0];
			if(val == null)
				return "\0";
			else {  
				int intResult = -1; 
				// A parse failure leaves -1, which then produces null.
				try { intResult = Integer.parseInt(val); } catch (Exception ex){}
				if(intResult < 0) 
					return null;
				else if(intResult < 256)
					return (char)intResult + "";
				else
					return null;
			}
		}
	}

}
