package LorbeVel;

/**
 * A connection that drops clients which stay idle longer than a keep-alive interval.
 */
interface KeepAliveSink {
	void setKeepAliveInterval(long seconds);
}
