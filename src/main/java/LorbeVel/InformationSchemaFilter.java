package LorbeVel;

/**
 * Pushes down only equality tests on the schema and name columns listed below. Every other filter,
 * HAVING, source and sort item is rejected.
 */
final public class InformationSchemaFilter extends FilterBase {

    private static final String[] SCHEMA_COLUMN_NAMES = new String[]{"TABLE_SCHEMA", "TABLE_NAME", "CONSTRAINT_SCHEMA", "REFERENCED_TABLE_SCHEMA", "ROUTINE_SCHEMA", "SPECIFIC_SCHEMA","SPECIFIC_NAME", "db"};

    @Override
    protected Cursor transform(AbstractLoadStatement loadStatement) {
        EmptyCursor loadStatement1 = (EmptyCursor) super.transform(loadStatement);
        // A None status is replaced by a Partial one, copying over primary, secondary and
        // tertiary.
        if (loadStatement1.getStatus() == CompletionStatus.None) {
            // Replace it with a partial one.
            final EmptyCursor newStatus = new EmptyCursor(CompletionStatus.Partial);
            newStatus.setPrimary(loadStatement1.getPrimary());
            newStatus.setSecondary(loadStatement1.getSecondary());
            newStatus.setTertiary(loadStatement1.getTertiary());
            loadStatement1 = newStatus;
        }
        return loadStatement1;
    }

    @Override
    protected boolean acceptCondition(Expression2 expression, FilterContext context) {
        if (expression instanceof LogicalCondition) {
            LogicalCondition condition = (LogicalCondition) expression;
            // Don't support OR
            if (condition.getOperator() == BoolOp.Or) {
                markRejected((Object) expression);
                return false;
            }
            return super.acceptCondition(expression, context);
        }
        // Anything other than a comparison predicate is left to the base class
        if (!(expression instanceof ComparisonPredicate)) {
            return super.acceptCondition(expression, context);
        }

        ComparisonPredicate pred = (ComparisonPredicate)expression;
        if (pred.getLeft() instanceof Expression2) {
            String columnName = ((Expression2)pred.getLeft()).getName();
            // Whitelist the =
            if (pred.getOperator() == ComparisonOperator.EQUAL) {
                // The match requires both the = operator and a column in SCHEMA_COLUMN_NAMES. Any
                // other predicate falls through and is marked rejected.
                if (StringUtils.contains(SCHEMA_COLUMN_NAMES, columnName, true)) {
                    return true;
                }
            }
        }
        markRejected((Object) expression);
        return false;
    }
    
    @Override
    protected boolean rejectCondition(Expression2 expression, FilterContext context) {
        // Rejection is recorded through markRejected in acceptCondition, so this hook never
        // rejects.
        return false;
    }

    @Override
    protected boolean acceptHaving(Condition having, FilterContext context) {
        // A missing HAVING passes. Any HAVING clause at all is marked rejected.
        if (null == having) {
            return true;
        }
        markRejected(having, ClauseType.Having);
        return false;
    }

    @Override
    protected boolean acceptSource(RowSettings rowSettings, FilterContext context) {
        // Sources and sort items are never accepted.
        return false;
    }

    @Override
    protected boolean acceptSortItem(Join join, FilterContext context) {
        return false;
    }
}
