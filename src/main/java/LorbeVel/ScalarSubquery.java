package LorbeVel;

/**
 * Sub-query that must produce at most one value: one column and no more than one row.
 */
public class ScalarSubquery extends SubQueryNode {
    private ColumnSpec cachedBinding;

    ScalarSubquery(WrappedValue columns, String intoTableName, QueryNode queryPlan, boolean deferred, ServiceContext2 factory, QueryContext3 context) {
        super(columns, intoTableName, queryPlan, deferred, true, factory, context);
    }

    @Override
    protected AbstractValueNode createPlan(WrappedValue row, String intoTableName, QueryNode queryPlan, boolean deferred, ServiceContext2 q, QueryContext3 environment) {
        return new ScalarSubquery(row, intoTableName, queryPlan, deferred, q, environment);
    }

    @Override
    protected boolean validateResult(ResultSet2 rs) throws Exception {
        if (rs.getColumnCount() != 1 || rs.getRowCount() > 1) return false;

        return true;
    }

    @Override
    protected Row buildResultNode(ResultSet2 resultSet) throws Exception {
        ColumnSpec col = resultSet.getColumns()[0];
        // Saved so toRecord can describe the real result column once it has run.
        cachedBinding = describeSpec(0, col);
        int type = col.getDataType();

        IndexedValue2 tmp = TypedConstant.NULL;

        if (resultSet.next()) {
            Object value = resultSet.getValue(0, type);
            tmp = new IndexedValue2(value, type, getRuntime().getOptions());
        }

        if (resultSet.next())
            throw ErrorFactory2.wrap(new DataSourceException("Cardinality violation: scalar sub-query returns more than one row. " + Database.createDefault().formatTree(getQueryText())));

        return tmp;
    }

    @Override
    public void prepare(QueryContext3 context) throws Exception {
        evaluate(false);
    }

    @Override
    public ColumnSpec toRecord(int pos, int len) {
        return cachedBinding != null ? cachedBinding : super.toRecord(pos, len);
    }
}
