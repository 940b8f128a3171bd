package LorbeVel;

import java.sql.Types;

/**
 * Parameter type adapter used for Parameter statements.
 */
public class ParameterTypeAdapter extends BaseParameterAdapter {
	/**
	 * Constructor.
	 *
	 * @param parent
	 *            the "parameters" that we are adapting.
	 * @param col
	 *            the column spec object for the parameter.
	 * @param ctx
	 *            the context.
	 */
	public ParameterTypeAdapter(ParamSource parent, ColumnSpec col, QueryContext3 ctx) {
		super(parent, col, ctx);
	}

	@Override
	protected Row bindValue(ValueBase val, Row row) throws Exception {
		if (val.hasNativeValue()) {
			Object value = row.getValue();

			// widen integer values to the type reported by mapSqlType
			int type = row.getTypeCode();

			// These widenings must match mapSqlType, which reports INTEGER and SMALLINT as BIGINT
			// and TINYINT as INTEGER. The casts expect an Integer, Short or Byte, and any other
			// boxed type throws ClassCastException.
			if (type == DialectConstants.intTypes.integer.getCode())
				value = ((Integer)value).longValue();
			else if (type == DialectConstants.intTypes.smallInt.getCode())
				value = ((Short)value).longValue();
			else if (type == DialectConstants.intTypes.tinyInt.getCode())
				value = ((Byte)value).intValue();

			val.setValue(value);
		}
		else {
			val.setValue(DialectConstants.convert(val, row, getContext()).getValue());
		}

		// Normalized in both branches, after the value is set.
		val.normalize();

		return val;
	}

	@Override
	public int mapSqlType() {
		int type = super.mapSqlType();

		// Other types are reported unchanged.
		switch (type) {
		case Types.TINYINT:
			type = Types.INTEGER;
			break;
		case Types.INTEGER:
		case Types.SMALLINT:
			type = Types.BIGINT;
			break;
		default:
			break;
		}

		return type;
	}

	@Override
	public int getScaleFor(int sqlType, boolean forceReadOnly) {
		// The caller's flag is ignored. Scale is read-only for every type except DECIMAL.
		forceReadOnly = sqlType != Types.DECIMAL;

		return super.getScaleFor(sqlType, forceReadOnly);
	}

	@Override
	public int getPrecisionFor(int sqlType, int scale, boolean forceReadOnly) {
		// As in getScaleFor, only DECIMAL precision is left writable.
		forceReadOnly = sqlType != Types.DECIMAL;

		return super.getPrecisionFor(sqlType, scale, forceReadOnly);
	}

	@Override
	public boolean supportsMetadataTypes() {
		return true;
	}
}
