package LorbeVel;

/**
 * ISDATE takes 1 or 2 arguments and returns 1 when the text parses as a date. The second argument
 * is an optional format.
 */
public class IsDateFunction extends FunctionBase
{
    public IsDateFunction()
    {
        super( "ISDATE", 4, 1, 2 );
    }

    @Override
    public Object evaluate( AbstractContext context, Object[] args ) throws Exception
    {
        checkArgs( args );
        // A null argument gives 0. Empty text falls through and returns the string "0", not the
        // integer 0.
        if ( isNullValue( args[0] ) )
            return 0;
        String text = FormatUtil.asString( args[0], null );
        String format = "";
        if ( args.length > 1 )
            format = FormatUtil.asString( args[1], null );
        if ( text != null && text.length() > 0 )
        {
            try
            {
                if ( format != null && format.length() > 0 )
                    DateTimeValue.parse( text, format, false, true );
                else
                    DateTimeValue.parse( text );
                return 1;
            }
            catch ( Exception ex )
            {
                return 0;
            }
        }
        return "0";
    }
}
