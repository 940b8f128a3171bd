package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns an XML document into rows: each element at one of the repeat element paths (the document
 * element when none is set) is a row, and the text of the elements inside it (and, with
 * pushAttributes, their attributes) are its columns. A column is named by the name map for its
 * path, else by its path below the row element (steps joined by the path delimiter, the first
 * dropPrefixCount steps left out; qualifyColumns "all" names it by its whole path). A column met
 * again in one row gets its values joined by the value delimiter, or kept as a list in the
 * PathEscaper.startMode collection mode. Elements at an aggregate path (the value map) give their
 * content as XML; with identifyAggregates the paths of elements with child elements are reported
 * as aggregate paths too. A name-map path outside every row (a result code, an error message) is a
 * document value: every row carries it, and it stays readable on the last row (node). A row is handed out when the next one starts or the document ends: to the listener, else
 * saved on the session. Parser events cannot throw, so the first failure is kept in error and
 * reported by complete (or the next writeText).
 */
public class XmlWriterBase implements ContentWriter {

	/** The row being built: its element path, column names (to their index) and values. */
	protected static final class OpenRow {
		private String name = null;
		private boolean open = false;
		private final Hashtable<String, Integer> attributes = new Hashtable<String, Integer>();
		private final Vector<Object> values = new Vector<Object>();
		private final ArrayList<String> order = new ArrayList<String>();

		boolean isOpen() {
			return open;
		}

		/** The path of the row element. */
		String getName() {
			return name;
		}

		Hashtable<String, Integer> getAttributes() {
			return attributes;
		}

		Vector<Object> getValues() {
			return values;
		}

		/** Sets column name (found at path key) to value, replacing an earlier value. */
		void setAttribute(String key, String name, String value) {
			Integer index = attributes.get(name);
			if (index == null) {
				attributes.put(name, values.size());
				order.add(name);
				values.add(value);
			} else {
				values.set(index, value);
			}
		}

		private void start(String rowPath) {
			attributes.clear();
			values.clear();
			order.clear();
			name = rowPath;
			open = true;
		}
	}

	protected final ConfigSession context;
	protected Exception error = null;
	protected OpenRow node = new OpenRow();
	/** Paths to column names (the name map). */
	protected Hashtable overrides = new Hashtable();
	/** The path of the current element (after an element ends, until the next event). */
	protected StringBuilder path = new StringBuilder();
	/** The path of the element that just ended. */
	protected StringBuilder content = new StringBuilder();
	/** Whether the row element is the document element. */
	protected boolean atRoot = false;

	private ParameterValidator listener = null;
	private StreamXmlParser parser = null;
	private String markupType = null;
	private String acceptContentType = "";
	private boolean readThrough = true;
	private char pathDelimiter = '.';
	private String valueDelimiter = ",";
	private boolean pushAttributes = false;
	private String qualifyColumns = "none";
	private int dropPrefixCount = 0;
	private int flattenRowLimit = 0;
	private boolean getAllRepeatElementTags = false;
	private boolean identifyAggregates = false;
	private int collectionMode = PathEscaper.endMode;
	private boolean pushOuterValueRow = false;
	private boolean selfClosingTagsAsEmpty = false;
	private boolean rowScan = false;
	private final ArrayList<String> repeatElements = new ArrayList<String>();
	private final Hashtable<String, String> capturePaths = new Hashtable<String, String>();
	private final Hashtable<String, String> aggregatePaths = new Hashtable<String, String>();
	private final Hashtable<String, String> columnPaths = new Hashtable<String, String>();
	private final Hashtable<String, String> xpathMap = new Hashtable<String, String>();
	private final ArrayList<String> headers = new ArrayList<String>();

	// per document
	private boolean pendingPop = false;
	private int depth = 0;
	private int rowDepth = -1;
	private boolean rowEnded = false;
	private int rowCount = 0;
	private boolean stopped = false;
	private boolean completed = false;
	private boolean endedEmpty = false;
	private final StringBuilder text = new StringBuilder();
	private final ArrayList<Boolean> hasChildren = new ArrayList<Boolean>();
	private final Hashtable<String, String> documentValues = new Hashtable<String, String>();
	private final ColumnStash aggregate = new ColumnStash();
	private String aggregatePath = null;

	public XmlWriterBase(ConfigSession context) throws ODataException {
		if (context == null)
			throw ErrorFactory2.create(new DataSourceException(ErrorCategory.DATA_SOURCE, "The context must be specified for XmlWriterBase to create items."));
		this.context = context;
	}

	// ---- settings ----

	@Override
	public void setListener(ParameterValidator listener) {
		this.listener = listener;
	}

	public void addValidator(ParameterValidator listener) {
		setListener(listener);
	}

