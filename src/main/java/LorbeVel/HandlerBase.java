package LorbeVel;

/**
 * The XML_STREAM output: the response is read by an XmlStreamBase, whose rows (one for each
 * element at a repeat element path) go to the listener given with writeValue, else are saved on
 * the session. Element names map paths to column names, aggregate names give elements as XML.
 */
public class HandlerBase extends OutputHandler {

	public XmlStreamBase writer;

	public HandlerBase() {
	}

	public HandlerBase(ConfigSession config) throws ODataException {
		super(config);
	}

	/** The reader of the response; subclasses give their own kind. */
	protected XmlStreamBase createWriter(ConfigSession config) throws ODataException {
		return new XmlStreamBase(config);
	}

	@Override
	public void writeString(String markupType) {
		writer.setMarkupType(markupType);
	}

	@Override
	public void openSource(ConfigSession config) throws ODataException {
		writer = createWriter(config);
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
		try {
			writer.setRepeatElements(repeatElementPaths);
			if (elementNames.size() > 0)
				writer.setNameMap(elementNames);
			writer.setValueMap(aggregateNames);
		} catch (ODataException e) {
			throw e;
		} catch (ConnectorException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	@Override
	public void writeChars(char[] ch, int offset, int length) throws Exception {
		writer.write(ch, offset, length);
	}

	@Override
	public void finish() throws ODataException {
		if (writer != null) {
			writer.complete();
			depth = writer.rowBuilder.getRowCount();
		}
	}
}
