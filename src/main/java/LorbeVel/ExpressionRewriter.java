package LorbeVel;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Turns arithmetic expressions into nested EXPR function calls whose arguments are the operator
 * text, then the rewritten left and right operands.
 *
 * Visitor traverses object graph of node and allows for in-place modification of nodes. To use
 * implement the methods that are of interest and return the new node or null for deletion. Node
 * types that are not processed are returned as is.
 */
class ExpressionRewriter extends ConditionRewriter
{
  /**
   * Node whose statement is being rewritten; saved in a frame on entry to visit and restored on
   * exit, so after a nested visit it points at the enclosing statement again.
   */
  protected Node currentNode;
  /**
   * Clause being processed in currentNode; each rewrite step sets it before delegating, so
   * overrides can tell where an expression sits, and visit restores the outer value.
   */
  protected ClauseType currentClause = ClauseType.NONE;

  /**
   * One frame per active visit call, holding the outer node and clause; pushes and pops in visit
   * pair up only when no exception escapes.
   */
  protected Stack<TypedPair3> frames = new Stack<TypedPair3>();

  /**
   * Stack of enclosing objects, innermost last; each rewrite method pushes its argument and pops
   * in a finally block, so the list stays balanced even when a rewrite throws.
   */
  protected ArrayList<CopyableObject> scopes = new ArrayList<CopyableObject>();

  protected ExpressionRewriter() {
  }

  /**
   * Processes given statement.
   * @param sql SQL statement
   * @return <code>true</code> if statement has been rewritten
   * @throws Exception if error occurs
   */
  public boolean processStatement(Sql sql) throws Exception {
    return visit(sql.getStatement());
  }

  /**
   * Rewrites (or not) given column definition; default implementation returns column definition
   * as-is.
   * @param header column definition
   * @return rewritten definition or original
   */
  protected ColumnDefinition rewriteHeader(final ColumnDefinition header) throws Exception {
    return header;
  }

  /**
   * Rewrites (or not) given table listing in WITH clause of a subquery; default implementation
   * processes query behind listing and returns table listing as-is.
   * @param item table listing
   * @return rewritten listing or original
   */
  protected VisitableEntry rewriteWithClause(final VisitableEntry item) throws Exception {
    // The query is read before pushing the item, so the item is the innermost scope while its
    // query is visited; the item itself is always returned unchanged.
    AbstractLoadStatement q = item.getOptions();
    pushScope(item);
    try {
      visit(q);
    } finally {
      popScope();
    }
    return item;
  }

  /**
   * Rewrites given column; default implementation will rewrite parameters of function expressions
   * and delegate others to {@link #rewriteValue(Expression2)}.
   * @param expr column
   * @return rewritten column or original
   * @throws Exception if error occurs
   */
  protected Column rewriteExpression(final Column expr) throws Exception {
    // Pushed before any branch, so rewriteValue calls on arguments and operands see this column as
    // their enclosing scope.
    pushScope(expr);
    try {
      if (expr instanceof FunctionExpression) {
        FunctionExpression fe = (FunctionExpression) expr;
        ColumnList<Expression2> oldParams = fe.getArguments();
        // Always filled, but only used when some argument came back as a different instance;
        // identity, not equality, decides whether a change happened.
        ColumnList newParams = new ColumnList();
        boolean changed = false;
        for (Expression2 p : oldParams) {
          Expression2 tmp = rewriteValue(p);
          if (tmp != p) {
            changed = true;
          }
          newParams.add(tmp);
        }
        if (changed) {
          // NamedItem is tested first so a changed named item keeps its own type and tag instead
          // of being rebuilt as a plain FunctionExpression.
          if (expr instanceof NamedItem) {
            NamedItem tmp = (NamedItem) expr;
            return new NamedItem(tmp.getName(), tmp.getAlias(), newParams, tmp.hasAlias(),
                tmp.getDefaultValue(), tmp.getTag());
          }
          return new FunctionExpression(fe.getName(), fe.getAlias(), newParams,
              fe.hasAlias(), fe.getDefaultValue());
        }
      } else if (expr instanceof EqualityPredicate) {
        EqualityPredicate cmp = (EqualityPredicate) expr;
        Expression2 left = rewriteValue(cmp.getLeft());
        Expression2 right = rewriteValue(cmp.getRight());
        if (left != cmp.getLeft() || right != cmp.getRight()) {
          return new EqualityPredicate(cmp.getName(), cmp.getAlias(), left, right, cmp.isNegated());
        }
      } else if (expr instanceof ColumnRef && expr.getExpression() != null) {
        Expression2 l = expr.getExpression();
        Expression2 tmp = rewriteValue(l);
        if (l != tmp) {
          return new ColumnRef(expr.getName(), tmp);
        }
      } else if (expr instanceof WrappedExpression) {
        WrappedExpression we = (WrappedExpression) expr;
        Expression2 l = we.getExpression();
        Expression2 tmp = rewriteValue(l);
        if (l != tmp) {
          if (we.hasAlias()) {
            // Cast assumes the rewritten inner value is still arithmetic; an override returning
            // another type here raises ClassCastException.
            return new WrappedExpression(we.getAlias(), (ArithmeticExpression) tmp);
          } else {
            return new WrappedExpression((ArithmeticExpression) tmp);
          }
        }
      }
      // TODO: should we visit other types of columns?
      return expr;
    } finally {
      popScope();
    }
  }

