package LorbeVel;

import java.util.List;

public final class AbsExpression extends FunctionNode {
   private ResolvedType cachedOperand;

   public AbsExpression(AliasExpression alias, List<ValueExpression> arguments) {
      super(alias, "ABS", arguments);
   }

   @Override
   public Object evaluate(ColumnType columnType, ResultSet2 resultSet) throws Exception {
      Object value = super.evaluate(columnType, resultSet);
      if (value == null) {
         return null;
      } else {
         ResolvedType operand = this.resolveType(columnType);
         return columnType.getConverter().convert(value, operand.typeCode, operand.typeModifier, null);
      }
   }

   @Override
   public ResolvedType resolveType(ColumnType columnType) throws Exception {
      // The type is resolved from the first argument once and cached; with no arguments it throws.
      if (this.cachedOperand == null) {
         if (this.argumentCount() > 0) {
            this.cachedOperand = this.argument(0).resolveType(columnType);
         }

         if (this.cachedOperand == null) {
            throw DbException.create(ErrorCode.SQL, "Invalid {0} expression.", new Object[]{"ABS"});
         }
      }

      return this.cachedOperand;
   }
}
