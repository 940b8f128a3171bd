package LorbeVel;

import java.util.Vector;

/**
 * Picks rows out of a set of parameter rows.
 */
final class ParameterRows {
	private ParameterRows() {
	}

	/**
	 * Adds to result each row that has a value under key, in order; when value is given, only the
	 * rows whose value under key equals it.
	 */
	static void collect(Parameters[] rows, String key, String value, Vector result) throws ODataException {
		for (Parameters row : rows) {
			String found = row.get(key);
			if (found != null && (value == null || value.equals(found))) {
				result.add(row);
			}
		}
	}
}
