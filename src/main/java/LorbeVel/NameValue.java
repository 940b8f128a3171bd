package LorbeVel;

/**
 * Mutable pair of name and value strings. Both can be null.
 */
class NameValue {
    public String name;
    public String value;
}
