package LorbeVel;

public class QueryStatementHandler extends OutputHandler {

	public RsbXmlBase writer;

	public QueryStatementHandler(){}

	public QueryStatementHandler(ConfigSession session) throws ConnectorException {
		super(session);
	}

	@Override
	public void openSource(ConfigSession session) throws ConnectorException {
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
		// Values that are not CommandListener2 are ignored.
		if (cmd != null && cmd instanceof CommandListener2) {
			writer.setCallback((CommandListener2) cmd);
		}
	}

	@Override
	public void writeString(String text) {
		writer.setMarkupType(text);
	}

	@Override
	public void start() throws ConnectorException {
		if (repeatElementPaths.size() == 1) {
			writer.appendPath(elementNames, repeatElementPaths.get(0), true);
		} else {
			writer.appendPaths(elementNames, repeatElementPaths, true);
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
	public void finish() throws ConnectorException {
		// Reads writer before the null check below, so a handler that was never opened fails here.
		depth = writer.getRowCount();
		if (writer != null) {
			writer.finishParse();
		}
	}

}
