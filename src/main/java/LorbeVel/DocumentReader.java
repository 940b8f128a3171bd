package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Reads and writes JSON documents (and writes simple XML elements).
 * <p>
 * Reading: the text is given with setInput, setRoot or appendChars and read with parse or finish.
 * Nodes are then selected by path: "/json" is the document, "/json/a/b" names members, "[n]" (from
 * 1) is the n-th child of an object or array, and a path without a leading '/' (as "[2]" or
 * "../[3]") is taken from the selected node. Node types are 0 object, 1 array, 2 string, 3 number,
 * 4 boolean and 5 null. When the event sink given to the constructor is an OutputSink it is told of
 * each element while the document is read.
 * <p>
 * Writing: beginObject/endObject, beginArray/endArray, writeName, writeValue, writeProperty and
 * addValue build JSON text (value types as above, 6 for text written as it is), read back with
 * getOutput or toText. beginNode, writeAttribute, writeName, closeStartTag, writeEndTag and endNode
 * write an XML element.
 */
class DocumentReader {
	private static final int OBJECT = 0;
	private static final int ARRAY = 1;
	private static final int STRING = 2;
	private static final int NUMBER = 3;
	private static final int BOOLEAN = 4;
	private static final int NULL = 5;
	private static final int RAW = 6;

	/** A node of the document read. */
	private static final class DNode {
		final DNode parent;
		final String name;
		final int type;
		final String text;
		final List<DNode> children = new ArrayList<>();

		DNode(DNode parent, String name, int type, String text) {
			this.parent = parent;
			this.name = name;
			this.type = type;
			this.text = text;
		}

		int depth() {
			return parent == null ? 1 : parent.depth() + 1;
		}

		int position() {
			return parent == null ? 1 : parent.children.indexOf(this) + 1;
		}
	}

	/** Set while the owner applies its defaults. */
	boolean initializing;

	private final Object sink;
	private final Map<String, String> settings = new HashMap<>();
	private final StringBuilder input = new StringBuilder();
	private boolean active;
	private boolean strict = true;
	private boolean includeNulls = true;
	private int maxDepth;
	private DNode root;
	private DNode current;

	private final StringBuilder output = new StringBuilder();
	private final List<Boolean> firstInLevel = new ArrayList<>();
	private boolean afterName;
	private boolean escapeSlashes;
	private String elementName;
	private final StringBuilder attributes = new StringBuilder();
	private final List<String> openElements = new ArrayList<>();
	private final List<String> tokens = new ArrayList<>();
	private final List<Integer> tokenCounts = new ArrayList<>();

	/** A reader that reports to sink (an OutputSink, or null) on behalf of owner. */
	DocumentReader(Object sink, Object owner) {
		this.sink = sink;
	}

	// ---- settings ----

	void setActive(boolean active) {
		this.active = active;
	}

	void setStrict(boolean strict) {
		this.strict = strict;
	}

	void setLenient(boolean lenient) {
		this.strict = !lenient;
	}

	void setValidate(boolean validate) {
		this.strict = validate;
	}

	void setIncludeNulls(boolean includeNulls) {
		this.includeNulls = includeNulls;
	}

	/** Reads nodes no deeper than depth below the document (0 reads all). */
	void setMaxDepth(int depth) {
		this.maxDepth = depth;
	}

	void setEscapeSlashes(boolean escapeSlashes) {
		this.escapeSlashes = escapeSlashes;
	}

	/** Takes a setting given as "Name=Value" and returns the value it had. */
	String getConfigValue(String setting) {
		if (setting == null) {
			return "";
		}
		int eq = setting.indexOf('=');
		String name = (eq < 0 ? setting : setting.substring(0, eq)).trim().toLowerCase(Locale.ROOT);
		String old = settings.get(name);
		if (eq >= 0) {
			settings.put(name, setting.substring(eq + 1).trim());
		}
		return old == null ? "" : old;
	}

	void setOptions(String setting) {
		getConfigValue(setting);
	}

	/**
	 * Reading options kept with the settings: whether a document tree is built, how it is built and
	 * cached, the input format and mode, and buffering. The whole document is always kept.
	 */
	void setBuildDom(boolean value) {
		settings.put("builddom", Boolean.toString(value));
	}

	void setBuildMode(int value) {
		settings.put("buildmode", Integer.toString(value));
	}

	void setCacheNodes(boolean value) {
		settings.put("cachenodes", Boolean.toString(value));
	}

	void setInputFormat(int value) {
		settings.put("inputformat", Integer.toString(value));
	}

