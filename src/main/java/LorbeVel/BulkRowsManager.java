package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The in-memory #TEMP tables of a connection. A table is found by its name without regard to case
 * or to a trailing #TEMP (CreateUserTable#TEMP and CreateUserTable are one table). Bulk statements
 * copy their rows into a table named after their target and read the status row of every entry
 * from the LastResultInfo table.
 */
class BulkRowsManager {
	/** The table bulk statements leave one status row per entry in. */
	static final String lastResultInfo = "LastResultInfo";

	/** The table a statement run row by row logs one status row per row into. */
	static final String LOG_TABLE = lastResultInfo;

	private static final Pattern FROM_TABLE = Pattern.compile("(?is)\\bfrom\\s+(\\[[^\\]]+\\]|\"[^\"]+\"|`[^`]+`|[^\\s,;()]+)");

	private final Hashtable<String, BulkTable> tables = new Hashtable<String, BulkTable>();
	/** Tables made for a statement's target; onClose drops the ones left. */
	private final List<String> statementTables = new ArrayList<String>();
	private final List<ColumnSpec> resultColumns = new ArrayList<ColumnSpec>();

	private static String key(String name) {
		return ResultNames.toKey(StringUtils.unquoteIdentifier(name.trim())).toLowerCase();
	}

	/** The status columns every LastResultInfo row starts with, in the order they are written. */
	private static ColumnSpec[] statusColumns() {
		return new ColumnSpec[] { new ColumnSpec("Success", Types.VARCHAR, 8), new ColumnSpec("ErrorStatusCode", Types.VARCHAR, 255), new ColumnSpec("ErrorMessage", Types.VARCHAR, 2000), new ColumnSpec("Id", Types.VARCHAR, 255), new ColumnSpec("AffectedRows", Types.INTEGER, 11) };
	}

	/** Creates the table, replacing any of the same name. */
	public BulkTable createTable(String name, ColumnSpec[] columns) {
		BulkTable table = new BulkTable();
		for (int i = 0; i < columns.length; i++)
			table.addColumn(columns[i]);
		this.tables.put(key(name), table);
		return table;
	}

	public BulkTable createTable(TableName table, ColumnSpec[] columns) {
		if (!this.statementTables.contains(key(table.getName())))
			this.statementTables.add(key(table.getName()));
		return createTable(table.getName(), columns);
	}

	/** Creates an empty LastResultInfo table holding the status columns. */
	public BulkTable createResultsTable() {
		this.resultColumns.clear();
		ColumnSpec[] columns = statusColumns();
		for (int i = 0; i < columns.length; i++)
			this.resultColumns.add(columns[i]);
		return createTable(lastResultInfo, columns);
	}

	/** Creates an empty LastResultInfo table: the status columns, then the given ones. */
	public BulkTable createResultsTableWith(ColumnSpec[] columns) {
		BulkTable table = createResultsTable();
		for (int i = 0; i < columns.length; i++) {
			table.addColumn(columns[i]);
			this.resultColumns.add(columns[i]);
		}
		return table;
	}

	public boolean tableExists(String name) {
		return this.tables.containsKey(key(name));
	}

	public boolean tableExists(TableName table) {
		return tableExists(table.getName());
	}

	/** Removes the table; a table that does not exist is left alone. */
	public void dropTable(String name) {
		this.tables.remove(key(name));
		this.statementTables.remove(key(name));
	}

	public void dropTable(TableName table) {
		dropTable(table.getName());
	}

	/** Clears the rows of the table and keeps its columns. */
	public void release(String name) {
		BulkTable table = this.tables.get(key(name));
		if (table != null)
			table.getParameters().clear();
	}

	public void release(Expression table) {
		release(table.getName());
	}

	/** Drops the tables made for statement targets that are still there. */
	public void onClose() {
		String[] names = this.statementTables.toArray(new String[this.statementTables.size()]);
		for (int i = 0; i < names.length; i++)
			dropTable(names[i]);
	}

	/** Adds a row of the table from the named values of row; names the row lacks are null. */
	public void insertRows(String name, Parameters row) throws Exception {
		BulkTable table = getTable(name);
		ColumnSpec[] columns = table.getColumns();
		Vector values = new Vector(columns.length);
		for (int i = 0; i < columns.length; i++)
			values.add(row.getString(columns[i].getColumn()));
		table.addRows(values);
	}

	public void insertRows(Expression table, Parameters row) throws Exception {
		insertRows(table.getName(), row);
	}

	/**
	 * Adds a row from its values in column order. The LastResultInfo table is created when it does
	 * not exist yet.
	 */
	public void updateRows(String name, Vector values) throws Exception {
		if (!tableExists(name) && key(name).equals(key(lastResultInfo)))
			createResultsTable();
		getTable(name).addRows(values);
	}

