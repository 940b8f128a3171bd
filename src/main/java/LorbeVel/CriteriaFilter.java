package LorbeVel;

import java.util.Hashtable;

/**
 * Drops criteria that use columns that are unknown or lack a fixed scale for the keyed table.
 */
class CriteriaFilter extends SqlTreeTransformer
{
    private final Hashtable<String, ColumnArrayMetadata> criteriaMap;
    private final Expression keyContext;
    
    public CriteriaFilter(final Hashtable<String, ColumnArrayMetadata> criteriaMap, final Expression keyContext) {
        this.criteriaMap = criteriaMap;
        this.keyContext = keyContext;
    }
    
    @Override
    protected Column rewriteExpression(final Column column) throws Exception {
        // Only column references inside the criteria clause of a known key are filtered; null
        // means drop the column.
        if (ClauseType.CRITERIA == this.currentClause && column instanceof ColumnRef) {
            final String key = StringUtils.normalize(this.keyContext.getName());
            if (this.criteriaMap.containsKey(key)) {
                final ColumnSpec spec = this.criteriaMap.get(key).findColumn(column.getName());
                if (spec == null || !spec.isFixedScale()) {
                    return null;
                }
            }
        }
        return super.rewriteExpression(column);
    }
    
    @Override
    protected Condition rewriteCondition(final Condition left) throws Exception {
        if (left instanceof LogicalCondition) {
            final LogicalCondition logicalCondition = (LogicalCondition)left;
            final Expression2 rewriteValue = this.rewriteValue(logicalCondition.getLeft());
            final Expression2 rewriteValue2 = this.rewriteValue(logicalCondition.getRight());
            // When one side is dropped, the remaining side replaces the whole condition. When both
            // are dropped, the condition becomes null.
            if (rewriteValue != logicalCondition.getLeft() || rewriteValue2 != logicalCondition.getRight()) {
                if (rewriteValue != null && rewriteValue2 != null) {
                    return new LogicalCondition(rewriteValue, logicalCondition.getOperator(), rewriteValue2);
                }
                if (rewriteValue != null) {
                    return (Condition)rewriteValue;
                }
                if (rewriteValue2 != null) {
                    return (Condition)rewriteValue2;
                }
                return null;
            }
            else {
                if (rewriteValue instanceof ComparisonPredicate && rewriteValue2 instanceof ComparisonPredicate) {
                    final ComparisonPredicate comparisonPredicate = (ComparisonPredicate)rewriteValue;
                    final ComparisonPredicate comparisonPredicate2 = (ComparisonPredicate)rewriteValue2;
                    if (comparisonPredicate.getLeft() instanceof ColumnRef && comparisonPredicate2.getLeft() instanceof ColumnRef) {
                        final ColumnRef columnRef = (ColumnRef)comparisonPredicate.getLeft();
                        final ColumnRef columnRef2 = (ColumnRef)comparisonPredicate2.getLeft();
                        // For two comparisons on the same column joined by AND, an equality on one
                        // side wins and the other, non-equality comparison is discarded.
                        if (logicalCondition.getOperator() == BoolOp.And && StringUtils.namesMatch(columnRef.getName(), columnRef2.getName())) {
                            if (comparisonPredicate.getOperator() == ComparisonOperator.EQUAL && comparisonPredicate2.getOperator() != ComparisonOperator.EQUAL) {
                                return comparisonPredicate;
                            }
                            if (comparisonPredicate2.getOperator() == ComparisonOperator.EQUAL && comparisonPredicate.getOperator() != ComparisonOperator.EQUAL) {
                                return comparisonPredicate2;
                            }
                        }
                    }
                }
                return left;
            }
        }
        else {
            if (!(left instanceof ComparisonPredicate)) {
                return super.rewriteCondition(left);
            }
            final ComparisonPredicate comparisonPredicate3 = (ComparisonPredicate)left;
            final Expression2 rewriteValue3 = this.rewriteValue(comparisonPredicate3.getLeft());
            final Expression2 rewriteValue4 = this.rewriteValue(comparisonPredicate3.getRight());
            if (rewriteValue3 == comparisonPredicate3.getLeft() && rewriteValue4 == comparisonPredicate3.getRight()) {
                return left;
            }
            // A comparison that loses either operand is dropped entirely.
            if (rewriteValue3 != null && rewriteValue4 != null) {
                return new ComparisonPredicate(rewriteValue3, comparisonPredicate3.getOperator(), rewriteValue4);
            }
            return null;
        }
    }
}
