package LorbeVel;

public class EvalFunction2 extends AttributeFormatter2 implements Formatter
{
  /**
   * The day of the month of the date given as text (DAY hands its argument here); the first
   * argument, if present, is the date's format, and an empty date is today. Any failure is
   * rethrown as an ODataException naming this formatter.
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

      return StringUtils.normalize( String.valueOf( StringUtils.parseDate( name, DateTimeValue.now(), vtype ).getDay() ) );
    }
    catch( Exception ex )
    {
      throw( new ODataException( StringUtils.typeName( this ), StringUtils.describe( ex ) ) );
    }
  }
}
