package LorbeVel;

/**
 * Helpers for column descriptions: the flag byte of a column and copies of column arrays.
 */
final class PairListUtil {
	private PairListUtil() {
	}

	/** The flag byte read by ColumnSpec: nullable 1, searchable 2, case-sensitive 4, fixed scale 8, read-only 0x10, unsigned 0x20, auto-increment 0x40. */
	static byte packFlags(boolean unsigned, boolean autoIncrement, boolean nullable, boolean searchable,
			boolean caseSensitive, boolean fixedScale, boolean readOnly) {
		int f = 0;
		if (nullable) {
			f |= 1;
		}
		if (searchable) {
			f |= 2;
		}
		if (caseSensitive) {
			f |= 4;
		}
		if (fixedScale) {
			f |= 8;
		}
		if (readOnly) {
			f |= 0x10;
		}
		if (unsigned) {
			f |= 0x20;
		}
		if (autoIncrement) {
			f |= 0x40;
		}
		return (byte) f;
	}

	/** A copy of the column array (null stays null). */
	static ColumnSpec[] toConnectionInfoArray(ColumnSpec[] columns) {
		return columns == null ? null : columns.clone();
	}
}
