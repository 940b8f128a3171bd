package LorbeVel;

/**
 * A text value.
 */
class StringField {
    private String value = "";

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }
}
