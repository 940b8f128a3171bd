package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Plans which filters, ORDER BY, LIMIT and OFFSET can be sent to each table of a join. It keeps
 * per-query state: prepare() runs its work once, and the join column usage map is built once and
 * then reused.
 */
public class JoinPushdownPlanner {
    private CriteriaMapStore filters;
    private boolean done;
    private HashMap<Expression, ExpressionSet> conditionsByTable;
    private int limit;
    private int baseLimit;
    private int offset;
    private int baseOffset;
    private QueryPushdown context;
    private QueryContext3 session;
    private JoinConditionPropagator joinPlanner;
    private ColumnUsageMap columnUsage;
    private HashSet<Expression> reachedTables;
    private Expression pendingTable;
    private int pendingLimit;
    private Hashtable<Expression, String> extraClauses;
    private HashSet<String> partialOrderItems;

    /**
     * limit and offset are kept twice. The base values are the query's own, and the working copies
     * are set to -1 whenever pushdown of conditions shows that row counts cannot be passed
     * through.
     */
    public JoinPushdownPlanner(int limit, int offset, QueryContext3 session) throws Exception {
        this.filters = new CriteriaMapStore();
        this.done = false;
        this.conditionsByTable = new HashMap<Expression, ExpressionSet>();
        this.extraClauses = new Hashtable<Expression, String>();
        this.baseLimit = limit;
        this.limit = limit;
        this.baseOffset = offset;
        this.offset = offset;
        this.session = session;
        this.context = session.getPushdown();
    }

    private boolean isEqualOperator(ComparisonOperator op) {
        return op.equals(ComparisonOperator.EQUAL);
    }

    private boolean isAndOperator(BoolOp op) {
        return op.equals(BoolOp.And);
    }