  /**
   * Rewrites given pair of expression lists; default implementation delegates to
   * {@link #rewriteValue(Expression2)} for each expression of both lists. Implementation
   * cannot handle <em>null</em> values so method should only be called when the pair is present.
   * @param spec pair of expression lists
   * @return rewritten pair or original
   * @throws Exception if error occurs
   */
  protected SpecPair rewriteGroupBy(final SpecPair spec) throws Exception {
    ColumnList<Expression2> o1 = spec.getFirstList();
    // n2 stays null when the pair has no second list, so the rebuilt pair keeps that absence.
    ColumnList n1 = new ColumnList(), n2 = null;
    boolean changed = false;
    pushScope(spec);
    try {
      for (Expression2 e : o1) {
        Expression2 tmp = rewriteValue(e);
        if (tmp != e) {
          changed = true;
        }
        n1.add(tmp);
      }
      if (spec.getSecondList() != null) {
        ColumnList<Expression2> o = spec.getSecondList();
        n2 = new ColumnList();
        for (Expression2 e : o) {
          Expression2 tmp = rewriteValue(e);
          if (tmp != e) {
            changed = true;
          }
          n2.add(tmp);
        }
      }
      if (!changed) {
        return spec;
      }
      // Constructed with the second name before the first name; the constructor's argument order
      // is taken as it stands.
      return new SpecPair(spec.getSecondName(), spec.getFirstName(), n1, n2);
    } finally {
      popScope();
    }
  }

  /**
   * Rewrites given FROM clause expression; default implementation processes the subquery, the
   * parent expression, the join and the expression list pair of the expression.
   * @param exp FROM clause expression
   * @return rewritten expression or original
   * @throws Exception if error occurs
   */
  protected Expression rewriteFromClause(final Expression exp) throws Exception {
    // Null in, null out, so callers such as rewriteJoin may pass an absent source.
    if (exp == null) {
      return null;
    }
    pushScope(exp);
    try {
      boolean changed = false;
      // The subquery is visited for its in-place changes only; its result does not set changed,
      // and the rebuilt expression reuses the same subquery object.
      if (exp.hasSubQuery()) {
        visit(exp.getSubQuery());
      }
      // Start from the current parent so the rebuilt expression keeps it when hasParent is false.
      Expression parent = exp.getParent();
      if (exp.hasParent()) {
        parent = rewriteFromClause(parent);
        if (parent != exp.getParent()) {
          changed = true;
        }
      }
      Join predicate = exp.getPredicate();
      if (exp.hasPredicate()) {
        predicate = rewriteJoin(predicate);
        if (predicate != exp.getPredicate()) {
          changed = true;
        }
      }
      SpecPair namespace = exp.getNamespace();
      if (exp.getNamespace() != null) {
        namespace = rewriteGroupBy(namespace);
        if (namespace != exp.getNamespace()) {
          changed = true;
        }
      }
      if (!changed) {
        return exp;
      }
      // Rebuilt only when the parent, join or namespace came back as a new instance; all other
      // properties are copied from the original.
      return Expression.builder(exp.getPrefix(), exp.getSuffix(), exp.getName())
          .setAlias(exp.getAlias())
          .setPredicate(predicate)
          .setParent(parent)
          .setSubQuery(exp.getSubQuery())
          .setNamespace(namespace)
          .setLocation(exp.getLocation())
          .setStep(exp.getStep())
          .build();
    } finally {
      popScope();
    }
  }

