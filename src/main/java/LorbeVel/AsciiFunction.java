package LorbeVel;

/**
 * ASCII code function implementation.
 */
public class AsciiFunction extends FunctionBase implements Formatter {

    /**
     * Returns the character code of the first character of the single argument.
     */
    @Override
    public String evaluate(String[] args) throws ConnectorException {
        // Exactly one argument is required.
        if (args.length != 1) {
            throw FunctionErrors.create(StringUtils.nameOf(this), "You must set one parameter.");
        }
        // A null or empty argument returns "0".
        if (args[0] == null || args[0].isEmpty()) {
            return "0";
        }
        // Returns the code of the first UTF-16 unit as decimal text.
        return "" + (int) (args[0].charAt(0));
    }
}
