package LorbeVel;

/**
 * Takes the named columns out of the select list of a statement, so its result leaves them out.
 * Names match without regard to case.
 */
class ColumnRemover {
	private final String[] names;

	ColumnRemover(String[] names) {
		this.names = names;
	}

	void apply(ExprParser statement) {
		AbstractLoadStatement query = statement.getQuery();
		if (query == null || query.createItems() == null)
			return;
		query.createItems().removeIf(column -> {
			for (String name : names) {
				if (StringUtils.equalsIgnoreCase(name, column.getName()))
					return true;
			}
			return false;
		});
	}
}
