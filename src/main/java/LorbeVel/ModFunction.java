package LorbeVel;

import java.math.BigDecimal;

public class ModFunction extends BaseFormatter implements Formatter
{
  // Constructors
  public ModFunction(){}
  
  // Others
  @Override
  public String formatValue(String value,String[] parameters) 
     throws ConnectorException
  {

    if (parameters.length<1)
      throw new ConnectorException(StringUtils.functionName(this),
         "You must set one parameter.");
    
    // An unparseable value counts as 0 and an unparseable divisor as 1; the remainder takes the
    // dividend's sign, so -7 mod 3 gives -1.
    BigDecimal dividend = Decimals.parseOrDefault(value,BigDecimal.ZERO);
    BigDecimal divisor = Decimals.parseOrDefault(parameters[0],BigDecimal.ONE);
    
    return Decimals.formatDecimal(dividend.remainder(divisor));    
    
  } 
}
