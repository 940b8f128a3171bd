package LorbeVel;

/**
 * Helpers for rewriting table references in the query tree.
 */
final class TableRefRewriter {
	private TableRefRewriter() {
	}

	/**
	 * Whether two column references name the same column: same name, and the same qualifying table
	 * (alias or name) when both are qualified; names compare without case.
	 */
	static boolean sameColumn(ColumnRef a, ColumnRef b) {
		if (a == null || b == null)
			return a == b;
		if (a.getColumnName() == null || !a.getColumnName().equalsIgnoreCase(b.getColumnName()))
			return false;
		if (!a.isQualified() || !b.isQualified())
			return true;
		String ta = a.getTableName();
		String tb = b.getTableName();
		return ta == null ? tb == null : ta.equalsIgnoreCase(tb);
	}
}