  /**
   * Processes both join condition and joined source.
   * @param join join
   * @return rewritten join or original
   * @throws Exception if error occurs
   */
  protected Join rewriteJoin(final Join join) throws Exception {
    Condition o0 = join.getCondition();
    Expression o1 = join.getSource();
    pushScope(join);
    try {
      // The condition is rewritten before the source, so overrides see join conditions ahead of
      // the tables they join; either change yields a new Join.
      Condition n0 = rewriteCondition(o0);
      Expression n1 = rewriteFromClause(o1);
      if (n0 != o0 || n1 != o1) {
        return new Join(join.getJoinType(), n1, n0, join.getUsing(), join.getHint());
      }
      return join;
    } finally {
      popScope();
    }
  }

  /**
   * Rewrites given value expression; default implementation will delegate to
   * {@link #rewriteExpression(Column)} and {@link #rewriteCondition(AbstractSession)} for
   * embedded columns and conditions and will traverse {@linkplain WrappedValue wrapped query
   * statements}.
   * @param toProcess expression
   * @return rewritten expression or original
   * @throws Exception if error occurs
   */
  protected Expression2 rewriteValue(final Expression2 toProcess) throws Exception {
    // Columns and conditions are dispatched before pushing a scope, because those methods push
    // their own.
    if (toProcess instanceof Column) {
      return rewriteExpression((Column) toProcess);
    } else if (toProcess instanceof Condition) {
      return rewriteCondition((Condition) toProcess);
    }
    pushScope(toProcess);
    try {
      if (toProcess instanceof ArithmeticExpression) {
        ArithmeticExpression ce = (ArithmeticExpression) toProcess;
        Expression2 o1 = ce.getLeft();
        Expression2 o2 = ce.getRight();
        Expression2 n1 = rewriteValue(o1);
        Expression2 n2 = rewriteValue(o2);
        if (o1 != n1 || o2 != n2) {
          return new ArithmeticExpression(ce.getOperator(), n1, n2);
        }
      } else if (toProcess instanceof CompositeTask) {
        CompositeTask ct = (CompositeTask) toProcess;
        // Holds the same number of steps; a null returned for a step is kept in place, not
        // removed.
        Expression2[] steps = new Expression2[ct.getSteps().length];
        int index = 0;
        boolean changed = false;
        for (Expression2 step : ct.getSteps()) {
          Expression2 tmp = rewriteValue(step);
          if (tmp != step) {
            changed = true;
          }
          steps[index++] = tmp;
        }
        if (changed) {
          return new CompositeTask(steps);
        }
      }  else if (toProcess instanceof CastExpression) {
        CastExpression ce = (CastExpression) toProcess;
        Expression2 old = ce.getOperand();
        Expression2 n1 = rewriteValue(old);
        if (old != n1) {
          return new CastExpression(ce.getTargetType(), n1, ce.getTypeArguments(), ce.getStyle());
        }
      } else if (toProcess instanceof WrappedValue) {
        WrappedValue we = (WrappedValue) toProcess;
        // The wrapped statement is rewritten in place; the value itself is returned unchanged
        // whether or not visit reports a change.
        visit(we.getWrapped());
      }
      return toProcess;
    } finally {
      popScope();
    }
  }

