package LorbeVel;

public class EvalFunction2 extends AttributeFormatter2 implements Formatter
{
  /**
   * The first argument, if present, selects the value type, and the value formatted is always the
   * current time. Any failure is rethrown as an ODataException naming this formatter.
   */
  public String formatValue( String name, String[] args ) throws ODataException
  {
    try
    {
      String vtype = null;
      if( args != null && args.length > 0 )
      {
        vtype = args[0];
      }

      return StringUtils.normalize( StringUtils.format( name, DateTimeValue.now(), vtype ).toText() );
    }
    catch( Exception ex )
    {
      throw( new ODataException( StringUtils.typeName( this ), StringUtils.describe( ex ) ) );
    }
  }
}
