package LorbeVel;

/**
 * The resolved SQL type of a value as the metadata and function code name it: a ResolvedType whose
 * type code is also readable as type, length as columnSize and scale as decimalDigits.
 */
public class FormatSpec extends ResolvedType {
	/** VARCHAR of 2000 characters, for values that no converter describes. */
	public static final FormatSpec DEFAULT = new FormatSpec(java.sql.Types.VARCHAR, 2000, 2000, 0);

	public final int type;
	public final int columnSize;
	public final int decimalDigits;

	/** A type with its display size (length), precision and scale. */
	public FormatSpec(int type, int length, int precision, int scale) {
		super(type, length, precision, scale);
		this.type = type;
		this.columnSize = length;
		this.decimalDigits = scale;
	}
}
