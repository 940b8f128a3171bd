package LorbeVel;

import java.io.InputStream;
import java.sql.Types;
import java.util.Hashtable;

/**
 * Implements common functionality used by result sets.
 * 
 */
public abstract class AbstractResultSet extends ResultSetBase {
	
	protected AbstractDatabaseCatalog context;
	
	protected Expression schemaInfo;

	protected ColumnList<Column> columns;

	protected String[] columnNames;

	protected ExpressionResolver columnFactory;

	protected int rowIndex;

	protected boolean lazyLoad;
	
	private int totalRows;

	private StreamOpener streamFactory;

	private InputStream currentStream;

	private int streamRow;

	private int streamColumn;

	private Object[] streamData;

	private Parameters metaData;

	/**
	 * Creates a new instance of an AbstractResultSet class.
	 */
	protected AbstractResultSet(final SettingsProvider2 settings, final AbstractDatabaseCatalog context) {
		
		// Positions start at -1, meaning no row selected and the total row count not yet known.
		super(settings, null);
		
		this.context = context;
		if (context != null) {
			this.schemaInfo = context.getSchema();
			this.columns = context.createItems();
		} else {
			this.schemaInfo = null;
			this.columns = null;
		}

		this.totalRows = -1;
		this.rowIndex = -1;
		this.streamRow = -1;
		this.streamColumn = -1;
		this.columnNames = null;
	}

	/**
	 * The column factory is created only when none was set, so one given through setColumnFactory
	 * is kept.
	 */
	public void prepare(final Hashtable<String, ColumnArrayMetadata> columnIndex) throws Exception {
		
		if (this.columnFactory == null) {
			this.columnFactory = new ResultResolver(this.settings.getConnection(), this.context, columnIndex,
					this.settings.getBoolean(ConnectionProperty2.FlexibleSchema, false));
		}

		this.mapColumns(columns);
		onPrepared();
	}

	/**
	 * Sets a value that specifies whether data must be loaded as needed.
	 * @param value Flag that indicates whether data must be loaded as needed.
	 */
	public void setLazyLoad(final boolean value) {
		this.lazyLoad = value;
	}

	/**
	 * Sets the number of records.
	 * @param value The number of records.
	 */
	public void setTotalRows(final int value) {
		this.totalRows = value;
	}

	/**
	 * Sets the column factory to the specified value.
	 * @param value The column factory.
	 */
	public void setColumnFactory(final ExpressionResolver value) {
		this.columnFactory = value;
	}

	/**
	 * Sets the meta data to the specified value.
	 * @param value The meta data.
	 */
	public void setMetaData(final Parameters value) {
		this.metaData = value;

		// Column labels are built only once; later metadata does not rebuild them.
		if (this.columnNames == null) {
			this.buildColumnLabels();
		}
	}

	@Override
	public boolean previous() throws Exception {
		// Going back from row 0 returns false and leaves the cursor at row 0.
		if (this.rowIndex > 0) {
			this.rowIndex--;
			return true;
		}

		// Start of file.
		return false;
	}

	@Override
	public boolean next() throws Exception {
		// Forward direction.
		int length = this.getRowCount();

		if (logger != null) {
			if (logger.getLevel() >= 6) {
				logger.log(6, JdbcLogger.BitCursor, "QueryRS.Cursor: {0} of {1}", this.rowIndex + 1, length);
			}
		}

		// With 3 rows, rowIndex moves 0, 1, 2 and the next call returns false, leaving it at 2.
		if (this.rowIndex < (length - 1)) {
			this.rowIndex++;
			return true;
		}

		// End of file.
		return false;
	}

	@Override
	public boolean absolute(final int row) throws Exception {
		
		int length = this.getRowCount();

		// Check the row index.
		if (row < -1 || row >= length) {
			throw ErrorFactory5.create(ErrorCategory.CORE, "Index out of range: The index must be between 1 and {0}.", 0, length);
		}

		this.rowIndex = row;
		return true;
	}

	public Object getLocator() {
		return null;
	}

	public void resetState(Object state) {
		this.rowIndex = -1;
		this.currentStream = null;
		this.streamRow = -1;
		this.streamColumn = -1;
		this.streamData = null;
	}

	@Override
	public void close() throws Exception {

		this.context = null;
		this.schemaInfo = null;
		this.columns = null;
		this.totalRows = -1;
		this.rowIndex = -1;
		this.metaData = null;
		this.columnFactory = null;
		
		this.closeStream();
		super.close();
	}

	@Override
	public Object getValue(final int ordinal) throws Exception {
		
		// -99 tells readValue to use the column's own data type.
		return this.readValue(ordinal, -99, -1);
	}

	@Override
	public Object getValue(final int ordinal, int index) throws Exception {
		
		return this.readValue(ordinal, index, -1);
	}

	abstract void bindValue(Object target) throws Exception;

	@Override
	public abstract int getRowCount();

	@Override
	public int getTotalRows() throws Exception {
		return this.totalRows;
	}

	/** The rows a write changed, as its script reported them (@affectedrows); -1 when not known. */
	@Override
	public int getUpdateCount() throws Exception {
		return this.totalRows;
	}

