package LorbeVel;

/**
 * Value is never set in this class, so it reads null.
 */
class ValueHolder {
    private String value;

    public String getValue() {
        return value;
    }

}
