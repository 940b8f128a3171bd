package LorbeVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * OData evaluator that decides which parts of a query may be pushed to the service and which must
 * be evaluated on the client. Most state is rebuilt for each SELECT in evaluateSelect.
 */
public class ODataQueryEvaluator extends BaseQueryEvaluator {
   protected Expression tableRef;
   protected String collectionFilterMode = "any";
   protected AbstractLoadStatement queryRoot;
   protected boolean clientFilter = true;
   protected boolean urlFilterable = false;
   protected boolean urlKeyed = false;
   protected boolean urlCounted = false;
   protected boolean supportsOffset = true;
   protected boolean supportsFormulas = false;
   protected boolean supportsLike = true;
   protected boolean failed = false;
   protected ColumnArrayMetadata metaColumns = null;
   protected EntityMetadata tableMeta = null;
   private String tableKind = null;
   private String tableHref = null;
   private String[] urlKeyNames = null;
   private Hashtable<String, String> keyCache = null;
   protected ODataQueryBuilder sqlBuilder = new ODataQueryBuilder();
   protected String tableName;
   protected boolean parentSingle = false;
   protected ODataException pendingError = null;
   private boolean wrapRequired = false;

   @Override
   public Cursor evaluate(ResultHandle querySpace) throws Exception {
      // The instance fields hold per-query state, so evaluations on the same instance are
      // serialized.
      synchronized(this) {
         // A table script (a connection that is no API Server resource, without FeedURL) takes a SELECT's WHERE values as
         // its inputs but need not apply them: Partial with no items leaves the WHERE in part to the source, so the planner
         // hands the criteria on to the table's request and still applies the whole statement to the rows.
         QueryRef query = querySpace.getQuery();
         if (StringUtil.isNullOrEmpty(this.connection.getProperty("FeedURL")) && !ApiServerSupport.isApiServerUrl(this.connection)
               && query != null && query.getStatement() != null && query.getStatement().parse() instanceof AbstractLoadStatement) {
            return new EmptyCursor(CompletionStatus.Partial);
         }
         this.pendingError = null;
         Cursor cursor = super.evaluate(querySpace);
         if (cursor.getStatus() == CompletionStatus.Complete) {
            // The result with the feed URL is recorded only when the whole query could be pushed.
            querySpace.getProperties().put("ODATAEVALUATIONRESULT", (new ODataEvaluationResult.Builder()).withStatus(cursor.getStatus()).withUrl(this.buildFeedUrl()).build());
         }

         // An SQL error found during the push checks is raised only after the base evaluation and
         // the result recording have finished.
         if (this.pendingError != null) {
            throw this.pendingError;
         } else {
            return cursor;
         }
      }
   }

