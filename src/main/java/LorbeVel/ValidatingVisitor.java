package LorbeVel;

import java.util.List;

final class ValidatingVisitor extends ExpressionVisitor {

    public ValidatingVisitor(ExpressionVisitor delegate, List<Exception> errors) {
        super(delegate, errors);
    }

    @Override
    public void visit(AbstractDatabaseCatalog node, DataSource context, ProviderContext options) throws Exception {
        // Only change "from" section of SELECT statements
        if (!(node instanceof AbstractLoadStatement)) {
            return;
        } else if (node instanceof SetOperationQuery) {
            visit(((SetOperationQuery) node).getLeft(), context, options);
            visit(((SetOperationQuery) node).getRight(), context, options);
            return;
        }
        
        // Rewrite the columns of the statement
        new ErrorCollectingVisitor2(this, errors, context, options).rewriteColumns(node);
        
        // This cast assumes every remaining AbstractLoadStatement is a SelectNode.
        SelectNode select = (SelectNode) node;
        if (select.getSchema() != null) {           // FROM part already set, leave it unchanged
            return;
        }
        
        // Clear ORDER BY and GROUP BY clauses
        if (select.getOrderBy() != null && select.getOrderBy().size() > 0) {
        	select.setOrderBy(new ColumnList<OrderByItem>());
        }
        if (select.getGroupBy() != null && select.getGroupBy().size() > 0) {
        	select.setGroupBy(new ColumnList<Expression2>(), false);
        }
        // Select from the DUMMY table
        select.setSchema(Expression.builder("#DUMMY").build());
    }
}
