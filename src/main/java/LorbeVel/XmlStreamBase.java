package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Streams an XML document into rows (the XmlStream reader): each element at one of the row paths
 * (setPaths / setRepeatElements) starts a row; the text of the leaf elements inside it, and with
 * pushAttributes the attributes of its elements ("path@name"), are its columns. With no row path
 * the elements below the document element are the rows. A column is named by the element map for its path, else by its path below the row
 * element (steps joined by the path delimiter, the first dropPrefixCount steps left out; with
 * qualifyColumns "all" by its whole path). A column met again in one row gets its values joined by
 * the value delimiter, or kept as a list in the PathEscaper.startMode collection mode. An
 * element-map path outside the rows is a value of the whole document that every later row carries.
 * Elements at
 * an aggregate path (the value map) give their content as XML. Finished rows are handed out by
 * flushPending: to the listener, else saved on the session; indexed rows (rowBuilder.setIndexed)
 * are given as a key map and a value vector (Parameters.setMap/setVector).
 *
 * Subclasses see the parser events through beginElement/endElement (the path, element name, text
 * and attributes are kept in the protected fields) and may build the rows themselves: with
 * rowBuilder.setBuffered(true) the stream adds no values of its own. Parser events cannot throw,
 * so the first failure is kept in pendingError and reported by finish (or the next input).
 */
public class XmlStreamBase implements ContentWriter {

	/** The attributes of the element that is starting. */
	protected static final class ElementAttributes {
		private final ArrayList<String> names = new ArrayList<String>();
		private final ArrayList<String> values = new ArrayList<String>();

		public int getLength() {
			return names.size();
		}

		public String getName(int index) {
			return names.get(index);
		}

		public String getValue(int index) {
			return values.get(index);
		}

		void clear() {
			names.clear();
			values.clear();
		}

		void add(String name, String value) {
			names.add(name);
			values.add(value);
		}
	}

	/**
	 * Builds the rows: a row is started at a path, gets values by path (named as described above),
	 * and is handed out by flushPending once ended. Rows may nest: a row started inside another
	 * starts with the values of the outer one, and an outer row whose inner rows were handed out is
	 * not handed out again.
	 */
	protected final class RowBuilder {
		private final ArrayList<String> rowPaths = new ArrayList<String>();
		private String rowPath = null;
		private boolean buffered = false;
		private boolean indexed = false;
		private final ArrayList<OpenRow> open = new ArrayList<OpenRow>();
		private final ArrayList<OpenRow> finished = new ArrayList<OpenRow>();
		/** Values added while no row is open: they go to the next row started. */
		private final OpenRow early = new OpenRow(null);
		/** Column names to the paths their values came from. */
		private final Hashtable<String, String> attributes = new Hashtable<String, String>();
		/** Paths to the column names given to them. */
		private final Hashtable<String, String> xpathMap = new Hashtable<String, String>();
		private final Vector<String> columnNames = new Vector<String>();
		private int rowCount = 0;

		/**
		 * Whether the rows are built by the owner (from its own cache) rather than by the stream;
		 * such rows are handed out indexed.
		 */
		public void setBuffered(boolean buffered) {
			this.buffered = buffered;
			this.indexed = buffered;
		}

		/** Whether rows are handed out indexed: a key map (column name to index) and a value vector. */
		public void setIndexed(boolean indexed) {
			this.indexed = indexed;
		}

		public boolean isBuffered() {
			return buffered;
		}

		public boolean hasRowPath() {
			return rowPath != null;
		}

		/** The row path in effect: the one the last row element matched, else the first one set. */
		public String getRowPath() {
			return rowPath;
		}

		/** Column names to the paths their values came from. */
		public Hashtable<String, String> getAttributes() {
			return attributes;
		}

		/** The names of the columns met so far, in the order they were first met. */
		public Vector<String> getAttributeNames() {
			return columnNames;
		}

		/** The number of rows handed out. */
		public int getRowCount() {
			return rowCount;
		}

		void setRowPaths(ArrayList<String> paths) {
			rowPaths.clear();
			rowPath = null;
			for (String p : paths) {
				String n = normalizePath(p, true);
				rowPaths.add(n);
				if (rowPath == null)
					rowPath = n;
			}
		}

