package LorbeVel;

public class ValueList implements CopyableObject
{
   private final ColumnList<Column> columns;
   private Expression2 expression;


   public ValueList(ColumnList<Column> column)
   {
      this(column, null);
   }

   public ValueList(ColumnList<Column> column, Expression2 expr)
   {
      this.columns = column;
      this.expression = expr;
   }

   public ColumnList<Column> getColumns()
   {
      return this.columns;
   }

   public Expression2 getExpression()
   {
      return this.expression;
   }

	@Override
	public Object clone()
	{
      // Copies the columns and the expression by calling clone on each, so the copy does not share
      // the original instances.
      ValueList copy = new ValueList((ColumnList)this.columns.clone());
      if (this.expression != null)
      {
         copy.expression = (Expression2)this.expression.clone();
      }
      return copy;
	}
}
