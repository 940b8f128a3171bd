package LorbeVel;

/**
 * Immutable holder pairing a constraint configuration with its source column list.
 */
public abstract class SessionContext {

    private final ConstraintType config;
    private final ColumnList<Column> source;

    protected SessionContext(ConstraintType config, ColumnList<Column> source) {
        this.config = config;
        this.source = source;
    }

    public ConstraintType getConfig() {
        return this.config;
    }

    public ColumnList<Column> getSource() {
        return this.source;
    }
}
