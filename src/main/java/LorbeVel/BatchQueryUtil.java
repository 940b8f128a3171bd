package LorbeVel;

public class BatchQueryUtil {
   /**
    * Returns true when the statement may run as a batch. The primary-key filter check only runs
    * with autocommit off and keyless updates disallowed; otherwise the answer is always true.
    */
   public static boolean runBulkUpdate(ExprParser sql, Connection2 conn, int connectionType) throws Exception {
      boolean autocommit = conn.isAutoCommit();
      // The "AllowNonKeyColumnInWhereClause" setting, when present, overrides
      // AllowUpdatesWithoutKey, which is only the fallback default.
      boolean allowUpdatesWithoutKey = conn.getBoolean("AllowNonKeyColumnInWhereClause", conn.getBoolean(ConnectionProperty2.AllowUpdatesWithoutKey, false));
      boolean advancedBulk = conn.getBoolean(ConnectionProperty2.AllowAdvancedBatch, false);
      if (!autocommit && !allowUpdatesWithoutKey) {
         // With advanced batching, a query the engine reports as Complete skips the key check
         // entirely.
         if (advancedBulk && isBatchComplete(sql, conn, connectionType)) {
            return true;
         } else {
            try {
               if (sql != null) {
                  AbstractDatabaseCatalog catalog = sql.getCatalog();
                  // Only UPDATE and DELETE statements with a catalog are checked; any other
                  // statement passes and returns true.
                  if (catalog != null && (QueryType.UPDATE == sql.getQueryType() || QueryType.DELETE == sql.getQueryType())) {
                     Expression schema = catalog.getSchema();
                     ColumnArrayMetadata targetTable = ConfigLoader.loadColumns(conn, schema.getPrefix(), schema.getSuffix(), schema.getName());
                     checkPrimaryKeyFilter(catalog.getParameters(), targetTable);
                  }
               }

               return true;
            } catch (Exception e) {
               // A failed key check is fatal only without advanced batching; with it, false is
               // returned so the caller can fall back.
               if (!advancedBulk) {
                  throw ErrorFactory5.createWithCause(ErrorCategory.BULK, e, "The query cannot be executed: {0} is not supported.", new Object[]{sql != null ? sql.getDescription() : null});
               } else {
                  return false;
               }
            }
         }
      } else {
         return true;
      }
   }

   /**
    * Runs the query once through the engine and treats only a Complete status as success; a null
    * cursor counts as incomplete.
    */
   private static boolean isBatchComplete(ExprParser sql, Connection2 conn, int connectionType) throws Exception {
      Cursor res = null;
      QueryRef query = new QueryRef(sql, AbstractStatement.QUERY, null, StringUtils.fromInt(connectionType));
      res = conn.getRewriter().rewriteQuery(query);
      return res != null && res.getStatus() == CompletionStatus.Complete;
   }

   // Bits 1 and 4 apply to null values, bits 2 and 8 to empty strings (see applyNullEmptyFlags).
   public static int getInsertUpdateFlags(Connection2 conn, int connectionType) {
      int flags = 0;
      String insert = null;
      String update = null;
      // Type 1 reads insert values, type 2 reads update values; any other type leaves both null,
      // so the flags stay 0.
      if (1 == connectionType) {
         insert = NullHandling.parseNull(conn.getProperty("NullValueMode")).getInsertName();
         // Despite its name, "update" holds the empty-value mode, so it drives the empty-string
         // bits 2 and 8.
         update = NullHandling.parseEmpty(conn.getProperty("EmptyValueMode")).getInsertName();
      } else if (2 == connectionType) {
         insert = NullHandling.parseNull(conn.getProperty("NullValueMode")).getUpdateName();
         update = NullHandling.parseEmpty(conn.getProperty("EmptyValueMode")).getUpdateName();
      }

      if (!StringUtils.isNullOrEmpty(insert)) {
         if (insert.equals("IGNOREININSERT")) {
            flags |= 4;
         } else if (insert.equals("INSERTASEMPTY")) {
            flags |= 1;
         }
      }

      if (!StringUtils.isNullOrEmpty(update)) {
         if (update.equals("IGNOREININSERT")) {
            flags |= 8;
         } else if (update.equals("INSERTASNULL")) {
            flags |= 2;
         }
      }

      // Both the insert and update keywords are tested whatever the connection type. For example,
      // "UPDATETOEMPTY" on an insert connection still sets bit 1.
      if (!StringUtils.isNullOrEmpty(insert)) {
         if (insert.equals("IGNOREINUPDATE")) {
            flags |= 4;
         } else if (insert.equals("UPDATETOEMPTY")) {
            flags |= 1;
         }
      }

      if (!StringUtils.isNullOrEmpty(update)) {
         if (update.equals("IGNOREINUPDATE")) {
            flags |= 8;
         } else if (update.equals("UPDATETONULL")) {
            flags |= 2;
         }
      }

      return flags;
   }