  /**
   * Rewrites given order item; default implementation delegates to
   * {@link #rewriteValue(Expression2)} and returns original argument in case of <em>null</em>
   * input.
   * @param item order rule, given for ORDER BY clause
   * @return rewritten/original item
   * @throws Exception if error occurs
   */
  protected OrderByItem rewriteOrderItem(final OrderByItem item) throws Exception {
    // Null items pass through without touching the scope stack.
    if (null == item) {
      return item;
    }
    Expression2 e0 = item.getValue();
    pushScope(item);
    try {
      Expression2 e1 = rewriteValue(e0);
      if (e0 != e1) {
        return new OrderByItem(e1, item.getMetadata(), item.isAscending(),
            item.isNullsFirst());
      }
      return item;
    } finally {
      popScope();
    }
  }

  /**
   * Rewrites given expression; default implementation delegates to {@link #rewriteValue(Expression2)}
   * for comparison predicates and returns in case of binary operators:
   * <ul>
   * <li>if the <em>left</em> part is removed, only the <em>right</em> part is returned</li>
   * <li>respectively, if the <em>right</em> part is removed, only the <em>left</em> part is
   * returned</li>
   * <li>in case both parts are removed, <em>null</em> is returned</li>
   * </ul>
   * @param con condition
   * @return rewritten expression or original
   * @throws Exception if error occurs
   */
  protected Condition rewriteCondition(final Condition con) throws Exception {
    pushScope(con);
    try {
      if (con instanceof LogicalCondition) {
        LogicalCondition co = (LogicalCondition) con;
        Expression2 o0 = rewriteValue(co.getLeft());
        Expression2 o1 = rewriteValue(co.getRight());
        // If one side of a logical condition is removed, the surviving side replaces the whole
        // condition only when it is itself a condition; otherwise the whole condition is dropped.
        if (null == o0) {
          if (o1 instanceof Condition) {
            return (Condition) o1;
          } else {
            return null;
          }
        } else if (null == o1) {
          if (o0 instanceof Condition) {
            return (Condition) o0;
          } else {
            return null;
          }
        } else if (o0 != co.getLeft() || o1 != co.getRight()) {
          return new LogicalCondition(o0, co.getOperator(), o1);
        }
      } else if (con instanceof BooleanExpression) {
        BooleanExpression be = (BooleanExpression) con;
        Expression2 e0 = be.getExpression();
        Expression2 e1 = rewriteValue(e0);
        // Deleting the inner expression deletes the boolean condition too.
        if (null == e1) {
          return null;
        } else if (e1 != e0) {
          return new BooleanExpression(e1);
        }
      } else if (con instanceof ConstantPredicate) {
        ConstantPredicate tmp = (ConstantPredicate) con;
        Expression2 e1 = rewriteValue(tmp.getOperand());
        if (null == e1) {
          throw new Exception(Messages2.localize("Deleting the left or right expression of SqlCondition is not supported."));
        }
        // visit runs before the operand comparison, so the subquery is always traversed, and a
        // change there creates a new predicate around the same query object.
        if (visit(tmp.getQuery()) || e1 != tmp.getOperand()) {
          return new ConstantPredicate(e1, tmp.getQuery(), tmp.getOperator(), tmp.getQuantifier());
        }
      } else if (con instanceof ExistsCondition) {
        ExistsCondition ec = (ExistsCondition) con;
        // EXISTS has no operand; only a change reported inside its subquery makes a new condition.
        if (visit(ec.getQuery())) {
          return new ExistsCondition(ec.getQuery());
        }
      } else if (con instanceof ComparisonPredicate) {
        ComparisonPredicate condition = (ComparisonPredicate) con;
        // Always false conditions are kept as they are, always true ones are removed
        if (condition.getOperator() == ComparisonOperator.FALSE) {
          return con;
        }
        if (condition.getOperator() == ComparisonOperator.TRUE) {
          return null;
        }
        // Rewrite left expression
        Expression2 el = rewriteValue(condition.getLeft());
        // Unary form with no right operand; only the left side is rewritten and the extra operand
        // is kept as it is.
        if (null == condition.getRight()) {
          if (null == el) {
            throw new Exception(Messages2.localize("Deleting the left or right expression of SqlCondition is not supported."));
          }
          if (el != condition.getLeft()) {
            return new ComparisonPredicate(el, condition.getOperator(), condition.getQualifier(), null, condition.getExtraOperand());
          }
        } else {
          // Rewrite rest of the expressions
          Expression2 er = rewriteValue(condition.getRight());
          // Both remaining operands are rewritten before the null check, so overrides run on them
          // even when the call then throws.
          Expression2 em = rewriteValue(condition.getExtraOperand());
          if (null == el || null == er) {
            throw new Exception(Messages2.localize("Deleting the left or right expression of SqlCondition is not supported."));
          }
          if (el != condition.getLeft() || er != condition.getRight() || em != condition.getExtraOperand()) {
            return new ComparisonPredicate(el, condition.getOperator(), condition.getQualifier(), er, em);
          }
        }
      }
      // TODO: should we visit other types of conditions?
      return con;
    } finally {
      popScope();
    }
  }

