package LorbeVel;

/**
 * A NamedItemList of metadata entries (as the catalog and schema pairs of CatalogSchemaList) whose
 * lookups fail with ODataException; a subclass gives each entry's display name and name parts.
 */
abstract class ObjectList extends NamedItemList<ODataException> {

	protected ObjectList(Object[] entries) {
		super(entries);
	}

	/** The name the entry is known by. */
	protected abstract String getDisplayName(Object entry);

	/** The named part of the entry's name (such as "CatalogName"). */
	protected abstract String getNamePart(Object entry, String namePart);

	@Override
	protected String getObjectName(Object entry) {
		return getDisplayName(entry);
	}

	@Override
	protected String getObjectAttribute(Object entry, String namePart) {
		return getNamePart(entry, namePart);
	}

	/** Compares names ignoring case; a null name sorts first. */
	protected int compareStrings(String a, String b) {
		return compareNames(a, b);
	}

	@Override
	protected void throwInvalidIndex(int index) throws ODataException {
		throw DbException.create(ErrorCategory.CORE, "Invalid index [{0}].", index);
	}

	@Override
	protected void throwInvalidName(String name) throws ODataException {
		throw DbException.create(ErrorCategory.CORE, "Invalid name '{0}'", name);
	}
}
