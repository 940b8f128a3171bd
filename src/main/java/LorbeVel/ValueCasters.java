package LorbeVel;

import java.sql.Types;
import java.text.NumberFormat;

/**
 * Picks the caster that turns a value read from a source column into the form its target column
 * takes; null when the value needs no cast of its own, so the writer converts it the usual way.
 */
final class ValueCasters {
	private ValueCasters() {
	}

	static ValueCaster create(ColumnSpec source, ColumnSpec target, Context2 context, NumberFormat format) {
		int sourceType = source.getDataType();
		int targetType = target.getDataType();
		// Local date-times are read as java.time values and written as text or timestamps.
		if (context.useLocalDateTime && StringUtils.toBoolean(source.lookup("IsLocalDateTime"), false)
				&& (targetType == Types.VARCHAR || targetType == Types.CHAR || targetType == Types.TIMESTAMP)) {
			return new LocalDateTimeCast(false, targetType);
		}
		if (isText(targetType)) {
			if (sourceType == Types.DATE)
				return new DateValueCaster();
			if (sourceType == Types.TIME)
				return new TimeValueCaster();
			if (isFraction(sourceType) && format != null)
				return (value, ctx) -> value == null ? null : format.format(value);
			return null;
		}
		if (isNumber(targetType) && isText(sourceType))
			return new NumericValueCaster(targetType);
		return null;
	}

	private static boolean isText(int type) {
		return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.NCHAR
				|| type == Types.NVARCHAR || type == Types.LONGNVARCHAR;
	}

	private static boolean isFraction(int type) {
		return type == Types.DECIMAL || type == Types.NUMERIC || type == Types.DOUBLE || type == Types.FLOAT
				|| type == Types.REAL;
	}

	private static boolean isNumber(int type) {
		return type == Types.BIGINT || type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT
				|| isFraction(type) && type != Types.REAL;
	}
}
