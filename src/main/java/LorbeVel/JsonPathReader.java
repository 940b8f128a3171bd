package LorbeVel;

/**
 * A JsonReaderWrapper under the names the streaming JSON readers use: setInput/write give the text,
 * parse reads it, and getToken/getIndex/size tell the path of the element being reported.
 */
public class JsonPathReader extends JsonReaderWrapper {
	public JsonPathReader() {
		super();
	}

	/** A reader that reports each element to owner while the document is read. */
	public JsonPathReader(OutputSink owner) {
		super(owner, owner);
	}

	/** Takes a setting given as "Name=Value". */
	public String config(String setting) {
		return getStringProperty(setting);
	}

	public void setInput(String json) {
		setRoot(json);
	}

	/** Adds text to the input. */
	public void write(char[] chars, int offset, int length) {
		appendChars(chars, offset, length);
	}

	public void parse() {
		finish();
	}

	/** Forgets the input and the document read. */
	public void reset() {
		setRoot("");
	}

	/** The number of steps in the path of the current element. */
	public int size() {
		return getDepth();
	}

	/** The position of the path step at depth among its siblings. */
	public int getIndex(int depth) {
		return readInt(depth);
	}

	/** The type of the current element (0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null). */
	public int getState() {
		return getCurrentType();
	}
}
