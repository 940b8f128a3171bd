package LorbeVel;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for JDBC ResultSet.
 */
public class ResultSetReader
{
	private ResultSet resultSet = null;
	private List<String> columnNames = null;
	private int rowIndex = -1;
	private Statement statement;

	/**
	 * Constructor.
	 *
	 * @param resultSet The ResultSet
	 *
	 * @throws Exception
	 */
	public ResultSetReader(ResultSet resultSet) throws Exception {
		this(null, resultSet);
	}

	/**
	 * Constructor.
	 *
	 * @param statement The Statement
	 * @param resultSet The ResultSet
	 *
	 * @throws Exception
	 */
	public ResultSetReader(Statement statement, ResultSet resultSet) throws Exception {
		this.resultSet = resultSet;
		this.statement = statement;
		loadColumnNames();
	}

	/**
	 * Loads the column names.
	 *
	 * @throws Exception
	 */
	private void loadColumnNames() throws Exception {
		columnNames = new ArrayList<String>();

		// Note: This is a case-sensitive list
		ResultSetMetaData metaData = resultSet.getMetaData();
		int count = metaData.getColumnCount();

		for (int i=1; i<=count; i++) {
			columnNames.add(metaData.getColumnLabel(i));
		}
	}

	/**
	 * Moves the cursor to the next row.
	 *
	 * @return True if the next row is valid
	 *
	 * @throws Exception
	 */
	public boolean next() throws Exception {
		// rowIndex advances even when next() returns false, so afterwards it counts past the last
		// row.
		this.rowIndex++;

		return resultSet.next();
	}