   @Override
   protected Cursor evaluateSelect(AbstractLoadStatement sql) {
      // Joins cannot be pushed. Every join is marked unsupported, and function columns the service
      // cannot compute make the result Partial.
      if (sql.getJoins() != null && sql.getJoins().size() > 0) {
         EmptyCursor cursor = new EmptyCursor(CompletionStatus.None);
         Iterator i = sql.getJoins().iterator();

         while(i.hasNext()) {
            Join join = (Join)i.next();
            this.markUnsupported(join, ClauseType.Join);
         }

         QueryContext context = this.createContext(sql);
         i = sql.getColumns().iterator();

         while(i.hasNext()) {
            Column column = (Column)i.next();
            if (column instanceof FunctionExpression && !this.canPushColumn(column, context)) {
               cursor.applyStatus(CompletionStatus.Partial);
               this.markUnsupported(column, ClauseType.SelectListItem);
            }
         }

         cursor.applyStatus(this.baseStatus);
         return cursor;
      } else {
         this.tableRef = sql.getSchema();
         this.queryRoot = sql;
         this.clientFilter = true;
         // Reset so the key-name lookup in canPushOrderBy is rebuilt for this query.
         this.keyCache = null;

         try {
            this.supportsFormulas = StringUtil.toBoolean(this.connection.getProperty("SupportsFormulas"), this.supportsFormulas);
            // Table metadata is loaded again for each query.
            this.tableMeta = null;
            this.failed = false;
            this.tableMeta = ConfigLoader.loadTableMetadata(this.connection, this.tableRef.getPrefix(), this.tableRef.getSuffix(), this.tableRef.getName(), true, false);

            this.tableKind = StringUtil.coalesce(this.tableMeta.getAttribute("other:TableKind"), "");
            this.tableHref = StringUtil.coalesce(this.tableMeta.getAttribute("other:TableHref"), "");
            this.supportsOffset = StringUtil.toBoolean(this.tableMeta.getAttribute("other:SupportsOffset"), this.supportsOffset);
            this.metaColumns = ConfigLoader.loadColumns(this.connection, sql.getSchema().getPrefix(), sql.getSchema().getSuffix(), sql.getSchema().getName());
            this.wrapRequired = ODataFormatter.isOpenType(this.connection, this.tableMeta, this.tableRef, this.metaColumns);
         } catch (Exception ex) {
            this.tableKind = null;
            this.metaColumns = null;
            this.failed = true;
         }

         this.collectionFilterMode = StringUtil.coalesce(this.connection.getProperty("CollectionFilterMode"), this.collectionFilterMode);
         this.urlFilterable = ODataUrlInspector.isFilterable(this.connection, this.connection.getProperty("Url"));
         this.urlKeyed = ODataUrlInspector.isKeyed(this.connection, this.connection.getProperty("Url"));
         this.urlCounted = ODataUrlInspector.isCounted(this.connection, this.connection.getProperty("Url"));
         this.urlKeyNames = ODataUrlInspector.getKeyNames(this.connection);
         // A URL that already addresses a key counts as complete before the base evaluation runs.
         if (this.urlKeyed) {
            super.setCompletion(CompletionStatus.Complete);
         }

         Cursor cursor = super.evaluateSelect(sql);
         Enumeration e = Collections.enumeration(this.sqlBuilder.getUnsupportedClauses().keySet());

         // Items the builder could not translate are reported back as unsupported clauses
         while(true) {
            while(e.hasMoreElements()) {
               ClauseType clause = (ClauseType)e.nextElement();
               Iterator i = ((List)this.sqlBuilder.getUnsupportedClauses().get(clause)).iterator();

               while(i.hasNext()) {
                  Object exp = i.next();
                  // For handled items and IN sub-queries, only the right operand is marked
                  // unsupported, so the predicate as a whole stays pushed. The cast assumes such
                  // items are ComparisonPredicate.
                  if (this.getHandledItems() != null && this.getHandledItems().containsKey(exp) || this.isInSubQuery(exp)) {
                     this.markUnsupported(((ComparisonPredicate)exp).getRightOperand(), clause);
                  } else {
                     this.markUnsupported(exp, clause);
                  }
               }
            }

            return cursor;
         }
      }
   }

   public boolean isInSubQuery(Object exp) {
      if (exp instanceof ComparisonPredicate) {
         return this.isInOperator((ComparisonPredicate)exp);
      } else {
         return false;
      }
   }

   public boolean isInOperator(ComparisonPredicate predicate) {
      // True only for an IN predicate of the ConstantPredicate kind.
      return predicate.getComparisonOperator() == ComparisonOperator.IN && predicate instanceof ConstantPredicate;
   }

   @Override
   protected boolean canPushFilter(Expression2 exp, QueryContext variables) {
      if (this.hasNoFeedUrl()) {
         return false;
      } else if (this.failed) {
         return false;
      } else if (this.metaColumns == null) {
         return false;
      } else {
         try {
            if (this.tableMeta == null) {
               this.tableMeta = ConfigLoader.loadTableMetadata(this.connection, null, null, this.tableRef.getName(), true, false);
            }

            String tableStyle = this.tableMeta.getAttribute("other:TableKind");
            // Navigation sets run as stored procedures only check their filter columns; every
            // other table goes through the full builder check.
            if (!StringUtil.isNullOrEmpty(tableStyle) && tableStyle.equals("navigation_set") && StringUtil.toBoolean(this.tableMeta.getAttribute("other:executeAsSP"), false)) {
               return this.sqlBuilder.checkFilterColumns(exp, (Connection2)this.connection, this.tableRef.getName());
            } else {
               this.configureBuilder();
               return this.isFilterSupported() ? this.sqlBuilder.canFilter(this.queryRoot) : false;
            }
         } catch (Exception ex) {
            if (ex instanceof ODataException) {
               // SQL errors are kept and rethrown once evaluation has finished
               if (StringUtil.safeEquals(ErrorFactory2.getStatusCode(ex), "SQL Exception")) {
                  this.pendingError = (ODataException)ex;
                  return false;
               }
            }

            return false;
         }
      }
   }

