package LorbeVel;

/**
 * Listener for connection events that also takes leveled log lines.
 */
interface ConnectionEventListener extends OperatingMode {
	/**
	 * A log line is passed on as a message from its id.
	 */
	default void onLog(int level, String id, String message) {
		onMessage(id, message);
	}
}