	void setMode(int value) {
		settings.put("mode", Integer.toString(value));
	}

	void setBuffered(boolean value) {
		settings.put("buffered", Boolean.toString(value));
	}

	/** The file the document is read from; an empty name reads from the given text. */
	void setInputFile(String path) {
		settings.put("inputfile", path == null ? "" : path);
	}

	void setOutputFile(String path) {
		settings.put("outputfile", path == null ? "" : path);
	}

	void setOverwrite(boolean overwrite) {
		settings.put("overwrite", Boolean.toString(overwrite));
	}

	// ---- input ----

	/** Sets the JSON text to read and forgets the document read before. */
	void setInput(String text) {
		input.setLength(0);
		if (text != null) {
			input.append(text);
		}
		root = null;
		current = null;
	}

	void setInputText(String text) {
		setInput(text);
	}

	void setRoot(String text) {
		setInput(text);
	}

	/** Adds text to the input. */
	void appendChars(char[] chars, int offset, int len) {
		input.append(chars, offset, len);
	}

	/** Reads the whole stream (UTF-8) as the input and parses it. */
	void load(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			setInput(new String(out.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException ex) {
			throw new SshException(ex, 303, StringUtils.getMessage(ex));
		}
		parse();
	}

	/** Reads the input into the document; the document node is then selected. */
	void parse() {
		String file = settings.get("inputfile");
		if (input.length() == 0 && !StringUtils.isNullOrEmpty(file)) {
			try {
				setInput(StringUtils.readFile(file));
			} catch (ODataException ex) {
				throw new SshException(ex, 303, StringUtils.getMessage(ex));
			}
		}
		Parser p = new Parser(input.toString(), strict);
		try {
			root = p.parseDocument();
		} catch (IllegalArgumentException ex) {
			if (sink instanceof OutputSink) {
				((OutputSink) sink).onError(1, ex.getMessage());
			}
			throw new SshException(1, ex.getMessage());
		}
		current = root;
		if (sink instanceof OutputSink) {
			OutputSink s = (OutputSink) sink;
			s.onStartDocument();
			if ("true".equalsIgnoreCase(settings.get("fireeventsonbrackets"))) {
				fireTokens(s, root, root.name);
			} else {
				fire(s, root);
			}
			s.onEndDocument();
			current = root;
		}
	}

	void finish() {
		parse();
	}

	/** Writes pending output; there is none, output is kept in memory. */
	void flush() {
	}

	/** Forgets the input, the document and the output. */
	void release() {
		setInput(null);
		reset();
	}

	/**
	 * Reports n and its children, an element of an array under the name ""; while an element is
	 * reported it is the selected node.
	 */
	private void fire(OutputSink s, DNode n) {
		String name = n.parent != null && n.parent.type == ARRAY ? "" : n.name;
		current = n;
		s.onStartElement(name);
		if (n.type != OBJECT && n.type != ARRAY) {
			current = n;
			s.onCharacters(n.type == NULL ? "" : n.text);
		}
		for (DNode c : n.children) {
			fire(s, c);
		}
		current = n;
		s.onEndElement(name);
	}

	/**
	 * Reports n as tokens (FireEventsOnBrackets): its name (null for an object or array in an array,
	 * "" for a value in an array), then "{" or "[" around its children. While an event fires, the
	 * token stack gives getDepth, readString (the token) and readInt (for an array the elements begun
	 * so far, so the index from 1 of the current element; 0 for other tokens); end events come
	 * before the token is popped.
	 */
	private void fireTokens(OutputSink s, DNode n, String name) {
		if (name != null) {
			pushToken(s, n, name);
		}
		if (n.type == OBJECT || n.type == ARRAY) {
			pushToken(s, n, n.type == OBJECT ? "{" : "[");
			for (DNode c : n.children) {
				if (n.type == ARRAY)
					tokenCounts.set(tokenCounts.size() - 1, tokenCounts.get(tokenCounts.size() - 1) + 1);
				fireTokens(s, c, n.type == OBJECT ? c.name : c.type == OBJECT || c.type == ARRAY ? null : "");
			}
			popToken(s, n, n.type == OBJECT ? "}" : "]");
		} else {
			current = n;
			s.onCharacters(n.type == NULL ? "" : n.text);
		}
		if (name != null) {
			popToken(s, n, name);
		}
	}

	private void pushToken(OutputSink s, DNode n, String token) {
		tokens.add(token);
		tokenCounts.add(0);
		current = n;
		s.onStartElement(token);
	}

	private void popToken(OutputSink s, DNode n, String token) {
		current = n;
		s.onEndElement(token);
		tokens.remove(tokens.size() - 1);
		tokenCounts.remove(tokenCounts.size() - 1);
	}

	// ---- selecting ----

	private DNode resolve(String path) {
		if (root == null) {
			if (input.length() == 0) {
				return null;
			}
			parse();
		}
		if (path == null) {
			return null;
		}
		String p = path.trim();
		DNode node;
		if (p.startsWith("/")) {
			node = root;
			String[] steps = StringUtils.split(p, true, "/", true);
			int start = steps.length > 0 && steps[0].equals("json") ? 1 : 0;
			return walk(node, steps, start);
		}
		node = current == null ? root : current;
		return walk(node, StringUtils.split(p, true, "/", true), 0);
	}

	private static DNode walk(DNode node, String[] steps, int start) {
		for (int i = start; i < steps.length && node != null; i++) {
			String s = steps[i];
			if (s.equals(".")) {
				continue;
			}
			if (s.equals("..")) {
				node = node.parent;
				continue;
			}
			int idx = -1;
			int open = s.lastIndexOf('[');
			if (open >= 0 && s.endsWith("]")) {
				idx = StringUtils.toInt(s.substring(open + 1, s.length() - 1), -1);
				s = s.substring(0, open);
			}
			if (s.length() > 0) {
				DNode found = null;
				if (node.type == OBJECT) {
					String name = s.equals(LocationType.EMPTY) ? "" : s;
					for (DNode c : node.children) {
						if (c.name.equals(name)) {
							found = c;
							break;
						}
					}
				}
				node = found;
			}
			if (node != null && idx >= 0) {
				node = idx >= 1 && idx <= node.children.size() ? node.children.get(idx - 1) : null;
			}
		}
		return node;
	}

	boolean hasPath(String path) {
		return resolve(path) != null;
	}

	boolean hasProperty(String path) {
		return hasPath(path);
	}

	boolean hasName(String path) {
		return hasPath(path);
	}

	/** Selects the node at path and tells whether there is one; the selection stays when there is none. */
	boolean moveTo(String path) {
		DNode n = resolve(path);
		if (n == null) {
			return false;
		}
		current = n;
		return true;
	}

	/** Selects the node at path; when there is none, no node is selected and the getters give null. */
	void setPath(String path) {
		current = resolve(path);
	}

	void setXPath(String path) {
		setPath(path);
	}

	void setText(String path) {
		setPath(path);
	}

	void setStringValue(String path) {
		setPath(path);
	}

	void setElement(String path) {
		if (!StringUtils.isNullOrEmpty(path)) {
			setPath(path);
		}
	}

	void setSubtree(String path) {
		setElement(path);
	}

	boolean selectPath(String path) {
		return moveTo(path);
	}

	/** The path of the selected node, as "/json/a/[2]". */
	String getPath() {
		if (current == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (DNode n = current; n.parent != null; n = n.parent) {
			sb.insert(0, n.parent.type == ARRAY ? "/[" + n.position() + "]" : "/" + n.name);
		}
		return "/json" + sb;
	}

	// ---- the selected node ----

	String getName() {
		return current == null ? null : current.name;
	}

	String getCurrentName() {
		return getName();
	}

	String getElementName() {
		return getName();
	}

	int getValueType() {
		return current == null ? NULL : current.type;
	}

	int getCurrentType() {
		return getValueType();
	}

	/** The value: the text of a string (unescaped), number or boolean, "null", or the JSON of an object or array. */
	String getValue() {
		if (current == null) {
			return null;
		}
		return current.type == STRING ? current.text : json(current);
	}

	String getText() {
		return getValue();
	}

	/** The value as written in JSON (a string in quotes). */
	String getTextValue() {
		return current == null ? null : json(current);
	}

	String getRawText() {
		return getTextValue();
	}

	String getNumberText() {
		return getTextValue();
	}

	String getBoolText() {
		return getTextValue();
	}

	/** The nesting depth of the selected node (the document is 1). */
	int getDepth() {
		if (!tokens.isEmpty()) {
			return tokens.size();
		}
		return current == null ? 0 : current.depth();
	}

	/** The selected node's JSON text. */
	String getNode() {
		return getTextValue();
	}

	/** The children of the selected node as path nodes (name and value). */
	Vector getNodes() {
		Vector<JsonPathNode> out = new Vector<>();
		if (current != null) {
			for (DNode c : current.children) {
				JsonPathNode n = new JsonPathNode(null, c.name, c.position());
				n.setValue(c.type == STRING ? c.text : json(c));
				n.tokenType = c.type;
				out.add(n);
			}
		}
		return out;
	}

	/** The name of the selected node's ancestor at depth ("[" for an array element). */
	String readString(int depth) {
		if (!tokens.isEmpty()) {
			return depth >= 0 && depth < tokens.size() ? tokens.get(depth) : "";
		}
		DNode n = ancestor(depth);
		if (n == null) {
			return "";
		}
		return n.parent != null && n.parent.type == ARRAY ? "[" : n.name;
	}

	/** The position (from 1) of the selected node's ancestor at depth among its siblings. */
	int readInt(int depth) {
		if (!tokens.isEmpty()) {
			return depth >= 0 && depth < tokens.size() ? tokenCounts.get(depth) : 0;
		}
		DNode n = ancestor(depth);
		return n == null ? 0 : n.position();
	}

	private DNode ancestor(int depth) {
		DNode n = current;
		while (n != null && n.depth() > depth) {
			n = n.parent;
		}
		return n != null && n.depth() == depth ? n : null;
	}

	private String json(DNode n) {
		StringBuilder sb = new StringBuilder();
		writeNode(sb, n);
		return sb.toString();
	}

	private void writeNode(StringBuilder sb, DNode n) {
		switch (n.type) {
		case OBJECT:
			sb.append('{');
			boolean first = true;
			for (DNode c : n.children) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				sb.append(quote(c.name)).append(':');
				writeNode(sb, c);
			}
			sb.append('}');
			break;
		case ARRAY:
			sb.append('[');
			for (int i = 0; i < n.children.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				writeNode(sb, n.children.get(i));
			}
			sb.append(']');
			break;
		case STRING:
			sb.append(quote(n.text));
			break;
		default:
			sb.append(n.text);
		}
	}

	private String quote(String s) {
		String q = StringUtils.quoteJson(s);
		return escapeSlashes ? q.replace("/", "\\/") : q;
	}

	// ---- writing JSON ----

	/** Clears the output. */
	void reset() {
		output.setLength(0);
		firstInLevel.clear();
		afterName = false;
		openElements.clear();
		attributes.setLength(0);
		elementName = null;
	}

	private void separate() {
		if (afterName) {
			afterName = false;
			return;
		}
		if (!firstInLevel.isEmpty()) {
			int last = firstInLevel.size() - 1;
			if (!firstInLevel.get(last)) {
				output.append(',');
			}
			firstInLevel.set(last, false);
		}
	}

	void beginObject() {
		separate();
		output.append('{');
		firstInLevel.add(true);
	}

	void startObject() {
		beginObject();
	}

	void endObject() {
		output.append('}');
		if (!firstInLevel.isEmpty()) {
			firstInLevel.remove(firstInLevel.size() - 1);
		}
	}

	void beginArray() {
		separate();
		output.append('[');
		firstInLevel.add(true);
	}

	void startArray() {
		beginArray();
	}

	void endArray() {
		output.append(']');
		if (!firstInLevel.isEmpty()) {
			firstInLevel.remove(firstInLevel.size() - 1);
		}
	}

	/** Writes a member name; the value follows (writeValue, beginObject or beginArray). In an XML element it names the element. */
	void writeName(String name) {
		if (elementName == null && !openElements.isEmpty() && openElements.get(openElements.size() - 1) == null) {
			elementName = name;
			return;
		}
		separate();
		output.append(quote(name)).append(':');
		afterName = true;
	}

	/** Writes a value of the given type (2 string, 3 number, 4 boolean, 5 null, 0/1/6 JSON text as it is). */
	void writeValue(String value, int type) {
		separate();
		output.append(literal(value, type));
	}

	void writeProperty(String name, String value, int type) {
		if (value == null && !includeNulls) {
			return;
		}
		writeName(name);
		writeValue(value, type);
	}

	void addValue(String name, String value, int type) {
		writeProperty(name, value, type);
	}

	void addField(String name, String value, int type) {
		writeProperty(name, value, type);
	}

	private String literal(String value, int type) {
		if (value == null || type == NULL) {
			return "null";
		}
		switch (type) {
		case STRING:
			return quote(value);
		case NUMBER:
			return StringUtils.isNumeric(value) ? value.trim() : quote(value);
		case BOOLEAN:
			return StringUtils.toBoolean(value, false) ? "true" : "false";
		default:
			return value;
		}
	}

	String getOutput() {
		return output.toString();
	}

	String toText() {
		return getOutput();
	}

	@Override
	public String toString() {
		return getOutput();
	}

	// ---- writing XML ----

	/** Starts an element; its name (writeName) and attributes (writeAttribute) follow, then closeStartTag. */
	void beginNode() {
		openElements.add(null);
		elementName = null;
		attributes.setLength(0);
	}

	/** Adds an attribute to the element being started. */
	void writeAttribute(String value, String name, int type) {
		attributes.append(' ').append(name).append("=\"").append(StringUtils.escapeXml(value == null ? "" : value)).append('"');
	}

	/** Writes the start tag of the element being started. */
	void closeStartTag() {
		String name = elementName == null ? "element" : elementName;
		output.append('<').append(name).append(attributes).append('>');
		openElements.set(openElements.size() - 1, name);
		elementName = null;
		attributes.setLength(0);
	}

	/** Writes the end tag of the innermost open element. */
	void writeEndTag() {
		if (!openElements.isEmpty()) {
			String name = openElements.get(openElements.size() - 1);
			output.append("</").append(name == null ? "element" : name).append('>');
		}
	}

	/** Closes the innermost element. */
	void endNode() {
		if (!openElements.isEmpty()) {
			openElements.remove(openElements.size() - 1);
		}
	}

	// ---- parser ----

	private final class Parser {
		private final String s;
		private final boolean strictMode;
		private int pos;

		Parser(String s, boolean strictMode) {
			this.s = s;
			this.strictMode = strictMode;
		}

		DNode parseDocument() {
			skip();
			if (pos >= s.length()) {
				throw error("The JSON document is empty.");
			}
			DNode n = value(null, "json", 1);
			skip();
			if (pos < s.length()) {
				throw error("Unexpected text after the JSON document");
			}
			return n;
		}

		private IllegalArgumentException error(String msg) {
			return new IllegalArgumentException(msg + " (position " + pos + ").");
		}

		private void skip() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		private DNode value(DNode parent, String name, int depth) {
			skip();
			if (pos >= s.length()) {
				throw error("Unexpected end of the JSON document");
			}
			char c = s.charAt(pos);
			if (c == '{' || c == '[') {
				boolean obj = c == '{';
				DNode n = new DNode(parent, name, obj ? OBJECT : ARRAY, null);
				pos++;
				skip();
				char close = obj ? '}' : ']';
				if (pos < s.length() && s.charAt(pos) == close) {
					pos++;
					return n;
				}
				while (true) {
					skip();
					if (!strictMode && pos < s.length() && s.charAt(pos) == close) {
						pos++;
						return n;
					}
					String childName = "";
					if (obj) {
						if (pos >= s.length() || (s.charAt(pos) != '"' && (strictMode || s.charAt(pos) != '\''))) {
							throw error("Expected a member name");
						}
						childName = string();
						skip();
						if (pos >= s.length() || s.charAt(pos) != ':') {
							throw error("Expected ':'");
						}
						pos++;
					} else {
						childName = name;
					}
					DNode child = value(n, childName, depth + 1);
					boolean keep = (maxDepth <= 0 || depth <= maxDepth) && (includeNulls || child.type != NULL);
					if (keep) {
						n.children.add(child);
					}
					skip();
					if (pos < s.length() && s.charAt(pos) == ',') {
						pos++;
						continue;
					}
					if (pos < s.length() && s.charAt(pos) == close) {
						pos++;
						return n;
					}
					throw error("Expected ',' or '" + close + "'");
				}
			}
			if (c == '"' || (!strictMode && c == '\'')) {
				return new DNode(parent, name, STRING, string());
			}
			int start = pos;
			while (pos < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos)) < 0) {
				pos++;
			}
			String word = s.substring(start, pos);
			if (word.equals("true") || word.equals("false")) {
				return new DNode(parent, name, BOOLEAN, word);
			}
			if (word.equals("null")) {
				return new DNode(parent, name, NULL, "null");
			}
			if (StringUtils.isNumeric(word)) {
				return new DNode(parent, name, NUMBER, word);
			}
			pos = start;
			throw error("Invalid JSON value");
		}

		private String string() {
			char quote = s.charAt(pos++);
			StringBuilder sb = new StringBuilder();
			while (pos < s.length()) {
				char c = s.charAt(pos++);
				if (c == quote) {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= s.length()) {
					break;
				}
				char e = s.charAt(pos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (pos + 4 > s.length()) {
						throw error("Invalid \\u escape");
					}
					try {
						sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					} catch (NumberFormatException ex) {
						throw error("Invalid \\u escape");
					}
					pos += 4;
					break;
				default: sb.append(e);
				}
			}
			throw error("Unterminated string");
		}
	}
}
