package LorbeVel;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TypeInfoBuilder {

	/**
	 * Metadata columns for type info. The third value is passed on as the column's sqlType.
	 */
	public static final TypeInfo[] TYPE_INFO_COLUMNS = new TypeInfo[] {
			new TypeInfo("TypeName", 255, 12),
			new TypeInfo("ProviderDbType", 255, 4),
			new TypeInfo("ColumnSize", 255, 4),
			new TypeInfo("CreateFormat", 255, 12),
			new TypeInfo("CreateParameters", 255, 12),
			new TypeInfo("DataType", 255, 12),
			new TypeInfo("IsFixedLength", 255, 16),
			new TypeInfo("IsFixedPrecisionScale", 255, 16),
			new TypeInfo("MaximumScale", 255, 4),
			new TypeInfo("MinimumScale", 255, 4),
	};

	/**
	 * Each element of buffer must be a Vector holding one row, in the order of types.
	 */
	public static CacheResultSet buildTypeInfoResult(TypeInfo[] types, java.util.Vector buffer, ConverterRegistry reg) {
		final ColumnSpec[] specs = new ColumnSpec[types.length];
		for (int i = 0; i < types.length; i++) {
			final List tags = new ArrayList();
			tags.add("SystemDataType");
			tags.add(AbstractRealDbDataAccess.getTypeNameOf(types[i].sqlType));
			specs[i] = new ColumnSpec(-1, "", "", "", types[i].name, types[i].sqlType, 0, 2000, 0, 0, false, false, false, true, true, false, false, null, null, tags);
		}
		final ResultSetCursor cur = new ResultSetCursor(specs, reg);
		for (Object value : buffer) {
			cur.addRow(((Vector) value).toArray());
		}
		return cur;
	}
}
