package LorbeVel;

public class ParameterColumnProvider implements ColumnProvider, UpdateColumnProvider {
    @Override
    public RowList<Expression2> plan(ConnectionContext2 connection, Context context, Node node) throws Exception {
      TableName table = node.getSchema();
      ColumnSpec[] columns = context.getColumns(table.getPrefix(), table.getSuffix(), table.getName());
      RowList result = new RowList();
      ColumnSpec[] columnArray = columns;
      int count = columns.length;

      for(int index = 0; index < count; ++index) {
         ColumnSpec column = columnArray[index];
         String name = column.getColumn();
         if(column.isFixedScale()) {
            result.add(new Assignment(name, name));
         } else if(StringUtils.toBoolean(column.lookup("other:pathparam"), false)) {
            result.add(new Assignment(name, name));
         } else if(StringUtils.toBoolean(column.lookup("other:requiredInUpdateBody"), false)) {
            result.add(new Assignment(name, name));
         }
      }

      return result;
   }

    @Override
    public RowList<Expression2> evaluate(ConnectionContext2 connection, Context context, Node node) throws Exception {
      TableName table = node.getSchema();
      ColumnSpec[] columns = context.getColumns(table.getPrefix(), table.getSuffix(), table.getName());
      RowList result = new RowList();
      ColumnSpec[] columnArray = columns;
      int count = columns.length;

      for(int index = 0; index < count; ++index) {
         ColumnSpec column = columnArray[index];
         String name = column.getColumn();
         if(column.isFixedScale()) {
            result.add(new Assignment(name, name));
         } else if(StringUtils.toBoolean(column.lookup("other:pathparam"), false)) {
            result.add(new Assignment(name, name));
         }
      }

      return result;
   }
}