	/**
	 * Closes any resources.
	 *
	 * @throws Exception
	 */
	public void close() throws Exception {
		resultSet.close();

		// Close the Statement
		if (statement != null) {

			try {
				statement.close();
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * Returns the value for a column by name.
	 * The value will be null if the value is not defined.
	 *
	 * @param name The column name
	 *
	 * @returns The defined value or null
	 *
	 * @throws Exception
	 */
	public String getString(String name) throws Exception {
		return getString(name, null);
	}

	/**
	 * Returns the value for a column by name.
	 * The value will be the default if the value is not defined.
	 *
	 * @param name The column name
	 * @param defaultValue The default if not defined
	 *
	 * @returns The defined value or the default
	 *
	 * @throws Exception
	 */
	public String getString(String name, String defaultValue) throws Exception {
		String column = resolveColumn(name);
		if (StringUtils.isEmpty(column)) {
			return defaultValue;
		}

		return StringUtils.defaultIfNull(resultSet.getString(column), defaultValue);
	}

	/**
	 * Returns the value for a column by name.
	 * The default is false if the column is not found.
	 *
	 * @param name The column name
	 *
	 * @returns The value
	 * 
	 * @throws Exception
	 */
	public boolean getBoolean(String name) throws Exception {
		return getBoolean(name, false);
	}

	/**
	 * Returns the value for a column by name.
	 * The default is returned if the column is not found.
	 *
	 * @param name The column name
	 * @param defaultInt The default if the column is not found
	 *
	 * @returns The value
	 *
	 * @throws Exception
	 */
	public boolean getBoolean(String name, boolean defaultInt) throws Exception {
		String column = resolveColumn(name);
		if (StringUtils.isEmpty(column)) {
			return defaultInt;
		}

		// A SQL NULL is returned as false here, not as the default. Only a missing column gives
		// the default.
		return resultSet.getBoolean(column);
	}


	/**
	 * Returns the value for a column by name.
	 * The default is -1 if not defined (e.g., not found or null).
	 *
	 * @param name The column name
	 *
	 * @returns The value 
	 *
	 * @throws Exception
	 */
	public int getInt(String name) throws Exception {
		return getInt(name, -1);
	}

	/**
	 * Returns the value for a column by name.
	 * The default is returned if the column is not found or null.
	 *
	 * @param name The column name
	 * @param defaultInt The default if not defined
	 *
	 * @returns The value 
	 *
	 * @throws Exception
	 */
	public int getInt(String name, int defaultInt) throws Exception {
		String column = resolveColumn(name);
		if (StringUtils.isEmpty(column)) {
			return defaultInt;
		}

		// getInt turns NULL into 0, so the null check is what lets NULL return the default.
		if (resultSet.getObject(column) == null) {
			return defaultInt;
		}

		return resultSet.getInt(column);
	}

	/**
	 * Returns the value for a column by name.
	 * The default is -1 if not defined (e.g., not found or null).
	 *
	 * @param name The column name
	 *
	 * @returns The value 
	 *
	 * @throws Exception
	 */
	public short getShort(String name)
		throws Exception {
		return getShort(name, (short)-1);
	}

	/**
	 * Returns the value for a column by name.
	 * The default is returned if the column is not found or null.
	 *
	 * @param name The column name
	 * @param defaultInt The default if not defined
	 *
	 * @returns The value 
	 *
	 * @throws Exception
	 */
	public short getShort(String name, short defaultInt)
		throws Exception {
		String column = resolveColumn(name);
		if (StringUtils.isEmpty(column)) {
			return defaultInt;
		}

		if (resultSet.getObject(column) == null) {
			return defaultInt;
		}

		return resultSet.getShort(column);
	}

	/**
	 * Returns the value for a column by index (one-based).
	 * The value will be null if the value is not defined.
	 *
	 * @param index The column index (one-based)
	 *
	 * @returns The defined value or null
	 *
	 * @throws Exception
	 */
	public String getString(int index) throws Exception {
		return getString(index, null);
	}
	
	/**
	 * Returns the value for a column by index (one-based).
	 * The value will be the default if the value is not defined.
	 *
	 * @param index The column index (one-based)
	 * @param defaultValue The default if not defined
	 *
	 * @returns The defined value or the default
	 *
	 * @throws Exception
	 */
	public String getString(int index, String defaultValue) throws Exception {
		if (isOutOfRange(index)) {
			return defaultValue;
		}
		return StringUtils.defaultIfNull(resultSet.getString(index), defaultValue);
	}

	/**
	 * Returns the value for a column by index (one-based).
	 * The default is false if the index is out of range.
	 *
	 * @param index The column index (one-based)
	 *
	 * @returns The value
	 *
	 * @throws Exception
	 */
	public boolean getBoolean(int index) throws Exception {
		return getBoolean(index, false);
	}
	
	/**
	 * Returns the value for a column by index (one-based).
	 * The default is returned if the index is out of range.
	 *
	 * @param index The column index (one-based)
	 * @param defaultValue The default if out of range
	 *
	 * @returns The value or the default
	 *
	 * @throws Exception
	 */
	public boolean getBoolean(int index, boolean defaultValue) throws Exception {
		if (isOutOfRange(index)) {
			return defaultValue;
		}
		return resultSet.getBoolean(index);
	}

	/**
	 * Returns the value for a column by index (one-based).
	 * The default is -1 if not defined (e.g., out of range or null).
	 *
	 * @param index The column index (one-based)
	 *
	 * @returns The value 
	 *
	 * @throws Exception
	 */
	public int getInt(int index) throws Exception {
		return getInt(index, -1);
	}

	/**
	 * Returns the value for a column by index (one-based).
	 * The default is returned if the index is out of range or the value is null.
	 *
	 * @param index The column index (one-based)
	 * @param defaultInt The default if not defined
	 *
	 * @returns The value 
	 *
	 * @throws Exception
	 */
	public int getInt(int index, int defaultInt) throws Exception {
		if (isOutOfRange(index)) {
			return defaultInt;
		}

		if (resultSet.getObject(index) == null) {
			return defaultInt;
		}

		return resultSet.getInt(index);
	}

	/**
	 * Returns the column names as a list, with the first column
	 * of the result set at index zero, etc.
	 *
	 * @return Column names
	 */
	public List<String> getColumnNames() {
		return columnNames;
	}

	/**
	 * Returns the actual colume name as defined in the result set,
	 * using the column label from result set's meta data.
	 */
	private String resolveColumn(String name) throws Exception {
		if (columnNames == null) {
			return null;
		}

		if (StringUtils.isEmpty(name)) {
			return null;
		}

		// When two labels differ only by case, an exact match wins, and otherwise the first one in
		// column order is used.
		if (columnNames.contains(name)) {
			return name;
		}

		for (int i=0; i<columnNames.size(); i++) {

			if (StringUtils.equalsIgnoreCase(columnNames.get(i), name)) {
				return columnNames.get(i);
			}
		}

		return null;
	}

	/**
	 * Whether the column index is out of range.
	 */
	private boolean isOutOfRange(int index) {
		// JDBC indexes are one-based, so 0 and anything above the column count are out of range.
		return ((index <= 0) || (index > columnNames.size()));
	}
}
