package LorbeVel;

public class StrToDateFunction extends AbstractFunction {

    public StrToDateFunction() {
        super("STRTODATE", 93, 2, 2);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] arguments) throws Exception {
        // A null first argument returns null before the format is read.
        checkArgs(arguments);

        if (isNullValue(arguments[0])) {
            return null;
        }

        String value = FormatUtil.asString(arguments[0], "");
        String format = FormatUtil.asString(arguments[1], "");

        try {
            return DateTimeValue.parse(value, format);
        } catch (Exception ex) {
            // unparsable input yields null
        }

        return null;
    }

}
