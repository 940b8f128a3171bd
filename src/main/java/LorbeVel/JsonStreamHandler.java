package LorbeVel;

/**
 * The JSON_STREAM output: the response is read by a JsonStreamReader, a record for each value at
 * a repeat element path (the whole document when none is given), to the listener given with
 * writeValue, else saved on the session, as named values. Element names map paths to column names.
 */
public class JsonStreamHandler extends OutputHandler {

	public JsonStreamReader writer;

	public JsonStreamHandler() {
	}

	public JsonStreamHandler(ConfigSession config) throws ODataException {
		super(config);
	}

	@Override
	public void writeString(String markup) {
		writer.setMarkup(markup);
	}

	/** The reader of the response; subclasses give their own kind. */
	protected JsonStreamReader createWriter(ConfigSession config) throws ODataException {
		return new JsonStreamReader(config);
	}

	/** Whether records are given indexed (a key map and a value vector) rather than as named values. */
	protected boolean isIndexed() {
		return false;
	}

	@Override
	public void openSource(ConfigSession config) throws ODataException {
		writer = createWriter(config);
		writer.setIndexedOutput(isIndexed());
		loadOptions(config);
	}

	@Override
	public void writeValue(Object value) {
		if (value instanceof ParameterValidator)
			writer.setListener((ParameterValidator) value);
	}

	@Override
	public void start() throws ODataException {
		repeatElementPaths.addAll(subRepeatElements);
		if (elementNames.size() > 0)
			writer.setPathValues(elementNames);
		writer.initPaths(repeatElementPaths);
	}

	@Override
	public void writeChars(char[] ch, int offset, int length) throws Exception {
		writer.parseChars(ch, offset, length);
	}

	@Override
	public void finish() throws ODataException {
		if (writer != null)
			writer.finishParse();
	}
}