		/** Whether path is one of the row paths (a "*" step matches any one step); the match becomes the row path. */
		boolean matchRowPath(String path) {
			for (String r : rowPaths) {
				if (PathTracker.pathEquals(path, r) || (r.indexOf('*') >= 0 && PathTracker.pathMatches(path, r, false))) {
					rowPath = path;
					return true;
				}
			}
			return false;
		}

		/** Takes path as the row path when no row path is set (auto detection). */
		void detectRowPath(String path) {
			rowPaths.add(path);
			rowPath = path;
		}

		public void startRow(String path) {
			OpenRow row = new OpenRow(path);
			if (!open.isEmpty()) {
				OpenRow outer = open.get(open.size() - 1);
				row.names.addAll(outer.names);
				row.values.addAll(outer.values);
			}
			for (int i = 0; i < early.names.size(); i++) {
				int index = row.names.indexOf(early.names.get(i));
				if (index < 0) {
					row.names.add(early.names.get(i));
					row.values.add(early.values.get(i));
				} else {
					row.values.set(index, early.values.get(i));
				}
			}
			early.names.clear();
			early.values.clear();
			open.add(row);
		}

		public void endRow() {
			if (open.isEmpty())
				return;
			OpenRow row = open.remove(open.size() - 1);
			if (row.hasChildRows || row.names.isEmpty())
				return;
			if (!open.isEmpty())
				open.get(open.size() - 1).hasChildRows = true;
			finished.add(row);
		}

		/** Whether the current row holds a value. */
		public boolean hasValues() {
			return !open.isEmpty() && !open.get(open.size() - 1).names.isEmpty();
		}

		public void addValue(String path, String value) throws ODataException {
			addNamedValue(path, columnName(path), value);
		}

		/** A value whose path is the row element itself is named by its element name (typeName). */
		public void addTypedValue(String path, String typeName, String value) throws ODataException {
			String name = columnName(path);
			addNamedValue(path, name.length() == 0 ? typeName : name, value);
		}

		/** A value under its column name with the prefix in front. */
		public void addPrefixedValue(String path, String prefix, String value) throws ODataException {
			addNamedValue(path, (prefix == null ? "" : prefix) + columnName(path), value);
		}

		@SuppressWarnings("unchecked")
		public void addNamedValue(String path, String name, String value) throws ODataException {
			OpenRow row = open.isEmpty() ? early : open.get(open.size() - 1);
			attributes.put(name, path);
			xpathMap.put(path, name);
			if (!columnNames.contains(name))
				columnNames.add(name);
			int index = row.names.indexOf(name);
			if (index < 0) {
				row.names.add(name);
				row.values.add(value);
				return;
			}
			Object old = row.values.get(index);
			if (collectionMode == PathEscaper.startMode) {
				Vector<String> list = old instanceof Vector ? new Vector<String>((Vector<String>) old) : new Vector<String>();
				if (!(old instanceof Vector))
					list.add((String) old);
				list.add(value);
				row.values.set(index, list);
			} else if (old == null || value == null) {
				row.values.set(index, old == null ? value : old);
			} else {
				row.values.set(index, old + valueDelimiter + value);
			}
		}

		/**
		 * The column name of a path: the element map's name, else the path below the element of the
		 * open row (or, with none open, the row path).
		 */
		String columnName(String path) {
			Object mapped = elementMap.get(path);
			if (mapped != null)
				return String.valueOf(mapped);
			String base = open.isEmpty() || open.get(open.size() - 1).path == null ? rowPath : open.get(open.size() - 1).path;
			String rel;
			if ("all".equalsIgnoreCase(qualifyColumns) || base == null || !path.startsWith(base) || base.equals("/"))
				rel = path;
			else
				rel = path.substring(base.length());
			while (rel.startsWith("/"))
				rel = rel.substring(1);
			if (rel.length() == 0)
				return "";
			String[] steps = rel.split("/");
			StringBuilder sb = new StringBuilder();
			for (int i = Math.min(dropPrefixCount, Math.max(steps.length - 1, 0)); i < steps.length; i++) {
				if (sb.length() > 0)
					sb.append(pathDelimiter);
				sb.append(steps[i]);
			}
			return sb.toString();
		}

