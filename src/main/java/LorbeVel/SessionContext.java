package LorbeVel;

/**
 * Immutable holder pairing a constraint configuration with its source column list.
 */
public abstract class SessionContext {

    private final ConstraintType config;
    private final ColumnList<Column> source;

    protected SessionContext(ConstraintType config2, ColumnList<Column> source2) {
        this.config = config2;
        this.source = source2;
    }

    public ConstraintType getConfig() {
        return this.config;
    }

    public ColumnList<Column> getSource() {
        return this.source;
    }
}
