package LorbeVel;

class RowValue extends ConfiguredNodeGroup {

    public static String ROW_VALUE_TAG = "ROWVALUE";
    private QueryContext3 session;

    public RowValue(String alias, QueryNode definition, QueryContext3 session) {
        super(alias, definition);
        this.session = session;
    }

    public RowValue(QueryContext3 session) {
        this("", null, session);
    }

    @Override
    public void setIndex(int index) {
        // When a definition exists, the index is stored on it rather than on this node.
        if (getParent() != null) {
            getParent().setOffset(index);
        } else {
            super.setIndex(index);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares values under the session rules, so hashCode must agree with it when
        // case does not matter.
        return compareValue((Row) o, session) == 0;
    }

    @Override
    public int hashCode() {
        if (!session.isCaseInsensitive()) {
            return super.hashCode();
        }
        int result = 1;
        for (Row obj : this) {
            if (obj == null) {
                continue;
            }
            Object value = obj.getRawValue();
            if (value instanceof String) {
                // Strings are hashed lowercased so values equal under case-insensitive comparison
                // get the same hash.
                value = ((String) value).toLowerCase();
            }
            result = 31 * result + (value == null ? 0 : value.hashCode());
        }
        return result;
    }
}
