package LorbeVel;

/**
 * Receives the events of a JSON reader as it goes through a document: the start and end of the
 * document and of each element (object, array or property), text, whitespace, comments and
 * errors.
 */
public interface OutputSink {
	void onStartDocument();

	void onEndDocument();

	void onStartElement(String name);

	void onEndElement(String name);

	void onCharacters(String text);

	void onIgnorableWhitespace(String text);

	void onComment(String text);

	void onError(int code, String description);
}