	public void writeNode(ParameterValidator listener) {
		setListener(listener);
	}

	@Override
	public void setMarkupType(String markupType) {
		this.markupType = markupType;
	}

	public void writeRaw(String markupType) {
		setMarkupType(markupType);
	}

	@Override
	public void setAcceptContentType(String acceptContentType) {
		this.acceptContentType = acceptContentType == null ? "" : acceptContentType;
	}

	@Override
	public void setReadThrough(boolean readThrough) {
		this.readThrough = readThrough;
	}

	@Override
	public void setPathDelimiter(char pathDelimiter) {
		this.pathDelimiter = pathDelimiter;
	}

	@Override
	public void setValueDelimiter(String valueDelimiter) {
		this.valueDelimiter = valueDelimiter == null ? "" : valueDelimiter;
	}

	@Override
	public void setPushAttributes(boolean pushAttributes) {
		this.pushAttributes = pushAttributes;
	}

	@Override
	public void setQualifyColumns(String qualifyColumns) {
		this.qualifyColumns = qualifyColumns == null ? "none" : qualifyColumns;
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

	@Override
	public void setPushOuterValueRow(boolean pushOuterValueRow) {
		this.pushOuterValueRow = pushOuterValueRow;
	}

	@Override
	public void setSelfClosingTagsAsEmpty(boolean selfClosingTagsAsEmpty) {
		this.selfClosingTagsAsEmpty = selfClosingTagsAsEmpty;
	}

	/** With row scanning on, rows are only read for their columns (getColumnPaths...), not handed out. */
	public void setRowScan(boolean rowScan) {
		this.rowScan = rowScan;
	}

	@Override
	public void setNameMap(Hashtable nameMap) {
		overrides = normalizeKeys(nameMap);
	}

	public void setElements(Hashtable nameMap) {
		setNameMap(nameMap);
	}

	public void setElementNames(Hashtable nameMap) {
		setNameMap(nameMap);
	}

	/** The aggregate paths (see setAggregateNames). */
	@Override
	public void setValueMap(Hashtable valueMap) {
		setAggregateNames(valueMap);
	}

	/** Paths (XPath) whose elements are given as XML, to their column names. */
	public void setAggregateNames(Hashtable aggregateNames) {
		capturePaths.clear();
		if (aggregateNames != null)
			for (Object key : aggregateNames.keySet())
				capturePaths.put(normalizePath(String.valueOf(key), true), String.valueOf(aggregateNames.get(key)));
		aggregatePaths.putAll(capturePaths);
	}

	@Override
	public void setRepeatElements(ArrayList<String> repeatElements) {
		this.repeatElements.clear();
		if (repeatElements != null)
			for (Object p : repeatElements)
				this.repeatElements.add(normalizePath(String.valueOf(p), true));
	}

	public void setElements(ArrayList<String> repeatElements) {
		setRepeatElements(repeatElements);
	}

	public void setElements(String repeatElement) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(repeatElement);
		setRepeatElements(list);
	}

	@Override
	public Hashtable getColumnPaths() {
		return columnPaths;
	}

	@Override
	public Hashtable getAggregatePaths() {
		return aggregatePaths;
	}

	@Override
	public Hashtable getXPathMap() {
		return xpathMap;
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
		completed = false;
		checkMarkup();
		try {
			parser().input(text);
		} catch (Exception e) {
			throw parseError(e);
		}
		reportError();
	}

