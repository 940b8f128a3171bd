package LorbeVel;

import java.sql.Types;

/**
 * The default precision, scale and radix of the values of a java.sql.Types type, as reported for
 * columns computed from constants.
 */
final class TypeLimits {
	private TypeLimits() {
	}

	/** Digits of a number type, characters of a date, time or text type, bytes of a binary type. */
	static int precisionOf(int sqlType) {
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return 1;
		case Types.TINYINT:
			return 3;
		case Types.SMALLINT:
			return 5;
		case Types.INTEGER:
			return 10;
		case Types.BIGINT:
			return 19;
		case Types.REAL:
			return 7;
		case Types.FLOAT:
		case Types.DOUBLE:
			return 15;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return 38;
		case Types.DATE:
			return 10;
		case Types.TIME:
			return 8;
		case Types.TIMESTAMP:
			return 23;
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return 29;
		default:
			return 2000;
		}
	}

	/** Digits after the decimal point: 0 for integers, 3 for timestamps (milliseconds), else 0. */
	static int scaleOf(int sqlType, int precision) {
		switch (sqlType) {
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return Math.min(16, precision);
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return 3;
		default:
			return 0;
		}
	}

	/** 10 for number types, 0 for the others. */
	static int radixOf(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return 10;
		default:
			return 0;
		}
	}
}
