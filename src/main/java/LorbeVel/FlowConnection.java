package LorbeVel;

/**
 * The connection a flow control window belongs to: its round-trip estimate and its debug log.
 */
interface FlowConnection {
	RttEstimator getRttEstimator();

	boolean isDebugEnabled();

	void debug(String message);
}
