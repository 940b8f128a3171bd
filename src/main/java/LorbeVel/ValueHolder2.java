package LorbeVel;

/**
 * One rule of the IncludeFiles / ExcludeFiles file filters: either a name wildcard (value is the
 * pattern) or a date filter on CreatedDate / ModifiedDate (value is the DateTimeValue compared with
 * operator).
 */
class ValueHolder2 {
    /** Whether this is a date filter rather than a name wildcard. */
    boolean isDateFilter;

    /** "CreatedDate" or "ModifiedDate" for a date filter. */
    String dateField;

    /** The comparison of a date filter (>, >=, < or <=). */
    ComparisonOperator operator;

    /** The wildcard pattern, or the date a date filter compares with. */
    Object value;
}
