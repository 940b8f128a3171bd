package LorbeVel;

public class BooleanCheckFunction extends AttributeFormatter2 implements Formatter {
    // Returns "true" only when both the value and the first parameter are true
    @Override
    public String formatValue(String value, String[] args) throws ODataException {
        // Missing parameter throws rather than returning "false"; extra parameters are ignored.
        if (args.length < 1) {
            throw new ODataException(StringUtils.nameOf(this), "You must provide one parameter.");
        } else {
            try {
                // A value that is false or fails to parse yields "false" without reading the
                // parameter.
                if (!StringUtils.toBoolean(value, false)) {
                    return "false";
                }
            } catch (Exception e) {
                return "false";
            }

            try {
                return StringUtils.toBoolean(args[0], false) ? "true" : "false";
            } catch (Exception e) {
                return "false";
            }
        }
    }
}
