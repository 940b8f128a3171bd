package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a JSON document and moves over it by path. "/json" is the document; "/json/a/b" names
 * members, and "[n]" (from 1) selects the n-th child of an object or array, as "/json/items/[2]".
 * Node types are the LocationType codes: 0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null.
 * With a handler set, parsing reports each member to it (and, with FireEventsOnBrackets=True, each
 * object and array too).
 */
class JsonSource {
	private static final int OBJECT = 0;
	private static final int ARRAY = 1;
	private static final int STRING = 2;
	private static final int NUMBER = 3;
	private static final int BOOLEAN = 4;
	private static final int NULL = 5;

	/** A node of the document. */
	private static final class JNode {
		final int type;
		final String text;
		final List<String> names = new ArrayList<>();
		final List<JNode> children = new ArrayList<>();

		JNode(int type, String text) {
			this.type = type;
			this.text = text;
		}
	}

	private final Map<String, String> options = new HashMap<>();
	private String input;
	private JNode root;
	private JNode current;
	private String currentPath = "/json";
	private JsonEventHandler handler;
	private boolean strict = true;
	private boolean enabled = true;

	JsonSource() {
	}

	/** A reader owned by owner (which may be null). */
	JsonSource(Object owner) {
	}

	// ---- settings ----

	/** Takes a setting given as "Name=Value" (as "CacheContent=False"). */
	void config(String setting) {
		if (setting == null) {
			return;
		}
		int eq = setting.indexOf('=');
		String name = (eq < 0 ? setting : setting.substring(0, eq)).trim().toLowerCase(Locale.ROOT);
		options.put(name, eq < 0 ? "" : setting.substring(eq + 1).trim());
	}

	void addOption(String setting) {
		config(setting);
	}

	void addSetting(String setting) {
		config(setting);
	}

	void applyConfig(String setting) {
		config(setting);
	}

	/** Whether text that is not strict JSON (single quotes, trailing commas) is rejected. */
	void setStrict(boolean strict) {
		this.strict = strict;
	}

	/** Whether parse reads the input; a disabled reader keeps its document. */
	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Whether the document is kept for paths after parsing; it always is. */
	void setBuildDom(boolean buildDom) {
		options.put("builddom", Boolean.toString(buildDom));
	}

	void setCaching(boolean caching) {
		options.put("cachecontent", Boolean.toString(caching));
	}

	void setOption(boolean value) {
		options.put("option", Boolean.toString(value));
	}

	void setHandler(JsonEventHandler handler) {
		this.handler = handler;
	}

	/** Forgets the input and the document; settings and handler stay. */
	void reset() {
		input = null;
		root = null;
		current = null;
		currentPath = "/json";
	}

	// ---- input ----

	void setInput(String json) {
		reset();
		input = json;
	}

	void setSource(String json) {
		setInput(json);
	}

	/** Reads the whole stream as text in the "Charset" setting (UTF-8 by default). */
	void setInput(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		String cs = options.get("charset");
		setInput(new String(out.toByteArray(), Charset.forName(StringUtils.isBlank(cs) ? "UTF-8" : cs)));
	}

	/** Sets the input and parses it. */
	void load(String json) {
		setInput(json);
		parse();
	}

	void parse(String json) {
		setInput(json);
		parse();
	}

	/**
	 * Parses the input. An error is reported to the handler when there is one, and thrown as
	 * IllegalArgumentException otherwise.
	 */
	void parse() {
		if (!enabled) {
			return;
		}
		try {
			root = new Parser(input == null ? "" : input, strict).parseDocument();
		} catch (IllegalArgumentException ex) {
			if (handler == null) {
				throw ex;
			}
			handler.onError(1, ex.getMessage());
			return;
		}
		current = root;
		currentPath = "/json";
		if (handler != null) {
			handler.onStartDocument();
			fire("json", root);
			handler.onEndDocument();
		}
	}

	private void fire(String key, JNode node) {
		boolean container = node.type == OBJECT || node.type == ARRAY;
		boolean brackets = StringUtils.toBoolean(options.get("fireeventsonbrackets"), false);
		if (!container || brackets) {
			handler.onStartElement(key);
		}
		if (container) {
			for (int i = 0; i < node.children.size(); i++) {
				fire(node.type == OBJECT ? node.names.get(i) : key, node.children.get(i));
			}
		} else {
			handler.onText(node.type == NULL ? "" : node.text);
		}
		if (!container || brackets) {
			handler.onEndElement(key);
		}
	}

	private void ensureParsed() {
		if (root == null && input != null) {
			parse();
		}
		if (root == null) {
			throw new IllegalStateException("No JSON document has been read.");
		}
	}

	// ---- paths ----

	private JNode find(String path) {
		ensureParsed();
		String[] steps = StringUtils.split(path, true, "/", true);
		int start = steps.length > 0 && steps[0].equals("json") ? 1 : 0;
		JNode node = root;
		for (int i = start; i < steps.length && node != null; i++) {
			String s = steps[i];
			int idx = -1;
			int open = s.lastIndexOf('[');
			if (open >= 0 && s.endsWith("]")) {
				idx = StringUtils.toInt(s.substring(open + 1, s.length() - 1), -1);
				s = s.substring(0, open);
			}
			if (s.length() > 0) {
				node = member(node, s.equals(LocationType.EMPTY) ? "" : s);
			}
			if (node != null && idx >= 0) {
				node = idx >= 1 && idx <= node.children.size() ? node.children.get(idx - 1) : null;
			}
		}
		return node;
	}

