package LorbeVel;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The database metadata of a driver. Catalogs, schemas, tables, columns, keys, procedures and
 * functions come from the metadata of the connection's data source, filtered by the JDBC name
 * patterns (% and _, escaped with \\); the other results are empty with their JDBC columns. The
 * capabilities are those of the driver's SQL engine: forward-only, read-only result sets and no
 * transactions.
 */
public abstract class AbstractDatabaseMetaData implements DatabaseMetaData {
	protected static final String DRIVER_VERSION = "26.0.9770.0";

	protected final DriverConnection connection;

	protected AbstractDatabaseMetaData(DriverConnection connection) throws SQLException {
		if (connection == null) {
			throw SqlErrors.create("The metadata has no connection.");
		}
		this.connection = connection;
	}

	// ---- results

	/** A result with the given columns (name and JDBC type in turn) and rows, made by the driver's factory. */
	protected ResultSet result(Object[] columns, List<Object[]> rows) throws SQLException {
		ColumnSpec[] specs = new ColumnSpec[columns.length / 2];
		for (int i = 0; i < specs.length; i++) {
			specs[i] = new ColumnSpec((String) columns[2 * i], (Integer) columns[2 * i + 1], 0);
		}
		ConverterRegistry converters = this.connection.getConverters();
		ResultSetCursor cursor = new ResultSetCursor(specs, converters == null ? new ConverterRegistry() : converters);
		for (Object[] row : rows) {
			cursor.addRow(row);
		}
		return JdbcConnection.factoryOf(this.connection).createResultSet(cursor, this.connection);
	}

	private ResultSet empty(Object[] columns) throws SQLException {
		return result(columns, new ArrayList<Object[]>());
	}

