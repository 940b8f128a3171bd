package LorbeVel;

/**
 * The session a link sends over: its name and how much of its outgoing window is left.
 */
interface LinkSession {
	String getName();

	/** The transfers the session may still send before the peer widens its window. */
	long getRemainingOutgoingWindow();
}
