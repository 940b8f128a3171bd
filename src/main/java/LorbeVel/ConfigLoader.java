package LorbeVel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Types;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the providers: type code mapping, digests and random data, query strings,
 * names and parameter lookups.
 */
class ConfigLoader {
	private static final SecureRandom RANDOM = new SecureRandom();

	ConfigLoader() {
	}

	/** A setting from the system properties, else from the environment, else def (told to logger when found). */
	public static String getValue(String name, String def, Logger4 logger) {
		String value = StringUtils.getSetting(name, null);
		if (value != null && logger != null) {
			logger.log(3, LogCategory.CONFIGURATION, "Setting {0} read from the system: {1}", name, value);
		}
		return value == null ? def : value;
	}

	/**
	 * Maps the national, boolean and time-zone variants of a JDBC type to the plain type.
	 */
	public static int normalizeType(int type) {
		switch (type) {
		case Types.BOOLEAN:
			return Types.BIT;
		case Types.NCHAR:
			return Types.CHAR;
		case Types.NVARCHAR:
			return Types.VARCHAR;
		case Types.LONGNVARCHAR:
			return Types.LONGVARCHAR;
		case Types.NCLOB:
			return Types.CLOB;
		case Types.TIME_WITH_TIMEZONE:
			return Types.TIME;
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return Types.TIMESTAMP;
		default:
			return type;
		}
	}

	/**
	 * The kind of value a column of the JDBC type holds.
	 */
	public static ValueType valueTypeOf(int type) {
		switch (normalizeType(type)) {
		case Types.BIT:
			return ValueType.BOOLEAN;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return ValueType.NUMBER;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return ValueType.DATETIME;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return ValueType.BINARY;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
			return ValueType.STRING;
		case Types.NULL:
			return ValueType.NULL;
		default:
			return ValueType.UNKNOWN;
		}
	}

	public static boolean isNumber(Object value) {
		return value instanceof Number;
	}