	@Override
	public int getRowIndex() throws Exception {
		return rowIndex;
	}

	protected abstract Object fetchValue(int index) throws Exception;

	/**
	 * Only columns with an extension get a label; the others stay null and are read by ordinal.
	 */
	private void buildColumnLabels() {
		
		this.columnNames = new String[this.columns.size()];

		for (int index = 0; index < this.columns.size(); index++) {

			Column col = this.columns.get(index);
			ColumnInfo info = col.getInfo();

			if (!StringUtil.isNullOrEmpty(info.extension)) {
				this.columnNames[index] = info.getColumn().getColumn();
			}
		}
	}

	public void mapColumns(final ColumnList<Column> columns) throws Exception {
		
		int length = (columns == null) ? 0 : columns.size();

		// One spec per column; a null list gives an empty array instead of failing.
		this.columnSpecs = new ColumnSpec[length];
		for (int index = 0; index < length; index++) {

			Column col = columns.get(index);

			// Obtain the column specification object.
			ColumnSpec column = this.columnFactory.resolve(this.schemaInfo, col);
			if (column == null) {
				throw ErrorFactory5.create(ErrorCategory.CORE,
						"The column '{0}' was not found.", col.hasAlias() ? col.getAlias() : col.getName());
			}

			// Resolve the column table and table alias.
			String table = column.getTable();
			String alias = null;
			// An empty table name is stored as null, and no alias is resolved for it.
			if (StringUtil.isNullOrEmpty(table)) {
				table = null;
			} else {

				TableName tab = col.getQualifier();
				if (tab == null) {
					tab = this.context.getSchema();
				}

				// Resolve the alias.
				alias = (tab == null) ? table : tab.getAlias();
			}

			// Create a column specification for the column.
			this.columnSpecs[index] = ColumnSpec.copyWithValues(index, table, alias, column.getColumn(),
					col.getAlias(), column);

			// Update the column information.
			col.setInfo(this.createColumnInfo(col, this.columnSpecs[index]));
		}
	}

	private ColumnInfo createColumnInfo(final Column column, final ColumnSpec columnSpec) {
		
		ColumnInfo info = new ColumnInfo(columnSpec);

		// Get the column name and alias.
		info.name = info.getColumn().getColumn();
		String alias = column.getAlias();

		if (StringUtil.isNullOrEmpty(info.name)) {
			info.name = "";
		}

		if (StringUtil.isNullOrEmpty(alias)) {
			alias = "";
		}

		// Convert the column alias to lowercase if case-insensitive.
		if (this.settings.getBoolean(ConnectionProperty2.CaseSensitive, false) == false) {
			alias = alias.toLowerCase();
		}

		// Check whether there is an extension associated with the column.
		String ext = info.getColumn().lookup("extension");
		if (!StringUtil.isNullOrEmpty(ext)) {
			info.extension = ext;
		}

		// Get the column's table name.
		String table = info.getColumn().getTable();
		if (StringUtil.isNullOrEmpty(table) && this.schemaInfo != null) {
			table = this.schemaInfo.getName();
		}

		if (this.settings != null) {

			// Determine whether internal column names are used.
			if (!StringUtil.isNullOrEmpty(table)) {
				if (this.settings.getBoolean(ConnectionProperty2.UseInternalName,
						false) == true) {
					if (TypeNames.isReservedWord(table) == false) {
						// Override the column name.
						String colName = columnSpec
								.lookup("internalcolumnname");
						if (!StringUtil.isNullOrEmpty(colName)) {
							info.name = colName;
						}
					}
				}
			}
		}

		// For anything but a plain column reference the alias, possibly empty, becomes the name,
		// replacing any internal name set above.
		if ((column instanceof ColumnRef) == false) {
			info.name = alias;
		}

		if (this.settings.getBoolean(ConnectionProperty2.SourceResolvesAliases, false) == true) {
			if (this.schemaInfo != null) {
				if (TypeNames.isReservedWord(this.schemaInfo.getName()) == false) {
					if (column.hasAlias()) {
						info.name = alias;
					}
				}
			}
		}

		return info;
	}

