package LorbeVel;

public class DerivedTableCheck {
	/**
	 * Requires a namespace. The name is matched case-insensitively.
	 */
	public static boolean isValuesDerivedTable(Expression expression) {
		return expression.hasNamespace() && (QueryUtils.equalsIgnoreCase(expression.getName(), "VALUES_DERIVED_TABLE"));
	}
}