   /**
    * Copies the connection and table settings into sqlBuilder. It must run before canFilter, and
    * tableMeta and metaColumns must be non-null.
    */
   protected void configureBuilder() throws ODataException {
      this.sqlBuilder.setNavigationType(this.tableMeta.getAttribute("other:TableKind"));
      this.sqlBuilder.setSupportsFunctions(this.supportsFormulas);
      this.sqlBuilder.setSupportsLike(StringUtil.toBoolean(this.connection.getProperty("SupportsLike"),this.supportsLike));
      boolean nested = StringUtil.safeEquals(this.tableKind, "navigation_set") || StringUtil.safeEquals(this.tableKind, "navigation_single");
      this.sqlBuilder.setNested(nested);
      this.sqlBuilder.setModel(this.metaColumns);
      // Type names in literals keep their namespace prefix, as in the payloads the feed handler writes.
      this.sqlBuilder.setNamingMode(PrefixMode.USE_PREFIX);
      this.sqlBuilder.setCollectionOperator(this.collectionFilterMode);
      if (!StringUtil.isNullOrEmpty(this.connection.getProperty("ServerTimeZone"))) {
         this.sqlBuilder.setServerTimeZone(this.connection.getProperty("ServerTimeZone"));
      }

      // The navigation-key decision is made here, so it must come before the prefix step below
      // that depends on it.
      this.parentSingle = ODataPayloadBuilder.needsNavigationKeys(this.metaColumns.getColumns(), this.connection, this.queryRoot, StringUtil.toBoolean(this.tableMeta.getAttribute("other:ParentIsSingle"), false));
      if (nested && this.parentSingle) {
         // last path segment of the table href
         this.sqlBuilder.setPrefix(this.tableHref.substring(this.tableHref.lastIndexOf(47) + 1));
      }

      this.sqlBuilder.setMaxLength(((Connection2)this.connection).getIntProperty("MaxFilterLength", this.sqlBuilder.getMaxLength()));
      if (this.usesSliceSupport()) {
         this.sqlBuilder.setNavigationContext(this.wrapRequired);
      }

   }

   @Override
   protected boolean canPushOrderBy(OrderByItem item, QueryContext env) {
      if (this.hasNoFeedUrl()) {
         return false;
      } else if (this.failed) {
         return false;
      } else {
         boolean flag = this.orderBySupported;
         // The key-name lookup is computed once for each query and reused for every ORDER BY item.
         if (this.urlKeyed && this.keyCache == null) {
            this.keyCache = ODataQueryBuilder.containsName(this.queryRoot.getColumns(), this.urlKeyNames);
         }

         try {
            String expr = ODataQueryBuilder.orderByTerm(item, this.metaColumns, "", this.tableKind, this.clientFilter, this.urlKeyNames, this.keyCache);
            // An empty or null translated term means the item cannot be expressed, so it is not
            // pushed.
            if (StringUtil.isNullOrEmpty(expr)) {
               flag = false;
            }
         } catch (Exception ex) {
            flag = false;
         }

         return flag;
      }
   }

