package LorbeVel;

/**
 * Callback interface for decoded protocol events; each method receives one kind of event with its
 * code and payload.
 */
public abstract interface ProtocolListener {
	public abstract void handleCode(int code);

	public abstract void handleCodeMessage(int code, String message);

	public abstract void handleRange(int start, int end, boolean[] flags);

	public abstract void handlePair(String name, String value);

	public abstract void handleTriple(int code, String first, String second);

	public abstract void handleTimed(int code, long start, long end, int count);

	public abstract void handleBlob(byte[] data, String first, String second, String third,
			boolean[] flags);

	public abstract void handleText(String text);

	public abstract void handleEnd(int code);

	public abstract void handleBinary(int code, long offset, int length, byte[] data);
}
