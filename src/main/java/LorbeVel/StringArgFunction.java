package LorbeVel;

/**
 * Takes exactly two arguments. It passes the second one with fixed extra arguments "1" and "0" to
 * the shared helper.
 */
public class StringArgFunction extends ArgumentFormatter implements Formatter {
    private static final FormatHelper engine = new FormatHelper();

    @Override
    public String formatArgs(String[] args) throws ConnectorException {
        if (args.length != 2) {
            throw ErrorBuilder.create(StringUtils.nameOf(this), "Two parameters are required.",
                    new Object[0]);
        }
        return engine.apply(args[0], new String[] { args[1], "1", "0" });
    }
}
