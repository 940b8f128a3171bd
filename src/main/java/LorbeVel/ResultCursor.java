package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor over rows that are all evaluated and converted when it is created. Only forward moves and
 * a reset to before the first row are supported.
 */
public class ResultCursor implements ResultSet2 {
    private List<Object[]> rows;
    private final ColumnList<Expression2> columns;
    private int rowIndex = -1;
    private ColumnSpec[] columnMeta;
    private final DefaultValueConverter converter = new DefaultValueConverter();

    private ResultCursor(ColumnList<Expression2> columns, ColumnList<Expression2> rows) {
        // columns must be set before loadRows, because column names are read from it.
        this.columns = columns != null ? columns : new ColumnList<Expression2>();
        loadRows(rows);
    }

    private void loadRows(ColumnList<Expression2> rowList) {
        int size = rowList.size();
        rows = new ArrayList<Object[]>(size);
        Expression2 expression;
        Object[] objects;
        Object value = null;
        for (int i = 0; i < size; i++) {
            expression = rowList.get(i);
            if (expression instanceof CompositeTask) {
                Expression2[] expressions = ((CompositeTask) expression).getSteps();
                objects = new Object[expressions.length];
                // First row, initialize the column spec.
                if (i == 0) {
                    // Metadata is built from the first row only. Later rows are converted with the
                    // first row's types.
                    columnMeta = new ColumnSpec[expressions.length];
                }
                // loop through the columns
                for (int retry = 0; retry < expressions.length; retry++) {
                    // First row: build the column metadata.
                    if (i == 0) {
                        int type = expressions[retry].evaluate().getType();
                        // The name defaults to "Column" plus the index, e.g. Column2. When columns
                        // has an entry at that position, the entry's assignment target name is
                        // used instead.
                        String name = "Column" + retry;
                        if (retry < columns.size()) {
                            name = ((Assignment)columns.get(retry)).getTargetName();
                        }
                        // The type comes from evaluating the first row's expression, and the index
                        // doubles as the column position.
                        columnMeta[retry] = ColumnSpec.copyWithValues(retry, null, null, name, name, new ColumnSpec(name, type, retry));
                    }
                    // get the value and store it.
                    value = expressions[retry].evaluate().getValue();
                    try {
                        objects[retry] = converter.getObject(value, columnMeta[retry].getDataType(), columnMeta[retry].getRadix(), "");
                    } catch (Exception e) {
                        // a failed conversion leaves the value null
                    }
                }
            } else {
                if (expression != null) {

                    if (i == 0) {
                        // A non-composite expression makes a one-column row named Column0 unless
                        // columns supplies a name.
                        String name = "Column0";
                        if (columns.size() > 0) {
                            name = ((Assignment)columns.get(0)).getTargetName();
                        }
                        columnMeta = new ColumnSpec[] {ColumnSpec.copyWithValues(0, null, null, name, name, 
                                        new ColumnSpec(name, 
                                                       expression.evaluate().getType(), 
                                                       0))};
                    }
                    objects = new Object[1];
                    value = expression.evaluate().getValue();
                    try {
                        objects[0] = converter.getObject(value, columnMeta[0].getDataType(), columnMeta[0].getRadix(), "");
                    } catch (Exception e) {
                        // a failed conversion leaves the value null
                    }
                } else {
                    // A null expression adds a null row.
                    objects = null;
                }
            }
            rows.add(objects);
        }
    }

    public static ResultSet2 create(SpecPair pair) {
        return new ResultCursor(pair.getFirstList(), pair.getSecondList());
    }

    public boolean isReadOnly() throws Exception {
        return false;
    }

    @Override
    public boolean next() throws Exception {
        rowIndex++;
        // rowIndex starts at -1, so the first next() moves to row 0. It returns false once past
        // the last row.
        return rowIndex < rows.size();
    }

    @Override
    public boolean absolute(int i) throws Exception {
        // Only -1 (before the first row) is supported. Any other position returns false and leaves
        // the cursor where it was.
        if (i == -1) {
            rowIndex = -1;
            return true;
        }
        return false;
    }

    @Override
    public void close() throws Exception {

    }

    @Override
    public ColumnSpec[] getColumns() throws Exception {
        return columnMeta;
    }

    @Override
    public Object getObject(int i) throws Exception {
        // An out-of-range column gives null. The row must be current, meaning next() returned
        // true.
        return (i >= 0 && i < getColumnCount()) ? rows.get(rowIndex)[i] : null;
    }

    public Object getObjectAt(int row, int column) throws Exception {
        return (row >= 0 && row < rows.size() && column >= 0 && column < getColumnCount()) ? rows.get(row)[column] : null;
    }

    @Override
    public int getColumnCount() {
        return columnMeta.length;
    }

    @Override
    public int getRowCount() throws Exception {
        // -1 is reported even though every row is already loaded.
        return -1;
    }

    @Override
    public void setContext(ResultHandler resultHandler) {
    }
}
