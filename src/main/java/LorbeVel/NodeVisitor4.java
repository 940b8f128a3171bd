package LorbeVel;

/**
 * Receives document content as separate callbacks for values, names, pairs, binary data and
 * positions. onEnd carries no data.
 */
public interface NodeVisitor4 extends DataSink2 {

	void onValue(int sampleIndex, String value);

	void onNamedValue(String name, int sampleIndex, String value);

	void onAttribute(int sampleIndex, String value);

	void onComment(int sampleIndex, String value);

	void onEnd();

	void onPair(int sampleIndex, String name, String value);

	void onBinary(int sampleIndex, String name, int cin, byte[] value, boolean validOnly, boolean signature);

	void onRange(String value, int start, int end);

	void onName(String name, int sampleIndex);

	public void onPosition(int line, int column, int offset, int length);

	public void onNamedBinary(int sampleIndex, String name, int cin, byte[] value, boolean validOnly, boolean signature);
}
