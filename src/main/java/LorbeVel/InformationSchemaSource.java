package LorbeVel;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data source of the MySQL-protocol server's INFORMATION_SCHEMA database, under the driver's
 * connection model: its tables are the metadata queries over the server's databases (the bound
 * schemas), by MySQL's table names, and a query on one reads all its rows, which the model filters.
 */
class InformationSchemaSource extends AbstractMetadata {
	private final Map<String, MetadataSourceBase> tables = new LinkedHashMap<String, MetadataSourceBase>();

	InformationSchemaSource(SchemaAccess context, BindingList databases) throws Exception {
		super(context, null);
		tables.put("SCHEMATA", new CatalogSchemasProvider(databases, columns("SCHEMATA", "CATALOG_NAME", "SCHEMA_NAME",
				"DEFAULT_CHARACTER_SET_NAME", "DEFAULT_COLLATION_NAME", "SQL_PATH")));
		tables.put("COLUMNS", new ColumnsMetadataTask(databases, columns("COLUMNS", "TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME",
				"COLUMN_NAME", "ORDINAL_POSITION", "IS_NULLABLE", "DATA_TYPE", "CHARACTER_MAXIMUM_LENGTH", "CHARACTER_OCTET_LENGTH",
				"NUMERIC_PRECISION", "NUMERIC_SCALE", "CHARACTER_SET_NAME", "COLLATION_NAME", "COLUMN_TYPE", "COLUMN_KEY", "EXTRA",
				"PRIVILEGES", "COLUMN_COMMENT")));
		tables.put("ROUTINES", new RoutineListQuery(databases, columns("ROUTINES", "SPECIFIC_NAME", "ROUTINE_CATALOG", "ROUTINE_SCHEMA",
				"ROUTINE_NAME", "ROUTINE_TYPE", "DATA_TYPE", "ROUTINE_BODY", "ROUTINE_DEFINITION", "PARAMETER_STYLE", "IS_DETERMINISTIC",
				"SQL_DATA_ACCESS", "SECURITY_TYPE", "SQL_MODE", "ROUTINE_COMMENT", "CHARACTER_SET_CLIENT", "COLLATION_CONNECTION",
				"DATABASE_COLLATION")));
		tables.put("COLLATIONS", new CollationsQuery(columns("COLLATIONS", "COLLATION_NAME", "CHARACTER_SET_NAME", "ID", "IS_DEFAULT",
				"IS_COMPILED", "SORTLEN")));
	}

	/** Text columns of the table, by name. */
	private static ColumnSpec[] columns(String table, String... names) {
		ColumnSpec[] columns = new ColumnSpec[names.length];
		for (int i = 0; i < names.length; i++)
			columns[i] = new ColumnSpec(i, table, null, names[i], null, Types.VARCHAR, 255);
		return columns;
	}

	private MetadataSourceBase table(String name) throws Exception {
		MetadataSourceBase table = name == null ? null : tables.get(name.toUpperCase());
		if (table == null)
			throw ErrorFactory5.create(ErrorCategory.STMT, "Unknown table '" + name + "' in INFORMATION_SCHEMA.");
		return table;
	}

	@Override
	public EntityMetadata[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
		EntityMetadata[] result = new EntityMetadata[tables.size()];
		int i = 0;
		for (String name : tables.keySet())
			result[i++] = new EntityMetadata("INFORMATION_SCHEMA", null, name, "SYSTEM VIEW", null, null, false, null);
		return result;
	}

	@Override
	public ColumnSpec[] getColumns(String catalog, String schema, String table, String column) throws Exception {
		// with no table named, the columns of all its tables, as the metadata cache asks for them
		if (table == null) {
			java.util.List<ColumnSpec> all = new java.util.ArrayList<ColumnSpec>();
			for (MetadataSourceBase source : tables.values())
				all.addAll(java.util.Arrays.asList(source.columns));
			return all.toArray(new ColumnSpec[0]);
		}
		return table(table).columns;
	}

	@Override
	public ResultHandle createStatement(QueryRef query) throws Exception {
		return new DefaultStatement(context, query);
	}

	@Override
	public ResultSet2 execute(ResultHandle statement, ParamList params, int flags) throws Exception {
		return table(statement.getQueryRef().getStatement().getTableName()).execute();
	}
}
