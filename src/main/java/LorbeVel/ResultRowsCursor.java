package LorbeVel;

/**
 * use fixed data to create a cursor
 */
final class ResultRowsCursor extends TableSourceBase
{
   public ResultRowsCursor(ColumnSpec[] columns)
   {
      super(null,columns);
   }

   @Override
   public void refresh()
   {
      ;
   }

   @Override
   public ResultSet2 open() throws Exception
   {
      return new ListResult(owner,null,columns);
   }
}
