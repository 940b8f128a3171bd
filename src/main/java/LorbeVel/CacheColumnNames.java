package LorbeVel;

import java.util.Hashtable;

/**
 * Names of the columns of tables copied into the cache: each source column keeps its name, cut to
 * the cache's column name limit, and is made unique among the cache names given out so far.
 */
class CacheColumnNames {
	private CacheColumnNames() {
	}

	/**
	 * The cache name of the column of the table: its name, cut to limit characters (when limit is
	 * above 0), with a number added when the names already given out (the values of names) hold it,
	 * compared without case when ignoreCase is set.
	 */
	static String uniqueName(Hashtable names, TableName table, String column, int limit, boolean ignoreCase) {
		String base = limit > 0 && column.length() > limit ? column.substring(0, limit) : column;
		String name = base;
		for (int n = 1; taken(names, name, ignoreCase); n++) {
			String suffix = String.valueOf(n);
			name = (limit > 0 && base.length() + suffix.length() > limit ? base.substring(0, limit - suffix.length()) : base) + suffix;
		}
		return name;
	}

	private static boolean taken(Hashtable names, String name, boolean ignoreCase) {
		for (Object used : names.values())
			if (ignoreCase ? name.equalsIgnoreCase((String) used) : name.equals(used))
				return true;
		return false;
	}
}
