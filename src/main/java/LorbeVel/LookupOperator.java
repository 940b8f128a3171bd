package LorbeVel;

public class LookupOperator extends OperatorBase {
    protected EntityMetadata metadata;
    
    protected Expression expression;

    /**
     * If loading fails, metadata keeps its earlier value, possibly null. convertValue then
     * resolves slicers against that value.
     */
    @Override
    protected Cursor createCursor(AbstractLoadStatement stmt) {
        try {
            this.expression = stmt.getExpression();
            this.metadata = ConfigLoader.loadMetadata(context, 
                this.expression.getPrefix(), this.expression.getSuffix(),
                this.expression.getName(), true, false);
        }
        catch (Exception e) {
            // ignored: fall back to the parent version
        }
        return super.createCursor(stmt);
    }	
    
    @Override
    protected Object convertValue(ComparisonPredicate pred, Expression expr,
                       String valStr) throws ODataException {
        // Uses the metadata captured in createCursor, so createCursor must run before values are
        // converted.
        return QuerySlicerUtils.getSlicerValue(QuerySlicerUtils.resolveSlicer(this.metadata, expr, context), valStr);
    }

}
