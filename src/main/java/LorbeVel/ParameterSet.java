package LorbeVel;

/**
 * Holds row and column field descriptions plus a separate count that need not match either array
 * length.
 */
class ParameterSet {

    public ParameterSet(int pCount, ColumnMetadata apRows[], ColumnMetadata apColumns[]) {
        rows = apRows;
        columns = apColumns;
        count = pCount;
    }

    public int getCount() {
        return count;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public int getRowCount() {
        return rows.length;
    }

    public ColumnMetadata getColumn(int pIndex)
            throws ApiException {
        // Valid indexes are 0 to getColumnCount() - 1; anything else raises error code 3.
        if (pIndex <= -1 || pIndex >= getColumnCount()) {
            throw new ApiException(3, MessageText.format("The index '{0}' is out of range.", Integer.valueOf(pIndex)));
        } else {
            return columns[pIndex];
        }
    }

    public ColumnMetadata getRow(int pIndex)
            throws ApiException {
        // Same range rule as getColumn, checked against the rows array.
        if (pIndex <= -1 || pIndex >= getRowCount()) {
            throw new ApiException(3, MessageText.format("The index '{0}' is out of range.", Integer.valueOf(pIndex)));
        } else {
            return rows[pIndex];
        }
    }

    private ColumnMetadata rows[];
    private ColumnMetadata columns[];
    private int count;
}
