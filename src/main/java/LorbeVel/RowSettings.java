package LorbeVel;

/**
 * An ORDER BY item with the collation its text values are compared with (null for the default).
 */
public class RowSettings extends OrderByItem {
	private final String collation;

	public RowSettings(Expression2 expression, SortOrder sortOrder, boolean nullsFirst, String collation) {
		super(expression, sortOrder, sortOrder != SortOrder.Desc, nullsFirst);
		this.collation = collation;
	}

	/** True when NULLs sort first. */
	public boolean getNullOrder() {
		return isNullsFirst();
	}

	public String getCollation() {
		return this.collation;
	}

	@Override
	public Object clone() {
		return new RowSettings(getExpression() == null ? null : (Expression2) getExpression().clone(), getSortOrder(),
				isNullsFirst(), this.collation);
	}
}
