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
}