  /**
   * Rewrites given list of items; default implementation creates a new list and calls
   * {@link #rewriteAny(Object)} for each item.
   * @param node list
   * @param <T> list item class
   * @return list build with rewritten items or original
   * @throws Exception if error occurs
   */
  protected <T> ColumnList<T>
  rewriteList(final ColumnList<T> node) throws Exception {
    // Items rewritten to null are dropped, so e.g. three items with one deleted give a two-item
    // list; the original list is returned when no item instance changed.
    ColumnList n = new ColumnList();
    boolean changed = false;
    for (Object e0 : node) {
      Object e1 = rewriteAny(e0);
      if (e0 != e1) {
        changed = true;
      }
      if (e1 != null) {
        n.add(e1);
      }
    }
    return changed ? n : node;
  }

  /**
   * Query bodies are changed in place through setters; the return value only reports whether
   * anything changed.
   */
  protected boolean rewriteQueryBody(final AbstractLoadStatement statement) throws Exception {
    boolean changed = false;
    pushScope(statement);
    try {
      if (statement instanceof SelectNode) {
        SelectNode select = (SelectNode) statement;
        // Process columns, tables and filter criteria.
        if (rewriteColumns(statement)) {
          changed = true;
        }
        if (rewriteTables(statement)) {
          changed = true;
        }
        if (rewriteCriteria(statement)) {
          changed = true;
        }
        // Process group by
        currentClause = ClauseType.GROUPBY;
        // The group-by list is passed to rewriteList without a null check, so it is expected to be
        // non-null.
        ColumnList list = rewriteList(select.getGroupBy());
        if (list != select.getGroupBy()) {
          select.setGroupBy(list, select.getGroupByOptions());
          changed = true;
        }
        // Then process our having clause.
        currentClause = ClauseType.HAVING;
        // Having may be null here; rewriteCondition then falls through and returns it unchanged.
        Condition having = rewriteCondition(select.getHaving());
        if (having != select.getHaving()) {
          select.setHaving(having);
          changed = true;
        }
        // TODO: implement visiting of all other internal objects C-f ANSI grammar?
      } else if (statement instanceof SetOperationQuery) {
        SetOperationQuery union = (SetOperationQuery) statement;
        AbstractLoadStatement l = union.getLeft();
        AbstractLoadStatement r = union.getRight();
        // Both sides are visited before combining, so the right side is rewritten even if the left
        // already changed.
        boolean l1 = visit(l);
        boolean l2 = visit(r);
        changed = l1 || l2;
      }
      if (statement.getFilters() != null) {
        currentClause = ClauseType.WITH;
        ColumnList o = statement.getFilters();
        ColumnList n = rewriteList(o);
        if (n != o) {
          statement.setFilters(n);
          changed = true;
        }
      }
      // Process order by clause.
      currentClause = ClauseType.ORDERBY;
      ColumnList orderBy = rewriteList(statement.getOrderBy());
      if (orderBy != statement.getOrderBy()) {
        statement.setOrderItems(orderBy);
        changed = true;
      }
      // Process limit statement
      if (statement.getLowerBound() != null) {
        currentClause = ClauseType.LIMIT;
        Expression2 lb = rewriteValue(statement.getLowerBound());
        if (lb != statement.getLowerBound()) {
          statement.setLowerBound(lb);
          changed = true;
        }
      }
      // Process offset statement
      if (statement.getUpperBound() != null) {
        currentClause = ClauseType.OFFSET;
        Expression2 ub = rewriteValue(statement.getUpperBound());
        if (ub != statement.getUpperBound()) {
          statement.setUpperBound(ub);
          changed = true;
        }
      }
    } finally {
      popScope();
    }
    return changed;
  }