	/** Whether the name matches the JDBC pattern; a null pattern matches every name. */
	protected static boolean matches(String name, String pattern) {
		if (pattern == null || "%".equals(pattern)) {
			return true;
		}
		if (name == null) {
			return false;
		}
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length()) {
				regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			} else if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
	}

	/** The exact name a pattern stands for, or null when it has wildcards. */
	private static String exact(String pattern) {
		return pattern == null || pattern.indexOf('%') >= 0 || pattern.indexOf('_') >= 0 ? null : pattern;
	}

	private Connection3 source() throws SQLException {
		Connection3 source = this.connection.getSourceMetadata();
		if (source == null) {
			throw SqlErrors.create("The connection has no data source metadata.");
		}
		return source;
	}

	/** The visible tables that match, ordered by type, catalog, schema and name. */
	private List<EntityMetadata> tables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
			throws SQLException {
		EntityMetadata[] all;
		try {
			all = this.connection.getTables(catalog, exact(schemaPattern), exact(tableNamePattern));
		} catch (Exception e) {
			throw SqlErrors.toSqlException(e);
		}
		List<EntityMetadata> found = new ArrayList<EntityMetadata>();
		List<String> typeList = types == null ? null : Arrays.asList(types);
		for (EntityMetadata table : all == null ? new EntityMetadata[0] : all) {
			if (table.isHidden() || (catalog != null && !catalog.equalsIgnoreCase(nonNull(table.getCatalog())))
					|| !matches(table.getSchema(), schemaPattern) || !matches(table.getName(), tableNamePattern)) {
				continue;
			}
			if (typeList != null && !containsIgnoreCase(typeList, table.getTableType())) {
				continue;
			}
			found.add(table);
		}
		found.sort(Comparator.comparing((EntityMetadata t) -> nonNull(t.getTableType()))
				.thenComparing(t -> nonNull(t.getCatalog())).thenComparing(t -> nonNull(t.getSchema()))
				.thenComparing(t -> nonNull(t.getName())));
		return found;
	}

	private static boolean containsIgnoreCase(List<String> values, String value) {
		for (String v : values) {
			if (v != null && v.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	private ColumnSpec[] columnsOf(EntityMetadata table) throws SQLException {
		try {
			ColumnSpec[] columns = this.connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
			return columns == null ? new ColumnSpec[0] : columns;
		} catch (Exception e) {
			throw SqlErrors.toSqlException(e);
		}
	}

	private static final Object[] TABLES = { "TABLE_CAT", Types.VARCHAR, "TABLE_SCHEM", Types.VARCHAR, "TABLE_NAME",
			Types.VARCHAR, "TABLE_TYPE", Types.VARCHAR, "REMARKS", Types.VARCHAR, "TYPE_CAT", Types.VARCHAR, "TYPE_SCHEM",
			Types.VARCHAR, "TYPE_NAME", Types.VARCHAR, "SELF_REFERENCING_COL_NAME", Types.VARCHAR, "REF_GENERATION",
			Types.VARCHAR };

	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
			throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (EntityMetadata table : tables(catalog, schemaPattern, tableNamePattern, types)) {
			rows.add(new Object[] { table.getCatalog(), table.getSchema(), table.getName(), table.getTableType(),
					table.getRemarks(), table.getTypeCatalog(), table.getTypeSchema(), null, null, null });
		}
		return result(TABLES, rows);
	}

	private static final Object[] COLUMNS = { "TABLE_CAT", Types.VARCHAR, "TABLE_SCHEM", Types.VARCHAR, "TABLE_NAME",
			Types.VARCHAR, "COLUMN_NAME", Types.VARCHAR, "DATA_TYPE", Types.INTEGER, "TYPE_NAME", Types.VARCHAR,
			"COLUMN_SIZE", Types.INTEGER, "BUFFER_LENGTH", Types.INTEGER, "DECIMAL_DIGITS", Types.INTEGER,
			"NUM_PREC_RADIX", Types.INTEGER, "NULLABLE", Types.INTEGER, "REMARKS", Types.VARCHAR, "COLUMN_DEF",
			Types.VARCHAR, "SQL_DATA_TYPE", Types.INTEGER, "SQL_DATETIME_SUB", Types.INTEGER, "CHAR_OCTET_LENGTH",
			Types.INTEGER, "ORDINAL_POSITION", Types.INTEGER, "IS_NULLABLE", Types.VARCHAR, "SCOPE_CATALOG", Types.VARCHAR,
			"SCOPE_SCHEMA", Types.VARCHAR, "SCOPE_TABLE", Types.VARCHAR, "SOURCE_DATA_TYPE", Types.SMALLINT,
			"IS_AUTOINCREMENT", Types.VARCHAR, "IS_GENERATEDCOLUMN", Types.VARCHAR };

	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
			throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (EntityMetadata table : tables(catalog, schemaPattern, tableNamePattern, null)) {
			ColumnSpec[] columns = columnsOf(table);
			for (int i = 0; i < columns.length; i++) {
				ColumnSpec column = columns[i];
				if (!matches(column.getColumn(), columnNamePattern)) {
					continue;
				}
				String typeName;
				try {
					typeName = TypeNames.getTypeName(column, null);
				} catch (ODataException e) {
					throw SqlErrors.toSqlException(e);
				}
				boolean text = column.getDataType() == Types.VARCHAR || column.getDataType() == Types.CHAR
						|| column.getDataType() == Types.LONGVARCHAR || column.getDataType() == Types.NVARCHAR;
				// The column's flags are kept in the order its makers give them (generated, owned by the
				// source, hidden, nullable, read-only, key, auto-increment: isUnsigned ... isReadOnly), and
				// its texts as (description, references: getDefaultValue, getComment); no default is given.
				rows.add(new Object[] { table.getCatalog(), table.getSchema(), table.getName(), column.getColumn(),
						column.getDataType(), typeName, column.getPrecision(), null, column.getScale(), 10,
						column.isSearchable() ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls,
						column.getDefaultValue(), null, null, null, text ? column.getPrecision() : null, i + 1,
						column.isSearchable() ? "YES" : "NO", null, null, null, null,
						column.isReadOnly() ? "YES" : "NO", column.isUnsigned() ? "YES" : "NO" });
			}
		}
		return result(COLUMNS, rows);
	}

	private static final Object[] PRIMARY_KEYS = { "TABLE_CAT", Types.VARCHAR, "TABLE_SCHEM", Types.VARCHAR,
			"TABLE_NAME", Types.VARCHAR, "COLUMN_NAME", Types.VARCHAR, "KEY_SEQ", Types.SMALLINT, "PK_NAME",
			Types.VARCHAR };

	/** The key columns of the table: those the metadata marks with the key (fixed-scale) flag. */
	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (EntityMetadata found : tables(catalog, schema, table, null)) {
			if (table != null && !table.equalsIgnoreCase(found.getName())) {
				continue;
			}
			int sequence = 0;
			for (ColumnSpec column : columnsOf(found)) {
				if (column.isFixedScale()) {
					rows.add(new Object[] { found.getCatalog(), found.getSchema(), found.getName(), column.getColumn(),
							++sequence, null });
				}
			}
		}
		return result(PRIMARY_KEYS, rows);
	}

	@Override
	public ResultSet getSchemas() throws SQLException {
		return getSchemas(null, null);
	}

	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			Schema[] schemas = source().getSchemas(catalog);
			for (Schema schema : schemas == null ? new Schema[0] : schemas) {
				if (matches(schema.getName(), schemaPattern)) {
					rows.add(new Object[] { schema.getName(), schema.getCatalog() });
				}
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw SqlErrors.toSqlException(e);
		}
		rows.sort(Comparator.comparing((Object[] r) -> nonNull((String) r[1])).thenComparing(r -> nonNull((String) r[0])));
		return result(new Object[] { "TABLE_SCHEM", Types.VARCHAR, "TABLE_CATALOG", Types.VARCHAR }, rows);
	}

	@Override
	public ResultSet getCatalogs() throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			Catalog[] catalogs = source().getCatalogs();
			for (Catalog catalog : catalogs == null ? new Catalog[0] : catalogs) {
				rows.add(new Object[] { catalog.getName() });
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw SqlErrors.toSqlException(e);
		}
		rows.sort(Comparator.comparing((Object[] r) -> nonNull((String) r[0])));
		return result(new Object[] { "TABLE_CAT", Types.VARCHAR }, rows);
	}

	/** The types of the data source's tables. */
	@Override
	public ResultSet getTableTypes() throws SQLException {
		TreeSet<String> types = new TreeSet<String>();
		for (EntityMetadata table : tables(null, null, null, null)) {
			if (table.getTableType() != null) {
				types.add(table.getTableType());
			}
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String type : types) {
			rows.add(new Object[] { type });
		}
		return result(new Object[] { "TABLE_TYPE", Types.VARCHAR }, rows);
	}

	private static final Object[] PROCEDURES = { "PROCEDURE_CAT", Types.VARCHAR, "PROCEDURE_SCHEM", Types.VARCHAR,
			"PROCEDURE_NAME", Types.VARCHAR, "RESERVED1", Types.VARCHAR, "RESERVED2", Types.VARCHAR, "RESERVED3",
			Types.VARCHAR, "REMARKS", Types.VARCHAR, "PROCEDURE_TYPE", Types.SMALLINT, "SPECIFIC_NAME", Types.VARCHAR };

	private List<Procedure> procedures(String catalog, String schemaPattern, String namePattern, boolean functions)
			throws SQLException {
		Procedure[] all;
		try {
			all = functions ? source().getFunctions(catalog, exact(schemaPattern), exact(namePattern))
					: source().getProcedures(catalog, exact(schemaPattern), exact(namePattern));
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw SqlErrors.toSqlException(e);
		}
		List<Procedure> found = new ArrayList<Procedure>();
		for (Procedure procedure : all == null ? new Procedure[0] : all) {
			if (matches(procedure.getSchema(), schemaPattern) && matches(procedure.getName(), namePattern)) {
				found.add(procedure);
			}
		}
		return found;
	}

	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
			throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Procedure procedure : procedures(catalog, schemaPattern, procedureNamePattern, false)) {
			rows.add(new Object[] { procedure.getCatalog(), procedure.getSchema(), procedure.getName(), null, null, null,
					procedure.getRemarks(), DatabaseMetaData.procedureReturnsResult,
					procedure.getSpecificName() == null ? procedure.getName() : procedure.getSpecificName() });
		}
		return result(PROCEDURES, rows);
	}

	private static final Object[] PROCEDURE_COLUMNS = { "PROCEDURE_CAT", Types.VARCHAR, "PROCEDURE_SCHEM",
			Types.VARCHAR, "PROCEDURE_NAME", Types.VARCHAR, "COLUMN_NAME", Types.VARCHAR, "COLUMN_TYPE", Types.SMALLINT,
			"DATA_TYPE", Types.INTEGER, "TYPE_NAME", Types.VARCHAR, "PRECISION", Types.INTEGER, "LENGTH", Types.INTEGER,
			"SCALE", Types.SMALLINT, "RADIX", Types.SMALLINT, "NULLABLE", Types.SMALLINT, "REMARKS", Types.VARCHAR,
			"COLUMN_DEF", Types.VARCHAR, "SQL_DATA_TYPE", Types.INTEGER, "SQL_DATETIME_SUB", Types.INTEGER,
			"CHAR_OCTET_LENGTH", Types.INTEGER, "ORDINAL_POSITION", Types.INTEGER, "IS_NULLABLE", Types.VARCHAR,
			"SPECIFIC_NAME", Types.VARCHAR };

	/**
	 * The parameters and result columns of the matching procedures; their kinds (1 in, 2 in/out,
	 * 3 result column, 4 out, 5 return value) are the JDBC column types.
	 */
	@Override
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
			String columnNamePattern) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Procedure procedure : procedures(catalog, schemaPattern, procedureNamePattern, false)) {
			Parameter2[] parameters;
			try {
				parameters = this.connection.getProcedureParameters(procedure.getCatalog(), procedure.getSchema(),
						procedure.getName());
			} catch (Exception e) {
				throw SqlErrors.toSqlException(e);
			}
			int position = 0;
			for (Parameter2 parameter : parameters == null ? new Parameter2[0] : parameters) {
				// ORDINAL_POSITION: 0 for the return value, the others from 1 on in declared order (the sources count from 0).
				int ordinal = parameter.getColumnType() == DatabaseMetaData.procedureColumnReturn ? 0 : ++position;
				if (!matches(parameter.getName(), columnNamePattern)) {
					continue;
				}
				rows.add(new Object[] { procedure.getCatalog(), procedure.getSchema(), procedure.getName(),
						parameter.getName(), parameter.getColumnType(), parameter.getDataType(),
						TypeNames.typeName(parameter.getDataType()),
						parameter.getPrecision(), parameter.getLength(), parameter.getScale(), parameter.getRadix(),
						parameter.isNullable() ? DatabaseMetaData.procedureNullable : DatabaseMetaData.procedureNoNulls,
						parameter.getRemarks(), null, null, null, null, ordinal,
						parameter.isNullable() ? "YES" : "NO",
						procedure.getSpecificName() == null ? procedure.getName() : procedure.getSpecificName() });
			}
		}
		return result(PROCEDURE_COLUMNS, rows);
	}

	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
			throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Procedure function : procedures(catalog, schemaPattern, functionNamePattern, true)) {
			rows.add(new Object[] { function.getCatalog(), function.getSchema(), function.getName(), function.getRemarks(),
					DatabaseMetaData.functionResultUnknown,
					function.getSpecificName() == null ? function.getName() : function.getSpecificName() });
		}
		return result(new Object[] { "FUNCTION_CAT", Types.VARCHAR, "FUNCTION_SCHEM", Types.VARCHAR, "FUNCTION_NAME",
				Types.VARCHAR, "REMARKS", Types.VARCHAR, "FUNCTION_TYPE", Types.SMALLINT, "SPECIFIC_NAME", Types.VARCHAR },
				rows);
	}

	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
			String columnNamePattern) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Procedure function : procedures(catalog, schemaPattern, functionNamePattern, true)) {
			Parameter2[] parameters;
			try {
				parameters = source().getFunctionParameters(function.getCatalog(), function.getSchema(), function.getName());
			} catch (SQLException e) {
				throw e;
			} catch (Exception e) {
				throw SqlErrors.toSqlException(e);
			}
			int position = 0;
			for (Parameter2 parameter : parameters == null ? new Parameter2[0] : parameters) {
				// ORDINAL_POSITION: 0 for the return value, the others from 1 on in declared order (the sources count from 0).
				int ordinal = parameter.getColumnType() == DatabaseMetaData.procedureColumnReturn ? 0 : ++position;
				if (!matches(parameter.getName(), columnNamePattern)) {
					continue;
				}
				rows.add(new Object[] { function.getCatalog(), function.getSchema(), function.getName(), parameter.getName(),
						functionColumnType(parameter.getColumnType()), parameter.getDataType(),
						TypeNames.typeName(parameter.getDataType()),
						parameter.getPrecision(), parameter.getLength(), parameter.getScale(), parameter.getRadix(),
						parameter.isNullable() ? DatabaseMetaData.functionNullable : DatabaseMetaData.functionNoNulls,
						parameter.getRemarks(), null, ordinal, parameter.isNullable() ? "YES" : "NO",
						function.getSpecificName() == null ? function.getName() : function.getSpecificName() });
			}
		}
		return result(new Object[] { "FUNCTION_CAT", Types.VARCHAR, "FUNCTION_SCHEM", Types.VARCHAR, "FUNCTION_NAME",
				Types.VARCHAR, "COLUMN_NAME", Types.VARCHAR, "COLUMN_TYPE", Types.SMALLINT, "DATA_TYPE", Types.INTEGER,
				"TYPE_NAME", Types.VARCHAR, "PRECISION", Types.INTEGER, "LENGTH", Types.INTEGER, "SCALE", Types.SMALLINT,
				"RADIX", Types.SMALLINT, "NULLABLE", Types.SMALLINT, "REMARKS", Types.VARCHAR, "CHAR_OCTET_LENGTH",
				Types.INTEGER, "ORDINAL_POSITION", Types.INTEGER, "IS_NULLABLE", Types.VARCHAR, "SPECIFIC_NAME",
				Types.VARCHAR }, rows);
	}

	/** The JDBC function column kind for a procedure column kind. */
	private static int functionColumnType(int procedureColumnType) {
		switch (procedureColumnType) {
		case DatabaseMetaData.procedureColumnIn:
			return DatabaseMetaData.functionColumnIn;
		case DatabaseMetaData.procedureColumnInOut:
			return DatabaseMetaData.functionColumnInOut;
		case DatabaseMetaData.procedureColumnOut:
			return DatabaseMetaData.functionColumnOut;
		case DatabaseMetaData.procedureColumnReturn:
			return DatabaseMetaData.functionReturn;
		case DatabaseMetaData.procedureColumnResult:
			return DatabaseMetaData.functionColumnResult;
		default:
			return DatabaseMetaData.functionColumnUnknown;
		}
	}

	private static final int[] TYPE_INFO = { Types.BIT, Types.TINYINT, Types.BIGINT, Types.LONGVARBINARY,
			Types.VARBINARY, Types.BINARY, Types.LONGVARCHAR, Types.CHAR, Types.NUMERIC, Types.DECIMAL, Types.INTEGER,
			Types.SMALLINT, Types.FLOAT, Types.REAL, Types.DOUBLE, Types.VARCHAR, Types.BOOLEAN, Types.DATE, Types.TIME,
			Types.TIMESTAMP };

	/** The JDBC types the engine reads and writes, ordered by type code. */
	@Override
	public ResultSet getTypeInfo() throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int type : TYPE_INFO) {
			boolean text = type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR;
			boolean numeric = AbstractParameterMetaData.isSignedType(type);
			boolean time = type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP;
			rows.add(new Object[] { TypeNames.typeName(type), type, 0, text || time ? "'" : null, text || time ? "'" : null,
					null, DatabaseMetaData.typeNullable, text, DatabaseMetaData.typeSearchable, !numeric, false, false,
					null, 0, 0, null, null, numeric ? 10 : null });
		}
		return result(new Object[] { "TYPE_NAME", Types.VARCHAR, "DATA_TYPE", Types.INTEGER, "PRECISION", Types.INTEGER,
				"LITERAL_PREFIX", Types.VARCHAR, "LITERAL_SUFFIX", Types.VARCHAR, "CREATE_PARAMS", Types.VARCHAR,
				"NULLABLE", Types.SMALLINT, "CASE_SENSITIVE", Types.BOOLEAN, "SEARCHABLE", Types.SMALLINT,
				"UNSIGNED_ATTRIBUTE", Types.BOOLEAN, "FIXED_PREC_SCALE", Types.BOOLEAN, "AUTO_INCREMENT", Types.BOOLEAN,
				"LOCAL_TYPE_NAME", Types.VARCHAR, "MINIMUM_SCALE", Types.SMALLINT, "MAXIMUM_SCALE", Types.SMALLINT,
				"SQL_DATA_TYPE", Types.INTEGER, "SQL_DATETIME_SUB", Types.INTEGER, "NUM_PREC_RADIX", Types.INTEGER }, rows);
	}

	// ---- results the data source has nothing for

	private static final Object[] KEYS = { "PKTABLE_CAT", Types.VARCHAR, "PKTABLE_SCHEM", Types.VARCHAR, "PKTABLE_NAME",
			Types.VARCHAR, "PKCOLUMN_NAME", Types.VARCHAR, "FKTABLE_CAT", Types.VARCHAR, "FKTABLE_SCHEM", Types.VARCHAR,
			"FKTABLE_NAME", Types.VARCHAR, "FKCOLUMN_NAME", Types.VARCHAR, "KEY_SEQ", Types.SMALLINT, "UPDATE_RULE",
			Types.SMALLINT, "DELETE_RULE", Types.SMALLINT, "FK_NAME", Types.VARCHAR, "PK_NAME", Types.VARCHAR,
			"DEFERRABILITY", Types.SMALLINT };

	@Override
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return empty(KEYS);
	}

	@Override
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return empty(KEYS);
	}

	@Override
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
			String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		return empty(KEYS);
	}

	@Override
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
			throws SQLException {
		return empty(new Object[] { "TABLE_CAT", Types.VARCHAR, "TABLE_SCHEM", Types.VARCHAR, "TABLE_NAME", Types.VARCHAR,
				"NON_UNIQUE", Types.BOOLEAN, "INDEX_QUALIFIER", Types.VARCHAR, "INDEX_NAME", Types.VARCHAR, "TYPE",
				Types.SMALLINT, "ORDINAL_POSITION", Types.SMALLINT, "COLUMN_NAME", Types.VARCHAR, "ASC_OR_DESC",
				Types.VARCHAR, "CARDINALITY", Types.BIGINT, "PAGES", Types.BIGINT, "FILTER_CONDITION", Types.VARCHAR });
	}

	@Override
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
			throws SQLException {
		return empty(new Object[] { "SCOPE", Types.SMALLINT, "COLUMN_NAME", Types.VARCHAR, "DATA_TYPE", Types.INTEGER,
				"TYPE_NAME", Types.VARCHAR, "COLUMN_SIZE", Types.INTEGER, "BUFFER_LENGTH", Types.INTEGER, "DECIMAL_DIGITS",
				Types.SMALLINT, "PSEUDO_COLUMN", Types.SMALLINT });
	}

	@Override
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		return empty(new Object[] { "SCOPE", Types.SMALLINT, "COLUMN_NAME", Types.VARCHAR, "DATA_TYPE", Types.INTEGER,
				"TYPE_NAME", Types.VARCHAR, "COLUMN_SIZE", Types.INTEGER, "BUFFER_LENGTH", Types.INTEGER, "DECIMAL_DIGITS",
				Types.SMALLINT, "PSEUDO_COLUMN", Types.SMALLINT });
	}

	@Override
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
			throws SQLException {
		return empty(new Object[] { "TABLE_CAT", Types.VARCHAR, "TABLE_SCHEM", Types.VARCHAR, "TABLE_NAME", Types.VARCHAR,
				"COLUMN_NAME", Types.VARCHAR, "GRANTOR", Types.VARCHAR, "GRANTEE", Types.VARCHAR, "PRIVILEGE", Types.VARCHAR,
				"IS_GRANTABLE", Types.VARCHAR });
	}

	@Override
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException {
		return empty(new Object[] { "TABLE_CAT", Types.VARCHAR, "TABLE_SCHEM", Types.VARCHAR, "TABLE_NAME", Types.VARCHAR,
				"GRANTOR", Types.VARCHAR, "GRANTEE", Types.VARCHAR, "PRIVILEGE", Types.VARCHAR, "IS_GRANTABLE",
				Types.VARCHAR });
	}

	@Override
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
			throws SQLException {
		return empty(new Object[] { "TYPE_CAT", Types.VARCHAR, "TYPE_SCHEM", Types.VARCHAR, "TYPE_NAME", Types.VARCHAR,
				"CLASS_NAME", Types.VARCHAR, "DATA_TYPE", Types.INTEGER, "REMARKS", Types.VARCHAR, "BASE_TYPE",
				Types.SMALLINT });
	}

	@Override
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		return empty(new Object[] { "TYPE_CAT", Types.VARCHAR, "TYPE_SCHEM", Types.VARCHAR, "TYPE_NAME", Types.VARCHAR,
				"SUPERTYPE_CAT", Types.VARCHAR, "SUPERTYPE_SCHEM", Types.VARCHAR, "SUPERTYPE_NAME", Types.VARCHAR });
	}

	@Override
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		return empty(new Object[] { "TABLE_CAT", Types.VARCHAR, "TABLE_SCHEM", Types.VARCHAR, "TABLE_NAME", Types.VARCHAR,
				"SUPERTABLE_NAME", Types.VARCHAR });
	}

	@Override
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
			String attributeNamePattern) throws SQLException {
		return empty(new Object[] { "TYPE_CAT", Types.VARCHAR, "TYPE_SCHEM", Types.VARCHAR, "TYPE_NAME", Types.VARCHAR,
				"ATTR_NAME", Types.VARCHAR, "DATA_TYPE", Types.INTEGER, "ATTR_TYPE_NAME", Types.VARCHAR, "ATTR_SIZE",
				Types.INTEGER, "DECIMAL_DIGITS", Types.INTEGER, "NUM_PREC_RADIX", Types.INTEGER, "NULLABLE", Types.INTEGER,
				"REMARKS", Types.VARCHAR, "ATTR_DEF", Types.VARCHAR, "SQL_DATA_TYPE", Types.INTEGER, "SQL_DATETIME_SUB",
				Types.INTEGER, "CHAR_OCTET_LENGTH", Types.INTEGER, "ORDINAL_POSITION", Types.INTEGER, "IS_NULLABLE",
				Types.VARCHAR, "SCOPE_CATALOG", Types.VARCHAR, "SCOPE_SCHEMA", Types.VARCHAR, "SCOPE_TABLE", Types.VARCHAR,
				"SOURCE_DATA_TYPE", Types.SMALLINT });
	}

	@Override
	public ResultSet getClientInfoProperties() throws SQLException {
		return empty(new Object[] { "NAME", Types.VARCHAR, "MAX_LEN", Types.INTEGER, "DEFAULT_VALUE", Types.VARCHAR,
				"DESCRIPTION", Types.VARCHAR });
	}

	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		return empty(new Object[] { "TABLE_CAT", Types.VARCHAR, "TABLE_SCHEM", Types.VARCHAR, "TABLE_NAME", Types.VARCHAR,
				"COLUMN_NAME", Types.VARCHAR, "DATA_TYPE", Types.INTEGER, "COLUMN_SIZE", Types.INTEGER, "DECIMAL_DIGITS",
				Types.INTEGER, "NUM_PREC_RADIX", Types.INTEGER, "COLUMN_USAGE", Types.VARCHAR, "REMARKS", Types.VARCHAR,
				"CHAR_OCTET_LENGTH", Types.INTEGER, "IS_NULLABLE", Types.VARCHAR });
	}

	// ---- the connection

	@Override
	public Connection getConnection() throws SQLException {
		return JdbcConnection.connectionOf(this.connection);
	}

	@Override
	public String getURL() throws SQLException {
		Connection owner = getConnection();
		return owner instanceof JdbcConnection ? ((JdbcConnection) owner).getUrl() : null;
	}

	@Override
	public String getUserName() throws SQLException {
		return this.connection.getProperty("User");
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		Connection owner = getConnection();
		return owner != null && owner.isReadOnly();
	}

	@Override
	public String getIdentifierQuoteString() throws SQLException {
		return this.connection.getSetting(ConnectionProperty2.IdentifierOpenQuote, "\"");
	}

	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw SqlErrors.create(ErrorMessage.format("The metadata is not a wrapper for {0}.", iface.getName()));
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	// ---- capabilities of the engine

	@Override
	public boolean allProceduresAreCallable() throws SQLException {
		return true;
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException {
		return true;
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return false;
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	@Override
	public boolean deletesAreDetected(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}

	@Override
	public String getCatalogSeparator() throws SQLException {
		return ".";
	}

	@Override
	public String getCatalogTerm() throws SQLException {
		return "catalog";
	}

	@Override
	public int getDatabaseMajorVersion() throws SQLException {
		return 26;
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException {
		return 0;
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException {
		return DRIVER_VERSION;
	}

	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		return Connection.TRANSACTION_NONE;
	}

	@Override
	public int getDriverMajorVersion() {
		return 26;
	}

	@Override
	public int getDriverMinorVersion() {
		return 0;
	}

	@Override
	public String getDriverVersion() throws SQLException {
		return DRIVER_VERSION;
	}

	@Override
	public String getExtraNameCharacters() throws SQLException {
		return "";
	}

	@Override
	public int getJDBCMajorVersion() throws SQLException {
		return 4;
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException {
		return 2;
	}

	@Override
	public int getMaxBinaryLiteralLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxConnections() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxIndexLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxRowSize() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxStatementLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxStatements() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxTableNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxUserNameLength() throws SQLException {
		return 0;
	}

	@Override
	public String getNumericFunctions() throws SQLException {
		return "";
	}

	@Override
	public String getProcedureTerm() throws SQLException {
		return "procedure";
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public String getSQLKeywords() throws SQLException {
		return "";
	}

	@Override
	public int getSQLStateType() throws SQLException {
		return DatabaseMetaData.sqlStateSQL;
	}

	@Override
	public String getSchemaTerm() throws SQLException {
		return "schema";
	}

	@Override
	public String getSearchStringEscape() throws SQLException {
		return "\\";
	}

	@Override
	public String getStringFunctions() throws SQLException {
		return "";
	}

	@Override
	public String getSystemFunctions() throws SQLException {
		return "";
	}

	@Override
	public String getTimeDateFunctions() throws SQLException {
		return "";
	}

	@Override
	public boolean insertsAreDetected(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean isCatalogAtStart() throws SQLException {
		return true;
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException {
		return true;
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	@Override
	public boolean nullsAreSortedHigh() throws SQLException {
		return false;
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException {
		return true;
	}

	@Override
	public boolean othersDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean othersInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean ownDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean ownInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return true;
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return true;
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsConvert() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsGroupBy() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsPositionedDelete() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
	}

	@Override
	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public boolean supportsResultSetType(int type) throws SQLException {
		return type == ResultSet.TYPE_FORWARD_ONLY;
	}

	@Override
	public boolean supportsSavepoints() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		return level == Connection.TRANSACTION_NONE;
	}

	@Override
	public boolean supportsTransactions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsUnion() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsUnionAll() throws SQLException {
		return true;
	}

	@Override
	public boolean updatesAreDetected(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException {
		return false;
	}

	@Override
	public boolean usesLocalFiles() throws SQLException {
		return false;
	}
}
