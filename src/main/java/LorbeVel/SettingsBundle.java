package LorbeVel;

/**
 * Pairs a version number with a list of column entries.
 */
public class SettingsBundle {

    private final int version;
    private final ColumnList<Column> entries;

    public SettingsBundle(int version) {
        // Starts with a new empty entry list; the other constructor keeps the given list itself.
        this(version, new ColumnList<Column>());
    }

    public SettingsBundle(int version, ColumnList<Column> entries) {
        this.version = version;
        this.entries = entries;
    }

    public int getVersion() {
        return this.version;
    }

    public ColumnList<Column> getEntries() {
        return this.entries;
    }
    
}