		/** Hands out the finished rows: to the listener, else saved on the session. */
		void emit() throws ConnectorException {
			while (!finished.isEmpty() && !stopped) {
				OpenRow row = finished.remove(0);
				if (flattenRowLimit > 0 && rowCount >= flattenRowLimit) {
					stopped = !readThrough;
					finished.clear();
					return;
				}
				Parameters item = config.getSettings();
				if (indexed) {
					java.util.HashMap<String, Integer> keys = new java.util.HashMap<String, Integer>();
					for (int i = 0; i < row.names.size(); i++)
						keys.put(row.names.get(i), Integer.valueOf(i));
					item.setReadOnly(true);
					item.setVector(new Vector<Object>(row.values));
					item.setMap(keys);
				} else {
					item.remove("*");
					for (int i = 0; i < row.names.size(); i++) {
						Object value = row.values.get(i);
						if (value instanceof Vector)
							item.setValues(row.names.get(i), (Vector) value);
						else
							item.setValue(row.names.get(i), (String) value);
					}
				}
				rowCount++;
				if (listener == null)
					config.save();
				else
					listener.onCommand(config);
			}
		}

		void clear() {
			open.clear();
			finished.clear();
			early.names.clear();
			early.values.clear();
			rowCount = 0;
		}
	}

	private static final class OpenRow {
		final String path;
		final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<Object> values = new ArrayList<Object>();
		boolean hasChildRows = false;

		OpenRow(String path) {
			this.path = path;
		}
	}

	protected final ConfigSession config;
	protected final RowBuilder rowBuilder = new RowBuilder();
	protected ParameterValidator listener = null;
	/** The first failure met in a parser event. */
	protected Exception pendingError = null;
	/** The path of the current element, as "/a/b" (local names). */
	protected StringBuilder currentPath = new StringBuilder();
	/** The local name of the current element. */
	protected String elementName = null;
	/** The local name of the document element. */
	protected String rootElementName = null;
	/** The text of the current element. */
	protected StringBuilder textBuffer = new StringBuilder();
	/** The last text run read; cleared when an element ends. */
	protected String lastText = null;
	/** Whether the stream is inside an element whose text is being read. */
	protected boolean inElement = false;
	/** Whether the current element is marked xsi:nil="true". */
	protected boolean nilElement = false;
	/** Whether element attributes become columns (pushAttributes). */
	protected boolean includeAttributes = false;
	/** Whether the row element is detected (no row path set). */
	protected boolean autoDetectRows = true;
	/** The attributes of the element that is starting. */
	protected ElementAttributes attributes = new ElementAttributes();
	/** The local names of the row elements: a row element is not a value of the row around it. */
	protected ArrayList<String> excludedNames = new ArrayList<String>();
	/** Paths (local names) to column names. */
	protected Hashtable elementMap = new Hashtable();

	private String markupType = null;
	private String acceptContentType = "";
	private boolean readThrough = true;
	private char pathDelimiter = '.';
	private String valueDelimiter = ",";
	private String qualifyColumns = "none";
	private int dropPrefixCount = 0;
	private int flattenRowLimit = 0;
	private boolean getAllRepeatElementTags = false;
	private boolean identifyAggregates = false;
	private int collectionMode = PathEscaper.endMode;
	private boolean pushOuterValueRow = false;
	private boolean selfClosingTagsAsEmpty = false;
	private final Hashtable<String, String> aggregateMap = new Hashtable<String, String>();
	/** The path of the element whose text is the next page's token (setNextPagePath); null for none. */
	private String nextPagePath = null;
	/** The token read at nextPagePath in this document. */
	private String nextPage = null;
	private final Hashtable<String, String> aggregatePaths = new Hashtable<String, String>();

	// per document
	private StreamXmlParser parser = null;
	private boolean stopped = false;
	private boolean finished = false;
	private int rowDepth = -1;
	private final ArrayList<Boolean> hasChildren = new ArrayList<Boolean>();
	private final ColumnStash aggregate = new ColumnStash();
	private String aggregatePath = null;

