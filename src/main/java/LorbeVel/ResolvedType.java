package LorbeVel;

import java.sql.Types;

/**
 * The resolved SQL type of an expression: JDBC type code, length, precision, scale and radix.
 * The type code is readable as sqlType, dataType, typeCode or baseType, the scale also as
 * typeModifier.
 */
public class ResolvedType {
	/** Text of the default size. */
	public static final ResolvedType DEFAULT = new ResolvedType(Types.VARCHAR, 2000, 2000, 0);

	public final int sqlType;
	public final int dataType;
	public final int typeCode;
	public final int baseType;
	public final int length;
	public final int precision;
	public final int scale;
	public final int typeModifier;
	public final int radix;

	public ResolvedType(int sqlType, int length, int precision, int scale) {
		this.sqlType = sqlType;
		this.dataType = sqlType;
		this.typeCode = sqlType;
		this.baseType = sqlType;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
		this.typeModifier = scale;
		this.radix = 10;
	}
}
