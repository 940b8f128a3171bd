package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Which pseudo columns are shown as table columns when the query does not ask for pseudo
 * columns: the PseudoColumns setting, "TableName=ColumnName;TableName=ColumnName", where "*"
 * stands for any table or any column.
 */
class PseudoColumnPolicy {
	private final List<String[]> pairs = new ArrayList<String[]>();

	PseudoColumnPolicy(String setting) {
		if (setting == null)
			return;
		for (String part : setting.split(";")) {
			int equals = part.indexOf('=');
			if (equals > 0)
				pairs.add(new String[] { part.substring(0, equals).trim(), part.substring(equals + 1).trim() });
		}
	}

	/** Whether the pseudo column of the table is shown. */
	boolean isVisible(String table, String column) {
		for (String[] pair : pairs)
			if (("*".equals(pair[0]) || pair[0].equalsIgnoreCase(table))
					&& ("*".equals(pair[1]) || pair[1].equalsIgnoreCase(column)))
				return true;
		return false;
	}
}