	public XmlStreamBase(ConfigSession config) throws ODataException {
		if (config == null)
			throw ErrorFactory2.create(new DataSourceException(ErrorCategory.DATA_SOURCE, "The context must be specified for XmlStream to create items."));
		this.config = config;
	}

	// ---- settings ----

	@Override
	public void setListener(ParameterValidator listener) {
		this.listener = listener;
	}

	@Override
	public void setMarkupType(String markupType) {
		this.markupType = markupType;
	}

	@Override
	public void setAcceptContentType(String acceptContentType) {
		this.acceptContentType = acceptContentType == null ? "" : acceptContentType;
	}

	/** Whether the document is read to its end once flattenRowLimit rows are out (the rows after them are dropped). */
	@Override
	public void setReadThrough(boolean readThrough) {
		this.readThrough = readThrough;
	}

	/**
	 * The element at this path ("/ListBucketResult/NextContinuationToken") holds the token of the
	 * next page, which goes to the session's PAGEPROVIDER when the document ends.
	 */
	public void setNextPagePath(String nextPagePath) {
		this.nextPagePath = nextPagePath;
	}

	@Override
	public void setPathDelimiter(char pathDelimiter) {
		this.pathDelimiter = pathDelimiter;
	}

	@Override
	public void setValueDelimiter(String valueDelimiter) {
		this.valueDelimiter = valueDelimiter;
	}

	@Override
	public void setPushAttributes(boolean pushAttributes) {
		this.includeAttributes = pushAttributes;
	}

	@Override
	public void setQualifyColumns(String qualifyColumns) {
		this.qualifyColumns = qualifyColumns;
	}

	@Override
	public void setDropPrefixCount(int dropPrefixCount) {
		this.dropPrefixCount = dropPrefixCount;
	}

	@Override
	public void setFlattenRowLimit(int flattenRowLimit) {
		this.flattenRowLimit = flattenRowLimit;
	}

	@Override
	public void setGetAllRepeatElementTags(boolean getAllRepeatElementTags) {
		this.getAllRepeatElementTags = getAllRepeatElementTags;
	}

	@Override
	public void setIdentifyAggregates(boolean identifyAggregates) {
		this.identifyAggregates = identifyAggregates;
	}

	@Override
	public void setCollectionMode(int collectionMode) {
		this.collectionMode = collectionMode;
	}

	/** With no row found in the document, one row of the element-map values outside rows is handed out. */
	@Override
	public void setPushOuterValueRow(boolean pushOuterValueRow) {
		this.pushOuterValueRow = pushOuterValueRow;
	}

	@Override
	public void setSelfClosingTagsAsEmpty(boolean selfClosingTagsAsEmpty) {
		this.selfClosingTagsAsEmpty = selfClosingTagsAsEmpty;
	}

	@Override
	public void setNameMap(Hashtable nameMap) throws ConnectorException {
		readElementMap(nameMap);
	}

	/** Paths (XPath) to column names. */
	public void readElementMap(Hashtable map) throws ODataException {
		elementMap = normalizeKeys(map);
	}

	@Override
	public void setValueMap(Hashtable valueMap) throws ConnectorException {
		aggregateMap.clear();
		aggregateMap.putAll(normalizeKeys(valueMap));
	}

	@Override
	public void setRepeatElements(ArrayList<String> repeatElements) throws ConnectorException {
		setPaths(repeatElements);
	}

	/** The row paths; with none the row element is detected. */
	public void setPaths(ArrayList<String> paths) throws ODataException {
		rowBuilder.setRowPaths(paths);
		autoDetectRows = paths.isEmpty();
		excludedNames.clear();
		for (String p : paths) {
			String n = normalizePath(p, true);
			excludedNames.add(n.substring(n.lastIndexOf('/') + 1));
		}
	}

	@Override
	public Hashtable getColumnPaths() {
		return rowBuilder.getAttributes();
	}

	@Override
	public Hashtable getAggregatePaths() {
		return aggregatePaths;
	}

	@Override
	public Hashtable getXPathMap() {
		return rowBuilder.xpathMap;
	}

	/** Column names to the paths their values came from. */
	public Hashtable<String, String> getAttributeMap() throws ODataException {
		return rowBuilder.getAttributes();
	}

