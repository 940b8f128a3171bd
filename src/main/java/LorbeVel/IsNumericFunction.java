package LorbeVel;

public class IsNumericFunction extends BaseFormatter implements Formatter
{
  // Constructors
  public IsNumericFunction(){}
  
  // Others
  @Override
  public String formatValue(String value,String[] params) 
     throws ConnectorException
  {
     String sNumeric = "true";
     String sNonNumeric = "false";
     
     // params[0] and params[1] replace the "true" and "false" results.
     if ((params!=null) && (params.length>0))
        sNumeric = params[0];
     if ((params!=null) && (params.length>1))
        sNonNumeric = params[1];
        
     if (StringUtils.isEmpty(value))
        return sNonNumeric;
     
     // Only digits count, so "-1", "1.5" and " 7" give the non-numeric result.
     for (int i=0; i < value.length(); i++)
       if (!Character.isDigit(value.charAt(i)))
       {
          return sNonNumeric;
       }
       
     return sNumeric;
   }    
}
