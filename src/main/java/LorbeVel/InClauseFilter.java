package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * IN filter whose cached lookup counts only when it returns exactly expectedLength rows.
 */
class InClauseFilter extends InListFilter {
   private int expectedLength;

   InClauseFilter(WrappedValue value, String name, WhereClause clause, boolean flag, ServiceContext2 service, QueryContext3 query, InListFilter.RownumRewriter rewriter, int expectedLength) {
      super(value, name, clause, flag, service, query, rewriter);
      this.expectedLength = expectedLength;
   }

   @Override
   protected AbstractValueNode createPlan(WrappedValue value, String name, QueryNode node, boolean flag, ServiceContext2 service, QueryContext3 query) {
      // New plans inherit the rownum rewriter and the expected length.
      return new InClauseFilter(value, name, (WhereClause)node, flag, service, query, this.getRownumRewriter(), this.expectedLength);
   }

   @Override
   protected boolean validateResult(ResultSet2 resultSet) throws Exception {
      return resultSet.getRowCount() == this.expectedLength;
   }

   @Override
   protected Row buildResultNode(ResultSet2 resultSet) throws Exception {
      if (resultSet == null) {
         return null;
      } else {
         SortedKeyMap result = new SortedKeyMap(DialectConstants.nodeTypes.group.getCode(), this.getRuntime());
         ColumnSpec[] columns = resultSet.getColumns();
         boolean hasRow = this.isValidResult(resultSet);

         // Reads rows while the cursor has data and withinLimit allows; the cursor state is stored
         // afterwards for later reads.
         for(int i = 0; hasRow && this.withinLimit(i); ++i) {
            ElementGroup values = new ElementGroup();

            for(int column = 0; column < columns.length; ++column) {
               Object value = resultSet.getValue(column);
               values.addRow(new IndexedValue2(value, columns[column].getDataType(), this.getRuntime().getTimeZone()));
            }

            hasRow = resultSet.next();
            result.addKey(values);
         }

         this.setCursor(hasRow, resultSet);
         return result;
      }
   }

   @Override
   protected List<Expression2[]> buildInValues(Row row) throws Exception {
      SortedKeyMap groups = (SortedKeyMap)row;
      List<Expression2[]> result = new ArrayList<>();

      for (Row key : groups.keySet()) {
         // Empty keys are skipped unless nulls are allowed.
         if (key.isEmpty() && !this.prepareQuery()) {
            continue;
         }

         ElementGroup tuple = (ElementGroup)key;
         Expression2[] values = new Expression2[tuple.size()];
         int i = 0;

         for (Row value : tuple) {
            if (value.isEmpty()) {
               values[i++] = new ColumnExpression(SqlValue.nullValue());
               continue;
            }

            String text = this.getRuntime().getFormatter(false).format(value.getRawValue());
            values[i++] = new ColumnExpression(new SqlValue(ValueType.STRING, text));
         }

         result.add(values);
      }

      return result;
   }

   @Override
   protected String buildSqlClause(boolean flag) throws Exception {
      List filters = this.getFilterExpressions(flag);
      if (filters != null && !filters.isEmpty()) {
         ComparisonOperator operator = ((WhereClause)this.getParent()).getOperator();
         // Operators other than IN and NOT_DISTINCT_FROM fall to IS DISTINCT FROM.
         String prefix = operator.equals(ComparisonOperator.IN) ? "IN (" : (operator.equals(ComparisonOperator.NOT_DISTINCT_FROM) ? "IS NOT DISTINCT FROM (" : "IS DISTINCT FROM (");
         StringBuilder builder = new StringBuilder();
         builder.append(prefix);
         StringBuilder tupleBuilder = new StringBuilder();
         int prefixLength = builder.length();
         int tupleWritten = 0;

         for (Expression3[] row : (List<Expression3[]>)filters) {
            int valueWritten = 0;
            tupleBuilder.setLength(0);

            for (Expression3 value : row) {
               if (value.isNull()) {
                  // Null values are left out when nulls are not allowed, so a tuple may lose
                  // positions.
                  if (this.prepareQuery()) {
                     tupleBuilder.append(valueWritten == 0 ? "NULL" : ",NULL");
                     valueWritten = 1;
                  }
               } else {
                  String text = (String)value.getRawValue();
                  // Single quotes are doubled for SQL: O'Brien becomes 'O''Brien'.
                  tupleBuilder.append(valueWritten == 0 ? "'" : ",'").append(text.replace("'", "''")).append("'");
                  valueWritten = 1;
               }
            }

            if (tupleBuilder.length() == 0) {
               continue;
            }

            builder.append(tupleWritten == 0 ? "" : ",").append('(').append(tupleBuilder).append(')');
            tupleWritten = 1;
         }

         // If no tuple was written, null is returned rather than an empty list.
         if (prefixLength == builder.length()) {
            return null;
         }

         builder.append(")");
         return builder.toString();
      } else {
         return null;
      }
   }

   @Override
   protected List<Expression3[]> buildExpressions(boolean flag) throws Exception {
      SortedKeyMap filterValues = (SortedKeyMap)this.getInFilterValues(flag);
      if (filterValues != null && filterValues.size() != 0) {
         List<Expression3[]> result = new ArrayList<>();

         for (Row key : filterValues.keySet()) {
            if (key.isEmpty() && !this.prepareQuery()) {
               continue;
            }

            ElementGroup tuple = (ElementGroup)key;
            Expression3[] expressions = new Expression3[tuple.size()];
            int i = 0;

            for (Row value : tuple) {
               ColumnExpression literal;
               if (value.isEmpty()) {
                  literal = new ColumnExpression(SqlValue.nullValue());
               } else {
                  String text = this.getRuntime().getFormatter(false).format(value.getRawValue());
                  literal = new ColumnExpression(new SqlValue(ValueType.STRING, text));
               }

               BaseStatement bound = new BaseStatement(literal, this.getParent(), this.getName());
               bound.resolve(this.getRuntime());
               expressions[i++] = bound;
            }

            result.add(expressions);
         }

         // An empty result is reported as null, the same as no filter values.
         return result.isEmpty() ? null : result;
      } else {
         return null;
      }
   }
}
