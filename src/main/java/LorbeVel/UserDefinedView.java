package LorbeVel;

import java.util.Hashtable;

/**
 * Base of the sources of user defined views: the names and queries of the views, read by the
 * subclass in initialize, and the cache of their columns. View names must be unique regardless of
 * case.
 */
abstract class UserDefinedView {

	protected Connection2 connection;
	/** The view names; null until initialize has read them. */
	protected String[] viewNames;
	/** The query of each view, at the index of its name. */
	protected String[] viewQueries;
	/** The columns of the views, by view name; null when they must be read again. */
	protected Hashtable columnCache;
	/** Whether what was read may be kept for later calls. */
	protected boolean cacheable = false;

	protected UserDefinedView(Connection2 connection) {
		this.connection = connection;
	}

	/** Reads the view names and queries when they are not read yet. */
	protected abstract void initialize() throws Exception;

	/**
	 * Applies a CREATE (0), ALTER (1) or DROP (2) of a view to the source; false when the source
	 * does not take changes.
	 */
	protected abstract boolean matchesFilter(int op, String viewName, AbstractLoadStatement query) throws Exception;

	/** Fails when two views have the same name, compared without regard to case. */
	protected void checkDuplicateViews() throws Exception {
		if (viewNames == null)
			return;
		for (int i = 0; i < viewNames.length; i++) {
			for (int j = i + 1; j < viewNames.length; j++) {
				if (StringUtils.equalsIgnoreCase(viewNames[i], viewNames[j]))
					throw DbException.create(ErrorCategory.CORE, "The view {0} is defined more than once.", new Object[] { viewNames[i] });
			}
		}
	}
}
