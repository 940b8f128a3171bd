package LorbeVel;

public class SingleArgFunction extends FunctionBase implements Formatter{
  
  private static final TrimFunction trimFunction = new TrimFunction();
  
  @Override
  public String evaluate(String[] args) throws ODataException{
    if (args.length !=1)
      throw ODataErrors.create(StringUtils.classNameOf(this), "You must set one parameter.", new Object[0]);
    
    return trimFunction.formatValue(args[0], new String[0]);
  }
}
