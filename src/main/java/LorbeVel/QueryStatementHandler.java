package LorbeVel;

public class QueryStatementHandler extends OutputHandler {

	public RsbXmlBase writer;

	public QueryStatementHandler(){}

	public QueryStatementHandler(ConfigSession session) throws ODataException {
		super(session);
	}

	@Override
	public void openSource(ConfigSession session) throws ODataException {
		writer = new RsbXmlBase(session);
		writer.setTrimText(true);
		writer.setRepeatElementOrder(false);
		loadOptions(session);
		// A single path uses the single-path call; any other count, including none, goes to the
		// list form.
		if (subRepeatElements.size() == 1) {
			writer.addExcludePath(subRepeatElements.get(0));
		} else {
			writer.addExcludePaths(subRepeatElements);
		}
		writer.setValueMap(aggregateNames);
		writer.setTransformMap(delimitedNames);
	}


	@Override
	public void writeValue(Object cmd) {
		// Values that are not CommandListener are ignored.
		if (cmd != null && cmd instanceof CommandListener) {
			writer.setCallback((CommandListener) cmd);
		}
	}

	@Override
	public void writeString(String text) {
		writer.setMarkupType(text);
	}

	@Override
	public void start() throws ODataException {
		if (repeatElementPaths.size() == 1) {
			writer.addPathMap(elementNames, repeatElementPaths.get(0), true);
		} else {
			writer.initParse(elementNames, repeatElementPaths, true);
		}
	}

	@Override
	public void writeChars(char[] ch, int start, int length)
			throws Exception {
		String text = null;
		text = new String(ch, start, length);
		writer.appendText(text);
	}

	@Override
	public void finish() throws ODataException {
		// Reads writer before the null check below, so a handler that was never opened fails here.
		depth = writer.getRowCount();
		if (writer != null) {
			try {
				writer.finishParse();
			} catch (ODataException e) {
				throw e;
			} catch (ConnectorException e) {
				throw ExceptionWrapper.wrap(e);
			}
		}
	}

}
