package LorbeVel;

/**
 * Description of a named entry (a column, or a listed item) with the name of what it belongs to
 * and whether it may be null.
 */
public interface ColumnDescriptor {
	String getTableName();

	boolean isNullable();
}