	private static JNode member(JNode node, String name) {
		if (node.type != OBJECT) {
			return null;
		}
		int i = node.names.indexOf(name);
		return i < 0 ? null : node.children.get(i);
	}

	boolean hasPath(String path) {
		return find(path) != null;
	}

	boolean exists(String path) {
		return hasPath(path);
	}

	/** Moves to the node at path; returns false (and stays) when there is none. */
	boolean selectPath(String path) {
		JNode n = find(path);
		if (n == null) {
			return false;
		}
		current = n;
		currentPath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return true;
	}

	/** Moves to the node at path; throws IllegalArgumentException when there is none. */
	void open(String path) {
		if (!selectPath(path)) {
			throw new IllegalArgumentException("The JSON path does not exist: " + path);
		}
	}

	String getCurrentPath() {
		return currentPath;
	}

	// ---- the current node ----

	private JNode cur() {
		ensureParsed();
		return current;
	}

	int getType() {
		return cur().type;
	}

	int getTokenType() {
		return getType();
	}

	int getValueType() {
		return getType();
	}

	/** The value: the text of a string, number or boolean, "null" for null, the JSON text of an object or array. */
	String getValue() {
		return valueOf(cur());
	}

	int getCount() {
		return cur().children.size();
	}

	int getChildCount() {
		return getCount();
	}

	/** The value of child i (from 0). */
	String getValueAt(int i) {
		return valueOf(cur().children.get(i));
	}

	String getChildValue(int i) {
		return getValueAt(i);
	}

	int getTypeAt(int i) {
		return cur().children.get(i).type;
	}

	/** The member name of child i (from 0) of an object; null for an element of an array. */
	String getNameAt(int i) {
		JNode n = cur();
		return n.type == OBJECT ? n.names.get(i) : null;
	}

	private static String valueOf(JNode n) {
		if (n.type == OBJECT || n.type == ARRAY) {
			StringBuilder sb = new StringBuilder();
			write(sb, n);
			return sb.toString();
		}
		return n.text;
	}

	private static void write(StringBuilder sb, JNode n) {
		switch (n.type) {
		case OBJECT:
			sb.append('{');
			for (int i = 0; i < n.children.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(StringUtils.quoteJson(n.names.get(i))).append(':');
				write(sb, n.children.get(i));
			}
			sb.append('}');
			break;
		case ARRAY:
			sb.append('[');
			for (int i = 0; i < n.children.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(sb, n.children.get(i));
			}
			sb.append(']');
			break;
		case STRING:
			sb.append(StringUtils.quoteJson(n.text));
			break;
		default:
			sb.append(n.text);
		}
	}

	// ---- parser ----

	private static final class Parser {
		private final String s;
		private final boolean strict;
		private int pos;

		Parser(String s, boolean strict) {
			this.s = s;
			this.strict = strict;
		}

		JNode parseDocument() {
			skip();
			if (pos >= s.length()) {
				throw error("The JSON document is empty.");
			}
			JNode n = value();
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

		private JNode value() {
			skip();
			if (pos >= s.length()) {
				throw error("Unexpected end of the JSON document");
			}
			char c = s.charAt(pos);
			if (c == '{') {
				return object();
			}
			if (c == '[') {
				return array();
			}
			if (c == '"' || (!strict && c == '\'')) {
				return new JNode(STRING, string());
			}
			int start = pos;
			while (pos < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos)) < 0) {
				pos++;
			}
			String word = s.substring(start, pos);
			if (word.equals("true") || word.equals("false")) {
				return new JNode(BOOLEAN, word);
			}
			if (word.equals("null")) {
				return new JNode(NULL, "null");
			}
			if (StringUtils.isNumeric(word)) {
				return new JNode(NUMBER, word);
			}
			pos = start;
			throw error("Invalid JSON value");
		}

		private JNode object() {
			JNode n = new JNode(OBJECT, null);
			pos++;
			skip();
			if (pos < s.length() && s.charAt(pos) == '}') {
				pos++;
				return n;
			}
			while (true) {
				skip();
				if (!strict && pos < s.length() && s.charAt(pos) == '}') {
					pos++;
					return n;
				}
				if (pos >= s.length() || (s.charAt(pos) != '"' && (strict || s.charAt(pos) != '\''))) {
					throw error("Expected a member name");
				}
				String name = string();
				skip();
				if (pos >= s.length() || s.charAt(pos) != ':') {
					throw error("Expected ':'");
				}
				pos++;
				n.names.add(name);
				n.children.add(value());
				skip();
				if (pos < s.length() && s.charAt(pos) == ',') {
					pos++;
					continue;
				}
				if (pos < s.length() && s.charAt(pos) == '}') {
					pos++;
					return n;
				}
				throw error("Expected ',' or '}'");
			}
		}

		private JNode array() {
			JNode n = new JNode(ARRAY, null);
			pos++;
			skip();
			if (pos < s.length() && s.charAt(pos) == ']') {
				pos++;
				return n;
			}
			while (true) {
				skip();
				if (!strict && pos < s.length() && s.charAt(pos) == ']') {
					pos++;
					return n;
				}
				n.names.add("");
				n.children.add(value());
				skip();
				if (pos < s.length() && s.charAt(pos) == ',') {
					pos++;
					continue;
				}
				if (pos < s.length() && s.charAt(pos) == ']') {
					pos++;
					return n;
				}
				throw error("Expected ',' or ']'");
			}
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
