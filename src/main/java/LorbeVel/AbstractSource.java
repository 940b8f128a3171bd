package LorbeVel;

/**
 * Base for sources that expose a name, rows and metadata.
 */
abstract class AbstractSource {
    /**
     * Base for sources that expose a name, rows and metadata over a settings provider.
     */
    protected SettingsProvider2 source;
    /**
     * Set only through setState; its meaning is left to subclasses.
     */
    protected int state;

    /**
     * Creates AbstractSource.
     *
     * @param source The source provider.
     */
    protected AbstractSource(SettingsProvider2 source) {
        this.source = source;
    }

    /**
     * Sets the state.
     *
     * @param state The state.
     */
    protected void setState(int state) {
        this.state = state;
    }

    /**
     * Returns the root name of the source.
     *
     * @return The root name of the source.
     */
    public abstract String getName();

    /**
     * Returns rows from the data source.
     *
     * @return Rows from the data source.
     */
    public abstract ColumnExpression getRows();

    /**
     * Returns with table and source metadata.
     *
     * @return Table and source metadata.
     */
    public abstract ColumnExpression getMetadata();

    /**
     * The first moment of the date range, as a literal (what getRows gives).
     */
    public ColumnExpression getStart() {
        return getRows();
    }

    /**
     * The moment the date range ends, as a literal (what getMetadata gives).
     */
    public ColumnExpression getEnd() {
        return getMetadata();
    }
}