   /**
    * For a null input, bit 4 drops it and bit 1 turns it into "", otherwise it becomes the null
    * marker. For "", bit 8 drops it and bit 2 turns it into null. Bit 4 wins over bit 1, and bit 8
    * wins over bit 2.
    */
   public static Object applyNullEmptyFlags(Object value, int insertUpdateFlags) {
      if (value == null) {
         if ((insertUpdateFlags & 4) > 0) {
            return null;
         }

         value = EnvironmentContext.nullMarker;
         if ((insertUpdateFlags & 1) > 0) {
            value = "";
         }
      } else if ("".equals(value)) {
         if ((insertUpdateFlags & 8) > 0) {
            return null;
         }

         if ((insertUpdateFlags & 2) > 0) {
            value = null;
         }
      }

      return value;
   }

   /**
    * Accepts only an AND tree of equality comparisons between a key (or where-valid) column and a
    * literal, on either side. Any OR, other node type or null filter throws.
    */
   private static void checkPrimaryKeyFilter(Condition filter, ColumnArrayMetadata targetTable) throws Exception {
      if (filter instanceof ComparisonPredicate) {
         boolean columnIsKey = false;
         boolean operatorOK = false;
         boolean valueIsLiteral = false;
         String column = "";
         ComparisonPredicate cc = (ComparisonPredicate)filter;
         if (cc.getOperator() == ComparisonOperator.EQUAL) {
            operatorOK = true;
         }

         if (cc.getLeft() instanceof ColumnRef) {
            column = ((ColumnRef)cc.getLeft()).getColumnName();
            if (cc.getRight() instanceof ColumnExpression) {
               valueIsLiteral = true;
            }
         } else if (cc.getRight() instanceof ColumnRef) {
            column = ((ColumnRef)cc.getRight()).getColumnName();
            if (cc.getLeft() instanceof ColumnExpression) {
               valueIsLiteral = true;
            }
         }

         // A column missing from the table, or an unknown table, leaves columnIsKey false and so
         // fails the check.
         if (targetTable != null && targetTable.hasColumn(column)) {
            if (targetTable.isKeyColumn(column)) {
               columnIsKey = true;
            } else if (StringUtils.toBoolean(targetTable.getColumnProperty(column, UpdateCommand.IS_VALID_IN_WHERE), false)) {
               columnIsKey = true;
            }
         }

         if (!columnIsKey || !operatorOK || !valueIsLiteral) {
            throw ErrorFactory5.create(ErrorCategory.BULK, "Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not a primary key or not compared with an '='.", new Object[]{column});
         }
      } else if (filter instanceof LogicalCondition) {
         LogicalCondition lc = (LogicalCondition)filter;
         if (lc.getOperator() == BoolOp.And) {
            if (lc.getLeft() instanceof Condition) {
               checkPrimaryKeyFilter((Condition)lc.getLeft(), targetTable);
            }

            if (lc.getRight() instanceof Condition) {
               checkPrimaryKeyFilter((Condition)lc.getRight(), targetTable);
            }
         } else {
            throw ErrorFactory5.create(ErrorCategory.BULK, "Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not a primary key or not compared with an '='.", new Object[]{""});
         }
      } else {
         throw ErrorFactory5.create(ErrorCategory.BULK, "Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not a primary key or not compared with an '='.", new Object[]{""});
      }

   }
}
