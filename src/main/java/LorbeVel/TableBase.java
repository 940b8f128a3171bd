package LorbeVel;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the virtual sys_ tables: the table's name, its columns (a subclass sets them in
 * initColumns, then calls this class's initColumns) and the rows a query on it reads (getRows),
 * with helpers for the columns, the row layout and the values the query's WHERE gives a column.
 */
abstract class TableBase {
	protected final String tableName;
	protected ColumnSpec[] columns;
	/** How the names of the columns a table makes are written. */
	protected IdentifierOptions options = new IdentifierOptions();

	protected TableBase(String tableName) {
		this.tableName = tableName;
	}

	/** Completes the columns a subclass set: a table without columns gets an empty list. */
	public void initColumns() throws Exception {
		if (columns == null)
			columns = new ColumnSpec[0];
	}

	/**
	 * The sys_ table of the given name (in any case) the driver holds, with its columns set; null for
	 * any other name.
	 */
	static TableBase forName(String name) throws Exception {
		TableBase table;
		switch (name == null ? "" : name.toLowerCase()) {
		case "sys_schemas": table = new SysSchemasTable(); break;
		case "sys_tablecolumns": table = new SysTableColumns(); break;
		case "sys_tabletypes": table = new TableTypesMetadata(); break;
		case "sys_options": table = new SysOptionsTable(); break;
		case "sys_instructions": table = new SysInstructionsTable(); break;
		case "sys_querystats": table = new SysQueryStatsTable(); break;
		case "sys_lastresultinfo": table = new LastResultInfoTable(); break;
		case "sys_connection_hierarchy": table = new ConnectionHierarchyTable(); break;
		case "sys_syncstatus": table = new SyncStatusTable(); break;
		default: return null;
		}
		table.initColumns();
		return table;
	}

	/** The columns a query over the table reads, on the given connection. */
	public ColumnSpec[] getColumns(Connection3 connection) throws Exception {
		return columns;
	}

	/** The rows of the table for the query, as named values. */
	public abstract List<Parameters> getRows(Connection3 connection, ErrorReporting errors, AbstractLoadStatement query,
			ParamList params) throws Exception;

	/** A column of the table at the position, of the given JDBC type and size. */
	protected ColumnSpec column(int position, String name, int type, int size) {
		return new ColumnSpec(position, tableName, null, name, null, type, size);
	}

	/** A text column of the given length. */
	protected ColumnSpec createColumn(int position, String name, int length) {
		return column(position, name, Types.VARCHAR, length);
	}

	protected ColumnSpec stringColumn(int position, String name, int length) {
		return createColumn(position, name, length);
	}

	protected ColumnSpec intColumn(int position, String name) {
		return column(position, name, Types.INTEGER, 10);
	}

	protected ColumnSpec booleanColumn(int position, String name) {
		return column(position, name, Types.BOOLEAN, 1);
	}

	protected ColumnSpec timestampColumn(int position, String name) {
		return column(position, name, Types.TIMESTAMP, 23);
	}

	/**
	 * The columns a row carries: the columns named in the list, in its order, or all of them when
	 * the list is null.
	 */
	protected static ColumnSpec[] selectColumns(ColumnSpec[] all, List<String> names) {
		if (names == null)
			return all.clone();
		ColumnSpec[] result = new ColumnSpec[names.size()];
		for (int i = 0; i < result.length; i++)
			for (ColumnSpec c : all)
				if (c.getColumn().equalsIgnoreCase(names.get(i)))
					result[i] = c;
		return result;
	}

	/**
	 * The connection setting that holds the extra columns of a table the data source customises
	 * (an XmlColumnSpec[]); null for a table that takes none.
	 */
	protected ConnectionProperty2 getCustomizationProperty() {
		return null;
	}

	/** The extra columns the connection's data source sets for this table; none when unset. */
	protected XmlColumnSpec[] getExtraColumns(Connection3 connection) {
		ConnectionProperty2 key = getCustomizationProperty();
		Object value = key == null || !(connection instanceof ContextWrapper) ? null
				: ((Connection2) ((ContextWrapper) connection).getConnection()).getValue(key);
		return value instanceof XmlColumnSpec[] ? (XmlColumnSpec[]) value : new XmlColumnSpec[0];
	}

	/** The columns followed by the extra columns, as text columns. */
	protected ColumnSpec[] mergeColumns(ColumnSpec[] columns, XmlColumnSpec[] extra) {
		ColumnSpec[] result = java.util.Arrays.copyOf(columns, columns.length + extra.length);
		for (int i = 0; i < extra.length; i++)
			result[columns.length + i] = createColumn(columns.length + i, extra[i].getName(), 255);
		return result;
	}

	/**
	 * Sets the extra columns, the last slots of the row, from the object the row lists: the values
	 * of a schema's listing row in order, the attribute named by the column's path for a column.
	 */
	protected static void fillExtraColumns(XmlColumnSpec[] extra, List values, Object item) {
		int first = values.size() - extra.length;
		for (int i = 0; i < extra.length; i++) {
			Object value = null;
			if (item instanceof Schema) {
				List<String> listed = ((Schema) item).getValues();
				value = listed != null && i < listed.size() ? listed.get(i) : null;
			} else if (item instanceof ColumnSpec) {
				value = ((ColumnSpec) item).getAttribute(extra[i].path);
			} else if (item instanceof Column) {
				value = ((Column) item).getAttribute(extra[i].path);
			}
			values.set(first + i, value);
		}
	}

	/**
	 * Whether an error met while reading the rows is thrown; with ReportMetadataExceptions None it
	 * is dropped and the table reads no rows.
	 */
	protected boolean handleError(Connection3 connection, ErrorReporting errors, Exception error) {
		return errors != ErrorReporting.None;
	}

	/** The position of each column in a row, under its name. */
	protected static HashMap<String, Integer> buildColumnIndex(ColumnSpec[] columns) {
		HashMap<String, Integer> index = new HashMap<String, Integer>();
		for (int i = 0; i < columns.length; i++)
			index.put(columns[i].getColumn(), i);
		return index;
	}

	/**
	 * The value the query's WHERE gives the column with "=" (a constant or a bound parameter);
	 * null when the WHERE, joined by AND only, gives none.
	 */
	protected static String getFilterValue(AbstractLoadStatement query, String column, ParamList params) throws Exception {
		return query == null ? null : filterValue(query.getParameters(), column, params);
	}

	private static String filterValue(Expression2 condition, String column, ParamList params) throws Exception {
		if (condition instanceof LogicalCondition) {
			LogicalCondition logical = (LogicalCondition) condition;
			if (logical.getOperator() != BoolOp.And)
				return null;
			String value = filterValue(logical.getLeft(), column, params);
			return value != null ? value : filterValue(logical.getRight(), column, params);
		}
		if (!(condition instanceof ComparisonPredicate))
			return null;
		ComparisonPredicate comparison = (ComparisonPredicate) condition;
		if (comparison.getOperator() != ComparisonOperator.EQUAL || !(comparison.getLeft() instanceof ColumnRef)
				|| !column.equalsIgnoreCase(comparison.getLeft().getName()))
			return null;
		Expression2 right = comparison.getRight();
		if (right instanceof ColumnExpression && ((ColumnExpression) right).isParameter()) {
			Param param = ConfigLoader.findParam(params, ((ColumnExpression) right).getParameterName());
			return param == null || param.getValue() == null ? null : param.getValue().toString();
		}
		Value value = right == null || !right.isConstant() ? null : right.getValue();
		return value == null ? null : value.asString(null);
	}
}
