package LorbeVel;

import java.util.ArrayList;

/**
 * The tables of a metadata listing, in the order they were listed; a table is looked up by name
 * without regard to case.
 */
class ResultList extends ArrayList<EntityMetadata> {
	private static final long serialVersionUID = 1L;

	ResultList() {
	}

	ResultList(EntityMetadata[] tables) {
		if (tables != null) {
			for (EntityMetadata table : tables) {
				add(table);
			}
		}
	}

	/** Whether a table of the list is named name. */
	boolean hasTable(String name) {
		for (EntityMetadata table : this) {
			if (table != null && table.getName() != null && table.getName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/** The tables of the list; every table added must be a TableInfo. */
	@Override
	public TableInfo[] toArray() {
		TableInfo[] tables = new TableInfo[size()];
		for (int i = 0; i < tables.length; i++) {
			tables[i] = (TableInfo) get(i);
		}
		return tables;
	}
}