    /**
     * A single table counts as inner-only. With more tables, one LEFT, RIGHT or FULL predicate on
     * any of them makes the result false.
     */
    private boolean hasOnlyInnerJoins(List<Expression> tables) {
        if (tables.size() <= 1) {
            return true;
        }
        for (Expression table : tables) {
            if (table.hasPredicate() && table.getPredicate().getType() != RowMode.INNER) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sorts each condition into a per-table filter in result, an ORDER BY text in modifications,
     * or neither. It also decides whether limit and offset may still be pushed, and last adds IS
     * NOT NULL filters derived from the join conditions.
     */
    private void pushDownConditions(List<QueryNode> conditions, List<Expression> tables, Expression target, HashMap<Expression, ExpressionSet> result, HashMap<Expression, String> modifications, List<QueryNode> joinCandidates, boolean keepGrouped) throws Exception {
        Database database = Database.createDefault();
        boolean partialMode = this.context != null && this.context.getPushdownMode() == CompletionStatus.Partial;
        // LIMIT/OFFSET stay pushable only for a single table, in partial mode or when it is the
        // table holding a pending limit. Every condition that cannot be fully pushed clears this
        // flag.
        boolean anyOfInterest = tables.size() == 1 && (partialMode || this.isPendingTable(tables.get(0)));
        boolean multiEquality = false;
        // Must run before the loop. It builds the column usage map that pushNotNullFilters relies
        // on at the end.
        List<Container> joinConditions = this.collectJoinConditions(conditions);
        for (int i = 0; i < conditions.size(); ++i) {
            QueryNode condition = conditions.get(i);
            if (condition.isGrouped()) {
                anyOfInterest = anyOfInterest && this.isPendingTable(tables.get(0));
                continue;
            }
            if (condition.isAggregate() || condition.isHaving() || condition.isDistinct()) {
                anyOfInterest = false;
                continue;
            }
            if (condition.isCorrelated()) {
                String orderBy = null;
                // ORDER BY is skipped once any filter produced several terms. Several terms become
                // several queries, and one ordered query per term would not give one global order.
                if ((partialMode || this.getPartialOrderItems() != null) && !multiEquality) {
                    orderBy = this.pushOrderBy(condition, tables, joinCandidates, database);
                    if (orderBy != null) {
                        // A modification without "ORDER BY" (the partial marker) is stored as an
                        // empty string, so no SQL text is appended. The pushed node is removed,
                        // and i is stepped back so the next element is not skipped.
                        modifications.put(target, orderBy.contains("ORDER BY") ? orderBy : "");
                        conditions.remove(i--);
                    }
                }
                anyOfInterest = anyOfInterest && orderBy != null;
                continue;
            }
            if (!condition.isRoot()) continue;
            boolean whereSupported = this.context.canPushWhere();
            if (!whereSupported) {
                anyOfInterest = false;
            }
            boolean innerOnly = this.hasOnlyInnerJoins(tables);
            JoinColumnResolver joinHelper = this.joinPlanner != null && innerOnly ? this.joinPlanner.getResolver() : null;
            for (Expression table : tables) {
                // A new SubquerySet is used for each table, so subqueries gathered for one table
                // do not leak into another.
                ExpressionSet filter = this.buildFilter(condition, table, joinHelper, new SubquerySet(), keepGrouped, false);
                if (filter == null) continue;
                filter.evaluate();
                if (filter.hasMultipleTerms()) {
                    multiEquality = true;
                }
                // A filter that is fully true is kept only where WHERE pushdown is supported. A
                // fully false one is always kept, because it still marks the table as fully
                // pushed.
                if (filter.isTrue()) {
                    if (!whereSupported) continue;
                    result.put(table, filter);
                    continue;
                }
                if (filter.isFalse()) {
                    result.put(table, filter);
                    continue;
                }
                anyOfInterest = false;
            }
        }
        // -1 means "do not push". The values are restored from the base values otherwise, so an
        // earlier call that disabled them does not stick.
        if (!anyOfInterest) {
            this.limit = -1;
            this.offset = -1;
        } else {
            this.limit = this.baseLimit;
            this.offset = this.baseOffset;
        }
        this.pushNotNullFilters(joinConditions, tables, result, database);
    }

    /**
     * Returns the grouped (join) conditions, or null when there are none. On first use it walks
     * the join chain from the root table. It records which columns must be non-null for the join
     * to keep rows, and which tables are reached only through inner joins.
     */
    private List<Container> collectJoinConditions(List<QueryNode> conditions) {
        ArrayList<Container> joins = null;
        for (int i = 0; i < conditions.size(); ++i) {
            QueryNode candidate = conditions.get(i);
            if (!candidate.isGrouped()) continue;
            if (joins == null) {
                joins = new ArrayList<Container>();
            }
            joins.add((Container)candidate);
        }
        if (joins == null) {
            return null;
        }
        if (this.columnUsage != null) {
            return joins;
        }
        this.columnUsage = new ColumnUsageMap();
        this.reachedTables = new HashSet<Expression>();
        Expression current = this.session.getPushdown().getQuery().getRootTable();
        this.reachedTables.add(current);
        ArrayList<Expression> path = new ArrayList<Expression>();
        boolean seenLeft = false;
        boolean seenFull = false;
        // reachedTables ends up holding the tables from the last RIGHT join onward, up to the
        // first LEFT or FULL join. A FULL join empties it and also stops all later additions.
        while (current.hasPredicate()) {
            path.add(current);
            Join join = current.getPredicate();
            RowMode type = join.getType();
            if (type == RowMode.RIGHT) {
                this.reachedTables.clear();
            } else if (type == RowMode.FULL) {
                seenFull = true;
                this.reachedTables.clear();
            } else if (type == RowMode.LEFT) {
                seenLeft = true;
            }
            current = join.getJoinedTable();
            if (!seenLeft && !seenFull) {
                this.reachedTables.add(current);
            }
            Container keep = null;
            for (Container candidate : joins) {
                if (join != candidate.getJoin()) continue;
                keep = candidate;
                break;
            }
            if (keep == null) continue;
            ArrayList<Expression3> innerColumns = new ArrayList<Expression3>();
            ArrayList<Expression3> outerColumns = new ArrayList<Expression3>();
            this.collectJoinColumns(keep, innerColumns, path, outerColumns, current);
            for (Expression3 columnRef : innerColumns) {
                // Columns of tables already on the path are flagged needed for LEFT and FULL
                // joins. Columns of the newly joined table are flagged for RIGHT and FULL. Here
                // needed means not all-pushed.
                this.columnUsage.addUsage(columnRef, !type.equals(RowMode.INNER) && !type.equals(RowMode.RIGHT), keep);
            }
            for (Expression3 columnRef : outerColumns) {
                this.columnUsage.addUsage(columnRef, !type.equals(RowMode.INNER) && !type.equals(RowMode.LEFT), keep);
            }
        }
        return joins;
    }

    /**
     * Adds filters implied by join conditions. A column that must be non-null for an outer join
     * gets "col IS NOT NULL" on its own table, provided the config allows it. For a single table
     * whose column is owned by this join condition, the join condition itself is pushed instead,
     * if it folds to fully true or false.
     */
    private void pushNotNullFilters(List<Container> patterns, List<Expression> tables, HashMap<Expression, ExpressionSet> result, Database database) throws Exception {
        if (patterns == null || patterns.size() == 0) {
            return;
        }
        if (this.columnUsage.size() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Expression table : tables) {
            ExpressionSet filter = null;
            for (Container qn : patterns) {
                ArrayList<Expression3> columns = new ArrayList<Expression3>();
                if (!this.hasPushableRefs(qn, columns)) continue;
                for (Expression3 columnRef : columns) {
                    // Only columns whose entry is not all-pushed are considered. Columns never
                    // seen in a join are skipped as well.
                    if (!this.columnUsage.isRequired(columnRef)) continue;
                    Expression table2 = columnRef.getTable();
                    if (!QueryUtils.equalsIgnoreCase(table.getAlias(), table2.getAlias())) continue;
                    if (tables.size() == 1 && this.columnUsage.isOwnedBy(columnRef, qn)) {
                        // Only the first foldable owned predicate is taken per table. Once filter
                        // is set, later owned columns skip both this path and the IS NOT NULL
                        // path.
                        if (filter != null) continue;
                        ExpressionSet predicate = this.buildFilter(qn, table, null, new SubquerySet(), false, true);
                        if (predicate != null) {
                            predicate.evaluate();
                            if (predicate.isTrue() || predicate.isFalse()) {
                                filter = filter == null ? predicate : filter.and(predicate);
                                continue;
                            }
                        }
                    }
                    if (!this.session.getConfig().isNotNullPushdownEnabled()) continue;
                    ColumnExpression value = new ColumnExpression(SqlValue.nullValue());
                    Expression3 cr = new BaseStatement(value, null, null);
                    cr.bind(this.session);
                    sb.setLength(0);
                    sb.append(database.quoteIdentifier(columnRef.getSqlName()));
                    sb.append(" IS NOT NULL");
                    // The predicate is built as column IS_NOT null-constant, with the SQL text
                    // quoted through the default database dialect.
                    ExpressionSet filter2 = new ExpressionSet(true, sb.toString(), null, WhereClause.create(columnRef.toExpression(), cr, null, this.session, ComparisonOperator.IS_NOT, null), true, this.session);
                    this.mergeFilter(table, filter2, result);
                }
            }
            this.mergeFilter(table, filter, result);
        }
    }

    /**
     * ANDs filter into the table's existing entry. The merged result is stored only if it still
     * evaluates to fully true or false. Otherwise the table's entry is removed altogether,
     * including what was there before.
     */
    private void mergeFilter(Expression table, ExpressionSet filter, HashMap<Expression, ExpressionSet> result) throws Exception {
        if (filter == null) {
            return;
        }
        ExpressionSet prev = null;
        if (result.containsKey(table)) {
            prev = result.get(table);
            filter = prev.and(filter);
        }
        filter.evaluate();
        if (filter.isTrue() || filter.isFalse()) {
            result.put(table, filter);
        } else {
            result.remove(table);
        }
    }

    /**
     * True when node is a Container, has at least one non-leaf column reference, and its records
     * are null-rejecting according to isSimpleFilter. columns is filled as a side effect even when
     * the result is false.
     */
    private boolean hasPushableRefs(QueryNode node, List<Expression3> columns) {
        this.gatherColumnRefs(node, columns);
        if (columns.size() == 0) {
            return false;
        }
        if (!(node instanceof Container)) {
            return false;
        }
        return this.isSimpleFilter((Container)node);
    }

    private void gatherColumnRefs(QueryNode node, List<Expression3> columns) {
        if (node == null) {
            return;
        }
        if (node instanceof Expression3) {
            if (!node.isLeaf()) {
                columns.add((Expression3)node);
            }
            return;
        }
        List<Clause> children = node.getChildren();
        if (children == null) {
            return;
        }
        for (Clause clause : children) {
            this.gatherColumnRefs(clause, columns);
        }
    }

    /**
     * "Simple" means that, with every column replaced by NULL, the condition cannot come out true.
     * For a constant predicate both sides are checked separately.
     */
    private boolean isSimpleFilter(Container fr) {
        Condition leaf = fr.getCondition();
        if (leaf == null) {
            return false;
        }
        if (leaf instanceof ConstantPredicate) {
            ConstantPredicate cp = (ConstantPredicate)leaf;
            return this.isConstantSafe(cp.getLeft()) && this.isConstantSafe(cp.getRight());
        }
        return this.isConditionSafe(leaf);
    }

    private boolean isConstantSafe(Expression2 value) {
        if (value == null) {
            return false;
        }
        return this.canEvaluate(value, false);
    }

    private boolean isConditionSafe(Condition record) {
        if (record == null) {
            return false;
        }
        return this.canEvaluate(record, true);
    }

    // 1 and 0 give the constant outcome of an IN / NOT IN list, -1 an undecidable one, -2 a condition of another kind
    private int evaluateInList(Expression2 condition, boolean literal) throws Exception {
        if (!(condition instanceof ComparisonPredicate)) {
            return -2;
        }
        ComparisonPredicate cr = (ComparisonPredicate)condition;
        ComparisonOperator op = cr.getOperator();
        if (op != ComparisonOperator.IN && op != ComparisonOperator.NOT_IN) {
            return -2;
        }
        Expression2 listExpr = cr.getRightOperand();
        if (!(listExpr instanceof CompositeTask)) {
            return -2;
        }
        SqlValue left = ExpressionUtils.evaluate(cr.getLeftOperand(), literal);
        if (left == null || left.isNull()) {
            return -1;
        }
        CompositeTask list = (CompositeTask)listExpr;
        Expression2[] elements = list.getSteps();
        boolean matched = false;
        boolean hasUnknown = false;
        if (elements != null) {
            for (int i = 0; i < elements.length; ++i) {
                Expression2 element = elements[i];
                SqlValue value = ExpressionUtils.evaluate(element, literal);
                if (value == null || value.isNull()) {
                    hasUnknown = true;
                    continue;
                }
                SqlValue eq = new ComparisonPredicate(cr.getLeftOperand(), ComparisonOperator.EQUAL, element).evaluate(literal);
                // Anything that is not a definite boolean true counts as no match, including a
                // null or non-boolean comparison result.
                if (eq == null || eq.getValueType() != ValueType.BOOLEAN || !eq.getBoolean(false)) continue;
                matched = true;
                break;
            }
        }
        if (op == ComparisonOperator.IN) {
            if (matched) {
                return 1;
            }
            if (hasUnknown) {
                return -1;
            }
            return 0;
        }
        if (matched) {
            return 0;
        }
        if (hasUnknown) {
            return -1;
        }
        return 1;
    }

    /**
     * Works on a clone, so the caller's tree is untouched. Every column reference is replaced by
     * NULL, then the condition is simplified and evaluated. The result is true when the outcome is
     * NULL, non-boolean or false, that is, when all-NULL input is rejected. Any exception gives
     * false.
     */
    private boolean canEvaluate(Expression2 condition, boolean compile) {
        try {
            Expression2 copy = (Expression2)condition.clone();
            copy = new NullRewriter().rewrite(copy);
            boolean sensitive = !this.session.isIgnoreCase();
            copy = new ConditionNormalizer(sensitive).simplifyCondition(copy);
            if (compile) {
                // In compile mode an IN/NOT IN list is decided here. A definite true means NULL
                // rows would pass, so the result is false. An undecidable or false outcome gives
                // true. -2 falls through to general evaluation.
                int inListResult = this.evaluateInList(copy, sensitive);
                if (inListResult == 1) {
                    return false;
                }
                if (inListResult == -1) {
                    return true;
                }
                if (inListResult == 0) {
                    return true;
                }
            }
            if (!ExpressionUtils.isEvaluable(copy, sensitive)) {
                return false;
            }
            SqlValue result = ExpressionUtils.evaluate(copy, sensitive);
            if (result == null || result.isNull()) {
                return true;
            }
            if (result.getValueType() != ValueType.BOOLEAN) {
                return true;
            }
            return !result.getBoolean(false);
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * A select node folds when its expression is null-rejecting. A set operation folds only if
     * both sides do, and any other node never folds.
     */
    private boolean isFoldableCondition(AbstractLoadStatement node) {
        if (node == null) {
            return false;
        }
        if (node instanceof SelectNode) {
            return this.isConstantSafe(node.getExpression());
        }
        if (node instanceof SetOperationQuery) {
            SetOperationQuery qn = (SetOperationQuery)node;
            return this.isFoldableCondition(qn.getLeft()) && this.isFoldableCondition(qn.getRight());
        }
        return false;
    }

    /**
     * Splits the column references under node. Columns of parent (the joined table) go to
     * outerColumns, and columns of any table in tables go to innerColumns. Other columns and
     * literals are dropped. Aliases compare without case.
     */
    private void collectJoinColumns(QueryNode node, List<Expression3> innerColumns, List<Expression> tables, List<Expression3> outerColumns, Expression parent) {
        List<Clause> children = node.getChildren();
        if (children == null) {
            return;
        }
        for (Clause clause : children) {
            if (!(clause instanceof Expression3)) {
                this.collectJoinColumns(clause, innerColumns, tables, outerColumns, parent);
                continue;
            }
            if (clause.isLeaf()) continue;
            Expression3 columnRef = (Expression3)clause;
            Expression table = columnRef.getTable();
            if (QueryUtils.equalsIgnoreCase(parent.getAlias(), table.getAlias())) {
                outerColumns.add(columnRef);
                continue;
            }
            for (Expression path : tables) {
                if (!QueryUtils.equalsIgnoreCase(path.getAlias(), table.getAlias())) continue;
                innerColumns.add(columnRef);
                break;
            }
        }
    }

    /**
     * True when every column reference in the tree belongs to one of tables. Literals pass, and
     * any other non-column leaf fails.
     */
    private boolean allColumnsIn(Clause clause, List<Expression> tables) {
        List<Clause> children = clause.getChildren();
        if (children != null) {
            for (Clause child : children) {
                if (this.allColumnsIn(child, tables)) continue;
                return false;
            }
        }
        if (clause.isLeaf()) {
            return true;
        }
        if (!(clause instanceof Expression3)) {
            return false;
        }
        Expression3 column = (Expression3)clause;
        for (Expression expTable : tables) {
            if (!QueryUtils.equalsIgnoreCase(column.getTable().getAlias(), expTable.getAlias())) continue;
            return true;
        }
        return false;
    }

    /**
     * Reads the comma-separated item indexes from the schema property once. It then overwrites the
     * property with an empty string, so the list is used by one planner only, and caches the set;
     * null means no partial ORDER BY.
     */
    private HashSet<String> getPartialOrderItems() {
        if (this.partialOrderItems != null) {
            return this.partialOrderItems;
        }
        HashSet<String> attributes = null;
        Object obj = this.session.getSchemaInfo().getProperties().getValue("__partially_pushed_order_by_items__");
        String value = obj instanceof String ? (String)obj : null;
        String[] orderItems = StringUtils.split(value, true, ",");
        if (orderItems != null && orderItems.length > 0) {
            attributes = new HashSet<String>();
            for (int i = 0; i < orderItems.length; ++i) {
                attributes.add(orderItems[i]);
            }
            this.session.getSchemaInfo().getProperties().put("__partially_pushed_order_by_items__", "");
        }
        this.partialOrderItems = attributes;
        return this.partialOrderItems;
    }

    /**
     * In partial mode a single-argument function item is replaced by its argument, keeping sort
     * order, null order and collation.
     */
    private ColumnList<RowSettings> addOrderItem(boolean partially, ColumnList<RowSettings> items, RowSettings item) {
        if (items == null) {
            items = new ColumnList<RowSettings>();
        }
        if (partially && item.getExpression() instanceof FunctionExpression) {
            FunctionExpression func = (FunctionExpression)item.getExpression();
            if (func.getArguments().size() == 1) {
                item = new RowSettings((Expression2)func.getArguments().get(0), item.getSortOrder(), item.getNullOrder(), item.getCollation());
            }
        }
        items.add(item);
        return items;
    }

    /**
     * Returns " ORDER BY ..." text, the partial marker, or null when nothing can be pushed. It
     * gives up when result already holds split nodes. When only a leading prefix of items is
     * accepted, the ORDER BY is split into a pushed node and a remaining node, both added to
     * result.
     */
    private String pushOrderBy(QueryNode node, List<Expression> tables, List<QueryNode> result, Database database) throws Exception {
        if (!(node instanceof OrderByNode)) {
            return null;
        }
        if (result.size() > 0) {
            return null;
        }
        HashSet<String> partialItems = this.getPartialOrderItems();
        boolean partial = partialItems != null;
        if (this.context.canPushOrderBy(true) || partial) {
            boolean accepted = true;
            ColumnList<RowSettings> accepted2 = null;
            ColumnList<RowSettings> deferred = null;
            List<Object> existing = this.getClauses(ClauseType.OrderBy);
            List orderItems = ((OrderByNode)node).getItems();
            int acceptedCount = 0;
            if (orderItems != null && orderItems.size() != 0) {
                for (int i = 0; i < orderItems.size(); ++i) {
                    Clause obj = (Clause)orderItems.get(i);
                    RowSettings colFiltered = ((OrderByNode)node).getOrderItem(obj);
                    if (colFiltered == null) break;
                    if (partial) {
                        // In partial mode an item is accepted only if its index is listed. Once
                        // one item fails, all later items are deferred, so only a prefix is
                        // pushed.
                        accepted = accepted && partialItems.contains(String.valueOf(i));
                    } else {
                        accepted = accepted && this.allColumnsIn(obj, tables);
                        // If the very first item cannot be pushed, nothing is pushed. A later
                        // failing item is deferred with all items after it.
                        if (!accepted) {
                            if (accepted2 == null) {
                                return null;
                            }
                            deferred = this.addOrderItem(partial, deferred, colFiltered);
                            continue;
                        }
                        if (existing != null) {
                            for (Object other : existing) {
                                // An item already present among the existing ORDER BY clauses is
                                // matched by identity. Such an item ends acceptance.
                                if (other != colFiltered) continue;
                                accepted = false;
                                break;
                            }
                        }
                    }
                    if (accepted) {
                        accepted2 = this.addOrderItem(partial, accepted2, colFiltered);
                        ++acceptedCount;
                        continue;
                    }
                    deferred = this.addOrderItem(partial, deferred, colFiltered);
                }
                if (accepted2 == null) {
                    return null;
                }
                if (deferred != null) {
                    ColumnList<Expression2> newList = new ColumnList<Expression2>();
                    for (RowSettings qn : accepted2) {
                        newList.add(qn.getExpression());
                    }
                    OrderByNode supported = new OrderByNode(newList, null, null);
                    // Children are split by acceptedCount. Example: 3 items with 2 accepted gives
                    // children 0–1 to the pushed node and child 2 to the rest.
                    for (int k = 0; k < acceptedCount; ++k) {
                        supported.addChild(null, (Clause)orderItems.get(k));
                    }
                    QueryNode restSupported = new OrderByNode(null, deferred, null);
                    for (int k = acceptedCount; k < orderItems.size(); ++k) {
                        restSupported.addChild(null, (Clause)orderItems.get(k));
                    }
                    ExecModel.getTracer(this.session.getSchemaInfo()).log(QueryLogMessage.unflagged("ORDER BY will be pushed with partial list : " + Database.createDefault().buildTableSql(accepted2)), TraceLevel.COMMENTS);
                    result.add(supported);
                    result.add(restSupported);
                }
                if (partial) {
                    return "__partially_pushed_order_by_items__";
                }
                StringBuilder sb = new StringBuilder();
                sb.append(" ORDER BY ").append(database.buildTableSql(accepted2));
                return sb.toString();
            }
            return null;
        }
        return null;
    }

    /**
     * Builds the filter for node as seen from table. WHERE leaves are converted directly, and
     * AND/OR combine both sides. A NOT-style unary node is simplified. Any other node, or any null
     * side, gives null, so that subtree is not pushed.
     */
    private ExpressionSet buildFilter(QueryNode node, Expression table, JoinColumnResolver joinHelper, SubquerySet subQueryHolder, boolean gather, boolean join) throws Exception {
        if (node instanceof WhereClause) {
            ColumnReplacementMap keyReplacements = null;
            if (joinHelper != null) {
                keyReplacements = new ColumnReplacementMap();
            }
            // join selects which clause list marks conditions as already handled. The JOIN list is
            // used for join-derived filters, and WHERE otherwise.
            List<Object> targetList = join ? this.getClauses(ClauseType.Join) : this.getClauses(ClauseType.Where);
            boolean fullyResolved = this.canPushCondition(node, table, targetList, joinHelper, keyReplacements, subQueryHolder);
            WhereClause fr = (WhereClause)node;
            ExpressionSet filter = fr.toFilter(fullyResolved, table, keyReplacements, subQueryHolder, this.session, gather, this.reachedTables);
            return filter;
        }
        if (node instanceof LogicalExpressionNode) {
            LogicalExpressionNode qn = (LogicalExpressionNode)node;
            ExpressionSet left = this.buildFilter(qn.getLeftOperand(), table, joinHelper, subQueryHolder, gather, join);
            if (left == null) {
                return null;
            }
            ExpressionSet right = this.buildFilter(qn.getRightOperand(), table, joinHelper, subQueryHolder, gather, join);
            if (right == null) {
                return null;
            }
            if (qn.getOperator() == BoolOp.And) {
                return left.and(right);
            }
            return left.or(right);
        }
        if (node instanceof UnaryCondition) {
            UnaryCondition qn = (UnaryCondition)node;
            ExpressionSet filter = this.buildFilter((QueryNode)qn.getChildren().get(0), table, joinHelper, subQueryHolder, gather, join);
            if (filter == null) {
                return null;
            }
            return filter.simplify();
        }
        return null;
    }

    private List<Object> getClauses(ClauseType mode) {
        return this.context.getClauses(mode);
    }

    /**
     * True when every column under node belongs to table. Columns of other tables may still be
     * mapped through the join resolver into replacements, but the result is then false. A node
     * already in targetList gives false, and its scalar subquery is recorded or the replacements
     * are cleared.
     */
    private boolean canPushCondition(QueryNode node, Expression table, List<Object> targetList, JoinColumnResolver filter, ColumnReplacementMap replacements, SubquerySet subQueries) {
        if (node.isContainedIn(targetList)) {
            if (node instanceof ScalarSubquery && subQueries != null) {
                subQueries.add((ScalarSubquery)node);
            } else if (replacements != null) {
                replacements.clear();
            }
            return false;
        }
        List<Clause> branches = node.getChildren();
        if (branches != null) {
            boolean canPush = true;
            for (Clause branch : branches) {
                if (this.canPushCondition(branch, table, targetList, filter, replacements, subQueries)) continue;
                // With nothing to collect, the first failing branch ends the walk. Otherwise all
                // branches are visited so replacements and subqueries are gathered fully.
                if (replacements == null && subQueries == null) {
                    return false;
                }
                canPush = false;
            }
            return canPush;
        }
        if (node.isLeaf()) {
            return true;
        }
        if (!(node instanceof Expression3)) {
            if (replacements != null) {
                replacements.clear();
            }
            return false;
        }
        Expression3 cr = (Expression3)node;
        if (QueryUtils.equalsIgnoreCase(cr.getTable().getAlias(), table.getAlias())) {
            return true;
        }
        if (filter == null) {
            return false;
        }
        Expression3 match = filter.resolve(cr, table);
        if (match != null) {
            replacements.put(cr, match);
        }
        return false;
    }

    /**
     * Builds the guard (value constraint) that node implies for table from tables earlier on the
     * path. Under OR the mode is lowered to at most ValuePropagation. Other node kinds give null.
     */
    private CriteriaMap buildGuard(QueryNode node, Expression table, List<Expression> pathTables, boolean typesafe, boolean oj_inner, PropagationMode mode, GuardContext guardContext) throws Exception {
        if (node instanceof WhereClause) {
            return this.buildRangeGuard((WhereClause)node, table, pathTables, typesafe, oj_inner, mode);
        }
        if (node instanceof LogicalExpressionNode) {
            LogicalExpressionNode qn = (LogicalExpressionNode)node;
            PropagationMode submode = mode;
            // The assignment inside the condition sets submode to ValuePropagation, then falls
            // back to mode if that would raise it. The mode is only ever lowered.
            if (!this.isAndOperator(qn.getOperator()) && (submode = PropagationMode.ValuePropagation).compareTo(mode) > 0) {
                submode = mode;
            }
            CriteriaMap m0 = this.buildGuard(qn.getLeftOperand(), table, pathTables, typesafe, oj_inner, submode, guardContext);
            CriteriaMap m1 = this.buildGuard(qn.getRightOperand(), table, pathTables, typesafe, oj_inner, submode, guardContext);
            if (qn.getOperator() == BoolOp.And) {
                return CriteriaMapStore.and(m0, m1, submode, guardContext);
            }
            return CriteriaMapStore.or(m0, m1, submode, guardContext);
        }
        return null;
    }

    /**
     * Builds a constraint "table column op other column" when exactly one side is a column of
     * table and the rest refer only to path tables. Computed terms, non-column terms or foreign
     * tables give null.
     */
    private CriteriaMap buildRangeGuard(WhereClause fr, Expression table, List<Expression> pathTables, boolean typesafe, boolean oj_inner, PropagationMode mode) {
        Expression3 tableRef = null;
        PredicateList terms = null;
        PropagationMode termMode;
        // Subquery filters never propagate. Equality keeps the caller's mode, and other operators
        // are capped at ValuePropagation.
        if (fr.isSubqueryPredicate()) {
            termMode = PropagationMode.Inactive;
        } else if (this.isEqualOperator(fr.getOperator())) {
            termMode = mode;
        } else {
            termMode = PropagationMode.ValuePropagation;
            if (termMode.compareTo(mode) > 0) {
                termMode = mode;
            }
        }
        for (Clause term : fr.getChildren()) {
            if (!(term instanceof Expression3)) {
                return null;
            }
            if (term.isComputed()) {
                return null;
            }
            Expression termTable = ((AbstractValueNode)term).getTable();
            if (QueryUtils.equalsIgnoreCase(termTable.getAlias(), table.getAlias())) {
                tableRef = (Expression3)term;
                continue;
            }
            if (!this.referencesTables(term, pathTables)) {
                return null;
            }
            // Under ValuePropagation, in a typesafe, non-inner-outer-join context, a term is
            // deactivated unless it is a literal of a commutative comparison. The change then also
            // applies to later terms.
            if (termMode == PropagationMode.ValuePropagation && typesafe && !oj_inner && !(term.isLeaf() && fr.isCommutative())) {
                termMode = PropagationMode.Inactive;
            }
            if (terms == null) {
                terms = new PredicateList();
            }
            terms.add(new Constraint(new ComparableRecord((Expression3)term, this.session.getComparator()), fr.getOperator(), termMode));
        }
        if (tableRef != null && terms != null) {
            ComparableRecord tableRec = new ComparableRecord(tableRef, this.session.getComparator());
            Disjunction guard = new Disjunction(tableRec, terms);
            return new CriteriaMap(tableRec, guard, this.session);
        }
        return null;
    }

    private boolean referencesTables(QueryNode node, List<Expression> pathTables) {
        List<Clause> branches = node.getChildren();
        if (branches != null && branches.size() != 0) {
            for (Clause child : branches) {
                if (this.referencesTables(child, pathTables)) continue;
                return false;
            }
            return true;
        }
        if (node.isLeaf()) {
            return true;
        }
        if (!(node instanceof AbstractValueNode)) {
            return false;
        }
        AbstractValueNode cr = (AbstractValueNode)node;
        Expression table = cr.getTable();
        for (Expression pathTable : pathTables) {
            if (!QueryUtils.equalsIgnoreCase(table.getAlias(), pathTable.getAlias())) continue;
            return true;
        }
        return false;
    }

    /**
     * Parents are handled first, so pathTables is filled root-first. A child table is processed as
     * the joined table of its parent's predicate, and each table adds its guard before joining the
     * path.
     */
    private void propagateTable(Container xn, Expression table, List<Expression> pathTables, boolean fullPropagation, boolean typesafe, GuardContext guardContext) throws Exception {
        if (table.hasParent()) {
            Expression parent = table.getParent();
            this.propagateTable(xn, parent, pathTables, fullPropagation, typesafe, guardContext);
            table = parent.getPredicate().getJoinedTable();
        }
        // The fourth and fifth arguments fill buildGuard's typesafe and oj_inner parameters. Here
        // they receive fullPropagation and typesafe.
        CriteriaMap guard = this.buildGuard(xn, table, pathTables, fullPropagation, typesafe, PropagationMode.Optimized, guardContext);
        this.filters.addGuard(table, guard, guardContext);
        pathTables.add(table);
    }

    /**
     * Runs once per planner; later calls return at once. Guards are built only from root,
     * non-having, non-correlated, non-distinct Container conditions. The join helper is then
     * created, and a JOIN_TYPE_CONVERSION error is raised if outer joins carry filters.
     */
    public void prepare(List<QueryNode> joinNodes, List<Expression> tables, GuardContext guardContext) throws Exception {
        if (this.done) {
            return;
        }
        for (QueryNode node : joinNodes) {
            if (node.isHaving() || node.isCorrelated() || !node.isRoot() || node.isDistinct() || !(node instanceof Container)) continue;
            Container xn = (Container)node;
            Join edge = xn.getJoin();
            boolean fullPropagation = edge != null;
            boolean typesafe = fullPropagation && edge.getType().equals(RowMode.INNER);
            ArrayList<Expression> pathTables = new ArrayList<Expression>();
            for (Expression table : tables) {
                this.propagateTable(xn, table, pathTables, fullPropagation, typesafe, guardContext);
            }
        }
        this.initJoinHelper(tables, guardContext);
        this.checkJoinType(joinNodes, tables);
        this.done = true;
    }

    /**
     * Throws JOIN_SUBQUERY_FILTER_EXECUTION when the first ungrouped root condition holds a
     * constant subquery filter in the WHERE list. The subquery must not belong to another clause,
     * and its left column must resolve to a join column of any table. Needs at least two tables
     * and a resolver.
     */
    public void checkJoinFilters(List<Expression> tables, List<QueryNode> result) throws QueryModificationException {
        if (tables.size() < 2) {
            return;
        }
        JoinColumnResolver resolver = this.joinPlanner.getResolver();
        if (resolver == null) {
            return;
        }
        WhereClause subQueryFilter = null;
        for (QueryNode qn : result) {
            if (qn.isGrouped() || !qn.isRoot()) continue;
            subQueryFilter = this.findRangeFilter(qn);
            break;
        }
        if (subQueryFilter == null || !(subQueryFilter.getCondition() instanceof ConstantPredicate)) {
            return;
        }
        ConstantPredicate subQuery = (ConstantPredicate)subQueryFilter.getCondition();
        boolean notInWhereClause = !subQueryFilter.references(this.context.getClauses(ClauseType.Where));
        if (this.context.clauseOf(subQuery) != null || notInWhereClause) {
            return;
        }
        for (int i = 0; i < tables.size(); ++i) {
            Expression expr = tables.get(i);
            Clause leftExpr = subQueryFilter.getLeftOperand();
            if (!(leftExpr instanceof Expression3)) continue;
            Expression3 localCr = (Expression3)leftExpr;
            Expression3 joinCr = resolver.resolve(localCr, expr);
            if (joinCr == null) continue;
            throw new QueryModificationException(QueryModificationException.ModificationError.JOIN_SUBQUERY_FILTER_EXECUTION, new SubqueryFilterDetail(this.session.describe(false), subQuery));
        }
    }

    /**
     * Finds a subquery filter in a WHERE leaf or through AND branches, left first. OR trees are
     * not searched.
     */
    private WhereClause findRangeFilter(QueryNode node) {
        if (node instanceof WhereClause) {
            WhereClause fr = (WhereClause)node;
            if (fr.isSubqueryPredicate()) {
                return fr;
            }
        } else if (node instanceof LogicalExpressionNode) {
            LogicalExpressionNode qn = (LogicalExpressionNode)node;
            if (qn.getOperator() == BoolOp.And) {
                WhereClause fr = this.findRangeFilter(qn.getLeftOperand());
                if (fr != null) {
                    return fr;
                }
                return this.findRangeFilter(qn.getRightOperand());
            }
        }
        return null;
    }

    public List<Expression3> findJoinRefs(List<Expression> path) {
        return this.joinPlanner.getResolver().findJoinColumns(path);
    }

    public CriteriaMap getGuard(Expression table, int index, GuardContext guardContext) throws Exception {
        return this.filters.getGuard(table, index, PropagationMode.Optimized, guardContext);
    }

    /**
     * Each pair is merged, so sizes multiply. Example: 2 prior terms and 3 new ones give up to 6
     * conditions, and each becomes a separate query.
     */
    private List<SqlCondition> crossProduct(List<SqlCondition> priorList, List<SqlCondition> newList) throws Exception {
        ArrayList<SqlCondition> result = new ArrayList<SqlCondition>();
        for (SqlCondition left : priorList) {
            for (SqlCondition right : newList) {
                left.mergeInto(right, result, this.session);
            }
        }
        return result;
    }

    /**
     * Only the first join condition is tried along with the regular conditions. If an ORDER BY was
     * pushed for target, the join condition list is cleared to mark it as consumed.
     */
    public HashMap<Expression, String> computeFilters(List<QueryNode> conditions, List<QueryNode> joinCondition, List<Expression> tables, Expression target, List<QueryNode> result, boolean keepGrouped) throws Exception {
        this.conditionsByTable.clear();
        HashMap<Expression, String> modifications = new HashMap<Expression, String>();
        boolean addConditions = joinCondition != null && joinCondition.size() > 0;
        List<QueryNode> conditions2 = conditions;
        if (addConditions) {
            conditions2 = new ArrayList<QueryNode>(conditions);
            conditions2.add(joinCondition.get(0));
        }
        this.pushDownConditions(conditions2, tables, target, this.conditionsByTable, modifications, result, keepGrouped);
        if (addConditions && modifications.containsKey(target)) {
            joinCondition.clear();
        }
        return modifications;
    }

    /**
     * Produces one SQL suffix per combination of per-table terms. At least one is always produced,
     * with the WHERE text, optional ORDER BY, LIMIT and OFFSET.
     */
    public PushdownResult buildQuery(List<QueryNode> conditions, List<QueryNode> joinCondition, List<Expression> tables, Expression target, List<QueryNode> result, String sourceHint, boolean keepGrouped) throws Exception {
        // The hint "(0=1)" short-circuits to one empty query flagged always-false. No filters are
        // computed in that case.
        if (QueryUtils.equalsIgnoreCase(sourceHint, "(0=1)")) {
            return new PushdownResult(new String[]{""}, false, -1, true);
        }
        HashMap<Expression, String> modifications = this.computeFilters(conditions, joinCondition, tables, target, result, keepGrouped);
        List<SqlCondition> crossConditions = new ArrayList<SqlCondition>();
        boolean isPartial = false;
        for (Expression table : tables) {
            ExpressionSet filter = null;
            if (this.conditionsByTable.containsKey(table)) {
                filter = this.conditionsByTable.get(table);
            }
            if (filter == null) continue;
            if (filter.isFlagged()) {
                isPartial = true;
            }
            // With keepGrouped, a fully false filter on any table yields no queries at all.
            if (keepGrouped && filter.isFalse()) {
                return new PushdownResult(new String[0], isPartial, -1);
            }
            List<SqlCondition> localConditions = filter.getTerms();
            crossConditions = crossConditions.size() > 0 ? this.crossProduct(crossConditions, localConditions) : localConditions;
        }
        List<SqlCondition> conditionList = crossConditions;
        String[] queries = new String[conditionList.size() > 0 ? conditionList.size() : 1];
        boolean canPushLimit = this.context.canPushLimit(this.offset);
        // OFFSET can be pushed only when a single query is sent. Split queries would each skip
        // rows.
        boolean canPushOffset = queries.length == 1 && this.context.canPushOffset();
        int localLimit = -1;
        if (this.limit >= 0 && canPushLimit) {
            localLimit = this.limit;
            // Without a pushable offset, the limit must cover skipped rows. Example: LIMIT 10
            // OFFSET 5 becomes LIMIT 15, and the offset is applied later.
            if (this.offset > 0 && !canPushOffset) {
                localLimit += this.offset;
            }
        }
        int localOffset = -1;
        if (this.offset > 0 && canPushOffset) {
            localOffset = this.offset;
        }
        String modification = null;
        if (queries.length == 1) {
            // The ORDER BY modification is applied only to a single query, so several queries are
            // never each sorted separately.
            modification = modifications.containsKey(target) ? modifications.get(target) : "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < queries.length; ++i) {
            String conditionText = i < conditionList.size() ? conditionList.get(i).getSqlText() : null;
            sb.setLength(0);
            if (!QueryUtils.isEmpty(sourceHint) && !QueryUtils.isEmpty(conditionText)) {
                sb.append("WHERE ").append(conditionText).append(" AND ").append(sourceHint);
            } else if (!QueryUtils.isEmpty(conditionText)) {
                sb.append("WHERE ").append(conditionText);
            } else if (!QueryUtils.isEmpty(sourceHint)) {
                sb.append("WHERE ").append(sourceHint);
            }
            if (!QueryUtils.isEmpty(modification)) {
                sb.append(modification);
            }
            if (localLimit >= 0) {
                sb.append(" LIMIT ").append(localLimit);
            }
            if (localOffset > 0) {
                sb.append(" OFFSET ").append(localOffset);
            }
            queries[i] = sb.toString();
        }
        return new PushdownResult(queries, isPartial, localOffset);
    }

    /**
     * True only when the table's stored filter is fully false.
     */
    public boolean isFullyPushed(Expression table) {
        ExpressionSet filter = null;
        if (this.conditionsByTable.containsKey(table)) {
            filter = this.conditionsByTable.get(table);
        }
        if (filter != null && filter.isFalse()) {
            return true;
        }
        return false;
    }

    /**
     * For each condition column, the flag is taken from the first table column of the same name.
     * Later condition columns overwrite earlier ones, so the result reflects the last matched
     * condition column. No match at all gives false.
     */
    private boolean allowsPushdown(Column[] columns, List<Expression3> conditions) {
        boolean result = false;
        for (Expression3 cr : conditions) {
            for (Column cm : columns) {
                if (!QueryUtils.equalsIgnoreCase(cr.getName(), cm.getColumn())) continue;
                result = cm.isFixedScale();
                if (result) continue;
                break;
            }
        }
        return result;
    }

    private boolean containsJoinType(RowMode type, List<RowMode> settings) {
        if (settings != null) {
            for (RowMode typeSetting : settings) {
                if (type != typeSetting) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Records the pending filter table and limit. A limit of 0 or less clears both. A PendingLimit
     * is returned only with a positive limit and filterAllowed.
     */
    private PendingLimit limitSelection(Expression pushTable, Expression filterTable, int limit, boolean filterAllowed) {
        this.pendingTable = limit <= 0 ? null : filterTable;
        this.pendingLimit = this.pendingTable == null ? 0 : limit;
        PendingLimit newLimit = null;
        if (this.pendingLimit > 0 && filterAllowed) {
            newLimit = new PendingLimit(pushTable, filterTable);
        }
        return newLimit;
    }

    private PendingLimit noLimit() {
        return this.limitSelection(null, null, 0, false);
    }

    /**
     * Compared by identity, and the table must also have an extra clause set.
     */
    private boolean isPendingTable(Expression table) {
        return this.pendingTable == table && this.extraClauses.containsKey(table);
    }

    public void setExtraClause(Expression table, String clause) {
        if (clause != null) {
            this.extraClauses.put(table, clause);
        }
    }

    public boolean removeExtraClause(Expression table) {
        if (!this.extraClauses.containsKey(table)) {
            return false;
        }
        this.extraClauses.remove(table);
        return true;
    }

    public String getExtraClause(Expression table) {
        if (this.extraClauses.containsKey(table)) {
            return this.extraClauses.get(table);
        }
        return null;
    }

    /**
     * When a forced join limit applies to this join type, it is used unless a smaller positive
     * pending limit exists. Otherwise the pending limit is used, and 0 means none.
     */
    public int effectiveLimit(RowMode cmp) {
        ExecSettings settings = this.context.getOptions();
        if (settings.isJoinLimitEnabled() && this.containsJoinType(cmp, settings.getJoinTypes()) && settings.getJoinLimit() > 0) {
            int forced = settings.getJoinLimit();
            if (this.pendingLimit > 0 && forced >= this.pendingLimit) {
                return this.pendingLimit;
            }
            return forced;
        }
        return this.pendingLimit;
    }

    /**
     * Tries to move a LIMIT across a two-table INNER, LEFT or RIGHT join with exactly one join
     * condition. Returns null if a pending table is already chosen. Any other shape calls noLimit,
     * which also clears pending state.
     */
    PendingLimit tryPushLimit(List<Expression> tables, List<QueryNode> result) throws Exception {
        if (this.pendingTable != null) {
            return null;
        }
        ExecSettings settings = this.context.getOptions();
        int effectiveLimit = 0;
        if (!settings.isLimitPushdownEnabled() && !settings.isJoinLimitEnabled()) {
            return this.noLimit();
        }
        QueryNode joinNode = null;
        for (QueryNode node : result) {
            if (!node.isGrouped()) continue;
            if (joinNode != null) {
                return this.noLimit();
            }
            joinNode = node;
        }
        if (!(joinNode instanceof Container)) {
            return this.noLimit();
        }
        Container xn = (Container)joinNode;
        Join edge = xn.getJoin();
        RowMode cmp = edge.getType();
        if (cmp != RowMode.INNER && cmp != RowMode.LEFT && cmp != RowMode.RIGHT) {
            return this.noLimit();
        }
        if (tables.size() != 2) {
            return this.noLimit();
        }
        JoinColumnResolver joinGuard = this.joinPlanner.getResolver();
        if (joinGuard == null) {
            return this.noLimit();
        }
        // The query's own limit wins, widened by the offset when the offset cannot be pushed.
        // Example: 20 + 5 = 25. Otherwise the configured join limit is used, and only if positive.
        if (this.baseLimit >= 0 && this.session.getPushdown().canPushLimit(this.offset)) {
            effectiveLimit = this.baseLimit;
            if (this.baseOffset > 0 && !this.session.getPushdown().canPushOffset()) {
                effectiveLimit += this.baseOffset;
            }
        } else {
            if (settings.isJoinLimitEnabled()) {
                effectiveLimit = settings.getJoinLimit();
            }
            if (effectiveLimit <= 0) {
                return this.noLimit();
            }
        }
        ArrayList<Expression3> leftColumns = new ArrayList<Expression3>();
        ArrayList<Expression3> rightColumns = new ArrayList<Expression3>();
        ArrayList<Expression> path = new ArrayList<Expression>();
        path.add(tables.get(0));
        this.collectJoinColumns(joinNode, leftColumns, path, rightColumns, tables.get(1));
        boolean filterAllowed = false;
        // Table 1 is checked before table 0. filterAllowed becomes true only after table 1 lacked
        // a fixed-scale key, so only a match on table 0 can return a usable PendingLimit.
        for (int i = 1; i >= 0; --i) {
            Expression localTable = tables.get(i);
            if (localTable.hasSubQuery()) {
                return this.noLimit();
            }
            if (localTable.hasNamespace()) {
                return this.noLimit();
            }
            if (ExpressionUtils.isSpecialName(localTable.getName())) {
                return this.noLimit();
            }
            List<Expression3> keyColumns = joinGuard.getJoinColumns(localTable);
            if (keyColumns == null) {
                return this.noLimit();
            }
            VirtualTableInfo tm = this.session.getTableInfo();
            Column[] columns = tm.getColumns(localTable.getPrefix(), localTable.getSuffix(), localTable.getName());
            if (columns.length == 0) {
                return this.noLimit();
            }
            boolean partitionKeyOnMainTable = this.allowsPushdown(columns, keyColumns);
            if (partitionKeyOnMainTable) {
                boolean partitionKeyOnFilter = this.allowsPushdown(columns, i == 0 ? leftColumns : rightColumns);
                Expression pushTable = null;
                Expression filterTable = null;
                if (partitionKeyOnFilter) {
                    // For i = 0 the limit is pushed to table 0 and the filter goes to table 1, and
                    // for i = 1 the other way round.
                    pushTable = tables.get(i % 2);
                    filterTable = tables.get((i + 1) % 2);
                }
                return this.limitSelection(pushTable, filterTable, effectiveLimit, filterAllowed);
            }
            filterAllowed = true;
        }
        return this.noLimit();
    }

    private void initJoinHelper(List<Expression> tables, GuardContext guardContext) throws Exception {
        if (this.joinPlanner == null) {
            this.joinPlanner = new JoinConditionPropagator(tables, this.filters, guardContext, ExecModel.getTracer(this.session.getSchemaInfo()));
        }
    }

    /**
     * Collects ungrouped root Container filters and walks the join tree from the root. Each outer
     * join whose preserved-against side is filtered adds a table path. Any path found raises
     * JOIN_TYPE_CONVERSION.
     */
    private void checkJoinType(List<QueryNode> result, List<Expression> tables) throws QueryModificationException {
        if (tables == null || tables.size() == 0) {
            return;
        }
        ArrayList<Container> xns = new ArrayList<Container>();
        for (QueryNode qn : result) {
            if (qn.isGrouped() || !qn.isRoot() || !(qn instanceof Container)) continue;
            xns.add((Container)qn);
        }
        if (xns.size() == 0) {
            return;
        }
        Expression root = this.context.getQuery().getRootTable();
        if (root == null) {
            return;
        }
        PathSet paths = new PathSet();
        ArrayList<String> path = new ArrayList<String>();
        this.checkOuterJoin(root, path, xns, paths);
        if (!paths.isEmpty()) {
            throw new QueryModificationException(QueryModificationException.ModificationError.JOIN_TYPE_CONVERSION, paths);
        }
    }

    private void checkOuterJoin(Expression current, List<String> path, List<Container> xns, PathSet paths) {
        if (current == null) {
            return;
        }
        if (current.hasParent()) {
            ArrayList<String> localPath = this.copyList(path);
            this.addIfAbsent(localPath, current.getAlias());
            this.checkOuterJoin(current.getParent(), localPath, xns, paths);
        }
        Join join = current.getPredicate();
        if (join == null) {
            return;
        }
        if (this.isOuterJoinFilterable(current, join, xns)) {
            String[] pathArr = this.buildTableList(path, current);
            if (pathArr.length > 0) {
                paths.add(pathArr);
            }
        }
        this.checkOuterJoin(join.getJoinedTable(), path, xns, paths);
    }

    /**
     * LEFT checks filters on the joined table and RIGHT on the current one. FULL needs filters on
     * both. The join must also be in the JOIN clause list, matched by identity.
     */
    private boolean isOuterJoinFilterable(Expression current, Join join, List<Container> xns) {
        if (join == null) {
            return false;
        }
        RowMode type = join.getType();
        if (!type.equals(RowMode.LEFT) && !type.equals(RowMode.RIGHT) && !type.equals(RowMode.FULL)) {
            return false;
        }
        if (!this.isJoinEdge(join)) {
            return false;
        }
        Expression child = join.getJoinedTable();
        if (type.equals(RowMode.LEFT)) {
            return this.anyFilterOn(xns, child);
        }
        if (type.equals(RowMode.RIGHT)) {
            return this.anyFilterOn(xns, current);
        }
        return this.anyFilterOn(xns, current) && this.anyFilterOn(xns, child);
    }

    private boolean isJoinEdge(Join join) {
        boolean result = false;
        List<Object> joins = this.getClauses(ClauseType.Join);
        if (joins == null || joins.size() == 0) {
            return false;
        }
        for (Object oj : joins) {
            if (oj != join) continue;
            result = true;
            break;
        }
        return result;
    }

    private boolean anyFilterOn(List<Container> xns, Expression table) {
        if (table == null) {
            return false;
        }
        boolean result = false;
        for (int i = 0; i < xns.size(); ++i) {
            if (!this.filterOn(xns.get(i), table)) continue;
            result = true;
            break;
        }
        return result;
    }

    /**
     * Only AND trees are searched. An OR never counts, even if both sides filter the table.
     */
    private boolean filterOn(Container node, Expression table) {
        if (node instanceof LogicalExpressionNode) {
            LogicalExpressionNode bn = (LogicalExpressionNode)node;
            if (bn.getOperator().equals(BoolOp.And)) {
                Clause qn1 = bn.getLeftOperand();
                Clause qn2 = bn.getRightOperand();
                if (qn1 instanceof Container && this.filterOn((Container)qn1, table)) {
                    return true;
                }
                return qn2 instanceof Container && this.filterOn((Container)qn2, table);
            }
            return false;
        }
        if (!(node instanceof WhereClause)) {
            return false;
        }
        return this.refersTo(node, table) && this.isSimpleFilter(node);
    }

    private String[] buildTableList(List<String> path, Expression current) {
        ArrayList<String> result = this.copyList(path);
        this.addIfAbsent(result, this.tableName(current));
        return result.toArray(new String[result.size()]);
    }

    private ArrayList<String> copyList(List<String> path) {
        ArrayList<String> result = new ArrayList<String>();
        if (path == null) {
            return result;
        }
        for (int i = 0; i < path.size(); ++i) {
            result.add(path.get(i));
        }
        return result;
    }

    /**
     * Only consecutive duplicates, compared without case, are suppressed, and empty names are
     * ignored.
     */
    private void addIfAbsent(List<String> result, String name) {
        if (result == null || QueryUtils.isEmpty(name)) {
            return;
        }
        if (result.size() > 0 && QueryUtils.equalsIgnoreCase(result.get(result.size() - 1), name)) {
            return;
        }
        result.add(name);
    }

    /**
     * Falls back through parents until a non-empty alias is found. Without one it returns the
     * table's own alias, which may be empty.
     */
    private String tableName(Expression current) {
        if (current == null) {
            return null;
        }
        if (!QueryUtils.isEmpty(current.getAlias())) {
            return current.getAlias();
        }
        if (current.hasParent()) {
            return this.tableName(current.getParent());
        }
        return current.getAlias();
    }

    /**
     * True when at least one column reference appears and every one belongs to table or, through
     * sameTable, to a parent of it.
     */
    private boolean refersTo(QueryNode node, Expression table) {
        MatchState state = new MatchState();
        this.scanRefs(node, table, state);
        return state.found && state.valid;
    }

    private void scanRefs(QueryNode node, Expression table, MatchState state) {
        if (node == null) {
            return;
        }
        if (state == null || !state.valid) {
            return;
        }
        if (node instanceof Expression3) {
            if (node.isLeaf()) {
                return;
            }
            state.found = true;
            Expression refTable = ((Expression3)node).getTable();
            if (!this.sameTable(refTable, table)) {
                state.valid = false;
            }
            return;
        }
        List<Clause> children = node.getChildren();
        if (children == null) {
            return;
        }
        for (Clause child : children) {
            this.scanRefs(child, table, state);
        }
    }

    /**
     * An empty alias on left never matches. right is compared and then its parents in turn.
     */
    private boolean sameTable(Expression left, Expression right) {
        if (left == null || right == null) {
            return false;
        }
        String alias = left.getAlias();
        if (!QueryUtils.isEmpty(alias) && QueryUtils.equalsIgnoreCase(alias, right.getAlias())) {
            return true;
        }
        if (right.hasParent() && this.sameTable(left, right.getParent())) {
            return true;
        }
        return false;
    }

    public class PushdownResult {
        private final String[] queries;
        private final boolean partial;
        private final int offset;
        private final boolean alwaysFalse;

        public PushdownResult(String[] queries, boolean partial, int offset) {
            this(queries, partial, offset, false);
        }

        public PushdownResult(String[] queries, boolean partial, int offset, boolean alwaysFalse) {
            this.queries = queries;
            this.partial = partial;
            this.offset = offset;
            this.alwaysFalse = alwaysFalse;
        }

        public String[] getQueries() {
            return this.queries;
        }

        public boolean isPartial() {
            return this.partial;
        }

        public int getOffset() {
            return this.offset;
        }

        public boolean isAlwaysFalse() {
            return this.alwaysFalse;
        }
    }

    static class ConditionNormalizer extends ExpressionSimplifier {
        public ConditionNormalizer(boolean literal) {
            super(literal);
        }

        public Expression2 simplifyCondition(Expression2 condition) throws Exception {
            return this.rewriteValue(condition);
        }
    }

    static class NullRewriter
    extends SqlTreeTransformer {
        private NullRewriter() {
        }

        public Expression2 rewrite(Expression2 value) throws Exception {
            return this.rewriteValue(value);
        }

        @Override
        protected Expression2 rewriteValue(Expression2 value) throws Exception {
            if (value instanceof ColumnRef) {
                return ColumnExpression.nullConstant();
            }
            return super.rewriteValue(value);
        }
    }

    static class MatchState {
        public boolean found;
        public boolean valid;

        private MatchState() {
            this.valid = true;
        }
    }

    /**
     * Keyed by "alias:column" in lower case, so lookups ignore case. allPushed is ANDed across
     * joins, so one join needing the column makes it required. The owner is the last join that
     * needed it.
     */
    class ColumnUsageMap
    extends Hashtable<String, ColumnUsageEntry> {
        private String columnKey(Expression3 column) {
            return (column.getTableAlias() + ":" + column.getColumnName()).toLowerCase();
        }

        public void addUsage(Expression3 column, boolean needed, Container node) {
            String key = this.columnKey(column);
            if (this.containsKey(key)) {
                ((ColumnUsageEntry)this.get(key)).mergeEntry(needed, node);
            } else {
                this.put(key, new ColumnUsageEntry(needed, node));
            }
        }

        public boolean isRequired(Expression3 column) {
            String key = this.columnKey(column);
            return this.containsKey(key) && !((ColumnUsageEntry)this.get(key)).isAllPushed();
        }

        public boolean isOwnedBy(Expression3 column, Container node) {
            String key = this.columnKey(column);
            boolean owned = this.containsKey(key) && ((ColumnUsageEntry)this.get(key)).isOwnedByFilter(node);
            return owned;
        }

        class ColumnUsageEntry {
            private boolean allPushed;
            private Container owner;

            public ColumnUsageEntry(boolean allPushed, Container filterNode) {
                this.allPushed = allPushed;
                this.setOwner(allPushed, filterNode);
            }

            private void setOwner(boolean allPushed, Container filterNode) {
                if (!allPushed) {
                    this.owner = filterNode;
                }
            }

            public void mergeEntry(boolean usedInFilter, Container filterNode) {
                // The owner is replaced only when this usage needs the column. Usages that do not
                // need it leave the previous owner.
                this.allPushed = this.allPushed && usedInFilter;
                this.setOwner(usedInFilter, filterNode);
            }

            public boolean isAllPushed() {
                return this.allPushed;
            }

            public boolean isOwnedByFilter(Container filterNode) {
                return this.owner == filterNode;
            }
        }
    }
}