	public static byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Digest of the data; names such as "SHA256" are accepted for "SHA-256".
	 */
	public static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(digestName(algorithm)).digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Unsupported digest algorithm '" + algorithm + "'.", e);
		}
	}

	/**
	 * Keyed hash of the data, for example with "HmacSHA256".
	 */
	public static byte[] hmac(String algorithm, byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, algorithm));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Unsupported HMAC algorithm '" + algorithm + "'.", e);
		}
	}

	private static String digestName(String algorithm) {
		String upper = algorithm.toUpperCase();
		if (upper.startsWith("SHA") && upper.length() > 3 && Character.isDigit(upper.charAt(3)) && !upper.equals("SHA1"))
			return "SHA-" + upper.substring(3);
		if (upper.equals("SHA1"))
			return "SHA-1";
		return algorithm;
	}

	/**
	 * Joins name/value pairs as "a=1&b=2", URL-encoding them when asked; a pair without a value
	 * is written as its name alone.
	 */
	public static String buildQueryString(List<NamedPair> pairs, boolean encode) {
		return buildQueryString(pairs, encode, false, false);
	}

	/**
	 * As buildQueryString(pairs, encode); with encodeSpaceAsPercent a space is written as %20,
	 * and with keepEmpty a pair with an empty value keeps its "=".
	 */
	public static String buildQueryString(List<NamedPair> pairs, boolean encode, boolean encodeSpaceAsPercent, boolean keepEmpty) {
		StringBuilder sb = new StringBuilder();
		if (pairs == null)
			return "";
		for (NamedPair pair : pairs) {
			if (pair == null || pair.name == null)
				continue;
			if (sb.length() > 0)
				sb.append('&');
			sb.append(encode ? encode(pair.name, encodeSpaceAsPercent) : pair.name);
			if (pair.value != null && (pair.value.length() > 0 || keepEmpty)) {
				sb.append('=');
				sb.append(encode ? encode(pair.value, encodeSpaceAsPercent) : pair.value);
			}
		}
		return sb.toString();
	}

	private static String encode(String text, boolean spaceAsPercent) {
		try {
			String encoded = URLEncoder.encode(text, "UTF-8");
			return spaceAsPercent ? encoded.replace("+", "%20") : encoded;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds a value to a parameter set.
	 */
	/**
	 * An HTTP request set up from the connection's properties (names in lower case, as the request
	 * reads them) that logs to the connection's logger.
	 */
	public static HttpRequest createRequest(Connection2 connection) throws ODataException {
		AttributeItem settings = new AttributeItem();
		for (String name : connection.getKeys()) {
			settings.setAttribute(name.toLowerCase(), connection.getProperty(name));
		}
		return new HttpRequest(new FeedItemWrapper(settings), connection.getLogger());
	}

	public static void addParameter(Parameters params, String name, String value) throws ODataException {
		params.setValue(name, value);
	}

	/**
	 * Adds the cookies of a "name=value; name2=value2" text to the cookies a request sends
	 * (the cookiename / cookievalue entries of its parameters).
	 */
	public static void applyCookies(String cookies, Parameters params) throws ODataException {
		if (cookies == null) {
			return;
		}
		for (String cookie : cookies.split(";")) {
			cookie = cookie.trim();
			if (cookie.isEmpty()) {
				continue;
			}
			int eq = cookie.indexOf('=');
			int index = params.count("cookiename");
			params.setValueAt("cookiename", eq < 0 ? cookie : cookie.substring(0, eq).trim(), index);
			params.setValueAt("cookievalue", eq < 0 ? "" : cookie.substring(eq + 1).trim(), index);
		}
	}

	/**
	 * The name of an index with no name of its own: the table and column joined by "_".
	 */
	public static String buildIndexName(String catalog, String schema, String table, String column) {
		return table + "_" + column;
	}

	/**
	 * The parameter of the given name (matched without case and without a leading @ or :).
	 */
	public static Param findParam(ParamList params, String name) {
		if (params == null || name == null)
			return null;
		String wanted = stripMarker(name);
		for (Param param : params) {
			if (param != null && param.getName() != null && stripMarker(param.getName()).equalsIgnoreCase(wanted))
				return param;
		}
		return null;
	}

	private static String stripMarker(String name) {
		return name.length() > 0 && (name.charAt(0) == '@' || name.charAt(0) == ':') ? name.substring(1) : name;
	}

	/**
	 * The SQL text of a comparison operator.
	 */
	public static String operatorToString(ComparisonOperator operator) {
		switch (operator) {
		case EQUAL:
			return "=";
		case NOT_EQUAL:
			return "<>";
		case BIGGER:
			return ">";
		case BIGGER_EQUAL:
			return ">=";
		case SMALLER:
			return "<";
		case SMALLER_EQUAL:
			return "<=";
		case NOT_IN:
			return "NOT IN";
		case IS_NOT:
			return "IS NOT";
		case DISTINCT_FROM:
			return "IS DISTINCT FROM";
		case NOT_DISTINCT_FROM:
			return "IS NOT DISTINCT FROM";
		default:
			return operator.name();
		}
	}

	/**
	 * The SQL keyword of a statement action, such as INSERT or UPSERT.
	 */
	public static String toKeyword(Enum<?> action) {
		return action.name().toUpperCase();
	}

	/**
	 * The columns of a table read from the catalog of a connection; a catalog failure is raised as
	 * an ODataException.
	 */
	public static ColumnArrayMetadata loadColumns(SchemaAccess connection, String catalog, String schema, String table) throws ODataException {
		try {
			return new ColumnArrayMetadata(connection.findColumns(catalog, schema, table));
		} catch (ODataException e) {
			throw e;
		} catch (Exception e) {
			throw ErrorFactory2.wrap(e);
		}
	}

	/** The columns of a table looked up by its name alone. */
	public static ColumnArrayMetadata loadColumns(SchemaAccess connection, String table) throws ODataException {
		return loadColumns(connection, null, null, table);
	}

	/**
	 * The metadata of a table (or, when there is no such table, a view) of the catalog: a quoted
	 * name must match exactly, an unquoted one without regard to case. A missing table is null
	 * when nullIfMissing is set, else an error.
	 */
	public static EntityMetadata loadTableMetadata(SchemaAccess connection, String catalog, String schema, String table,
			boolean quoted, boolean nullIfMissing) throws ODataException {
		try {
			EntityMetadata found = findEntity(connection.findTables(catalog, schema, table), table, quoted);
			if (found == null)
				found = findEntity(connection.findViews(catalog, schema, table), table, quoted);
			if (found == null && !nullIfMissing)
				throw new ODataException("metadata", "The table '" + table + "' was not found.");
			return found;
		} catch (ODataException e) {
			throw e;
		} catch (Exception e) {
			throw ErrorFactory2.wrap(e);
		}
	}

	/**
	 * The id the iterator of the running statement is kept under between calls (see the
	 * "statestore" registry): the same for every call made for one statement.
	 */
	public static String createIteratorId(ConfigSession context, Parameters properties) throws ODataException {
		Object query = context.getObject("query");
		return Integer.toHexString(System.identityHashCode(query != null ? query : properties));
	}

	/** The column size, precision and scale of a column, as the text of schema attributes. */
	static String[] getColumnSizes(ColumnSpec column) {
		return new String[] { String.valueOf(column.getSize()), String.valueOf(column.getPrecision()),
				String.valueOf(column.getScale()) };
	}

	private static EntityMetadata findEntity(EntityMetadata[] tables, String name, boolean quoted) {
		if (tables != null) {
			for (EntityMetadata table : tables) {
				if (table != null && (quoted ? table.getName().equals(name) : table.getName().equalsIgnoreCase(name)))
					return table;
			}
		}
		return null;
	}

	/**
	 * The value a WHERE condition gives a column: the constant or bound parameter (e.g. the @n of
	 * a per-row write) of a "column = value" comparison (on either side), searched through AND-ed
	 * conditions; null when there is none.
	 */
	public static String getConditionValue(Expression2 condition, String column) {
		if (condition instanceof LogicalCondition) {
			LogicalCondition logical = (LogicalCondition) condition;
			if (logical.getOperator() != BoolOp.And)
				return null;
			String value = getConditionValue(logical.getLeft(), column);
			return value != null ? value : getConditionValue(logical.getRight(), column);
		}
		if (condition instanceof ComparisonPredicate && ((ComparisonPredicate) condition).getOperator() == ComparisonOperator.EQUAL) {
			Expression2 left = ((ComparisonPredicate) condition).getLeft();
			Expression2 right = ((ComparisonPredicate) condition).getRight();
			if (isColumn(left, column) && right instanceof ColumnExpression)
				return right.getValue().asString(null);
			if (isColumn(right, column) && left instanceof ColumnExpression)
				return left.getValue().asString(null);
		}
		return null;
	}

	private static boolean isColumn(Expression2 operand, String column) {
		return operand instanceof ColumnRef && ((ColumnRef) operand).getColumnName() != null
				&& ((ColumnRef) operand).getColumnName().equalsIgnoreCase(column);
	}

	/**
	 * The value set for a column in a list of items such as the SET list of an UPDATE; null when
	 * the column is not in the list or is set to NULL.
	 */
	public static String findColumnValue(ColumnList<Column> columns, String column) {
		for (Column c : columns) {
			if (c.getName() != null && c.getName().equalsIgnoreCase(column))
				return c.isNull() || c.getExpression() == null ? null : c.getExpression().getValue().asString(null);
		}
		return null;
	}

	/** The ReportMetadataExceptions setting (None, Fatal or All, in any case); None when unset or unknown. */
	public static ErrorReporting readErrorReporting(SchemaAccess config) {
		String value = config.getProperty("ReportMetadataExceptions");
		for (ErrorReporting mode : ErrorReporting.values()) {
			if (value != null && mode.name().equalsIgnoreCase(value.trim())) {
				return mode;
			}
		}
		return ErrorReporting.None;
	}

	/**
	 * The SQL of the query a bulk statement reads its rows from: the SELECT of an INSERT, the
	 * USING table of a MERGE, or the query an UPDATE or DELETE runs through; for a statement
	 * without one, a SELECT of every row of its own table.
	 */
	public static String toSelectStatement(AbstractDatabaseCatalog statement) {
		AbstractLoadStatement query = null;
		Expression table = statement.getSchema();
		if (statement instanceof InsertStatement)
			query = ((InsertStatement) statement).getSource();
		else if (statement instanceof SubqueryTable)
			query = ((SubqueryTable) statement).getQuery();
		else if (statement instanceof NestedQuery)
			query = ((NestedQuery) statement).getQuery();
		else if (statement instanceof MergeStatement && ((MergeStatement) statement).getSource() != null) {
			table = ((MergeStatement) statement).getSource();
			query = table.getSubQuery();
		}
		if (query != null)
			return query.toString();
		return "SELECT * FROM " + (table != null ? table.getPath() : statement.getName());
	}

	/**
	 * The headers of a text of "Name: value" lines, each as { name, value }; lines without a
	 * colon are skipped and a null text has none.
	 */
	public static java.util.ArrayList<String[]> parseHeaders(String text) {
		java.util.ArrayList<String[]> headers = new java.util.ArrayList<String[]>();
		if (text != null) {
			for (String line : text.split("\r?\n")) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
			}
		}
		return headers;
	}

	/**
	 * Whether retries run without waiting between attempts: so it is when the session replays an
	 * HTTP test file (__httptestfile), where there is no service to give time to.
	 */
	public static boolean isRetryDelayDisabled(ConfigSession session) throws ODataException {
		return session != null && !StringUtils.isNullOrEmpty(session.getProperty("__httptestfile"));
	}

	/**
	 * Whether a statement goes to its script with no arguments and no table checks: so it is when
	 * the connection passes the query through as text, which leaves no parsed table or criteria.
	 */
	public static boolean needsEmptyArguments(Connection2 connection, QueryRef ref) {
		return connection.isQueryPassthrough();
	}

	/** Logs (at level 3) that a page of the given number of rows was read for the query, and how long it took since startTime. */
	public static void logStats(Connection2 connection, String query, int rows, long startTime) {
		connection.log(3, LogCategory.GENERAL, "Read a page of {0} row(s) in {1} ms for the query: {2}", rows, System.currentTimeMillis() - startTime, query);
	}

	/**
	 * Makes sure the heap can spare the given number of bytes for the named purpose (for example
	 * "buffering rowset data to disk"); when it cannot, the shortage is logged and an error naming
	 * the purpose is thrown.
	 */
	public static void reserveMemory(SettingsProvider2 config, int bytes, String purpose) throws ODataException {
		Runtime runtime = Runtime.getRuntime();
		long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
		if (available < bytes) {
			config.log(1, LogCategory.GENERAL, "Not enough memory for {0}: {1} bytes needed, {2} available.", purpose, bytes, available);
			throw ErrorFactory2.dataSourceError("Not enough memory for {0}.", purpose);
		}
	}
}
