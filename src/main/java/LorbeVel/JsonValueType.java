package LorbeVel;

/**
 * The kinds of a JSON value as JsonBuilder writes them: RAW is JSON text (an object or array) written as it is.
 */
final class JsonValueType {
	static final int RAW = 0;
	static final int STRING = 2;
	static final int NUMBER = 3;
	static final int BOOLEAN = 4;
	static final int NULL = 5;

	private JsonValueType() {
	}
}
