package LorbeVel;

import java.io.IOException;

/**
 * Where a ResultSink sends its answers: one client of a protocol session.
 */
interface SinkContext {
	/**
	 * Sends one packet payload; the context numbers and frames it.
	 */
	void send(byte[] payload) throws IOException;
}
