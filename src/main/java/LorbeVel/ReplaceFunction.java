package LorbeVel;

public class ReplaceFunction extends AbstractFunction {

    public ReplaceFunction() {
        super( "REPLACE",
               12,
               3,
               3);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] arguments) throws Exception
    {
        checkArgs(arguments);

        // A null in any of the three arguments gives null.
        if (isNullValue(arguments[0]) || isNullValue(arguments[1]) || isNullValue(arguments[2]))
        {
            return null;
        }

        String searchable = FormatUtil.asString(arguments[0], (String)null);
        // A blank source string gives null, not an empty string.
        if (StringUtils.isBlank(searchable))
        {
            return null;
        }

        String value = FormatUtil.asString(arguments[1], (String)null);
        // An empty search string returns the source unchanged, with no replacement attempted.
        if (StringUtils.isEmpty(value))
        {
            return searchable;
        }

        return StringUtils.replace(searchable, value, FormatUtil.asString(arguments[2], (String)null));
    }
}
