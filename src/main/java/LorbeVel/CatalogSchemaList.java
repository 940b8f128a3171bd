package LorbeVel;

public class CatalogSchemaList extends ObjectList {

	public CatalogSchemaList(Schema entries[]) {
		super(entries);
	}

	public CatalogSchemaList() {
		super(new Schema[0]);
	}

	public Schema getEntry(int i) throws ODataException {
		return (Schema) getItem(i);
	}
	
	public Schema[] toArray() throws Exception{
		return items.toArray(new Schema[items.size()]);
	}
	
	/**
	 * Returns the first entry whose catalog and schema names both match, with null equal to null.
	 * Entries that fail to read are skipped, and -1 means no match.
	 */
	public int indexOf(String catalogName, String schemaName) {
		int count = size();
		for (int i = 0; i < count; i++)
			try {
				Schema e = getEntry(i);
				if (StringUtils.nullSafeEquals(catalogName, e.getCatalogName()) && StringUtils.nullSafeEquals(schemaName, e.getSchemaName()))
					return i;
			} catch (Exception e) { }

		return -1;
	}

	/**
	 * A null entry sorts before any non-null one and two nulls compare equal. Otherwise entries
	 * are ordered by catalog name first, then schema name.
	 */
	public int compareEntries(Schema ent1, Schema ent2) {
		if (ent1 != null) {
			if (ent2 != null) {
				int comp = compareStrings(ent1.getCatalogName(), ent2.getCatalogName());
				if (comp != 0)
					return comp;
				return compareStrings(ent1.getSchemaName(), ent2.getSchemaName());
			} else {
				return 1;
			}
		}
		if (ent2 != null)
			return -1;
		return 0;
	}

	protected String getDisplayName(Schema ent) {
		return ent.getSchemaName();
	}

	/**
	 * Only "CatalogName" and "SchemaName" are recognised; any other part name returns an empty
	 * string.
	 */
	protected String getNamePart(Schema ent, String namePart) {
		if (StringUtils.nullSafeEquals("CatalogName", namePart))
			return ent.getCatalogName();
		if (StringUtils.nullSafeEquals("SchemaName", namePart))
			return ent.getSchemaName();
		else
			return "";
	}

	@Override
	protected String getNamePart(Object entry, String namePart) {
		return getNamePart((Schema) entry, namePart);
	}

	@Override
	protected String getDisplayName(Object o) {
		return getDisplayName((Schema) o);
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareEntries((Schema) o1, (Schema) o2);
	}
}
