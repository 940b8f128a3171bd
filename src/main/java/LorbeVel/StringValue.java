package LorbeVel;

/**
 * Holder for a single string value.
 * 
 *
 */
class StringValue extends ValueHolder {

    /** The holder's value.  May be null. */
    private String value;

    public StringValue(String value) {
        this.value = value;
    }

    /**
     * Returns the string value held by this holder, or null if there is no
     * value.
     *
     */
    @Override
    public String getValue()
    {
        return value;
    }

    /**
     * Returns the string value held by this holder, or null if there is no
     * value.
     */
    @Override
    public String toString() {
        // Returns null when no value is held, so callers that concatenate or print it must allow
        // for that.
        return this.value;
    }
}