   @Override
   protected boolean canPushColumn(Column col, QueryContext env) {
      if (this.hasNoFeedUrl()) {
         return false;
      } else {
         // In a SELECT, columns from a sub-query table are pushed only when wrapRequired is set.
         if (QueryType.SELECT == this.executionContext.getStatement().getType() && !this.wrapRequired && col.getTableRef() != null && col.getTableRef().getSubQuery() != null) {
            return false;
         }

         if (this.failed) {
            return false;
         } else {
            boolean flag = super.canPushColumn(col, env);
            if (this.usesSliceSupport() && !(col instanceof WildcardMatcher2) && col instanceof ColumnRef) {
               boolean doesExist = true;

               try {
                  this.metaColumns.findColumn(col.getName());
               } catch (Exception ex) {
                  doesExist = false;
               }

               // An unknown column is recorded as an error only when wrapRequired is false. The
               // push decision itself still comes from the base class.
               if (!doesExist && !this.wrapRequired) {
                  this.pendingError = Messages.dataSourceError("The column '{0}' was not found.", col.getName());
               }
            } else if (col instanceof FunctionExpression && (this.urlKeyed || this.urlCounted || StringUtil.safeEquals("count", col.getName()) || StringUtil.isNullOrEmpty(this.connection.getProperty("Url")))) {
               FunctionExpression func = (FunctionExpression)col;
               if (this.urlKeyed) {
                  flag = ODataQueryBuilder.matchesFunction(func, this.urlKeyNames);
                  // Once the URL itself handles a key or a count, filtering is no longer done on
                  // the client.
                  this.clientFilter = false;
               }

               if (!flag && this.urlCounted) {
                  flag = this.sqlBuilder.isAliasedFunction(func, this.urlKeyNames);
                  this.clientFilter = false;
               }

               if (StringUtil.safeEquals(func.getName(), "count") && !this.isCountSupported()) {
                  return false;
               }

               // count() with no argument, or with a single column reference, can be pushed even
               // when nothing else accepted it.
               if (!flag && StringUtil.safeEquals(func.getName(), "count") && (func.getArguments().size() == 0 || func.getArguments().size() == 1 && func.getArguments().get(0) instanceof ColumnRef)) {
                  flag = true;
               } else if (flag && StringUtil.safeEquals(func.getName(), "count") && this.tableKind.equals("navigation_set")) {
                  flag = false;
               }
            }

            return flag;
         }
      }
   }

   private String buildFeedUrl() {
      try {
         // Url takes precedence over FeedURL. Any failure, including tableMeta being null, yields
         // an empty string.
         String url = StringUtil.coalesce(this.connection.getProperty("Url"), this.connection.getProperty("FeedURL"));
         return this.sqlBuilder.formatKeyFilter(url, this.tableMeta.getEntitySetName(), this.tableHref);
      } catch (Exception ex) {
         return "";
      }
   }

   @Override
   protected boolean canPushCondition(Expression2 exp, QueryContext env) {
      if (this.hasNoFeedUrl()) {
         return false;
      } else {
         boolean flag = this.urlFilterable;

         try {
            if (flag) {
               // Conditions are pushed only when the URL is filterable and the member resolves
               // against the metadata.
               flag = ODataQueryBuilder.resolveMember(exp, this.metaColumns, true, "") != null;
               this.clientFilter = false;
            }
         } catch (Exception ex) {
            flag = false;
         }

         return flag;
      }
   }

   @Override
   protected boolean canPushKey(Condition key, QueryContext env) {
      if (this.hasNoFeedUrl()) {
         return false;
      } else if (this.failed) {
         return false;
      } else {
         boolean flag = true;
         // With a key present, the push is allowed only when the URL is keyed, and that also turns
         // off client-side filtering.
         if (key != null) {
            this.clientFilter = !this.urlKeyed;
            flag = !this.clientFilter;
         }

         return flag;
      }
   }

   @Override
   protected boolean canPushOffset(Expression2 expr) {
      if (this.hasNoFeedUrl()) {
         return false;
      } else if (this.failed) {
         return false;
      } else {
         boolean flag = super.offsetSupported && this.supportsOffset;
         // Navigation tables never take an offset or a limit, whatever the base class supports.
         if (flag && ("navigation_set".equals(this.tableKind) || "navigation_single".equals(this.tableKind))) {
            flag = false;
         }

         return flag;
      }
   }

   @Override
   protected boolean canPushLimit(Expression2 expr) {
      if (!this.hasNoFeedUrl() && this.isFilterSupported()) {
         if (this.failed) {
            return false;
         } else {
            boolean flag = super.limitSupported;

            try {
               if (flag && ("navigation_set".equals(this.tableKind) || "navigation_single".equals(this.tableKind))) {
                  flag = false;
               }
            } catch (Exception ex) {
            }

            return flag;
         }
      } else {
         return false;
      }
   }

   // A configured feed URL, or a URL that is no API Server resource (a table script's connection, whose SELECT evaluate
   // leaves to the planner), disables every push check
   private boolean hasNoFeedUrl() {
      // Despite the name, this returns true when FeedURL is set; a non-empty FeedURL turns off
      // every push check that calls it.
      return !StringUtil.isNullOrEmpty(this.connection.getProperty("FeedURL")) || !ApiServerSupport.isApiServerUrl(this.connection) ? true : false;
   }

