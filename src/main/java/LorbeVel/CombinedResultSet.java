package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a source result shared by the statements that read the same source (see
 * ReusableNode): read once in full from the source, then read from the first row by each
 * statement through its own reader (reopen).
 */
class CombinedResultSet implements ResultSet2 {
    private final ColumnSpec[] columns;
    private final List<Object[]> rows;
    private int position = -1;

    /** Reads every row of the source, then closes it. */
    CombinedResultSet(ResultSet2 source) throws Exception {
        this(source.getColumns(), new ArrayList<Object[]>());
        try {
            while (source.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = source.getValue(i);
                rows.add(row);
            }
        } finally {
            source.close();
        }
    }

    CombinedResultSet(ColumnSpec[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    List<Object[]> getRows() {
        return rows;
    }

    /** A reader of the same rows from the first one. */
    CombinedResultSet reopen() {
        return new CombinedResultSet(columns, rows);
    }

    @Override
    public ColumnSpec[] getColumns() {
        return columns;
    }

    @Override
    public boolean next() {
        if (position + 1 >= rows.size())
            return false;
        position++;
        return true;
    }

    /** Moves to the row (0-based); -1 moves before the first row. */
    @Override
    public boolean absolute(int row) {
        if (row < -1 || row >= rows.size())
            return false;
        position = row;
        return true;
    }

    @Override
    public boolean isReady() {
        return position >= 0 && position < rows.size();
    }

    @Override
    public Object getValue(int column) {
        return rows.get(position)[column];
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }
}
