package LorbeVel;

import java.util.Hashtable;

/**
 * Cursor whose row values come from a ValueSource; with no source it reports zero rows and null
 * values.
 */
public class ObjectValueCursor extends ResultSetHandle {
    private ValueSource source;

    public ObjectValueCursor(ConnectionContext2 context, Node statement, ValueSource source) {
        super(context, statement);

        this.source = source;
    }

    @Override
    public void prepare(Hashtable<String, ColumnArrayMetadata> parameters) throws Exception {
        super.prepare(parameters);
    }

    @Override
    public int getSourceCount() {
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

        source = (ValueSource) newValue;

        // Moves the cursor before the first row so reading restarts on the new source.
        setRowIndex(-1);
    }
}
