package LorbeVel;

/**
 * A source of views defined outside the data source (a views file, a callback object).
 */
interface ViewProvider {

	/** Whether the source is configured, so that its views are offered. */
	boolean isEnabled();
}
