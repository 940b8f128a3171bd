package LorbeVel;

import java.sql.SQLClientInfoException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.List;

/**
 * Provides utility functions for handling SQL error processing.
 */
public class SqlErrors {
	/** Optional hook that supplies a next exception for an HttpException. */
	private static SqlExceptionProvider errorMapper = null;

	/**
	 * Set an error mapper hook for a driver.
	 */
	public static void setErrorMapper(SqlExceptionProvider mapper) {
		errorMapper = mapper;
	}

	/**
	 * Append a list of error messages to the end of the chain of warnings.
	 * 
	 * @param chain
	 *            the chain of warnings to append to. If null, a new warning
	 *            chain will be created.
	 * @param infoList
	 *            the list of warning messages to be converted to
	 *            {@link SQLWarning}s and appended to the chain.
	 * @return the head of the chain of warnings.
	 */
	public static SQLWarning chainWarnings(SQLWarning chain, List<ErrorInfo> infoList) {
		SQLWarning current = chain;

		// Walk to the tail so the new warnings keep their order after the existing ones.
		while (current != null) {
			SQLWarning next = current.getNextWarning();

			if (next != null)
				current = next;
			else
				break; // we reach the last warning from old head.
		}

		// A null or empty list returns chain unchanged.
		if (infoList != null) {
			for (int i = 0; i < infoList.size(); i++) {
				ErrorInfo info = infoList.get(i);
				SQLWarning element = new SQLWarning(info.getMessage(), info.getSqlState(), info.getCode(), info.getCause());

				// With no existing chain, the first new warning becomes the head that is returned.
				if (current != null)
					current.setNextWarning(element);
				else
					chain = element;

				current = element;
			}
		}

		return chain;
	}

	// Parses the URL with the configured JDBC URL pattern, lower-cased.
	public static String buildJdbcUrl(String url) throws SQLException {
		// The pattern, default or configured, is lower-cased before the URL is parsed against it.
		String jdbcUrlTemplate = StringUtils.parseUrl(url,
				ApiOperationRegistry.providerOptions.getOption(ConnectionProperty2.JdbcDbUrlPattern, "${Server}:${Port}/${Database}")
						.toLowerCase());
		return jdbcUrlTemplate;
	}

	private static SQLException mapServerError(HttpException cause, ErrorBuilder err) {
		MappedError mapped = ErrorFactory2.mapError(err, cause);

		// Null tells toSqlException to try the next error of the same HttpException.
		if (mapped == null) {
			return null;
		}

		switch (mapped.kind) {
		// Kinds 2 and 7 give the same type, as do kinds 9 and 10. Unlisted kinds map to nothing.
		case 1:
			return new SQLClientInfoException(mapped.message, mapped.sqlState, mapped.vendorCode, new HashMap(),
					cause);

		case 2:
		case 7:
			return new SQLNonTransientException(mapped.message, mapped.sqlState, mapped.vendorCode, cause);

		case 8:
			return new SQLDataException(mapped.message, mapped.sqlState, mapped.vendorCode, cause);

		case 9:
		case 10:
			return new SQLException(mapped.message, mapped.sqlState, mapped.vendorCode, cause);

		default:
			return null;
		}
	}

