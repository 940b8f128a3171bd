package LorbeVel;

/**
 * The definition a value is checked against by a StatementExecutor3: its default value and its
 * comma-separated allowed values.
 */
public class StatementSpec {
    public String defaultValue;
    public String allowedValues;
}
