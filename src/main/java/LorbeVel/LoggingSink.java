package LorbeVel;

/**
 * A connection that can pass a message to its clients, one privilege type at a time.
 */
interface LoggingSink {
	/**
	 * @param target the client to send to, or null for all
	 */
	void send(String target, String message, PrivilegeType type) throws Exception;
}