	/**
	 * Convert an exception into a SQLException.
	 * 
	 * @param ex
	 *            the exception
	 * @return a new SQLException object that includes the specified exception
	 *         as its cause.
	 */
	public static SQLException toSqlException(Exception ex) {
		if (ex == null)
			return null;

		int vendorCode = 0;
		Throwable t = ex;
		SQLException result = null;
		HttpException cause = null;
		SQLException suber = null;

		// Walks the whole cause chain. A deeper HttpException or ODataException overwrites the
		// vendor code, and cause keeps the last HttpException seen.
		do {
			// take the first exception in the chain that is an sql exception
			// or an HttpException of which we are interested.
			if (t instanceof HttpException) {
				cause = (HttpException) t;
				vendorCode = ((HttpException) t).getCode();

				// The first error of the exception that maps to a SQLException wins and ends the
				// walk.
				for (ErrorBuilder err : cause.getErrors()) {
					result = mapServerError((HttpException) t, err);

					if (result != null)
						break;
				}

				if (result != null)
					break;

			} else if (t instanceof SqlErrorWrapper) {
				// A wrapped SQLException is used as is, and the walk stops.
				result = ((SqlErrorWrapper) t).getSqlException();
				break;
			} else if (t instanceof ODataException) {
				try {
					String code = ((ODataException) t).getErrorCode();
					// A code that parses to nothing gives 0.
					vendorCode = StringUtils.parseInt(code, 0);
				} catch (RuntimeException e) {
					// the vendor code is left unchanged
				}
			}

			t = t.getCause();
		} while (t != null);

		// if result is null, we don't know what kind of exception caused it.
		// Just create something.
		if (result == null) {
			String message;

			// For a SQLException its message is kept, and its next exception is carried over to
			// the new one.
			if (ex instanceof SQLException) {
				SQLException sqlEx = (SQLException) ex;

				message = sqlEx.getMessage();

				if (sqlEx.getNextException() != null)
					suber = sqlEx.getNextException();
			} else {
				message = ex.toString();
			}

			// Fallback uses SQLState HY000 with the vendor code gathered above. It is created
			// without a cause, so initCause can set one.
			result = createSqlExceptionWithCode(message, vendorCode);
			result.initCause(ex);
		}

		// The mapper runs only if an HttpException was seen and no next exception was carried
		// over. A plain HttpException is wrapped first.
		if (errorMapper != null && cause != null && suber == null)
			suber = errorMapper.create(cause instanceof HttpErrorException ? (HttpErrorException) cause
					: new HttpErrorException(cause.getError(), cause));

		if (suber != null)
			result.setNextException(suber);

		return result;
	}

	/**
	 * Create a new SQL exception with the specified message.
	 * 
	 * @param message
	 *            the message
	 * @return a new SQLException object.
	 */
	public static SQLException createSqlException(String message) {
		return createSqlExceptionWithCode(message, 0);
	}

	/**
	 * Same as createSqlException.
	 */
	public static SQLException create(String message) {
		return createSqlException(message);
	}

	/**
	 * Create the exception for an operation the driver does not support.
	 */
	public static SQLException unsupported(String message) {
		// SQLState 0A000 is the standard class for an unsupported feature.
		return new SQLFeatureNotSupportedException(message, "0A000");
	}

	/**
	 * Create a new SQL exception with the specified message and vendor code.
	 * 
	 * @param message
	 *            the message
	 * @param vendorCode
	 *            the vendor code
	 * @return a new SQLException object.
	 */
	public static SQLException createSqlExceptionWithCode(String message, int vendorCode) {
		return new SQLException(message, "HY000", vendorCode);
	}

	/**
	 * Unwraps a proxy and returns the real implementation.
	 */
	public static <T> T unwrapProxy(Object proxy) {
		if (proxy == null) {
			return null;
		}

		if (proxy instanceof ProxyWrapper) {
			// The cast is unchecked, so a wrong T fails only where the caller uses the result.
			return (T) ((ProxyWrapper) proxy).getImpl();
		} else {
			return (T) proxy; // is a regular class or an invalid proxy
		}
	}

	/**
	 * This function is used for unwrap and isWrapperFor.
	 * We will check both proxy wrapper and the object itself
	 */
	public static boolean isInstanceOrProxy(Object proxyWrapperOrRealObj, Class<?> delegateClass) {
		if (proxyWrapperOrRealObj == null) {
			return false;
		}
		// The object itself is checked first, so a wrapper that implements delegateClass counts.
		if (delegateClass.isInstance(proxyWrapperOrRealObj)) {
			return true;
		}
		if (!(proxyWrapperOrRealObj instanceof ProxyWrapper)) {
			return false;
		} else {
			return ((ProxyWrapper) proxyWrapperOrRealObj).isProxyFor(delegateClass);
		}
	}

}
