package LorbeVel;

public class UnsupportedFormatter extends AttributeFormatter2 implements Formatter
{

  public UnsupportedFormatter(){}

  @Override
  public String formatValue(String value, String[] parameters)throws ConnectorException
  {
    // Any use of this formatter fails with an exception naming the class.
    throw new ConnectorException(StringUtils.getClassName(this) , "This formatter is not supported.");
  }

}
