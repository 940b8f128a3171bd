package LorbeVel;

/**
 * Told by a streaming JSON reader (JsonStreamReader.setCallback) when an element starts and ends,
 * with the reader's live path buffer and, at the end, the element's scalar value (null for a
 * container).
 */
interface BuilderCallback {

	void startElement(StringBuilder path);

	void endElement(StringBuilder path, String value);
}