	/** The paths whose elements were given as one value (their text); none in this stream. */
	public Hashtable<String, String> getCollapsedPaths() throws ODataException {
		return new Hashtable<String, String>();
	}

	/** The element paths to the paths they were found under; none in this stream. */
	public Hashtable<String, String> getPathAliases() throws ODataException {
		return new Hashtable<String, String>();
	}

	/**
	 * For example "ns:a\b/" becomes "/a/b" with local names; "" and "/" are the document. The
	 * prefixes stay when localNames is false.
	 */
	public String normalizePath(String value, boolean localNames) {
		if (value == null)
			return "/";
		StringBuilder sb = new StringBuilder();
		for (String step : StringUtils.replace(value.trim(), "\\", "/").split("/")) {
			if (step.length() == 0)
				continue;
			int colon = step.indexOf(':');
			sb.append('/').append(localNames && colon >= 0 ? step.substring(colon + 1) : step);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	// ---- input ----

	@Override
	public void writeText(String text) throws ODataException {
		reportError();
		checkMarkup();
		try {
			parser().input(text);
		} catch (Exception e) {
			throw parseError(e);
		}
		reportError();
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws Exception {
		reportError();
		checkMarkup();
		try {
			parser().inputChars(cbuf, off, len);
		} catch (Exception e) {
			throw parseError(e);
		}
	}

	/** The end of the data ends the document. */
	@Override
	public void flush() throws Exception {
		complete();
	}

	@Override
	public void complete() throws ODataException {
		finish();
	}

	/** Ends the document: the last rows are handed out and a failure met on the way is reported. */
	public void finish() throws ODataException {
		if (finished)
			return;
		finished = true;
		if (pendingError == null) {
			try {
				if (!rowBuilder.isBuffered()) {
					while (rowBuilder.open.size() > 0)
						rowBuilder.endRow();
				}
				flushPending();
				if (rowBuilder.getRowCount() == 0 && pushOuterValueRow && !rowBuilder.isBuffered() && outerValues.size() > 0) {
					rowBuilder.startRow("/");
					for (String path : outerValues.keySet())
						rowBuilder.addNamedValue(path, String.valueOf(elementMap.get(path)), outerValues.get(path));
					rowBuilder.addNamedValue("/@isoutervalue", "@isoutervalue", "true");
					rowBuilder.endRow();
					rowBuilder.emit();
				}
				if (nextPage != null)
					((PageProvider) config.getObject("PAGEPROVIDER")).setNextPage(nextPage);
				onEndDocument();
			} catch (Exception e) {
				pendingError = e;
			}
		}
		parser = null;
		reportError();
	}

	/** Forgets the document read, so the next one starts afresh; the settings stay. */
	@Override
	public void reset() throws ConnectorException {
		parser = null;
		pendingError = null;
		stopped = false;
		finished = false;
		rowDepth = -1;
		currentPath.setLength(0);
		textBuffer.setLength(0);
		elementName = null;
		rootElementName = null;
		lastText = null;
		inElement = false;
		hasChildren.clear();
		aggregate.clear();
		aggregatePath = null;
		outerValues.clear();
		rowBuilder.clear();
		nextPage = null;
	}

	// ---- events (subclasses add to them) ----

	private final Hashtable<String, String> outerValues = new Hashtable<String, String>();

	/**
	 * An element starts: its local name is added to currentPath; a row starts at a row path, and
	 * an element at an aggregate path starts collecting its content as XML.
	 */
	public void beginElement(String uri, String localName, String name, boolean isEmpty) {
		if (pendingError != null || stopped)
			return;
		try {
			String local = localName.indexOf(':') >= 0 ? localName.substring(localName.indexOf(':') + 1) : localName;
			if (!hasChildren.isEmpty())
				hasChildren.set(hasChildren.size() - 1, Boolean.TRUE);
			hasChildren.add(Boolean.FALSE);
			currentPath.append('/').append(local);
			elementName = local;
			if (rootElementName == null)
				rootElementName = local;
			textBuffer.setLength(0);
			inElement = true;
			nilElement = false;
			for (int i = 0; i < attributes.getLength(); i++) {
				String attr = attributes.getName(i);
				if ((attr.equals("xsi:nil") || attr.endsWith(":nil")) && "true".equals(attributes.getValue(i)))
					nilElement = true;
			}
			if (aggregatePath != null) {
				aggregate.pushElement(name);
				for (int i = 0; i < attributes.getLength(); i++)
					aggregate.addAttribute(attributes.getName(i), attributes.getValue(i));
				return;
			}
			String p = currentPath.toString();
			int depth = hasChildren.size();
			if (autoDetectRows && !rowBuilder.hasRowPath() && depth == 2) {
				// With no row path, the elements below the document element are the rows.
				rowBuilder.detectRowPath(p);
			}
			if (rowBuilder.isBuffered())
				return;
			boolean rowElement = autoDetectRows ? depth == 2 : rowBuilder.matchRowPath(p);
			if (rowElement && (rowDepth < 0 || getAllRepeatElementTags)) {
				rowBuilder.startRow(p);
				rowDepth = depth;
				// Element-map values read outside the rows are values of the whole document:
				// every row carries them.
				for (String outerPath : outerValues.keySet())
					rowBuilder.addNamedValue(outerPath, String.valueOf(elementMap.get(outerPath)), outerValues.get(outerPath));
			}
			if (aggregateMap.containsKey(p) && rowDepth >= 0 && depth > rowDepth) {
				aggregatePath = p;
				aggregate.setPath(p);
				aggregate.pushElement(name);
				for (int i = 0; i < attributes.getLength(); i++)
					aggregate.addAttribute(attributes.getName(i), attributes.getValue(i));
				return;
			}
			for (int i = 0; i < attributes.getLength(); i++) {
				String attr = attributes.getName(i);
				String attrLocal = attr.indexOf(':') >= 0 ? attr.substring(attr.indexOf(':') + 1) : attr;
				String attrPath = p + "@" + attrLocal;
				if (rowDepth >= 0 && (includeAttributes || elementMap.containsKey(attrPath)))
					rowBuilder.addValue(attrPath, attributes.getValue(i));
				else if (rowDepth < 0 && elementMap.containsKey(attrPath))
					outerValues.put(attrPath, attributes.getValue(i));
			}
		} catch (Exception e) {
			pendingError = e;
		}
	}

	/** An element ends: its value is added to the row, a row ends at its row element, and currentPath loses the element. */
	public void endElement(String uri, String localName, String name, boolean isEmpty) {
		if (pendingError != null || stopped)
			return;
		try {
			String p = currentPath.toString();
			int depth = hasChildren.size();
			boolean leaf = hasChildren.isEmpty() || !hasChildren.get(hasChildren.size() - 1);
			if (nextPagePath != null && nextPagePath.equals(p) && textBuffer.length() > 0)
				nextPage = textBuffer.toString();
			if (aggregatePath != null) {
				aggregate.setText(textBuffer.toString());
				aggregate.finishElement();
				if (aggregate.isComplete()) {
					String column = aggregateMap.get(aggregatePath);
					aggregatePaths.put(aggregatePath, column);
					rowBuilder.addNamedValue(aggregatePath, column, aggregate.getValue());
					aggregate.clear();
					aggregatePath = null;
				}
			} else if (!rowBuilder.isBuffered()) {
				String value = textBuffer.length() > 0 ? textBuffer.toString() : (isEmpty && !selfClosingTagsAsEmpty) || nilElement ? null : "";
				if (rowDepth >= 0 && leaf && depth > rowDepth) {
					rowBuilder.addValue(p, value);
				} else if (rowDepth < 0 && elementMap.containsKey(p)) {
					outerValues.put(p, value == null ? "" : value);
				} else if (identifyAggregates && rowDepth >= 0 && !leaf && depth > rowDepth) {
					aggregatePaths.put(p, rowBuilder.columnName(p));
				}
				if (rowDepth >= 0 && depth == rowDepth) {
					rowBuilder.endRow();
					rowDepth = rowBuilder.open.isEmpty() ? -1 : pathDepth(rowBuilder.open.get(rowBuilder.open.size() - 1).path);
				}
			}
			int slash = currentPath.lastIndexOf("/");
			currentPath.setLength(Math.max(slash, 0));
			if (!hasChildren.isEmpty())
				hasChildren.remove(hasChildren.size() - 1);
			slash = currentPath.lastIndexOf("/");
			elementName = slash >= 0 ? currentPath.substring(slash + 1) : null;
			textBuffer.setLength(0);
			lastText = null;
			inElement = false;
			flushPending();
		} catch (Exception e) {
			pendingError = e;
		}
	}

	/** A text run of the current element. */
	protected void onText(String text) throws ODataException {
	}

	/** A comment of the document (name holds its text). */
	protected void onComment(String uri, String localName, String name, boolean isEmpty) throws ODataException {
	}

	/** The document has ended and its rows are out. */
	protected void onEndDocument() throws ODataException {
	}

	/** Hands out the finished rows. */
	protected void flushPending() throws ODataException {
		try {
			rowBuilder.emit();
		} catch (ODataException e) {
			throw e;
		} catch (ConnectorException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	// ---- parsing ----

	private StreamXmlParser parser() {
		if (parser == null) {
			finished = false;
			parser = new StreamXmlParser(new XmlParserListener() {
				public void onStartDocument() {
				}
				public void onStartElement(String namespace, String localName, String qName, boolean empty) {
					attributes.clear();
					for (int i = 0; i < parser.getAttributeCount(); i++)
						attributes.add(parser.getAttributeName(i), parser.getAttributeValue(i));
					beginElement(namespace, localName, qName, empty);
				}
				public void onEndElement(String namespace, String localName, String qName, boolean empty) {
					endElement(namespace, localName, qName, empty);
				}
				public void onCharacters(String value) {
					if (pendingError != null || stopped)
						return;
					textBuffer.append(value);
					lastText = value;
					try {
						onText(value);
					} catch (Exception e) {
						pendingError = e;
					}
				}
				public void onProcessingInstruction(String value) {
				}
				public void onEvalEntity(String name, String value) {
					onCharacters(value);
				}
				public void onError(int code, String description) {
				}
				public void onDeclaration(String name, String[] values) {
				}
				public void onComment(String value) {
					try {
						XmlStreamBase.this.onComment("", "", value, false);
					} catch (Exception e) {
						pendingError = e;
					}
				}
				public void onStartPrefixMapping(String prefix, String uri) {
				}
				public void onEndPrefixMapping(String prefix) {
				}
				public void onIgnorableWhitespace(String value) {
				}
				public void onMeta(String value) {
				}
			});
			parser.setValidate(false);
			parser.config("CacheContent=False");
			parser.config("DisableEvalEntityEvent=True");
		}
		return parser;
	}

	private void checkMarkup() throws ODataException {
		if (markupType == null)
			return;
		String type = markupType.toLowerCase();
		boolean accepted = type.contains("xml");
		for (String t : acceptContentType.split(","))
			if (t.trim().length() > 0 && type.contains(t.trim().toLowerCase()))
				accepted = true;
		if (!accepted)
			throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid XML markup. Expected xml, but instead found [{0}].", markupType);
	}

	private ODataException parseError(Exception e) {
		if (StringUtils.getMessage(e).contains("Invalid XML"))
			return ErrorFactory.create(ErrorCategory.DATA_SOURCE, 327685, "{0} Expected xml, but could not parse the response.", StringUtils.getMessage(e));
		return e instanceof ODataException ? (ODataException) e : ExceptionWrapper.wrap(e);
	}

	/** Reports (and clears) the failure a parser event stored. */
	private void reportError() throws ODataException {
		Exception e = pendingError;
		if (e == null)
			return;
		pendingError = null;
		throw e instanceof ODataException ? (ODataException) e : ExceptionWrapper.wrap(e);
	}

	private static int pathDepth(String path) {
		int n = 0;
		for (int i = 0; i < path.length(); i++)
			if (path.charAt(i) == '/')
				n++;
		return n;
	}

	private Hashtable normalizeKeys(Hashtable map) {
		Hashtable copy = new Hashtable();
		if (map != null)
			for (Object key : map.keySet())
				copy.put(normalizePath(String.valueOf(key), true), map.get(key));
		return copy;
	}
}
