package LorbeVel;

import java.util.Iterator;
import java.util.List;

/**
 * Rewrites references to select-list aliases in one clause (GROUP BY, ORDER BY or HAVING) so they
 * point at the aliased column itself.
 */
public final class AliasColumnVisitor extends ExpressionVisitor {
   private final ClauseType clause;
   class AliasMatcher implements ExpressionMatcher {
      private ColumnList aliases;
      private final ClauseType clause;
      public void setAliases(ColumnList columns) {
         aliases = columns;
      }
      public AliasMatcher(ClauseType clausePosition) {
         clause = clausePosition;
      }
      @Override
      public boolean matches(Expression2 tree, Expression2 parent) {
         // Operator precedence makes the parent == null check apply only to GROUPBY; for ORDERBY
         // and HAVING any ColumnRef matches, nested or not.
         if (tree instanceof ColumnRef && (parent == null && clause == ClauseType.GROUPBY || clause == ClauseType.ORDERBY || clause == ClauseType.HAVING)) {
            String name = ((ColumnRef)tree).getName();
            Expression table = ((ColumnRef)tree).getTable();
            ColumnList aliasList = aliases;
            Iterator iter = aliasList.iterator();
            while (iter.hasNext()) {
               Column column = (Column)iter.next();
               String alias = column.getAlias();
               // A qualified reference matches on table alias plus column name; an unqualified one
               // matches on the select-list alias.
               if (table != null) {
                  Expression aliasTable = column.getTable();
                  if (aliasTable != null && StringUtils.isSameName(table.getAlias(), aliasTable.getAlias())) {
                     if (StringUtils.isSameName(name, column.getName())) {
                        return true;
                     }
                  }
               } else if (StringUtils.isSameName(alias, name)) {
                  return true;
               }
            }
         }
         return false;
      }
      @Override
      public Expression2 rewrite(Expression2 tree, Expression2 parent) {
         String name = ((ColumnRef)tree).getName();
         Expression table = ((ColumnRef)tree).getTable();
         ColumnList aliasList = aliases;
         Iterator iter = aliasList.iterator();
         while (iter.hasNext()) {
            Column column = (Column)iter.next();
            String alias = column.getAlias();
            if (table != null) {
               Expression aliasTable = column.getTable();
               if (aliasTable != null && StringUtils.isSameName(table.getAlias(), aliasTable.getAlias())) {
                  if (StringUtils.isSameName(name, column.getName())) {
                     // The alias is cleared so the substituted expression does not carry the
                     // select-list name into the clause.
                     return new RecordBuilder().setExpression(column).setAlias(null).build();
                  }
               }
            } else if (StringUtils.isSameName(alias, name)) {
               return new RecordBuilder().setExpression(column).setAlias(null).build();
            }
         }
         return tree;
      }
   }
   private final AliasMatcher matcher;

   public AliasColumnVisitor(ExpressionVisitor parent, List<Exception> errors, ClauseType clause) {
      super(parent, errors);
      this.clause = clause;
      matcher = new AliasMatcher(this.clause);
   }
   @Override
   public void visit(AbstractDatabaseCatalog node, DataSource source, ProviderContext def) throws Exception {
      // Only load statements are rewritten; a union is handled by visiting each side.
      if (!(node instanceof AbstractLoadStatement)) {
         return;
      }
      if (node instanceof UnionNode) {
         UnionNode union = (UnionNode)node;
         visit(union.getLeft(), source, def);
         visit(union.getRight(), source, def);
         return;
      }
      SelectNode select = (SelectNode)node;
      Expression schema = select.getSchema();
      // Without a schema nothing can be resolved, so the select is left as it is.
      if (schema == null) {
         return;
      }
      ErrorCollectingVisitor2 errorCollectionVisitor = new ErrorCollectingVisitor2(this, errors, source, def);
      // Columns are rewritten before aliases are collected, so the alias list reflects the
      // rewritten select list.
      errorCollectionVisitor.rewriteColumns(node);
      // An empty clause has nothing to rewrite, so the work of building the alias list is skipped.
      if (clause == ClauseType.GROUPBY && select.getGroupByItems().size() == 0) {
         return;
      }
      if (clause == ClauseType.ORDERBY && select.getOrderItems().size() == 0) {
         return;
      }
      if (clause == ClauseType.HAVING && select.getHaving() == null) {
         return;
      }
      // Only columns with an alias can be the target of an alias reference.
      ColumnList aliases = new ColumnList();
      ColumnList columns = select.getColumns();
      Iterator iter = columns.iterator();
      while (iter.hasNext()) {
         Column column = (Column)iter.next();
         if (column.hasAlias()) {
            aliases.add(column);
         }
      }
      matcher.setAliases(aliases);
      if (clause == ClauseType.GROUPBY) {
         ColumnList groupBy = select.getGroupByItems();
         for (int i = 0; i < groupBy.size(); i++) {
            Expression2 predicate = ColumnFilter.applyFilter(
                  (Expression2)groupBy.get(i), null, matcher);
            // Identity comparison: the list entry is replaced only when the filter returned a new
            // tree.
            if (predicate != groupBy.get(i)) {
               groupBy.set(i, predicate);
            }
         }
         select.setGroupBy(groupBy, select.getGroupingFlag());
      }
      if (clause == ClauseType.ORDERBY) {
         ColumnList orderBy = select.getOrderItems();
         for (int i = 0; i < orderBy.size(); i++) {
            OrderByItem orderItem = (OrderByItem)orderBy.get(i);
            Expression2 expr = orderItem.getExpression();
            Expression2 predicate = ColumnFilter.applyFilter(expr, null, matcher);
            if (predicate != expr) {
               // OrderByItem is rebuilt so metadata, direction and null ordering carry over to the
               // new expression.
               OrderByItem item = new OrderByItem(
                     predicate,
                     orderItem.getMetadata(),
                     orderItem.isAscending(),
                     orderItem.isNullsFirst());
               orderBy.set(i, item);
            }
         }
         select.setOrderItems(orderBy);
      }
      if (clause == ClauseType.HAVING) {
         Expression2 predicate = ColumnFilter.applyFilter(select.getHaving(), null, matcher);
         select.setHaving((Condition)predicate);
      }
   }
}