  /**
   * Rewrites given statement; default implementation processes columns, values, tables, criteria,
   * nested queries and lacks sub/children traversal.
   * @param node statement, not a {@linkplain AbstractLoadStatement query body}
   * @return <code>true</code> if statement has been rewritten
   * @throws Exception if error occurs
   */
  protected boolean rewriteStatement(final Node node) throws Exception {
    boolean changed = false;
    pushScope(node);
    try {
      if (rewriteColumns(node)) {
        changed = true;
      }
      if (node instanceof ValuesStatement) {
        ValuesStatement values = (ValuesStatement) node;
        // Row values are rewritten only when the statement inserts literal rows, not rows from a
        // source query.
        if (values.getSourceQuery() == null && rewriteValues(values)) {
          changed = true;
        }
      }
      if (rewriteTables(node)) {
        changed = true;
      }
      if (rewriteCriteria(node)) {
        changed = true;
      }
      if (rewriteNestedQueries(node)) {
        changed = true;
      }
      // TODO: visit sub/children
    } finally {
      popScope();
    }
    return changed;
  }

  /**
   * Rewrites statement that manipulates data or database; default implementation will rewrite
   * tables, columns and source table(s).
   * @param node statement
   * @return <code>true</code> if statement has been rewritten
   * @throws Exception if error occurs
   */
  protected boolean rewriteDataStatement(final Node node) throws Exception {
    boolean changed = false;
    pushScope(node);
    try {
      if (node instanceof CreateTableStatement) {
        CreateTableStatement dc = (CreateTableStatement) node;
        if (this.rewriteTables(node)) {
          changed = true;
        }
        ColumnList cols = dc.getColumns();
        ColumnList tmp = rewriteList(cols);
        if (tmp != cols) {
          dc.setColumns(tmp);
          changed = true;
        }
      } else if (node instanceof DataStatement) {
        if (rewriteTables(node)) {
          changed = true;
        }
        // Rename targets have a table expression rewritten; every other target has its item list
        // rewritten.
        UpdateTarget dm = ((DataStatement) node).getTarget();
        if (dm instanceof RenameTableStatement) {
          RenameTableStatement rt = (RenameTableStatement) dm;
          Expression o0 = (Expression) rt.getTable();
          Expression n0 = rewriteFromClause(o0);
          if (n0 != o0) {
            rt.setTable(n0);
            changed = true;
          }
        } else {
          ColumnList empty = dm.getItems();
          ColumnList tmp = rewriteList(empty);
          if (tmp != empty) {
            dm.setItems(tmp);
            changed = true;
          }
        }
      }
    } finally {
      popScope();
    }
    return changed;
  }

  private boolean rewriteColumns(final Node node) throws Exception {
    boolean changed = false;
    currentClause = ClauseType.COLUMNS;
    // The rewritten list is written back with setSources only when some item instance changed.
    ColumnList list0 = node.createItems();
    ColumnList list1 = rewriteList(list0);
    if (list1 != list0) {
      node.setSources(list1);
      changed = true;
    }
    return changed;
  }

