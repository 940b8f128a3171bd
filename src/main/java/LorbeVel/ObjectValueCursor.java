package LorbeVel;

import java.util.Hashtable;

/**
 * Cursor whose row values come from a RowValueSource; with no source it reports zero rows and null
 * values.
 */
public class ObjectValueCursor extends AbstractResultSet {
    private RowValueSource source;

    public ObjectValueCursor(SettingsProvider2 context, Node statement, RowValueSource source) {
        super(context, statement);

        this.source = source;
    }

    @Override
    public void prepare(Hashtable<String, ColumnArrayMetadata> parameters) throws Exception {
        super.prepare(parameters);
    }

    @Override
    public int getRowCount() {
        if (source != null)
            return source.getCount();

        return 0;
    }

    @Override
    protected Object fetchValue(int index) throws Exception {
        // The value is read from the current rowIndex, so the row must be positioned first.
        if (source != null)
            return source.getValue(rowIndex, index);

        return null;
    }

    @Override
    void bindValue(Object newValue) throws Exception {
        if (source != null) {
            // In lazy mode the old source is not closed here when it is replaced.
            if (!lazyLoad) {
                source.close();
            }
        }

        source = (RowValueSource) newValue;

        // Moves the cursor before the first row so reading restarts on the new source.
        this.rowIndex = -1;
    }
}
