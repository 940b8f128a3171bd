package LorbeVel;

import java.util.ArrayList;

/**
 * The CSV output: the response is read as CSV text (fields split by the delimiter, "," unless
 * given; a field in double quotes may hold delimiters, line breaks and doubled quotes). The first
 * record names the columns; each later record is a row, given to the listener set with writeValue,
 * else saved on the session.
 */
public class CsvHandler extends OutputHandler {

	private final char delimiter;
	private ParameterValidator listener = null;
	private ArrayList<String> columns = null;
	private final ArrayList<String> record = new ArrayList<String>();
	private final StringBuilder field = new StringBuilder();
	private boolean quoted = false;
	private boolean quotePending = false;
	private boolean fieldStarted = false;
	private boolean lastWasCr = false;

	public CsvHandler(ConfigSession config, String delimiter) throws ODataException {
		super(config, false);
		this.delimiter = StringUtils.isNullOrEmpty(delimiter) ? ',' : delimiter.charAt(0);
		start();
	}

	@Override
	public void writeString(String markupType) {
	}

	@Override
	public void openSource(ConfigSession config) throws ODataException {
	}

	@Override
	public void writeValue(Object value) {
		if (value instanceof ParameterValidator)
			listener = (ParameterValidator) value;
	}

	@Override
	public void start() throws ODataException {
		columns = null;
		record.clear();
		field.setLength(0);
		quoted = false;
		quotePending = false;
		fieldStarted = false;
		lastWasCr = false;
	}

	@Override
	public void writeChars(char[] ch, int offset, int length) throws Exception {
		for (int i = offset; i < offset + length; i++) {
			char c = ch[i];
			boolean afterCr = lastWasCr;
			lastWasCr = false;
			if (quoted) {
				if (quotePending) {
					quotePending = false;
					if (c == '"') {
						field.append('"');
						continue;
					}
					quoted = false;
				} else if (c == '"') {
					quotePending = true;
					continue;
				} else {
					field.append(c);
					continue;
				}
			}
			if (c == '"' && !fieldStarted) {
				quoted = true;
				fieldStarted = true;
			} else if (c == delimiter) {
				endField();
			} else if (c == '\r') {
				endRecord();
				lastWasCr = true;
			} else if (c == '\n') {
				if (!afterCr)
					endRecord();
			} else {
				field.append(c);
				fieldStarted = true;
			}
		}
	}

	@Override
	public void finish() throws ODataException {
		if (quoted && !quotePending)
			throw ErrorFactory2.create(new DataSourceException(ErrorCategory.DATA_SOURCE, "Invalid CSV: a quoted field is not closed."));
		quoted = false;
		quotePending = false;
		try {
			endRecord();
		} catch (ODataException e) {
			throw e;
		} catch (ConnectorException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	private void endField() {
		record.add(field.toString());
		field.setLength(0);
		fieldStarted = false;
	}

	private void endRecord() throws ConnectorException {
		if (record.isEmpty() && !fieldStarted && field.length() == 0)
			return;
		endField();
		if (columns == null) {
			columns = new ArrayList<String>(record);
		} else {
			Parameters row = source.getSettings();
			row.remove("*");
			for (int i = 0; i < columns.size(); i++)
				row.setValue(columns.get(i), i < record.size() ? record.get(i) : null);
			depth++;
			if (listener == null)
				source.save();
			else
				listener.onCommand(source);
		}
		record.clear();
	}
}