  private boolean rewriteValues(final ValuesStatement values) throws Exception {
    boolean changed = false;
    currentClause = ClauseType.VALUES;
    ColumnList cols = values.getTables();
    ColumnList vals = values.getRows();
    if (vals != null) {
      for (int i = 0; i < vals.size(); i++) {
        // Each row is an array and is updated in place; setRows then stores the same list again.
        Expression2[] onerow = (Expression2[]) vals.get(i);
        for (int x = 0; x < onerow.length; x++) {
          Expression2 tmp = onerow[x];
          Expression2 e = rewriteValue(tmp);
          if (tmp != e) {
            changed = true;
            // A changed literal is mirrored in the column list: replaced if the new value is a
            // literal, otherwise removed from that list.
            if (cols != null && tmp instanceof Literal) {
              int ci = cols.indexOf((Literal) tmp);
              if (ci > -1) {
                if (e instanceof Literal) {
                  cols.set(ci, (Literal) e);
                } else {
                  cols.removeAt(ci);
                }
              }
            }
            onerow[x] = e;
          }
        }
      }
      if (changed) {
        values.setRows(vals);
      }
    }
    return changed;
  }

  private boolean rewriteCriteria(final Node statement) throws Exception {
    boolean changed = false;
    currentClause = ClauseType.CRITERIA;
    // Criteria may be null; rewriteCondition then returns the null unchanged.
    Condition o1 = statement.getParameters();
    Condition n1 = rewriteCondition(o1);
    if (n1 != o1) {
      statement.setParameters(n1);
      changed = true;
    }
    return changed;
  }

  /**
   * Rewrites tables for given command;  default implementation will delegate to
   * {@link #rewriteList(ColumnList)} for {@linkplain SelectNode} or will call
   * {@link #rewriteFromClause(Expression)} on
   * {@linkplain Node#getSchema()} in other cases.
   * @param node statement
   * @return <code>true</code> if tables have been rewritten
   * @throws Exception if error occurs
   */
  protected boolean rewriteTables(final Node node) throws Exception {
    boolean changed = false;
    currentClause = ClauseType.TABLE;
    // Select statements rewrite their table list; other statements rewrite a single schema
    // expression, if present.
    if (node instanceof SelectNode) {
      SelectNode select = (SelectNode) node;
      ColumnList tables = rewriteList(select.getTables());
      if (tables != select.getTables()) {
        select.setTables(tables);
        changed = true;
      }
    } else if (node.getSchema() != null) {
      Expression o0 = node.getSchema();
      Expression n0 = rewriteFromClause(o0);
      if (n0 != o0) {
        node.setSchema(n0);
        changed = true;
      }
    }
    return changed;
  }

  private boolean rewriteNestedQueries(final Node statement) throws Exception {
    // Only insert sources, subquery tables and nested queries have a query visited here; other
    // statements return false.
    currentClause = ClauseType.NESTED_QUERY;
    AbstractLoadStatement query = null;
    if (statement instanceof InsertStatement) {
      InsertStatement insert = (InsertStatement) statement;
      query = insert.getSource();
    } else if (statement instanceof SubqueryTable) {
      SubqueryTable source = (SubqueryTable) statement;
      query = source.getQuery();
    } else if (statement instanceof NestedQuery) {
      NestedQuery nested = (NestedQuery) statement;
      query = nested.getQuery();
    }
    if (query != null) {
      return visit(query);
    }
    return false;
  }

  // Visiting...

  protected boolean visit(final Node node) throws Exception {
    // The frame holds the outer node and clause; they are restored after the rewrite so sibling
    // clauses keep the right context.
    frames.push(new TypedPair3(currentNode, currentClause));
    // Set current node
    currentNode = node;
    boolean changed;
    if (node instanceof AbstractLoadStatement) {
      changed = rewriteQueryBody((AbstractLoadStatement) node);
    } else if (node instanceof CreateTableStatement ||
               node instanceof DataStatement ||
               node instanceof ViewStatement ||
               node instanceof CreateViewStatement) {
      changed = rewriteDataStatement(node);
    } else {
      changed = rewriteStatement(node);
    }
    // This restore is not in a finally block, so an exception leaves frames, currentNode and
    // currentClause in their inner state.
    TypedPair3 frame = frames.pop();
    currentClause = frame.clause;
    currentNode = frame.node;
    return changed;
  }