	private Object readValue(final int index, int type, final int precision) throws Exception {
		
		// Reading is refused until next or absolute has moved the cursor onto a row.
		if (this.rowIndex == -1) {
			throw ErrorFactory5.create(ErrorCategory.CORE,
					"You must iterate through the result set and check for the next row before reading from it.");
		}

		// Obtain the column specification object.
		ColumnSpec column = this.columnSpecs[index];
		int original = column.getDataType();

		if (type == -99) {
			type = original;
		}

		// Get the column's radix.
		int radix = precision;
		switch (original) {
			case Types.DECIMAL:
			case Types.NUMERIC:
				// Only DECIMAL and NUMERIC columns fall back to the column's radix when no
				// precision is given.
				radix = (precision != -1) ? precision : column.getRadix();
				break;
		}

		// Handle the case where columns are resolved using labels.
		if (this.columnNames != null) {
			String name = this.columnNames[index];
			if (!StringUtil.isNullOrEmpty(name)) {
				return this.metaData.get(name);
			}
		}

		Object result = this.fetchValue(index);
		switch (type) {
			case Types.BINARY:
			case Types.LONGVARBINARY:
			case Types.VARBINARY: {

				// A stream is opened only for BINARY or VARBINARY columns with storage kind 3
				// whose fetched value is a String; otherwise the value is converted as usual.
				if ((original != Types.BINARY && original != Types.VARBINARY) || column.getStorageKind() != 3) {
					break;
				}

				// Get the opener used to get the value stream.
				StreamOpener opener = this.getStreamFactory();
				if (opener == null || (result instanceof String) == false) {
					break;
				}

				// Obtain the stream.
				return this.openStream(opener, column, index, (String) result);
			}
			case Types.TINYINT: {

				// Binary data cannot be converted to TINYINT.
				if ((original == Types.BINARY) || (original == Types.VARBINARY)
						|| (original == Types.LONGVARBINARY) || (original == Types.BLOB)) {
					throw ErrorFactory5.create(ErrorCategory.CORE, Messages.format("It doesn't support to convert the '{0}' to '{1}'.",
							TypeNames.typeName(original), TypeNames.typeName(type)));
				}

				break;
			}
		}

		try {
			// Check whether the column has an unsigned data type.
			if (StringUtil.parseBoolean(column.lookup("IsUnsigned"), false)) {

				// Map the original data type.
				int system = SqlTypeMapper.resolveSystemType(original);

				// Unsigned columns are read as the wider system type when the caller asked for the
				// column's own type or a type ordered before it.
				if ((type == original) || JdbcTypeCodes.resolveTypeOrder(type, system)) {
					type = system;
				}
			}

			return this.readers[index].convert(result, type, radix);
		} catch (Exception exc) {

			// Check whether null on error.
			if (isNullOnError(type)) {

				if (this.logger != null) {
					if (this.logger.isLoggable(0, JdbcLogger.BitWarning)) {
						this.logger.log(0, JdbcLogger.BitWarning, describeError(column, result, type, original, exc));
					}
				}

				return null;
			}

			// Get the error information.
			String info = describeError(column, result, type, original, exc);

			if (this.compactErrors) {
				throw ErrorFactory5.create(ErrorCategory.CORE, info);
			}

			throw ErrorFactory5.createWithCause(ErrorCategory.CORE, exc, info);
		}
	}

	private String describeError(final ColumnSpec column, final Object result, final int type,
			final int original, final Exception exc) {

		StringBuilder builder = new StringBuilder();
		if (this.compactErrors) {
			builder.append("Error obtaining value for column '").append(column.getColumn()).append("'. ");
		} else {
			builder.append("Error obtaining value '").append(result).append("' for column '").append(column.getColumn())
					.append("'. ");
		}

		builder.append("Failed to convert  to datatype: '").append(TypeNames.typeName(type))
				.append("'. The original datatype of the column is: '").append(TypeNames.typeName(original))
				.append("'.");

		if (this.compactErrors == false) {
			builder.append(" Original Exception: ").append(StringUtil.stackTraceOf(exc));
		}

		return builder.toString();
	}

	private Object openStream(final StreamOpener opener, final ColumnSpec column, final int index,
			final String result) throws Exception {
		
		// Only one stream is open at once; asking again for the same row and column fails, since
		// that stream has already been handed out.
		if (this.currentStream != null) {
			// Check whether the same column was being read from.
			if (this.streamRow == this.getRowIndex() && this.streamColumn == index) {
				throw ErrorFactory5.create(ErrorCategory.CORE,
						"The data has been accessed and is not available for this column or parameter.");
			}

			// Close the stream.
			this.closeStream();
		}

		InputStream stream = null;

		// Attempt to get the column stream.
		Parameters params = ConfigFactory.createEmpty();
		params.put("Value", result);

		// Without a Connection2 the returned stream is null, but the row and column are still
		// recorded.
		if (this.settings instanceof Connection2) {
			stream = opener.openStream((Connection2) this.settings, column, params);
		}

		// Set up the stream.
		this.streamRow = this.getRowIndex();
		this.streamColumn = index;
		this.currentStream = stream;

		// Pass the stream to the caller.
		return stream;
	}

	private void closeStream() {
		// Check whether a stream is open.
		if (this.currentStream != null) {

			try {
				this.currentStream.close();
			} catch (Exception exc) {
				// Ignore close errors.
			} finally {
				this.currentStream = null;
			}
		}

		// Reset the stream state.
		this.streamRow = -1;
		this.streamColumn = -1;
		this.streamData = null;
	}

	private StreamOpener getStreamFactory() throws Exception {
		
		// The factory class is read from settings and instantiated on first use, then cached.
		if (this.streamFactory == null) {

			// Try to get the factory type.
			Object value = this.settings.getValue(ConnectionProperty2.BinaryDataOperation);
			if (value != null) {
				// Obtain the factory type.
				Class<StreamOpener> type = (Class<StreamOpener>) value;
				this.streamFactory = type.newInstance();
			}
		}

		// Pass the stream factory to the caller.
		return this.streamFactory;
	}

}
