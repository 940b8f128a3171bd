package LorbeVel;

/**
 * Base of the text functions that take their arguments as one list, formatter values and options
 * alike, and check the list themselves.
 */
public abstract class ArgumentFormatter extends FunctionBase {

    /**
     * The result of the function for the given arguments.
     */
    public abstract String formatArgs(String[] args) throws ConnectorException;

    @Override
    public String evaluate(String[] args) throws Exception {
        return formatArgs(args == null ? new String[0] : args);
    }
}
