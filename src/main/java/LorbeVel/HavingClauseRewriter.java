package LorbeVel;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

// Move aggregate function from `HAVING` to a inner global `subquery`
public class HavingClauseRewriter extends AggregateRewriter2 {
    public HavingClauseRewriter(QueryPushdown query) {
        super(query);
    }

    /**
     * The having expression is rebuilt with each mapped column replaced.
     */
    private static Condition rewriteWithMapping(Condition having, Hashtable<Column, Column> columnMap) {
        return (Condition)replaceColumns((Expression2)having, columnMap);
    }

    // Replaces implicit items by NULL columns unless every item is implicit
    protected static void markImplicitItems(ColumnList<Column> items, SessionContext session) throws Exception {
        int implicitCount = 0;

        int ptr;
        Column item;
        for(ptr = 0; ptr < items.size(); ++ptr) {
            item = (Column)items.get(ptr);
            ColumnInfo ci = item.getInfo();
            if (ci != null) {
                ColumnSpec col = ci.getColumn();
                if (col != null && col.lookup("implicit_item") != null) {
                    ++implicitCount;
                }
            }
        }

        // If every item is implicit, none are replaced, so the select list never ends up all NULL.
        if (implicitCount != items.size()) {
            ProcessListener logger = ExecModel.getListener(session);

            for(ptr = 0; ptr < items.size(); ++ptr) {
                item = (Column)items.get(ptr);
                ColumnInfo ci = item.getInfo();
                if (ci != null) {
                    ColumnSpec col = ci.getColumn();
                    if (col != null && col.lookup("implicit_item") != null) {
                        // The replacement keeps the item's name and info but yields a NULL
                        // literal; one warning is logged per replaced item.
                        Column replacement = new TerminalNode(item.getName(), new ColumnExpression(Value.nullValue()), true);
                        replacement.setInfo(ci);
                        // Removing and then inserting at the same index keeps the item order and
                        // size unchanged.
                        items.removeAt(ptr);
                        items.add(ptr, replacement);
                        logger.onRequest(QueryLogMessage.implicitNullColumn, TraceLevel.WARNING);
                    }
                }
            }
        }

    }

    public static Condition rewriteHavingClause(SessionContext session, QueryPushdown query, Condition having, Expression selections, ColumnList<Column> sourceColumns, ColumnList<Column> allSourceColumns, Hashtable<String, String> columnValueTable, ColumnList<Column> invisibleColumns) throws Exception {
        if (having == null) {
            return null;
        } else {
            List havingClauseColumns = query.getClauses(ClauseType.Having);

            ColumnList implicitItems = new ColumnList();
            // Columns referenced in HAVING are collected into implicitItems and then mapped onto
            // the selection.
            collectColumns(having, havingClauseColumns, implicitItems, query, true);

            Hashtable havingColumnTable = buildColumnMapping(session, query, implicitItems, selections, sourceColumns, allSourceColumns, columnValueTable, invisibleColumns, ClauseType.Having);
            return rewriteWithMapping(having, havingColumnTable);
        }
    }

    @Override
    protected AbstractLoadStatement transformGroupedQuery(QueryPushdown query, SessionContext session) throws Exception {
        AbstractDatabaseCatalog innerQueryStatement = query.getQuery();
        if (!(innerQueryStatement instanceof SelectNode)) {
            return null;
        } else {
            ColumnList innerQuerySelectItems = ((SelectNode)innerQueryStatement).getSelectItems();

            // Only a single select item that is not a predicate is handled
            if (innerQuerySelectItems != null && innerQuerySelectItems.size() <= 1 && !((Expression)innerQuerySelectItems.get(0)).hasPredicate()) {
                // The outer node is cloned from the inner clone, so both start with the same state
                // before each is pruned.
                SelectNode innerSelectNode = (SelectNode)innerQueryStatement.clone();
                SelectNode outerSelectNode = (SelectNode)innerSelectNode.clone();
                // The outer node loses its HAVING, FROM, grouping, schema and where; the inner node
                // loses its limit, offset and order but keeps its where, which filters rows before grouping.
                outerSelectNode.setParameters((Condition)null);
                outerSelectNode.setSchema((Expression)null);
                outerSelectNode.setGrouping(new ColumnList<Expression2>(), innerSelectNode.getGroupingOption());
                outerSelectNode.setFromItems(new ColumnList<Expression>());
                innerSelectNode.setLimit((Expression2)null);
                innerSelectNode.setOffset((Expression2)null);
                innerSelectNode.setOrderBy(new ColumnList());
                outerSelectNode.setWhere((Condition)null);
                ColumnList innerQueryColumns = innerSelectNode.createItems();
                ColumnList havingClauseColumns = new ColumnList();
                Iterator outerSourceColumns = innerQueryColumns.iterator();

                while(outerSourceColumns.hasNext()) {
                    Column col = (Column)outerSourceColumns.next();
                    havingClauseColumns.add(new ColumnRef(col.getName(), col.getName()));
                }

                // The outer query selects the inner query's items by name
                outerSelectNode.setSources(havingClauseColumns);

                // The outer node's parameters were cleared above, so the HAVING is read from the
                // inner node, which still holds it.
                Condition having = innerSelectNode.getParameters();
                List havingClauseColumns2 = query.getClauses(ClauseType.Having);
                ColumnList origHavingColumns = new ColumnList();
                collectColumns(having, havingClauseColumns2, origHavingColumns, query, true);

                // The inner query becomes a derived table under the original item's alias
                String derivedName = ((Expression)innerQuerySelectItems.get(0)).getAlias();
                Expression renamedSchema = Expression.subQueryBuilder(innerSelectNode).setAlias(derivedName).build();

                outerSelectNode.setSchema(renamedSchema);

                Hashtable outerQueryColumnTable = buildColumnMapping(session, query, origHavingColumns, renamedSchema, havingClauseColumns, innerQueryColumns, (Hashtable)null, new ColumnList(), ClauseType.Having);
                // The inner query keeps its own created items as sources, and those items may then
                // be nulled by markImplicitItems.
                innerSelectNode.setSources(innerQueryColumns);
                outerSelectNode.setParameters(rewriteWithMapping(having, outerQueryColumnTable));
                outerSelectNode.setWhere((Condition)null);
                markImplicitItems(innerQueryColumns, session);
                return outerSelectNode;
            } else {
                return null;
            }
        }
    }
}
