package LorbeVel;

import java.sql.SQLException;

/**
 * The metadata of a driver result set: the columns' specifications, described by ColumnMetaData.
 */
public abstract class AbstractResultSetMetaData extends ColumnMetaData {
	protected final DriverConnection connection;

	/** The node of the query the columns come from; null for results made by the driver itself. */
	protected final Node node;

	protected AbstractResultSetMetaData(DriverConnection connection, Column[] columns, Node node) throws SQLException {
		super(specsOf(columns));
		this.connection = connection;
		this.node = node;
	}

	private static ColumnSpec[] specsOf(Column[] columns) {
		ColumnSpec[] specs = new ColumnSpec[columns == null ? 0 : columns.length];
		for (int i = 0; i < specs.length; i++) {
			specs[i] = columns[i].getInfo().getColumn();
		}
		return specs;
	}
}
