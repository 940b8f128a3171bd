package LorbeVel;

/**
 * Rewrites UTC_TIME() to FORMAT(SYSUTCDATETIME(), 'HH:mm:ss') and keeps the alias when the column
 * has one.
 */
final class UtcTimeFunctionMapper implements ExprEvaluator {
   private static final ColumnExpression timeFormatArg = new ColumnExpression(ValueType.STRING, "HH:mm:ss");
   private static final FunctionExpression utcTimeFunction = new FunctionExpression("SYSUTCDATETIME", new ColumnList());

   public Expression2 plan(Column column) throws Exception {
      // Any other function passes through unchanged.
      if (!StringUtils.equalsIgnoreCase("UTC_TIME", column.getName())) {
         return column;
      } else {
         FunctionExpression function = (FunctionExpression)column;
         ColumnList args = new ColumnList();
         args.add(utcTimeFunction);
         args.add(timeFormatArg);
         return column.hasAlias() ? new FunctionExpression("FORMAT", function.getAlias(), args) : new FunctionExpression("FORMAT", args);
      }
   }

   public boolean supports(Column column) {
      if (!(column instanceof FunctionExpression)) {
         return false;
      } else {
         FunctionExpression function = (FunctionExpression)column;
         // Only the zero-argument form is handled.
         return StringUtils.equalsIgnoreCase("UTC_TIME", function.getName()) && 0 == function.getArguments().size();
      }
   }
}
