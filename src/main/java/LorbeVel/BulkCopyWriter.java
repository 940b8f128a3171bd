package LorbeVel;

import java.sql.ResultSet;

/**
 * Sends rows to a table of the target database through the database's bulk copy, in place of a
 * batch of prepared INSERT statements (the batch writers buffer the rows and hand them over).
 */
interface BulkCopyWriter {
	/** Sets the table the rows go to, resolved to the name the database knows it by. */
	void resolveTableName(TableName name) throws Exception;

	/** The name of the table the rows go to, as resolved. */
	String getTableName() throws Exception;

	/** The columns the rows hold, in order; each goes to the table column of the same name. */
	void setColumns(Column[] columns);

	Column[] getColumns();

	/** Writes all rows of the result to the table. */
	void writeToServer(ResultSet rows) throws Exception;
}
