package LorbeVel;

import java.util.Hashtable;
import java.util.List;

public class OrderByPushdown extends HavingClauseRewriter
{
  public OrderByPushdown(QueryPushdown includeFields)
  {
     super(includeFields);
  }

  @Override
  public boolean isApplicable()
  {
     // Always false, so the base rewriter never picks this class on its own.
     return false;
  }

  private static boolean matchesOrderItem(OrderByItem item, Object orderItem)
  {
     // Two items match when they are the same object or share the same expression instance; equal
     // but separate expressions do not match.
     if (orderItem == item)
       return true;

     if (orderItem instanceof OrderByItem)
       return ((OrderByItem)orderItem).getExpression() == item.getExpression();

     return false;
  }

  public static ColumnList<OrderByItem> pushOrderBy(boolean isPushingOrderBy, QueryPushdown includeFields, QueryArgs originalQueryArgs, ColumnList<OrderByItem> orderItems,
                                                    Expression expression, ColumnList<Column> fields, ColumnList<Column> copyFields, Hashtable<String,String> dataMap,
                                                    ColumnList<Column> selection) throws Exception
  {
    ColumnList<OrderByItem> rv = new ColumnList<OrderByItem>();

    if ((orderItems == null) || (orderItems.size() == 0))
      return rv;

    List orderItemClauses = includeFields.getClauses(ClauseType.OrderBy);

    // Once this is false it stays false for all later items, so only a leading prefix of the order
    // items is counted in pushed.
    boolean pushOrderBy = isPushingOrderBy;

    // ORDER BY EXPRESSIONS THAT CAN BE PUSHED DOWN
    ColumnList<Column> pushedOrderByExpressions = new ColumnList<Column>();
    int pushed = 0;

    for (OrderByItem item : orderItems)
    {
      // IF THIS ITEM MATCHES ONE OF THE ORDER BY CLAUSES, WE STOP PUSHING ORDER BY DOWN
      for (int i = 0; (pushOrderBy && (i < orderItemClauses.size())); i++)
      {
        pushOrderBy = !matchesOrderItem(item, orderItemClauses.get(i));
      }

      // CHECK WHETHER THE EXPRESSION ITSELF CAN BE PUSHED DOWN
      pushOrderBy = (pushAggregateExpression(item.getExpression(), orderItemClauses, pushedOrderByExpressions,
                                             includeFields, true) && pushOrderBy);

      if (pushOrderBy)
        pushed++;
    }

    Hashtable fieldTable = mapPushedFields(originalQueryArgs, includeFields, pushedOrderByExpressions,
                                                          expression, fields, copyFields,
                                                          dataMap, selection,
                                                          ClauseType.OrderBy);

    int pushedIndex = 0;

    // With nothing pushed, every mapped item is returned and the caller's list is emptied.
    if (pushed == 0)
    {
      // NOTHING PUSHED, RETURN ALL THE MAPPED EXPRESSIONS
      for (OrderByItem item : orderItems)
      {
        Expression2 mappedExpr = mapExpression(item.getExpression(), fieldTable);

        rv.add(new OrderByItem(mappedExpr, item.getMetadata(), item.isAscending(), item.isNullsFirst()));
      }

      orderItems.clear();
    }
    else
    {
      String pushedItems = "";

      // WE MIGHT HAVE TRANSLATED SOME FIELD NAMES
      for (OrderByItem item : orderItems)
      {
        Expression2 mappedExpr = mapExpression(item.getExpression(), fieldTable);

        rv.add(new OrderByItem(mappedExpr, item.getMetadata(), item.isAscending(), item.isNullsFirst()));

        // For example, with pushed = 2 the hint becomes "0,1,".
        if (pushedIndex < pushed)
        {
          pushedItems = pushedItems + pushedIndex + ",";
        }

        pushedIndex++;
      }

      // RECORD WHICH ORDER BY ITEMS WERE PUSHED
      originalQueryArgs.getHints().put("__partially_pushed_order_by_items__", pushedItems);

      // REMOVE THE ENTRIES THAT WERE NOT PUSHED
      while (orderItems.size() > pushed)
      {
        orderItems.removeAt(orderItems.size() - 1);
      }
    }

    return rv;
  }

  @Override
  protected AbstractLoadStatement transformGroupedQuery(QueryPushdown includeFields, QueryArgs originalQueryArgs) throws Exception
  {
    AbstractDatabaseCatalog q = includeFields.getQuery();

    if (!(q instanceof SelectNode))
      return null;

    SelectNode selectQuery = (SelectNode)q;
    ColumnList columns = selectQuery.getSelectItems();
    Expression expression = (columns.size() > 0) ?  (Expression)columns.get(0) : null;

    // Only a single-item select without a predicate is handled; anything else returns null and is
    // left unchanged.
    if ((columns.size() > 1) || (expression == null) || expression.hasPredicate())
      return null;

    ColumnList fields;
    ColumnList copyFields;
    ColumnList selection;

    Object schema = includeFields.getSliceValue((SchemaObject)q.getSchema());

    QueryNode rquery = new QueryNode(selectQuery);
    QueryNode selQuery;

    // The && binds tighter than ||, so any TimeSpanSlicingMode gives immediate mode on its own.
    if (schema instanceof SlicingStrategy && ((SlicingStrategy)schema).isImmediate() ||
        schema instanceof TimeSpanSlicingMode)
    {
      selQuery = new QueryNode(selectQuery, true, QueryNode.Mode.Immediate);
    }
    else
    {
      selQuery = new QueryNode(selectQuery);
    }

    selQuery.setHaving((Expression2)null);
    selQuery.setWhere((Expression2)null);

    rquery.setSession((Condition)null);
    rquery.setOuterSession((Condition)null);
    rquery.setGroupBy(new ColumnList<Expression2>(), selQuery.getGroupByOptions());

    String qName = q.getName();
    String qSchemaName = q.getSchema().getName();

    Expression nq = Expression.builder(qName).query(selQuery).schema(qSchemaName).build();
    rquery.setSource(nq);

    fields = selQuery.getColumns();
    copyFields = new ColumnList<Column>();
    rquery.setColumns(copyFields);

    selection = new ColumnList<Column>();
    selQuery.setColumns(selection);

    Hashtable fieldMap = null;

    // fieldMap is always null here, so pushOrderBy receives null as dataMap.
    if (!rewriteHavingClause(originalQueryArgs, includeFields, fields, nq, copyFields,
                                    selection, fieldMap, rquery.getFieldMap()))
      return null;

    ColumnList<OrderByItem> orderItems = pushOrderBy(includeFields.canPushOrderBy(true), includeFields, originalQueryArgs, selQuery.getOrderBy(),
                                                     nq, copyFields, selection, fieldMap, rquery.getFieldMap());

    rquery.setOrderBy(orderItems);

    // CHECK TO SEE IF WE NEED TO MARK IMPLICITIZED FIELDS
    markImplicitItems(selection, originalQueryArgs);

    return rquery;
  }
}
