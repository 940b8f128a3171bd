package LorbeVel;

import java.util.HashSet;

/**
 * Eliminates duplicate rows in a result set.
 */
public class DistinctOperator extends DelegatingExpression {
    /**
     * Stays null when the parent is an ExpressionSink, and then transformValue passes every row
     * through.
     */
    private HashSet<Object> seenRows;
    private static Row emptyRow = TypedConstant.NULL;
    private boolean selectsAll;
    private QueryContext3 consumer;

    public DistinctOperator(FunctionExpression fex, QueryNode parent) {
        super("DISTINCT", parent);

        if (!(parent instanceof ExpressionSink)) {

            seenRows = new HashSet<Object>();
        }
        setFunction(fex);
    }

    boolean isSelectAll() {
        return selectsAll;
    }

    @Override
    public void replaceChild(Clause oldClause, Clause newClause) {
        // A single "*" argument switches evaluation to collecting whole rows.
        selectsAll = newClause != null && newClause instanceof Expression3 &&
            QueryUtils.equalsIgnoreCase(((Expression3) newClause).getName(), "*");

        super.replaceChild(oldClause, newClause);
    }

    @Override
    public void prepare(QueryContext3 consumer) throws Exception {
        super.prepare(consumer);
        this.consumer = consumer;
    }

    /**
     * Index is forwarded to the delegate only; this node keeps none itself.
     */
    @Override
    public void setIndex(int idx)
    {
        if (getDelegate() != null)
        {
            getDelegate().setIndex(idx);
        }
    }


    @Override
    public Row evaluate(Target target) throws Exception {
        if (selectsAll) {
            return collectDistinct(target);
        }

        return super.evaluate(target);
    }


    @Override
    protected Row transformValue(Row value) {
        if (seenRows == null) {
            return value;
        }

        if (value == null || value.isEnd()) {
            // A null or end row, and any row already seen, is replaced by the shared NULL row.
            return emptyRow;
        }

        Row forComparison = value;
            try {
                // Rows are compared in comparable form when conversion works; otherwise the raw
                // row is used.
                forComparison = DialectConstants.toComparable(value, null, null, consumer);
            } catch (Exception ignore) {
            // the unconverted row is compared instead
            }

        // Equality is decided by the values' equals and hashCode in the HashSet.
        if (seenRows.contains(forComparison.getValue())) {
            return emptyRow;
        }
        seenRows.add(forComparison.getValue());
        return value;
    }


    /**
     * Consumes every source row into one DistinctRows value.
     */
    private Row collectDistinct(Target srcRows) {
        DistinctRows distinct = new DistinctRows(consumer);

        for (int i = 0; i < srcRows.size(); i++)
        {
            distinct.addRow(srcRows.getValue(i));
        }

        return distinct;
    }

    /**
     * Identity transform.
     */
    @Override
    protected Row transformDerivative(Row row) {
        return row;
    } // identity transform


    /**
     * A collection that allows DISTINCT to return distinct
     * rows on select *.
     */
    static class DistinctRows extends RowValue implements XmlQueryResult
    {
        public DistinctRows(QueryContext3 consumer)
        {
            super(consumer);
        }

        @Override
        public Object getValue()
        {
            // The collection itself is its value.
            return this;
        }

        @Override
        public Row getValue(int index)
        {
            return get(index);
        }

        /** The collected rows carry no sort-key prefix. */
        @Override
        public int getPrefixLength()
        {
            return 0;
        }
    }
}