  @SuppressWarnings("unchecked")
  protected <T> T rewriteAny(final T toProcess) throws Exception {
    Object result;
    if (toProcess instanceof Column) {
      result = rewriteExpression((Column) toProcess);
    } else if (toProcess instanceof Expression) {
      result = rewriteFromClause((Expression) toProcess);
    } else if (toProcess instanceof Expression2) {
      result = rewriteValue((Expression2) toProcess);
    } else if (toProcess instanceof OrderByItem) {
      result = rewriteOrderItem((OrderByItem) toProcess);
    } else if (toProcess instanceof ColumnDefinition) {
      result = rewriteHeader((ColumnDefinition) toProcess);
    } else if (toProcess instanceof VisitableEntry) {
      result = rewriteWithClause((VisitableEntry) toProcess);
    } else {
      result = toProcess;
    }
    return (T) result;
  }

  // Set current scope...

  protected void pushScope(CopyableObject scope) {
    this.scopes.add(scope);
  }

  protected CopyableObject peekScope() {
    int size = this.scopes.size();
    // Returns null, not an exception, when no scope is open.
    return size == 0 ? null : this.scopes.get(size - 1);
  }

  protected void popScope() {
    // Calling this with no open scope throws IndexOutOfBoundsException; every push needs exactly
    // one pop.
    this.scopes.remove(this.scopes.size() - 1);
  }

    @Override
    protected Expression2 rewriteExpr(Expression2 pExpr)
        throws Exception
    {
        if(pExpr instanceof ArithmeticExpression)
        {
            ArithmeticExpression arithmetic = (ArithmeticExpression)pExpr;
            Expression2 left = arithmetic.getLeft();
            Expression2 right = arithmetic.getRight();
            ColumnList args = new ColumnList();
            args.add(new ColumnExpression(ValueType.STRING, ComparisonPredicate.toSql(arithmetic.getOperator())));
            // Operands are rewritten recursively, so a+b*c becomes EXPR('+', a, EXPR('*', b, c)).
            args.add(rewriteExpr(left));
            args.add(rewriteExpr(right));
            return new FunctionExpression("EXPR", args);
        } else
        {
            return super.rewriteExpr(pExpr);
        }
    }

    @Override
    protected Column rewriteWrapped(WrappedExpression pExpr)
        throws Exception
    {
        // Assumes the wrapped expression is arithmetic; anything else fails the cast.
        ArithmeticExpression inner = (ArithmeticExpression)pExpr.getExpression();
        FunctionExpression function = (FunctionExpression)rewriteExpr(inner);
        if(pExpr.hasAlias())
            return new FunctionExpression(function.getName(), pExpr.getAlias(), function.getArguments(), function.getDefaultValue());
        else
            return new FunctionExpression(function.getName(), function.getArguments(), function.getDefaultValue());
    }

    @Override
    protected Column rewriteFunction(FunctionExpression pExpr)
        throws Exception
    {
        // Only an EXPR call holding a single arithmetic argument is flattened; its alias and
        // options are kept.
        if(StringUtils.isEqual("EXPR", pExpr.getName()) && pExpr.getArguments().size() == 1 && (pExpr.getArguments().get(0) instanceof ArithmeticExpression))
        {
            FunctionExpression rewritten = (FunctionExpression)rewriteExpr(pExpr.getArguments().get(0));
            return new FunctionExpression(pExpr.getName(), pExpr.getAlias(), rewritten.getArguments(), pExpr.getDefaultValue());
        } else
        {
            return super.rewriteFunction(pExpr);
        }
    }
}
