package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the columns a query's select items resolve to, as a {@link QueryResolver} reports them:
 * a column of a table with the table's metadata, a computed item with its own. With a flexible
 * schema an item that names no column of its table is kept as a text column instead of failing.
 */
class SchemaResolver implements ResultVisitor {
	private final boolean flexible;
	private Connection2 connection;
	private AbstractLoadStatement query;
	private final ColumnArrayMetadata schema = new ColumnArrayMetadata();
	private Exception error;

	SchemaResolver(boolean flexible) {
		this.flexible = flexible;
	}

	/** A resolver of the select items of the query, on the tables of the connection. */
	SchemaResolver(Connection2 connection, AbstractLoadStatement query) {
		this(connection.getFlag(ConnectionProperty2.FlexibleSchema, false));
		this.connection = connection;
		this.query = query;
	}

	/** Resolves each select item of the query; gives the columns in select order. */
	List<ColumnSpec> resolve() throws Exception {
		QueryResolver resolver = new QueryResolver(connection, query);
		for (Column column : query.getColumns()) {
			resolver.visitColumn(column, this);
			if (error != null)
				throw error;
		}
		return new ArrayList<>(java.util.Arrays.asList(schema.getColumns()));
	}

	public void visitColumn(ColumnFactory context, TableName table, Expression2 expr, ColumnSpec spec) throws Exception {
		String label = expr.getLabel();
		if (spec == null)
			schema.add(new ColumnSpec(schema.getCount(), table == null ? null : table.getName(), null, expr.getColumnName(), label, java.sql.Types.VARCHAR, 2000));
		else
			schema.add(ColumnSpec.createColumn(schema.getCount(), spec.getTable(), spec.getTable(), spec.getColumn(), label == null ? spec.getColumn() : label, spec));
	}

	public void visitError(ColumnFactory context, TableName table, Expression2 expr, ODataException ex, boolean[] cancel) throws Exception {
		if (flexible)
			cancel[0] = true;
		else
			error = ex;
	}

	/** The first error met; null when none. */
	Exception getError() {
		return error;
	}

	/** The columns resolved so far. */
	ColumnArrayMetadata getSchema() {
		return schema;
	}
}
