package LorbeVel;

/**
 * Estimates a connection's round-trip time from its samples.
 */
interface RttEstimator {
	/** The last round-trip time measured, in milliseconds. */
	int getLastRtt();
}
