package LorbeVel;

import java.util.UUID;

/**
 * Stores information about a session.
 */
public class SessionToken {

	/**
	 * A {@link String} containing a randomly generated universally unique identifier.
	 */
	public final String uuid;

	/**
	 * The {@link DateTimeValue} passed when the token was created.
	 */
	public final DateTimeValue data;

	/**
	 * A {@link String} storing the label taken from the owning {@link Executor}.
	 */
	public final String label; 
	
	/**
	 * A {@link String} containing the SQL text of the statement the owning {@link Executor} runs.
	 */
	public final String ownerId;
	
	/**
	 * Mutable, unlike the identity fields, so copies may change it independently.
	 */
	public boolean enabled;
	
	/**
	 * A generic {@link Object} associated with this session.
	 */
	private final Object source;

	/**
	 * Millisecond value kept apart from the DateTimeValue in data; new tokens start at 0.
	 */
	public long timestamp;
	
	/**
	 * Constructs a new session token.
	 * @param mgr The {@link Executor} owning this {@link SessionToken}.
	 */
	public SessionToken(Executor mgr, DateTimeValue timestamp) {
		// Each new token gets a random UUID and starts disabled.
		this(mgr, mgr.getConnection().getLabel(), mgr.statement != null ? mgr.statement.getText() : null, generateUuid(), timestamp, false, 0L);
	}

	private SessionToken(Object source, String label, String ownerId, String tok,
			DateTimeValue timestamp, boolean enabled, long millis) {
		this.source = source;
		this.uuid = tok;
		this.data = timestamp; 
		this.enabled = enabled;
		this.timestamp = millis;
		this.label = label; 
		this.ownerId = ownerId;
	}

	/**
	 * Gets the generic {@link Object} associated with this {@link SessionToken}.
	 */
	public Object getSource() {
		return source;
	}

	/**
	 * Returns a copy of this session token.
	 */
	public SessionToken copy() {
		// The copy keeps the same uuid and shares the source and data references.
		return new SessionToken(source, label, ownerId, uuid, data, enabled, timestamp);
	}

	private static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Creates an exact copy of this object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Never throws despite the declaration; it returns copy().
		return copy();
	}
}