   protected boolean isCountSupported() {
      return ((Connection2)this.connection).getBooleanProperty("SupportsCount", true);
   }

   protected boolean isFilterSupported() {
      return ((Connection2)this.connection).getBooleanProperty("SupportsFilter", true);
   }

   public boolean usesSliceSupport() {
      return ODataFormatter.supportsFlexibleSchema((Connection2)this.connection);
   }

   @Override
   protected Cursor evaluateSubqueryTable(SubqueryTable sql) {
      // Aliased sub-queries cannot be pushed at all.
      if (sql.getAlias() != null) {
         return new EmptyCursor(CompletionStatus.None);
      } else {
         try {
            return this.findMatchingKey((AbstractDatabaseCatalog)sql);
         } catch (ODataException ex) {
            return super.evaluateSubqueryTable(sql);
         }
      }
   }

   @Override
   protected Cursor evaluateNestedQuery(NestedQuery sql) {
      if (sql.getAlias() != null) {
         return new EmptyCursor(CompletionStatus.None);
      } else {
         try {
            return this.findMatchingKey((AbstractDatabaseCatalog)sql);
         } catch (ODataException ex) {
            return super.evaluateNestedQuery(sql);
         }
      }
   }

   // Complete when the equality columns match one of the table's key groups exactly
   private Cursor findMatchingKey(AbstractDatabaseCatalog sql) throws ODataException {
      Expression fromItem = sql.getSchema();
      ArrayList groups = ODataPayloadBuilder.buildAlternateKeyGroups(this.connection, fromItem.getPrefix(), fromItem.getSuffix(), fromItem.getName());
      // Throws unless the criteria are an AND chain of column = value comparisons.
      ArrayList keyParams = this.collectKeyColumns(sql.getParameters());
      Iterator iterator = groups.iterator();

      ColumnArrayMetadata group;
      search:
      do {
         while(true) {
            if (!iterator.hasNext()) {
               break search;
            }

            group = (ColumnArrayMetadata)iterator.next();
            // A group matches only when it has exactly as many columns as there are key columns
            // and contains every one of them. Duplicate key columns can therefore never match.
            if (group.getColumns().length == keyParams.size()) {
               int i;
               for(i = 0; i < keyParams.size(); ++i) {
                  try {
                     ColumnSpec col = group.findColumn(((ColumnRef)keyParams.get(i)).getName());
                     if (col == null) {
                        break;
                     }
                  } catch (Exception ex) {
                     break;
                  }
               }

               if (i == keyParams.size()) {
                  return new EmptyCursor(CompletionStatus.Complete);
               }
            }
         }
      } while(false);

      return new EmptyCursor(CompletionStatus.None);
   }

   /**
    * Flattens nested AND conditions into the list of compared columns, left to right. Anything
    * else throws.
    */
   protected ArrayList<ColumnRef> collectKeyColumns(Expression2 criteria) throws ODataException {
      if (!(criteria instanceof LogicalCondition) && !(criteria instanceof ComparisonPredicate)) {
         throw Messages.sqlError("Unsupported criteria");
      } else if (criteria instanceof LogicalCondition && ((LogicalCondition)criteria).getOperator() != BoolOp.And) {
         throw Messages.sqlError("Unsupported criteria");
      } else {
         ArrayList columns = new ArrayList();
         if (criteria instanceof LogicalCondition) {
            columns.addAll(this.collectKeyColumns(((LogicalCondition)criteria).getLeft()));
            columns.addAll(this.collectKeyColumns(((LogicalCondition)criteria).getRight()));
            return columns;
         } else if (!(((ComparisonPredicate)criteria).getOperand() instanceof ColumnRef)) {
            throw Messages.sqlError("Unsupported column type");
         } else if (((ComparisonPredicate)criteria).getComparisonOperator() != ComparisonOperator.EQUAL) {
            throw Messages.sqlError("Unsupported operator");
         } else {
            columns.add(((ColumnRef)((ComparisonPredicate)criteria).getOperand()));
            return columns;
         }
      }
   }
}
