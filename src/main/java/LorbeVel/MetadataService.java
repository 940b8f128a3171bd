package LorbeVel;

import java.util.Hashtable;
import java.util.List;

/**
 * The provider helpers of ConfigLoader under the name some callers use, with the members only
 * those callers call: query strings, connection strings, keywords and number checks.
 */
class MetadataService extends ConfigLoader {

	/**
	 * "?a=1&b=2" from the pairs as they are (values already encoded where the caller needs it),
	 * or "" when there are none.
	 */
	public static String toQueryString(List<NamedPair> pairs) {
		return withMark(buildQueryString(pairs, false));
	}

	/**
	 * "?a=1&b=2" from the pairs, URL-encoded, or "" when there are none.
	 */
	public static String buildQuery(List<NamedPair> pairs) {
		return buildQuery(pairs, false);
	}

	/**
	 * As buildQuery(pairs); with encodeSpaceAsPercent a space is written as %20.
	 */
	public static String buildQuery(List<NamedPair> pairs, boolean encodeSpaceAsPercent) {
		return withMark(buildQueryString(pairs, true, encodeSpaceAsPercent, false));
	}

	private static String withMark(String query) {
		return query.length() == 0 ? query : "?" + query;
	}

	/**
	 * The SQL keyword of a statement action, such as INSERT or UPSERT.
	 */
	public static String getKeyword(Enum<?> action) {
		return toKeyword(action);
	}

	/**
	 * The name of an operation as error messages show it, such as INSERT.
	 */
	public static String getOperationName(Enum<?> operation) {
		return toKeyword(operation);
	}

	public static boolean isNumeric(Object value) {
		return isNumber(value);
	}

	/**
	 * The properties of a definition written as a connection string, names as written.
	 */
	public static Hashtable<String, String> parseConfig(String definition) throws ODataException {
		return parseConnectionString(definition, false);
	}

	/**
	 * The properties of a connection string: name=value pairs separated by semicolons, names
	 * trimmed (and lower-cased when asked), a value in ' or " quotes kept as written inside them (a
	 * doubled quote stands for one). Empty pairs are skipped; a pair without a name or "=", or a
	 * quote left open, makes the string invalid.
	 */
	public static Hashtable<String, String> parseConnectionString(String connectionString, boolean lowerCaseNames)
			throws ODataException {
		Hashtable<String, String> result = new Hashtable<String, String>();
		if (connectionString == null)
			return result;
		String s = connectionString;
		int n = s.length();
		int i = 0;
		while (i < n) {
			int end = s.indexOf(';', i);
			int eq = s.indexOf('=', i);
			if (eq < 0 || (end >= 0 && end < eq)) {
				String part = s.substring(i, end < 0 ? n : end).trim();
				if (part.length() > 0)
					throw invalid(part);
				i = end < 0 ? n : end + 1;
				continue;
			}
			String name = s.substring(i, eq).trim();
			if (name.length() == 0)
				throw invalid(s.substring(i, end < 0 ? n : end).trim());
			int j = eq + 1;
			while (j < n && Character.isWhitespace(s.charAt(j)))
				j++;
			String value;
			if (j < n && (s.charAt(j) == '\'' || s.charAt(j) == '"')) {
				char quote = s.charAt(j);
				StringBuilder sb = new StringBuilder();
				boolean closed = false;
				for (j++; j < n; j++) {
					char c = s.charAt(j);
					if (c == quote) {
						if (j + 1 < n && s.charAt(j + 1) == quote) {
							sb.append(quote);
							j++;
							continue;
						}
						closed = true;
						j++;
						break;
					}
					sb.append(c);
				}
				if (!closed)
					throw invalid(name);
				value = sb.toString();
				int next = s.indexOf(';', j);
				if (s.substring(j, next < 0 ? n : next).trim().length() > 0)
					throw invalid(name);
				i = next < 0 ? n : next + 1;
			} else {
				int next = s.indexOf(';', j);
				value = s.substring(j, next < 0 ? n : next).trim();
				i = next < 0 ? n : next + 1;
			}
			result.put(lowerCaseNames ? name.toLowerCase() : name, value);
		}
		return result;
	}

	/**
	 * The connection settings the requests of a storage provider read (timeout, user agent, server
	 * and client certificates), copied into properties under the names the request reads where
	 * properties does not set them itself.
	 */
	public static void applySettings(Parameters properties, SchemaAccess connection) throws ODataException {
		String[][] names = { { "timeout", "Timeout" }, { "useragent", "UserAgent" }, { "sslcert", "SSLServerCert" },
				{ "SSLClientCert", "SSLClientCert" }, { "SSLClientCertType", "SSLClientCertType" },
				{ "SSLClientCertPassword", "SSLClientCertPassword" } };
		for (String[] name : names) {
			String value = connection.getProperty(name[1]);
			if (StringUtils.isNullOrEmpty(properties.getProperty(name[0])) && !StringUtils.isNullOrEmpty(value))
				properties.setProperty(name[0], value);
		}
	}

	/** The value of a connection property that must be set; an empty one is an error. */
	public static String requireProperty(Connection2 connection, String name) throws ODataException {
		String value = connection.getProperty(name);
		if (StringUtils.isEmpty(value))
			throw ErrorFactory.create("The {0} connection property is required.", new Object[] { name });
		return value;
	}

	private static ODataException invalid(String near) {
		return ErrorFactory.create("Invalid connection string format near '{0}'.", new Object[] { near });
	}

	/**
	 * Whether the statement is a bulk write: an INSERT whose rows come from a query over an in-memory
	 * #TEMP table (INSERT INTO X (...) SELECT ... FROM X#TEMP), which the source writes as one batch,
	 * leaving a status row per row in LastResultInfo; its result is the count of those rows
	 * (AbstractQueryExecutor.buildEmptyResult).
	 */
	public static boolean isSchemaQuery(Node node) throws Exception {
		return node instanceof InsertStatement && ((InsertStatement) node).getSource() != null
				&& ColumnLoader.isVirtualTable(((InsertStatement) node).getSource().getTableName());
	}

	/**
	 * The name the connection sets for a kind of metadata (Catalogs, Schemas, Tables, Views, Columns,
	 * Procedures, SPParameters, Indexes), as CachingMetadata.buildMetadataNames collects them; null
	 * where none is set.
	 */
	static String lookup(ConnectionContext2 context, String kind) {
		return context.getProperty(kind);
	}

	/** The parameters of a stored procedure of the session's connection. */
	public static Parameter2[] getParameters(ConfigSession context, String procedure) throws ODataException {
		try {
			return ((Connection2) context.getObject("connection")).getProcedureParameters(null, null, procedure);
		} catch (ODataException e) {
			throw e;
		} catch (Exception e) {
			throw ErrorFactory2.wrap(e);
		}
	}

	/**
	 * The JSON type (LocationType) a value of the given java.sql.Types type is written as: numbers,
	 * booleans and text; def for the others.
	 */
	public static int toLocationType(int dataType, int def) {
		if (SqlTypes.isNumeric(dataType) || SqlTypes.isDecimal(dataType))
			return LocationType.NUMBER;
		switch (dataType) {
		case java.sql.Types.BOOLEAN:
		case java.sql.Types.BIT:
			return LocationType.BOOLEAN;
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.NCHAR:
		case java.sql.Types.NVARCHAR:
		case java.sql.Types.LONGNVARCHAR:
		case java.sql.Types.DATE:
		case java.sql.Types.TIME:
		case java.sql.Types.TIMESTAMP:
			return LocationType.STRING;
		default:
			return def;
		}
	}
}
