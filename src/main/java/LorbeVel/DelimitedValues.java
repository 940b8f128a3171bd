package LorbeVel;

/**
 * Splits one row value on the column separator and yields the pieces one per advance.
 */
class DelimitedValues implements Handler {
    private ResultSet2 tokens;
    private int index;
    private JoinItem column;
    private boolean loaded;
    private Tokens tokenList;

    public DelimitedValues(ResultSet2 rowValues, int i, JoinItem joinItem) {
        this.tokens = rowValues;
        this.index = i;
        this.column = joinItem;
    }

    static class Tokens {
        private String[] items;
        private int position;

        public Tokens(String[] items) {
            // A null split becomes a single null item, so one pass still runs with a null value.
            this.items = items == null ? new String[]{null} : items;
            this.position = -1;
        }

        public int size() {
            return this.items.length;
        }

        /**
         * The first advance moves from -1 to 0; current returns null before that and after the
         * end.
         */
        public boolean advance() {
            this.position++;
            return this.position < size();
        }

        public void rewind() {
            this.position = -1;
        }

        public String current(String value) {
            int i = this.position;
            if (i < 0 || i >= size()) {
                return null;
            }
            return this.items[this.position];
        }
    }

    @Override // LorbeVel.Handler
    public void setEnabled(boolean enabled) throws Exception {
        // Enabling forces a reload on the next isEnabled, so a changed row value is split again.
        if (enabled) {
            this.loaded = false;
        }
        Tokens tokens = this.tokenList;
        if (tokens != null) {
            tokens.rewind();
        }
    }

    @Override // LorbeVel.Handler
    public boolean isEnabled() throws Exception {
        if (!this.loaded) {
            load();
        }
        return this.tokenList != null && this.tokenList.advance();
    }

    @Override // LorbeVel.Handler
    public String transform(String value) throws Exception {
        Tokens tokens = this.tokenList;
        if (tokens != null) {
            return tokens.current(value);
        }
        return null;
    }

    @Override // LorbeVel.Handler
    public boolean accepts(JoinItem joinItem) {
        return this.column == joinItem;
    }

    private String columnSeparator() throws Exception {
        // The separator is the second argument of STRING_SPLIT(value, separator).
        ColumnList<Expression2> args = this.column.getFunction().getArguments();
        String separator = args != null && args.size() > 1 ? args.get(1).getValue().asString(null) : null;
        // An empty or missing separator falls back to a comma.
        return CommonUtils.isNullOrEmpty(separator) ? "," : separator;
    }

    private void load() throws Exception {
        // Marked loaded before splitting, so a failing load is not retried until re-enabled.
        this.loaded = true;
        this.tokenList = new Tokens(CommonUtils.split((String) this.tokens.getValue(this.index), columnSeparator()));
    }
}