	/** The next piece of the document. */
	public void appendText(String text) throws Exception {
		write(text.toCharArray(), 0, text.length());
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws Exception {
		reportError();
		completed = false;
		checkMarkup();
		try {
			parser().inputChars(cbuf, off, len);
		} catch (Exception e) {
			throw parseError(e);
		}
	}

	public void writeChars(char[] cbuf, int off, int len) throws Exception {
		write(cbuf, off, len);
	}

	/** The end of the data ends the document. */
	@Override
	public void flush() throws Exception {
		complete();
	}

	@Override
	public void complete() throws ODataException {
		if (completed)
			return;
		completed = true;
		if (error == null) {
			try {
				emitRow();
				if (rowCount == 0 && pushOuterValueRow && !documentValues.isEmpty()) {
					node.start("/");
					applyDocumentValues();
					node.setAttribute("/@isoutervalue", "@isoutervalue", "true");
					emitRow();
				}
			} catch (Exception e) {
				error = e;
			}
		}
		parser = null;
		reportError();
	}

	public void close() throws ODataException {
		complete();
	}

	@Override
	public void reset() {
		parser = null;
		error = null;
		node = new OpenRow();
		path.setLength(0);
		content.setLength(0);
		atRoot = false;
		pendingPop = false;
		depth = 0;
		rowDepth = -1;
		rowEnded = false;
		rowCount = 0;
		stopped = false;
		completed = false;
		text.setLength(0);
		hasChildren.clear();
		documentValues.clear();
		aggregate.clear();
		aggregatePath = null;
	}

	// ---- events (subclasses add to them) ----

	/** A document starts: the element path starts at the document again. */
	public void openDocument(String encoding) {
		path.setLength(0);
		pendingPop = false;
		depth = 0;
		hasChildren.clear();
	}

	/** The column names of the row about to be handed out: each keeps the position it first had, in every row. */
	public void writeHeaders(ArrayList<String> columns) throws ODataException {
		for (String c : columns)
			if (!headers.contains(c))
				headers.add(c);
	}

	public void openElement(String prefix, String namespace, String qname, boolean push) {
		if (error != null || stopped)
			return;
		try {
			popEnded();
			String local = qname.indexOf(':') >= 0 ? qname.substring(qname.indexOf(':') + 1) : qname;
			if (!hasChildren.isEmpty())
				hasChildren.set(hasChildren.size() - 1, Boolean.TRUE);
			text.setLength(0);
			if (push) {
				path.append('/').append(local);
				depth++;
				hasChildren.add(Boolean.FALSE);
			}
			String p = path.toString();
			if (aggregatePath != null) {
				aggregate.pushElement(qname);
				addAttributesToAggregate();
				return;
			}
			if (isRepeatElement(p) && (rowDepth < 0 || rowEnded || getAllRepeatElementTags)) {
				emitRow();
				if (stopped)
					return;
				node.start(p);
				rowDepth = depth;
				rowEnded = false;
				atRoot = depth == 1;
				applyDocumentValues();
			}
			if (inRow() && depth > rowDepth && capturePaths.containsKey(p)) {
				startAggregate(p, qname);
				return;
			}
			if (parser != null && (pushAttributes || overrides.size() > 0)) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					String attr = parser.getAttributeName(i);
					String attrLocal = attr.indexOf(':') >= 0 ? attr.substring(attr.indexOf(':') + 1) : attr;
					String attrPath = p + "@" + attrLocal;
					if (inRow() && (pushAttributes || overrides.containsKey(attrPath)))
						addColumn(attrPath, parser.getAttributeValue(i));
					else if (!inRow() && overrides.containsKey(attrPath))
						setDocumentValue(attrPath, parser.getAttributeValue(i));
				}
			}
		} catch (Exception e) {
			error = e;
		}
	}

	public void closeElement(String prefix, String namespace, String localName, boolean popNamespaces) {
		if (error != null || stopped)
			return;
		try {
			popEnded();
			String p = path.toString();
			boolean leaf = hasChildren.isEmpty() || !hasChildren.get(hasChildren.size() - 1);
			if (aggregatePath != null) {
				aggregate.setText(text.toString());
				aggregate.finishElement();
				if (aggregate.isComplete()) {
					addColumn(aggregatePath, aggregate.getValue(), capturePaths.get(aggregatePath));
					aggregate.clear();
					aggregatePath = null;
				}
			} else if (!inRow() && overrides.containsKey(p)) {
				setDocumentValue(p, leafValue());
			} else if (inRow() && leaf && depth > rowDepth) {
				addColumn(p, leafValue());
			} else if (identifyAggregates && inRow() && !leaf && depth > rowDepth) {
				aggregatePaths.put(p, columnName(p));
			}
			if (inRow() && depth == rowDepth)
				rowEnded = true;
			content.setLength(0);
			content.append(p);
			text.setLength(0);
			pendingPop = true;
		} catch (Exception e) {
			error = e;
		}
	}

	// ---- rows ----

	private boolean inRow() {
		return node.isOpen() && rowDepth > 0 && !rowEnded;
	}

	private boolean isRepeatElement(String p) {
		if (repeatElements.isEmpty())
			return depth == 1;
		for (String r : repeatElements) {
			if (r.equals("/") ? depth == 1 : PathTracker.pathEquals(p, r) || r.indexOf('*') >= 0 && PathTracker.pathMatches(p, r, false))
				return true;
		}
		return false;
	}

	/** The text of the element that ended: a self-closing one has none (null) unless selfClosingTagsAsEmpty. */
	private String leafValue() {
		if (text.length() > 0)
			return text.toString();
		return endedEmpty && !selfClosingTagsAsEmpty ? null : "";
	}

	/** The column name of a path inside the row. */
	private String columnName(String p) {
		Object mapped = overrides.get(p);
		if (mapped != null)
			return String.valueOf(mapped);
		String rel;
		if ("all".equalsIgnoreCase(qualifyColumns) || node.getName() == null || !p.startsWith(node.getName()))
			rel = p.startsWith("/") ? p.substring(1) : p;
		else
			rel = p.substring(node.getName().length());
		if (rel.startsWith("/"))
			rel = rel.substring(1);
		String[] steps = rel.split("/");
		StringBuilder sb = new StringBuilder();
		for (int i = Math.min(dropPrefixCount, Math.max(steps.length - 1, 0)); i < steps.length; i++) {
			if (sb.length() > 0)
				sb.append(pathDelimiter);
			sb.append(steps[i]);
		}
		return sb.toString();
	}

	private void addColumn(String p, String value) {
		addColumn(p, value, columnName(p));
	}

	@SuppressWarnings("unchecked")
	private void addColumn(String p, String value, String name) {
		columnPaths.put(name, p);
		xpathMap.put(p, name);
		Integer index = node.getAttributes().get(name);
		if (index == null) {
			node.setAttribute(p, name, value);
			return;
		}
		Object old = node.getValues().get(index);
		if (collectionMode == PathEscaper.startMode) {
			Vector<String> list = old instanceof Vector ? (Vector<String>) old : new Vector<String>();
			if (!(old instanceof Vector))
				list.add((String) old);
			list.add(value);
			node.getValues().set(index, list);
		} else if (old == null || value == null) {
			node.setAttribute(p, name, old == null ? value : (String) old);
		} else {
			node.setAttribute(p, name, old + valueDelimiter + value);
		}
	}

	private void setDocumentValue(String p, String value) {
		String name = String.valueOf(overrides.get(p));
		documentValues.put(name, value == null ? "" : value);
		node.setAttribute(p, name, value);
	}

	private void applyDocumentValues() {
		for (String name : documentValues.keySet())
			node.setAttribute(name, name, documentValues.get(name));
	}

	private void startAggregate(String p, String qname) {
		aggregatePath = p;
		aggregate.setPath(p);
		aggregate.pushElement(qname);
		addAttributesToAggregate();
	}

	private void addAttributesToAggregate() {
		if (parser == null)
			return;
		for (int i = 0; i < parser.getAttributeCount(); i++)
			aggregate.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
	}

	/** Hands out the finished row, if any: to the listener, else saved on the session. */
	private void emitRow() throws Exception {
		if (!node.isOpen())
			return;
		node.open = false;
		rowDepth = -1;
		rowEnded = false;
		if (node.getAttributes().isEmpty())
			return;
		if (flattenRowLimit > 0 && rowCount >= flattenRowLimit) {
			stopped = !readThrough;
			return;
		}
		writeHeaders(node.order);
		if (rowScan) {
			rowCount++;
			return;
		}
		Parameters item = context.getSettings();
		item.remove("*");
		for (String name : headers) {
			Integer index = node.getAttributes().get(name);
			if (index == null)
				continue;
			Object value = node.getValues().get(index);
			if (value instanceof Vector)
				item.setValues(name, (Vector) value);
			else
				item.setValue(name, (String) value);
		}
		rowCount++;
		if (listener == null)
			context.save();
		else
			listener.onCommand(context);
	}

	// ---- parsing ----

	private StreamXmlParser parser() {
		if (parser == null) {
			parser = new StreamXmlParser(new XmlParserListener() {
				public void onStartDocument() {
					openDocument(parser.config("Charset"));
				}
				public void onStartElement(String namespace, String localName, String qName, boolean empty) {
					openElement(qName.indexOf(':') > 0 ? qName.substring(0, qName.indexOf(':')) : "", namespace, qName, true);
				}
				public void onEndElement(String namespace, String localName, String qName, boolean empty) {
					endedEmpty = empty;
					closeElement(qName.indexOf(':') > 0 ? qName.substring(0, qName.indexOf(':')) : "", namespace, localName, true);
				}
				public void onCharacters(String value) {
					if (error == null)
						text.append(value);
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

	/** The element that ended leaves the path at the next event. */
	private void popEnded() {
		if (!pendingPop)
			return;
		pendingPop = false;
		int slash = path.lastIndexOf("/");
		path.setLength(Math.max(slash, 0));
		depth--;
		if (!hasChildren.isEmpty())
			hasChildren.remove(hasChildren.size() - 1);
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
		Exception e = error;
		if (e == null)
			return;
		error = null;
		throw e instanceof ODataException ? (ODataException) e : ExceptionWrapper.wrap(e);
	}

	private Hashtable normalizeKeys(Hashtable map) {
		Hashtable copy = new Hashtable();
		if (map != null)
			for (Object key : map.keySet())
				copy.put(normalizePath(String.valueOf(key), true), map.get(key));
		return copy;
	}
}
