package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Schemas table, with one row for each schema name.
 */
final class CatalogSchemasProvider extends MetadataSourceBase {

	/**
	 * Create a new table object.
	 * @param bindings The bound schemas.
	 * @param c The columns of the table.
	 * @throws Exception Table creation failed.
	 */
	public CatalogSchemasProvider(BindingList bindings, ColumnSpec[] c) throws Exception {
		super(bindings, c);
	}

	/**
	 * Build the result set of the schemas.
	 * @return The result set.
	 */
	@Override
	public ResultSet2 execute() throws Exception {

		List<Parameters> rows = new ArrayList<>();
		// One row is produced for each schema name; the other columns hold the same fixed values
		// in every row.
		for (NameTypePair schema : getBindings().entries) {
			ConnectionProperties row = RecordFactory.createEmpty();

			// The catalog name and character set values are fixed constants, not read from the
			// source.
			row.put("CATALOG_NAME", "def");
			row.put("SCHEMA_NAME", schema.name);
			row.put("DEFAULT_CHARACTER_SET_NAME", "utf8");
			row.put("DEFAULT_COLLATION_NAME", "utf8_general_ci");
			// SQL_PATH is always null; the cast picks the String overload of put.
			row.put("SQL_PATH", (String)null);
			rows.add(row);
		}
		return new ListResult(columns, rows, source);
	}

}
