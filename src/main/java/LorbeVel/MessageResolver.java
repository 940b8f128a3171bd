package LorbeVel;

import java.util.Hashtable;

public class MessageResolver implements StringTransformer {

	// Global instance.
	public static MessageResolver INSTANCE = new MessageResolver();

	/**
	 * Each instance has its own table, which starts empty; nothing shown adds entries.
	 */
	private Hashtable<String, String> mappings = new Hashtable<String, String> ();

	protected MessageResolver() {
	}

	/**
	 * Resolve a name of the given type via the mapping table.
	 * @param type Type of the name to substitute.
	 * @param name Default name.
	 * @return Name to substitute for the default string.
	 */
	@Override
	public String transform(String type, String name) {

		String mapped;
		String transformed = name;

		// Only names of the NAME type are mapped; all other types return the input unchanged.
		if (type.equals(TransformTypes.NAME)) {
			mapped = mappings.get(name);
			// A missing or empty mapping leaves the default name in place.
			if (!StringUtils.isEmpty(mapped))
				transformed = mapped;
		}

		return transformed;

	}

	public static HttpErrorException createError(Exception ex, ErrorCode errorCode, int flags, String message)
	{
		// When a message is given, the exception description is appended after a space; otherwise
		// the description alone is used.
		ErrorBuilder errorBuilder = new ErrorBuilder(errorCode, flags, buildMessage(ex, message));
		// A ConnectorException is kept as the cause rather than wrapped as a plain exception.
		return ex instanceof ConnectorException ?
				ExceptionWrapper.wrapCause(ex, errorBuilder) : ExceptionWrapper.wrap(ex, errorBuilder);
	}
	private static String buildMessage(Exception ex, String message)
	{
		return StringUtils.isEmpty(message) ? StringUtils.describe(ex) : message + " " + StringUtils.describe(ex);
	}

}
