package LorbeVel;

import java.sql.Types;

/**
 * Maps the JDBC type of an unsigned column to the wider type that holds all its values.
 */
final class SqlTypeMapper {
	private SqlTypeMapper() {
	}

	/** The type unsigned values of the given type are read as; other types are returned as given. */
	static int resolveSystemType(int type) {
		switch (type) {
			case Types.TINYINT:
				return Types.SMALLINT;
			case Types.SMALLINT:
				return Types.INTEGER;
			case Types.INTEGER:
				return Types.BIGINT;
			case Types.BIGINT:
				return Types.DECIMAL;
			default:
				return type;
		}
	}
}
