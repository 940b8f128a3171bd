package LorbeVel;

import java.sql.Types;

class ResultSetCacheRow
{
	private Object[] values;
	private byte[] nullFlags;
	private ParameterTable converterSource;

	public ResultSetCacheRow(ParameterTable converterSource, Object[] values)
	{
		this.converterSource = converterSource;
		this.values = values;
		// All flags start at zero, so no value counts as set until setValue is called.
		this.nullFlags = new byte[values.length];
	}

	public boolean isSet(int index)
	{
		if ((index > -1) && (index < nullFlags.length)) return (nullFlags[index] == 1);
		return false;
	}

	public Object getValue(int index, int theType)
		throws Exception
	{
		if ((index > -1) && (index < nullFlags.length))
		{
			Object objectValue = values[index];

			// Null values and type -99 skip conversion and return the raw object.
			if ((objectValue != null) && (theType != -99))
			{
				DefaultValueConverter converter = converterSource.getScratch();

				// The cases are JDBC type codes.
				switch (theType)
				{
					case Types.TINYINT:
						return converter.getByte(objectValue,(byte)0);

					case Types.BIGINT:
						return converter.getLong(objectValue,(long)0);

					case Types.INTEGER:
						return converter.getInt(objectValue,0);

					case Types.SMALLINT:
						return converter.getShort(objectValue,(short)0);

					case Types.FLOAT:
						return converter.getFloat(objectValue,(float)0);

					case Types.DOUBLE:
						return converter.getDouble(objectValue,(double)0);

					case Types.VARCHAR:
						return converter.getString(objectValue,(String)null);

					case Types.BOOLEAN:
						return converter.getBoolean(objectValue,false);

					case Types.DATE:
						return converter.getDateTimeValue(objectValue,null);

					default:
						return objectValue;
				}
			}
			else
			{
				return objectValue;
			}
		}
		// Bad indexes are rejected here, while setValue silently ignores them.
		throw new ODataException("ResultSetCacheRow",ErrorMessage.format("Index out of range: The index must be between 1 and {0}.",index));
	}

	public void setValue(int index, Object value)
	{
		// Setting a value marks it set even when the value is null.
		if ((-1 < index) && (index < values.length))
		{
			values[index] = value;

			nullFlags[index] = 1;
		}
	}
}
