package LorbeVel;

import java.util.List;

/**
 * Assigns names to columns that do not have names
 */
public class ColumnNameAssigner extends ExpressionVisitor
{
	/**
	 * Counter makes generated names unique within this visitor: Column0, Column1, and so on.
	 */
	private int counter = 0;

	public ColumnNameAssigner(ExpressionVisitor parent, List<Exception> errors)
	{
		super(parent, errors);
	}

	@Override
	public void visit(AbstractDatabaseCatalog operation, DataSource source, ProviderContext def) throws Exception
	{
		boolean isLoadStatement = operation instanceof AbstractLoadStatement;

		if (!isLoadStatement)
			return;

		if (operation instanceof UnionNode)
		{
			UnionNode un = (UnionNode)operation;
			visit(un.getLeft(), source, def);
			visit(un.getRight(), source, def);
			return;
		}

		// Columns are rewritten first so naming sees the final select list.
		SelectNode sn = (SelectNode)operation;

		ErrorCollectingVisitor2 ecv = new ErrorCollectingVisitor2(
				this, errors, source, def);

		ecv.rewriteColumns(operation);

		ColumnList old = sn.getColumns();

		// A select with no columns is left untouched.
		if (old.size() > 0)
		{
			ColumnList pcols = new ColumnList();

			for (int i = 0; i < old.size(); i++)
			{
				Column col = (Column)old.get(i);

				// Only these four expression kinds get a name; other columns pass through
				// unchanged, aliased ones too.
				if (col instanceof ReferenceExpression)
				{
					String alias = null;
					if (null == col.getAlias()) 
					{
						// system variables keep their name without the two-character prefix
						if (new SystemVariableRule().supports(col)) 
						{
							Literal column = ((ReferenceExpression)col).getOperand();
							String text = column.getText();
							// For example, text "@@version" becomes the name "version".
							alias = text.substring(2);
						}
						else
							alias = generateName();
						ReferenceExpression reference = (ReferenceExpression)col;
						Literal operand = reference.getOperand();
						ReferenceExpression named = new ReferenceExpression(alias, operand);
						col = named;
					}
				}
				else if (col instanceof WrappedExpression) 
				{
					String alias = null;
					if (null == col.getAlias()) {
						alias = generateName();
						WrappedExpression cast = (WrappedExpression)col;
						ArithmeticExpression ef = (ArithmeticExpression)cast.getExpression();
						WrappedExpression named = new WrappedExpression(
								alias, ef);
						col = named;
					}
				}
				else if (col instanceof EqualityPredicate) 
				{
					String alias = null;
					if (null == col.getAlias()) {
						alias = generateName();
						EqualityPredicate binary = (EqualityPredicate)col;
						EqualityPredicate bin = new EqualityPredicate(
								binary.getName(),
								alias,
								binary.getLeft(),
								binary.getRight(),
								binary.isNegated());
						col = bin;					
					}
				}
				else if (col instanceof ConstantExpression) 
				{
					String alias = null;
					if (null == col.getAlias()) {
						alias = generateName();
						ConstantExpression constant = (ConstantExpression)col;
						ConstantExpression named = new ConstantExpression(alias, (WrappedValue)constant.getValueExpression());
						col = named;					
					}
				}

				pcols.add(col);
			}

			// The list is replaced only after every column has been processed, keeping the
			// original order.
			sn.setColumns(pcols);
		}
	}

	private String generateName()
	{
		return "Column" + counter++;
	}
}
