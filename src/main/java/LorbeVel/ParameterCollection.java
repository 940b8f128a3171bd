package LorbeVel;

/**
 * An indexed list of the result columns (fields) a metadata query returns over the MySQL protocol.
 */
abstract class ParameterCollection {
	abstract int size();

	abstract ColumnMetadata get(int index) throws DriverException;
}
