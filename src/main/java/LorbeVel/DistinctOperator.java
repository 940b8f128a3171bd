package LorbeVel;

import java.util.HashSet;
import java.util.Iterator;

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
    public void replaceClause(Clause oldClause, Clause newClause) throws Exception {
        // A single "*" argument switches evaluation to collecting whole rows.
        selectsAll = newClause != null && newClause instanceof Expression3 &&
            QueryUtils.equalsIgnoreCase(((Expression3) newClause).getText(), "*");

        super.replaceClause(oldClause, newClause);
    }

    @Override
    public void setContext(QueryContext3 consumer) throws Exception {
        super.setContext(consumer);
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
    protected Row evaluate(Target target) throws Exception {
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
                forComparison = DialectConstants.toComparable(value, value.getMetadata(), value.getFormat(), consumer);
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

        for (Iterator iter = srcRows.iterator(); iter.hasNext();)
        {
            Row row = (Row) iter.next();
            distinct.addRow(row);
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
    }
}
