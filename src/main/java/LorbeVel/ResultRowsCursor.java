package LorbeVel;

/**
 * use fixed data to create a cursor
 */
final class ResultRowsCursor extends MetadataSourceBase
{
   public ResultRowsCursor(ColumnSpec[] columns)
   {
      super(null,columns);
   }

   public void refresh()
   {
      // Nothing to refresh, since the rows are fixed.
      ;
   }

   @Override
   public ResultSet2 execute() throws Exception
   {
      return new ListResult(columns,null,source);
   }
}