	/**
	 * Keeps the rows a query read as the table of its target, replacing any of that name: the
	 * columns are the names of the first row, and at most maxRows rows are kept when maxRows is 0
	 * or more. The owner (who issued the query) does not change where the rows are kept.
	 */
	public void storeResults(Expression table, String owner, List data, int maxRows) throws ODataException {
		String[] names = data == null || data.isEmpty() ? new String[0] : ((Parameters) data.get(0)).getNames();
		ColumnSpec[] columns = new ColumnSpec[names.length];
		for (int i = 0; i < names.length; i++)
			columns[i] = new ColumnSpec(names[i], Types.VARCHAR, 2000);
		BulkTable target = createTable(table.getName(), columns);
		int count = data == null ? 0 : maxRows >= 0 ? Math.min(maxRows, data.size()) : data.size();
		for (int r = 0; r < count; r++) {
			Parameters row = (Parameters) data.get(r);
			Vector values = new Vector(names.length);
			for (int i = 0; i < names.length; i++)
				values.add(row.getString(names[i]));
			try {
				target.addRows(values);
			} catch (ODataException e) {
				throw e;
			} catch (Exception e) {
				throw new ODataException(0, e.getMessage(), e);
			}
		}
	}

	/** The rows of the table; none when it does not exist. */
	public Parameters[] readRows(String name) {
		BulkTable table = this.tables.get(key(name));
		if (table == null)
			return new Parameters[0];
		List<Parameters> rows = table.getParameters();
		return rows.toArray(new Parameters[rows.size()]);
	}

	/** A cursor over the rows of the table the query reads (its FROM table, or the name itself). */
	public Cursor2 openCursor(Expression query) {
		String name = query.getName();
		Matcher from = FROM_TABLE.matcher(name);
		if (from.find())
			name = from.group(1);
		return new EntryEnumerator(this.tables.get(key(name)));
	}

	/** The status rows of the table, read by column name. */
	public ResultReader openResults(String name) throws Exception {
		return new ResultReader(new TableRows(getTable(name)));
	}

	/** The rows of the named table, read by column name (as openResults). */
	public ResultReader openCursor(String name) throws Exception {
		return openResults(name);
	}

	/** A statement handle selecting every row of the table. */
	public ResultHandle selectAll(Expression table) {
		return new TableSelect(table.getName());
	}

	/** The table as a store that opens the statements selectAll makes. */
	public TableStore openStore(Expression table) {
		return new TableStore(table.getName());
	}

	/**
	 * A new LastResultInfo table with the status columns, to which the caller adds its own columns
	 * and rows.
	 */
	public ItemCollector openBulkReader() {
		return new ItemCollector(createResultsTable());
	}

	/** The columns of the rows written to LastResultInfo: the status columns, then the ones added. */
	public List<ColumnSpec> getResultColumns() {
		return this.resultColumns;
	}

	private BulkTable getTable(String name) throws Exception {
		BulkTable table = this.tables.get(key(name));
		if (table == null)
			throw ErrorFactory5.create(ErrorCategory.BULK, "The temporary table " + name + " does not exist.");
		return table;
	}

	/** Selects every row of a table. */
	static class TableSelect extends ResultHandle {
		final String table;

		TableSelect(String table) {
			super(null);
			this.table = table;
		}
	}

	/** Opens the rows of a table for a statement made by selectAll. */
	class TableStore {
		private final String table;

		TableStore(String table) {
			this.table = table;
		}

		public ResultSet2 open(ResultHandle statement, ParamList params, int flags) throws Exception {
			String name = statement instanceof TableSelect ? ((TableSelect) statement).table : this.table;
			return new TableRows(getTable(name));
		}
	}

	/** The rows of a table read forward; the stored null marker reads as null. */
	static class TableRows implements ResultSet2 {
		private final ColumnSpec[] columns;
		private final Parameters[] rows;
		private int position = -1;

		TableRows(BulkTable table) {
			this.columns = table.getColumns();
			List<Parameters> list = table.getParameters();
			this.rows = list.toArray(new Parameters[list.size()]);
		}

		public ColumnSpec[] getColumns() {
			return this.columns;
		}

		public boolean next() {
			if (this.position < this.rows.length)
				this.position++;
			return this.position < this.rows.length;
		}

		public Object getValue(int column) throws Exception {
			String value = this.rows[this.position].getString(this.columns[column].getColumn());
			return EnvironmentContext.nullMarker.equals(value) ? null : value;
		}
	}
}
