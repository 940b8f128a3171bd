package LorbeVel;

import java.util.List;

/**
 * Visitor that rewrites FULL joins in SELECT nodes into a UNION of LEFT and RIGHT variants wrapped
 * in a subquery.
 */
final class ExpandingVisitor extends ExpressionVisitor {
    private int error = 0;

    public ExpandingVisitor(ExpressionVisitor errors, List<Exception> registry) {
        super(errors, registry);
    }

    @Override
    public void visit(AbstractDatabaseCatalog task, DataSource context, ProviderContext node) throws Exception {
        // Both branches of a union are visited in turn, left first.
        if (task instanceof UnionNode) {
            this.visit(((UnionNode) task).getLeft(), context, node);
            this.visit(((UnionNode) task).getRight(), context, node);
        } else {
            SelectNode staging = (SelectNode) task;
            // A SELECT without a schema is left unchanged.
            if (staging.getSchema() == null) {
                return;
            }

            (new ErrorCollectingVisitor2(this, this.errors, context, node)).rewriteColumns(staging);
            // Column rewriting happens for every SELECT; only a FULL predicate goes on to the join
            // rewrite, and only in a query that neither groups, aggregates, orders, offsets nor
            // limits its rows: those apply to the rows of both sides together, which no union branch
            // holds alone, so such a query keeps its FULL join.
            if (!staging.getSchema().hasPredicate() || staging.getSchema().getPredicate().getType() != RowMode.FULL
                    || !staging.getGroupBy().isEmpty() || staging.getHaving() != null || staging.hasSort()
                    || staging.getOffset() != null || staging.getLimit() != null || QueryContext.isAggregated(staging)) {
                return;
            }

            // A full outer join is rewritten as the union of a left and a right join.
            ColumnList joins = staging.getJoins();
            Expression left = this.copyWithRelation(staging.getSchema(), joins, RowMode.LEFT);
            Expression right = this.copyWithRelation(staging.getSchema(), joins, RowMode.RIGHT);
            UnionNode union = new UnionNode(this.copyNode(left, staging), task.getContext());
            union.setSource(SetOperator.UNION);
            union.setRight(this.copyNode(right, staging));
            // The counter makes aliases q0, q1 and so on unique within one visitor.
            Expression alias = Expression.subQueryBuilder(union).setAlias("q" + this.error++).build();
            String name = alias.getAlias();
            StarExpression star = new StarExpression(Expression.builder(name).build());
            ColumnList columns = new ColumnList();
            columns.add(star);
            staging.setSources(columns);
            // The outer query now just selects * from the union subquery; its criteria are cleared
            // because each branch already carries them, and its grouping, having, ordering, offset
            // and limit are empty.
            staging.setSchema(alias);
            staging.setCriteria((Condition) null);
            staging.setGroupBy(new ColumnList(), false);
            staging.setHaving((Condition) null);
            staging.setOrderBy(new ColumnList());
            staging.setOffset((Expression2) null);
            staging.setLimit((Expression2) null);
        }
    }

    private Expression copyWithRelation(Expression task, ColumnList<Join> expressions, RowMode source) {
        // The predicate is cleared so the copy carries no FULL join; the joins are then applied
        // again with the requested side.
        Expression alias = Expression.builder(task.getName()).setParts(task.getParts()).setAlias(task.getAlias()).setPredicate((Join) null).setParent(task.getParent()).setSubQuery(task.getSubQuery()).setNamespace(task.getNamespace()).setLocation(task.getLocation()).setStep(task.getStep()).build();

        for (Join join : expressions) {
            alias = ColumnFilter.join(alias, TableName.builderFrom(join.getTable()).setPredicate((Join) null).build(), join.getType() == RowMode.FULL ? source : join.getType(), join.getCondition());
        }

        return alias;
    }

    /**
     * Each union branch gets the original's criteria, grouping, having, ordering, offset and
     * limit, so both sides filter in the same way.
     */
    private SelectNode copyNode(Expression task, SelectNode context) {
        SelectNode copy = new SelectNode((BaseSqlTransformer) null);
        copy.setSources(context.createItems());
        copy.setSchema(task);
        copy.setCriteria(context.getCriteria());
        copy.setGroupBy(context.getGroupBy(), context.getDistinctFlag());
        copy.setHaving(context.getHaving());
        copy.setOffset(context.getOffset());
        copy.setLimit(context.getLimit());
        copy.setOrderBy(context.getOrderBy());
        return copy;
    }
}
