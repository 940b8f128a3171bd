package LorbeVel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class JsonStreamRow extends JsonPathHelper
		implements CharSink, OutputSink {

	private String columnNameAttr = DEFAULT_COLUMN_NAME;
	private String namePrefix = null;
	private HandlerStack structureStack = new HandlerStack();
	private TextEscaper escaper = new TextEscaper();
	private String pendingName = null;

	public JsonStreamRow(ConfigSession context) throws ODataException {
		if (context == null) {
			throw ErrorFactory2.wrap(new DataSourceException(
					ErrorCategory.DATA_SOURCE,
					"The context must be specified for JsonStreamRow to create items."
					));
		}

		this.context = context;
		int itemHashingAlgorithm = StringUtils.parseIntOrDefault(
				context.getProperty("XPathHashingAlgorithm"), 2);

		// The hashing algorithm comes from the "XPathHashingAlgorithm" property, with 2 passed as
		// the default.
		hashStack = new TextBuffer(itemHashingAlgorithm, 1);

		pathBuilder = new PathBuilder(hashStack);
		pathText = pathBuilder.getBuffer();
	}

	/**
	 * Initializes the parser for SAX-based events. This should be called before
	 * parseChars.
	 *
	 * @throws ODataException 
	 */
	public void initParser() throws ODataException {

		// Create and configure the JSON parser.
		jsonParser = new JsonReaderWrapper(this);
		jsonParser.setStrict(false);
		jsonParser.getStringProperty("CacheContent=False");
		jsonParser.getStringProperty("TrackNameStackIndexes=True");
		jsonParser.getStringProperty("FireEndElementBeforeStackUpdate=True");
		jsonParser.getStringProperty("Charset=" + encoding);
		jsonParser.getStringProperty("InputFormat=" + inputFormat);

		// A repeating column path or a preset list of column names is required; with only the
		// repeat path, the column name path defaults to it.
		if (StringUtils.isEmpty(columnRepeatPath)) {
			if (columnNames.size() == 0) {
				throw ErrorFactory2.wrap(new DataSourceException(
						ErrorCategory.DATA_SOURCE,
						"Either a ColumnRepeatElement or the Column Name Vector must be specified."
						));
			}
		} else if (StringUtils.isEmpty(columnPath)) {
			columnPath = columnRepeatPath;
		}

		if (StringUtils.isEmpty(rowPath)) {
			// Without a row path, only the "/json" element is treated as a row.
			rowPath = "/json";
		}

		pathStack.clear();
		valueStack.clear();

		// Preset column names put the reader in index mode from the start, so rows are flushed as
		// soon as they complete.
		if (columnNames.size() > 0) {
			useColumnIndex = true;
		}

		jsonParser.getStringProperty("FireEventsOnBrackets=True");
		hasColumnMap = columnMap != null && columnMap.size() > 0;

		// Mark if the rowPath path is the same as the repeating column path.
		// If they are the same, the delimiter path is our row node.
		rowPathIsRepeat = rowPath.equals(columnRepeatPath);
	}

	public void parseJson(final String json) throws ODataException {
		// An error stored by an event handler stops input here, before any more text reaches the
		// parser.
		throwIfError();
		validateMarkup();

		jsonParser.setRoot(json);

		// we are done
		try {
			jsonParser.finish();

		}
		catch (Exception ex) {
			// Parser failures whose message contains "Invalid JSON" become data source error
			// 327685 carrying that message; any other exception is wrapped as is.
			if (StringUtils.messageOf(ex).contains("Invalid JSON")) {
				throw ErrorFactory.createError(ErrorCategory.DATA_SOURCE,
						327685,
						"{0} Expected json, but could not parse the response.",
						StringUtils.messageOf(ex)
						);
			} else {
				throw ErrorFactory2.wrap(ex);
			}
		}
	}

	/**
	 * Provide the ability to perform incremental parsing by calling this
	 * repeatedly.
	 *
	 * @param content The characters to parse.
	 */
	public void parseChars(final char[] content, final int offset,
			final int length) throws ODataException {

		// Same checks as parseJson, but per chunk, so a handler error aborts the next chunk.
		throwIfError();
		validateMarkup();

		try {
			jsonParser.appendChars(content, offset, length);

		}
		catch (Exception ex) {
			if (StringUtils.messageOf(ex).contains("Invalid JSON")) {
				throw ErrorFactory.createError(ErrorCategory.DATA_SOURCE,
						327685,
						"{0} Expected json, but could not parse the response.",
						StringUtils.messageOf(ex)
						);
			} else {
				throw ErrorFactory2.wrap(ex);
			}
		}
	}

	public void endDocument() throws ODataException {
		// Queued values are dropped before any stored handler error is raised.
		valueStack.clear();
		throwIfError();
	}

	/**
	 * Sets the listener for handling the event when an element is considered to
	 * be a row element.
	 */
	public void setRowHandler(final SessionListener2 rowHandler) {
		this.rowHandler = rowHandler;
	}

	public void setColumnRepeatPath(final String path) {
		columnRepeatPath = normalizePath(path, ignoreCase);
	}

	public void setColumnPath(final String path) {
		columnPath = normalizePath(path, ignoreCase);
	}

	public void setNameMap(final Hashtable map) throws ODataException {
		nameMap = map;
		hasNameMap = nameMap != null && nameMap.size() > 0;
	}

	public void setRowPath(final String path) {
		rowPath = normalizePath(path, ignoreCase);

		// A wildcard at position 0 is not treated as a row index. Otherwise the full path becomes
		// the nested path and the row path is cut to end just after the last wildcard.
		if (rowPath.indexOf(WILDCARD) > 0) {
			setNestedPath(rowPath);
			rowPath = rowPath.substring(0, rowPath.lastIndexOf(WILDCARD)
					+ 1);

			hasRowPathIndex = true;

		} else {
			hasRowPathIndex = false;
		}
	}

	public void setNestedPath(final String path) {
		nestedPath = normalizePath(path, ignoreCase);
	}

	public void setColumnMap(final Hashtable map) throws ODataException {
		columnMap = copyHashtable(map, strictMode, ignoreCase);
		hasColumnMap = map != null && map.size() > 0;
	}

	/**
	 * Adds a string value to the path value stack.
	 */
	public void addStringValue(final String value) {
		valueStack.push(value);
	}

	/**
	 * Adds an int value to the path value stack.
	 */
	public void addIntValue(final int value) {
		valueStack.addInt(value);
	}

	/**
	 * Adds a number value to the path value stack.
	 */
	public void addNumberValue(final int value) {
		valueStack.addNumber(value);
	}

	public void setArrayFlag(final boolean arrayFlag) {
		structureStack.setArray(arrayFlag);
	}

	public void setObjectFlag(final boolean objectFlag) {
		structureStack.setObject(objectFlag);
	}

	/**
	 * The character handler for the event stream. Keeps the current value
	 * until the end delimiter is processed.
	 */
	@Override
	public void onCharacters(final String value) {
		// The parsing has been stopped.
		if (error != null) {
			return;
		}

		try {
			// Parser value types 5 and 2 are handled specially: type 5 always clears the value,
			// and type 2 text is escaped as a quoted string.
			if (jsonParser.getCurrentType() == 5) {
				currentValue = null;
			}
			else if (jsonParser.getCurrentType() == 2) {
				currentValue = escaper.escapeQuoted(value, true);
			}
			else {
				currentValue = value;
			}

			// Remember the name for the structure being collected.
			if (!structureStack.isActive()) {
				pendingName = value;
			}

			// Mark the value as non-array.
			inArray = false;

		}
		catch (Exception ex) {
			error = ex;
		}
	}

	/**
	 * The start element handler for the event stream. Creates an element and
	 * adds it to the current set of columns (if the current path matches the
	 * column identifier).
	 */
	@Override
	public void onStartElement(final String s) {
		// The parsing has been stopped.
		if (error != null) {
			return;
		}

		// Braces and brackets never extend the path; only names are appended to pathBuilder.
		inArray = false;

		try {

			inObject = false;
			inArrayValue = false;

			if (s.equals("{")) {
				inObject = true;

			} else if (s.equals("[")) {
				inArrayValue = true;

			} else {
				pathBuilder.append(s);
			}

			if (inObject || inArrayValue) {
				// Opening a structure first flushes what the previous one left queued: column
				// values when no column path is active, otherwise completed rows.
				if (!pathStack.hasEntries() && !useColumnIndex) {
					// No active column paths. Flush any pending column values
					// and columns for the row.
					flushPending();

				} else if (!valueStack.hasEntries()) {
					// No active row items. Flush the pending rows.
					flushRowValues();
				}

				// See if the column path is being started.
				String startPath = pathBuilder.toString();

				if (!useColumnIndex && PathBuilder.samePath(columnRepeatPath,
						startPath)) {
					// Just add it to the stack to collect column values.
					pathStack.add(startPath);

				} else {
					if (hasRowPathIndex) {
						// Map a nested path to the row path.
						startPath = resolveNestedPath(startPath);
					}

					// See if the row path is being started.
					if (PathBuilder.samePath(rowPath, startPath)) {

						valueStack.add(startPath);

						// Row depth is the parser depth less one, and one less again for an
						// object, since "{" itself adds a level.
						depth = jsonParser.getDepth() - 1;
						if (inObject) {
							depth--;
						}

						if (structureStack.isActive()
								&& isDoubleArrayOpen(jsonParser,
								jsonParser.getDepth() - 1)) {
							structureStack.pushRow(startPath);
							// columnIndex rests at -1 between rows, so this first increment makes
							// it 0.
							columnIndex++; // start at 0

						}

						if (!useColumnIndex) {
							columnMode = MODE_MAP;
						}
					}
				}

				if (inArrayValue) {
					inArray = true;
				}

				if (!structureStack.isActive()) {
					if (inArrayValue) {
						structureStack.openArray(valueOrEmpty(jsonParser,
								jsonParser.getDepth() - 2, null));

					} else if (inObject) {
						structureStack.openObject(valueOrEmpty(jsonParser,
								jsonParser.getDepth() - 2, null));
					}
				}
			}

			// Set the default value to null for this element.
			currentValue = null;

		}
		catch (Exception ex) {
			error = ex;
		}
	}

	/**
	 * The end element handler for the event stream. Populates a value object
	 * from the column object (if the current path matches the column
	 * identifier). The value object is then added to the set of column values.
	 */
	@Override
	public void onEndElement(final String s) {
		// The parsing has been stopped.
		if (error != null) {
			return;
		}

		// Depth of the delimiter being closed; 0 is the document itself.
		boolean processedEnd = false;

		// Depth of the delimiter being closed.
		int type = jsonParser.getDepth() - 1;

		try {

			if (!structureStack.isActive()) {
				if (s.equals("]")) {
					structureStack.closeArray();

					if (structureStack.isComplete()) {
						// Immediately add the column so we can continue.
						addPathValue(structureStack.getPath(),
								structureStack.getValue());
						structureStack.reset();
						// The finally block still clears pendingName on this early return.
						return;
					}

				} else if (!s.equals("}")) {
					// Add the name to the incomplete structure unless the
					// value has already been processed.
					if ((StringUtils.isEmpty(s)
							|| (jsonParser.getCurrentType() != 0
							&& jsonParser.getCurrentType() != 1))
							&& !structureStack.isComplete()) {
						structureStack.pushEntry(s, pendingName);
					}

				} else {
					// "}"
					structureStack.closeObject();
					// Process any complete trees.
					if (structureStack.isComplete()) {
						// Immediately add the column so we can continue.
						addPathValue(structureStack.getPath(),
								structureStack.getValue());
						structureStack.reset();
						return;
					}
				}
			}

		}
		catch (Exception ex) {
			error = ex;

		} finally {
			pendingName = null;
		}

		// See if this end element is being processed.
		String endPath = pathBuilder.toString();

		// Only name ends below the top level reach this branch; an empty name marks the end of a
		// value.
		if (!s.equals("}") && !s.equals("]")
				// The top level represents the document itself.
				&& type != 0) {

			if (StringUtils.isEmpty(s)) {
				// We have processed at least the delimiter.
				processedEnd = true;

				if (pathStack.hasEntries() && PathBuilder.samePath(endPath,
						pathStack.top())) {

					try {
						pathStack.remove();

						flushPending();

						// Re-adding the same path after the flush starts the next column set at
						// the same level.
						pathStack.add(endPath);

					}
					catch (Exception ex) {
						error = ex;
					}

				} else if (valueStack.hasEntries()) {
					if (structureStack.isActive() || structureStack.isComplete()) {
						columnIndex++;
					}
				}

			} else if (valueStack.hasEntries()
					&& !StringUtils.isEmpty(nestedPath)) {

				if (hasRowPathIndex
						&& StringUtils.startsWithPath(nestedPath, endPath,
						true)) {
					columnIndex++;

				} else if (!PathBuilder.samePath(nestedPath, endPath)) {
					// A name outside the nested path is popped and its value is not recorded.
					pathBuilder.remove();
					return;

				} else {
					// We have a new column set for this row.
					columnIndex++;
				}

			}

			// The column repeat determines how the rows of data will be transformed
			// into columns. When explicitly set, this is used to determine when to
			// switch into column mode.
			if (!useColumnIndex && !processedEnd
					&& PathBuilder.samePath(endPath, columnRepeatPath)) {

				if (pathStack.hasEntries() || columnNames.size() > 0) {
					// Immediately switch from array mode to column mode.
					useColumnIndex = true;

				} else {
					// Move the column repeat path up one level.
					columnRepeatPath = columnRepeatPath.substring(0,
							columnRepeatPath.lastIndexOf('/'));
					pathStack.add(columnRepeatPath);
				}
			}

			// Value types 0 and 1 pop the path without recording a value.
			if (!processedEnd
					&& (jsonParser.getCurrentType() == 1
					|| jsonParser.getCurrentType() == 0)) {
				pathBuilder.remove();
				return;
			}

			try {
				// Add columns or the values to the row, if any pending
				// paths are valid (from the current path).
				if (matchesCurrentPath() && !structureStack.isActive()) {
					structureStack.reset();
				}

			}
			catch (Exception ex) {
				error = ex;
			}

			// Clear any pending value as it has been processed.
			currentValue = null;

			// See if we can remove the path from the array stack.
			if (!processedEnd || !jsonParser.readString(type).equals("[")) {
				pathBuilder.remove();
			}
			return;
		}

		try {
			// We have processed an end element on an object.
			if (pathStack.hasEntries() && PathBuilder.samePath(endPath,
					pathStack.top())) {
				pathStack.remove();

				if (inArray && !pathStack.hasEntries()
						&& pathStack.hasPending() && !isArrayOpen(jsonParser, type)) {
					// We exited out of the pending column.
					useColumnIndex = true;

					// Remove the last name.
					pathStack.takeName();
				}

				flushPending();

				if (rowPathIsRepeat) {
					if (isDoubleArrayOpen(jsonParser, type)) {
						pathStack.add(endPath);

					} else {
						useColumnIndex = true;
					}
				}

			} else if (valueStack.hasEntries()
					&& ((hasRowPathIndex && StringUtils.startsWithPath(
					valueStack.top(), endPath + "/" + WILDCARD, true))
					|| PathBuilder.samePath(valueStack.top(), endPath))) {
				if (!StringUtils.isEmpty(nestedPath) && s.equals("}")) {
					// While fewer columns than the count read at the row depth have been seen, one
					// more column is added with a null value.
					if (columnIndex < jsonParser.readInt(depth)) {
						columnIndex++;
						addPathValue(nestedPath, null);
					}

				} else {
					// Clear any mapped values.
					valueStack.remove();
					// Reset the column index (the number of columns processed).
					columnIndex = -1;

					// Remove the last name, if any.
					if (inArray && !valueStack.hasEntries()
							&& valueStack.hasPending() && !isArrayOpen(jsonParser, type)) {
						valueStack.takeName();
					}
				}

			} else if (pathStack.hasPending()) {
				// Save the pending item.
				flushPending();
			}

			inArray = false;

			// At the document end all queued rows are saved and the root path is popped.
			if (type == 0) {
				// The document has ended; save the pending rows.
				flushRowValues();

				pathBuilder.remove();
			}

		}
		catch (Exception ex) {
			error = ex;
		}
	}

	@Override
	public void onError(final int code, final String description) {
	}

	@Override
	public void onComment(final String text) {
	}

	@Override
	public void onIgnorableWhitespace(final String text) {
	}

	@Override
	public void onStartDocument() {
	}

	@Override
	public void onEndDocument() {
	}

	/**
	 * Adds the current value for the current path.
	 */
	protected boolean matchesCurrentPath() throws ODataException {
		return addPathValue(pathBuilder.toString(), currentValue);
	}

	/**
	 * Identifies whether the path value can be processed as a map path, column
	 * entry or index.
	 *
	 * @param path
	 * @param currentValue
	 * @return True if the path value has been handled.
	 */
	protected boolean addPathValue(final String path,
			final String currentValue) throws ODataException {

		// Precedence: column collection first, then an explicit column map, then values of an
		// active row.
		if (pathStack.hasEntries()) {
			if (PathBuilder.samePath(columnPath, path)) {
				// This path identifies the column name attribute.
				String columnName = currentValue;

				// A name map entry replaces the name; only unmapped names get the prefix, e.g.
				// prefix "ns" and value "id" give "ns:id".
				if (hasNameMap && nameMap.containsKey(columnName)) {
					// Map the old element name to the new value.
					columnName = (String) nameMap.get(columnName);

				} else if (!StringUtils.isEmpty(namePrefix)) {
					// Add the prefix to the existing value.
					columnName = namePrefix + ':' + columnName;
				}

				columnNames.add(columnName);

				// Set the column name attribute.
				pathStack.putNamed(path, columnNameAttr, columnName);

			} else {
				// Add the value (node collection).
				pathStack.put(path, currentValue);
			}

			return true;

		} else if (hasColumnMap && columnMap.containsKey(path)) {
			// This is only when a table is being mapped.
			valueStack.putNamed(path, (String) columnMap.get(path),
					currentValue);
			return true;

		} else if (valueStack.hasEntries() && (structureStack.isActive()
				|| structureStack.isComplete())) {

			if (!useColumnIndex) {
				// We derive column names by appending the array index.
				valueStack.put(path + '[' + columnIndex + ']', currentValue);

			} else {
				// We have a column index to verify.
				if (columnIndex < 0 || columnIndex >= columnNames.size()) {
					throw ErrorFactory2.wrap(new DataSourceException(
							ErrorCategory.DATA_SOURCE,
							327685,
							"Invalid column index (" + columnIndex
							+ ") for the identified columns (size = "
							+ columnNames.size() + ").")
							);

				} else if (hasRowPathIndex && !StringUtils.isEmpty(nestedPath)) {
					valueStack.putNamed(nestedPath + '[' + columnIndex + ']',
							columnNames.get(columnIndex), currentValue);

				} else {
					valueStack.putNamed(path + '[' + columnIndex + ']',
							columnNames.get(columnIndex), currentValue);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Saves all queued column paths to the context.
	 */
	protected void flushPending() throws ODataException {

		// Drains every queued column set; with no row handler each one is saved on the context,
		// otherwise onOpen receives it.
		while (pathStack.hasPending()) {
			Parameters dataHash = context.getSettings();
			dataHash.setReadOnly(true);
			// Sets the parent path attribute.
			dataHash.setPath(pathStack.takeName());
			dataHash.setValues(pathStack.getValues());

			if (rowHandler == null) {
				// Save column values.
				context.save();

			} else {
				rowHandler.onOpen(context);
			}
		}
	}

	/**
	 * Saves all queued rows to the context once the columns are known.
	 */
	private void flushRowValues() throws ODataException {

		// Rows stay queued until the columns are known; a later call flushes them all.
		if (!useColumnIndex) {
			// We have not identified all of the columns yet.
			return;
		}

		while (valueStack.hasPending()) {
			Parameters dataHash = context.getSettings();
			dataHash.setReadOnly(true);

			dataHash.setPath(valueStack.takeName());

			if (columnMode == MODE_MAP) {
				HashMap indexMap = new HashMap();

				// Map each column name to its position.
				for (int i = 0; i < columnNames.size(); i++) {
					indexMap.put(columnNames.get(i), i);
				}

				// add additional column values if necessary
				if (hasColumnMap && valueStack.getValues().size()
						> columnNames.size()) {
					Enumeration en = columnMap.keys();

					while (en.hasMoreElements()) {
						String key
								= (String) en.nextElement();
						// column name casing check
						String columnName = strictMode
								? ((String) columnMap.get(key)).toLowerCase()
								: (String) columnMap.get(key);

						if (valueStack.getValues().containsKey(columnName)) {
							// add column values
							indexMap.put(columnName, valueStack.getValues().get(
									columnName));
						}
					}
				}

				dataHash.setMap(indexMap);

				valueStack.setIndexMap(indexMap);

			}

			// Add the hash of the pending items.
			dataHash.setValues(valueStack.getValues());

			if (rowHandler == null) {
				context.save();

			} else {
				rowHandler.onClose(context);
			}
		}
	}

	private String resolveNestedPath(final String startPath)
			throws Exception {
		// Check the cache.
		if (matchCache.containsKey(startPath)) {
			return (String) matchCache.get(startPath);

		} else if (StringUtils.startsWithPath(rowPath, startPath, true)
				&& (!rowPath.endsWith(WILDCARD)
				|| PathBuilder.matchesPath(startPath, rowPath,
				ignoreCase))) {
			// Cache lookup. Save the name.
			matchCache.put(startPath, rowPath);
			return rowPath;
		}

		return "";
	}

	@Override
	public void write(final char[] content, final int offset,
			final int length) throws Exception {
		parseChars(content, offset, length);
	}

	@Override
	public void flush() throws Exception {
		// Flushing the sink ends the document, raising any stored handler error.
		endDocument();
	}

	public static String DEFAULT_COLUMN_NAME = "columnname";

	public static int MODE_NONE = 0;

	public static int MODE_MAP = 1;

	protected Vector<String> columnNames = new Vector<String>();
	protected String columnRepeatPath = null;
	protected String columnPath = null;
	protected String rowPath = null;
	protected String nestedPath = null;
	protected Hashtable columnMap = null;
	protected Hashtable nameMap = null;
	protected int inputFormat = 0;
	protected boolean ignoreCase = false;
	protected PathEscaper pathStack = new PathEscaper();
	protected PathEscaper valueStack = new PathEscaper();
	protected String currentValue = null;
	protected TextBuffer hashStack;
	protected PathBuilder pathBuilder;
	protected StringBuilder pathText;
	protected boolean hasColumnMap = false;

	protected boolean hasNameMap = false;
	private boolean rowPathIsRepeat = false;
	private int columnMode = MODE_NONE;

	protected boolean useColumnIndex = false;
	protected int columnIndex = -1;
	int depth = 0;

	boolean hasRowPathIndex = false;
	protected Hashtable matchCache = new Hashtable();
	protected boolean inArray = false;

	protected ConfigSession context;
	protected JsonReaderWrapper jsonParser;
	protected SessionListener2 rowHandler;
	protected boolean inObject = false;
	protected boolean inArrayValue = false;

}
