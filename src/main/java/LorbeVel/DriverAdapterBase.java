package LorbeVel;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Data access for PostgreSQL and the databases that speak its protocol (AlloyDB): the
 * org.postgresql driver, jdbc:postgresql URLs, temporary copies made with CREATE TABLE ... (LIKE
 * ...) and merges written as INSERT ... ON CONFLICT.
 */
public class DriverAdapterBase extends AbstractRealDbDataAccess {

	public DriverAdapterBase(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	@Override
	public String getProviderName() {
		return "PostgreSQL";
	}

	/** True for the cdata.jdbc PostgreSQL driver and connection class names and org.postgresql.Driver. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.postgresql.PostgreSQLConnection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.postgresql.PostgreSQLDriver")
				|| StringUtils.equalsIgnoreCase(driverClassName, "org.postgresql.Driver");
	}

	@Override
	protected JdbcDriverFactory createDriver(String providerName, String connectionString, HashMap<String, String> properties) throws Exception {
		return JdbcDriverFactory.forUrl("org.postgresql.Driver");
	}

	@Override
	protected IdentifierQualifyingRewriter createDataTypeHandler() {
		return new IdentifierQualifyingRewriter(this, true, true);
	}

	/**
	 * jdbc:postgresql://server[:port]/database?user=...&password=... from the server, port,
	 * database, user and password properties.
	 */
	@Override
	protected String buildConnectionString(HashMap<String, String> properties) throws Exception {
		String server = properties.get("server");
		if (StringUtils.isNullOrEmpty(server)) {
			throw new ODataException(getProviderName(), "You must provide a server to connect.");
		}
		StringBuilder url = new StringBuilder("jdbc:postgresql://").append(server);
		String port = properties.get("port");
		if (!StringUtils.isNullOrEmpty(port)) {
			url.append(':').append(port);
		}
		url.append('/');
		String database = properties.get("database");
		if (!StringUtils.isNullOrEmpty(database)) {
			url.append(database);
		}
		String separator = "?";
		String user = properties.get("user");
		if (!StringUtils.isNullOrEmpty(user)) {
			url.append(separator).append("user=").append(StringUtils.encodeFormValue(user));
			separator = "&";
		}
		String password = properties.get("password");
		if (!StringUtils.isNullOrEmpty(password)) {
			url.append(separator).append("password=").append(StringUtils.encodeFormValue(password));
		}
		return url.toString();
	}

	/**
	 * Creates the table named by target with the columns, defaults and constraints of source,
	 * dropping a table of that name first when tryDrop is set; returns target.
	 */
	@Override
	public Expression createTempTable(Expression source, Expression target, boolean tryDrop, Context2 context) throws Exception {
		String qualifiedTarget = getQualifiedName(target);
		if (tryDrop) {
			executeRequest(new QueryRef(new ExprParser("DROP TABLE IF EXISTS " + qualifiedTarget, null, QueryType.UNKNOWN), AbstractStatement.QUERY), null, 0);
		}
		String sql = "CREATE TABLE " + qualifiedTarget + " (LIKE " + getQualifiedName(source) + " INCLUDING ALL)";
		executeRequest(new QueryRef(new ExprParser(sql, null, QueryType.UNKNOWN), AbstractStatement.QUERY), null, 0);
		return target;
	}

	/**
	 * Copies the rows of source into target: a row whose key (the context's key column, else the
	 * primary key of target) is already in target updates that row, any other row is inserted.
	 */
	@Override
	public void mergeTable(Expression source, Expression target, Context2 context) throws Exception {
		ensureOpen();
		ColumnSpec[] columns = getColumns3(target.getCatalog(), target.getSchema(), target.getName(), null);
		List<String> keys = new ArrayList<String>();
		if (context != null && !StringUtils.isNullOrEmpty(context.keyColumn)) {
			keys.add(context.keyColumn);
		} else {
			ResultSet primaryKeys = this.connection.getMetaData().getPrimaryKeys(target.getCatalog(), target.getSchema(), target.getName());
			try {
				while (primaryKeys.next()) {
					keys.add(primaryKeys.getString("COLUMN_NAME"));
				}
			} finally {
				primaryKeys.close();
			}
		}
		StringBuilder names = new StringBuilder();
		StringBuilder updates = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			String quoted = quoteIdentifier(columns[i].getColumn());
			if (i > 0) {
				names.append(", ");
			}
			names.append(quoted);
			if (!containsIgnoreCase(keys, columns[i].getColumn())) {
				if (updates.length() > 0) {
					updates.append(", ");
				}
				updates.append(quoted).append(" = EXCLUDED.").append(quoted);
			}
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(getQualifiedName(target)).append(" (").append(names)
				.append(") SELECT ").append(names).append(" FROM ").append(getQualifiedName(source));
		if (!keys.isEmpty()) {
			sql.append(" ON CONFLICT (");
			for (int i = 0; i < keys.size(); i++) {
				if (i > 0) {
					sql.append(", ");
				}
				sql.append(quoteIdentifier(keys.get(i)));
			}
			sql.append(updates.length() > 0 ? ") DO UPDATE SET " + updates : ") DO NOTHING");
		}
		// Sent as written: rebuilt from its parse, the statement would lose its ON CONFLICT clause.
		executeRequestFull(new QueryRef(new ExprParser(sql.toString(), null, QueryType.UNKNOWN), AbstractStatement.QUERY), null, 0, commandTimeout, true);
	}

	private static boolean containsIgnoreCase(List<String> names, String name) {
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
