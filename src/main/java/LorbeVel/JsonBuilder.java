package LorbeVel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Builds a JSON document from values set by path, as "/json/a/b" or "/json/items/[2]/name". The
 * leading "json" step names the document root. "[n]" selects element n (from 1) of an array, and
 * "[0]" or an index past the end adds a new element. Value types are the LocationType codes: 0
 * object and 1 array (given as JSON text), 2 string, 3 number, 4 boolean, 5 null, 6 as given.
 */
class JsonBuilder {
	private static final int OBJECT = 0;
	private static final int ARRAY = 1;
	private static final int STRING = 2;
	private static final int NUMBER = 3;
	private static final int BOOLEAN = 4;
	private static final int NULL = 5;

	/** A value written as JSON text. */
	private static final class Raw {
		final String text;

		Raw(String text) {
			this.text = text;
		}
	}

	private Map<String, Object> root = new LinkedHashMap<>();
	private boolean prettyPrint;
	private boolean includeRoot = true;
	private boolean typedValues;

	JsonBuilder() {
	}

	JsonBuilder(String path, String value, int type, boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
		add(path, value, type);
	}

	/** Builds from parallel lists of paths, values and types. */
	JsonBuilder(Vector<String> paths, Vector<String> values, Vector<Integer> types, boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
		for (int i = 0; i < paths.size(); i++) {
			add(paths.get(i), values.get(i), types.get(i));
		}
	}

	// ---- settings ----

	void reset() {
		root = new LinkedHashMap<>();
	}

	/** Starts a new document; typedValues as in setTypedValues. */
	void begin(boolean typedValues) {
		reset();
		setTypedValues(typedValues);
	}

	/**
	 * With typed values, a value of type 6 that reads as a number, true, false or null is written
	 * without quotes; otherwise such values are written as strings.
	 */
	void setTypedValues(boolean typedValues) {
		this.typedValues = typedValues;
	}

	void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}

	void setFormatted(boolean formatted) {
		setPrettyPrint(formatted);
	}

	/** Whether the output keeps the root object when it has a single member; false writes that member's value. */
	void setIncludeRoot(boolean includeRoot) {
		this.includeRoot = includeRoot;
	}

	// ---- values ----

	void add(String path, String value, int type) {
		set(path, toNode(value, type));
	}

	void put(String path, String value, int type) {
		add(path, value, type);
	}

	void addEntry(String path, String value, int type) {
		add(path, value, type);
	}

	/** Sets a value given as JSON text (an object or array built elsewhere). */
	void putAggregate(String path, String json) {
		set(path, StringUtils.isBlank(json) ? new Raw("null") : new Raw(json.trim()));
	}

	/** Sets a string value; null writes null. */
	void add(String path, String value) {
		add(path, value, value == null ? NULL : STRING);
	}

	private Object toNode(String value, int type) {
		if (value == null || type == NULL) {
			return new Raw("null");
		}
		switch (type) {
		case STRING:
			return value;
		case NUMBER:
			return StringUtils.isNumeric(value) ? new Raw(value.trim()) : value;
		case BOOLEAN:
			return new Raw(StringUtils.toBoolean(value, false) ? "true" : "false");
		case OBJECT:
		case ARRAY:
			return new Raw(StringUtils.isBlank(value) ? (type == ARRAY ? "[]" : "{}") : value.trim());
		default:
			String v = value.trim();
			boolean literal = StringUtils.isNumeric(v) || v.equals("true") || v.equals("false") || v.equals("null");
			boolean json = (v.startsWith("{") && v.endsWith("}")) || (v.startsWith("[") && v.endsWith("]"));
			return (typedValues && literal) || json ? new Raw(v) : value;
		}
	}

	// ---- paths ----

	/** One step of a path: a member name and/or an array index (-1 none, 0 new element). */
	private static final class Step {
		String name;
		int index = -1;
	}

	private static List<Step> parse(String path) {
		List<Step> steps = new ArrayList<>();
		String p = path == null ? "" : path.trim();
		if (p.startsWith("/")) {
			p = p.substring(1);
		}
		String[] parts = StringUtils.split(p, false, "/", true);
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (i == 0 && part.equals("json")) {
				continue;
			}
			Step s = new Step();
			int open = part.lastIndexOf('[');
			if (open >= 0 && part.endsWith("]")) {
				s.index = StringUtils.toInt(part.substring(open + 1, part.length() - 1), 0);
				part = part.substring(0, open);
			}
			s.name = part.length() == 0 ? null : (part.equals(LocationType.EMPTY) ? "" : part);
			if (s.name == null && s.index < 0) {
				continue;
			}
			if (s.name == null && !steps.isEmpty() && steps.get(steps.size() - 1).index < 0) {
				// "a/[2]" is the same as "a[2]"
				steps.get(steps.size() - 1).index = s.index;
				continue;
			}
			steps.add(s);
		}
		return steps;
	}

	@SuppressWarnings("unchecked")
	private void set(String path, Object value) {
		List<Step> steps = parse(path);
		if (steps.isEmpty()) {
			if (value instanceof Raw && ((Raw) value).text.startsWith("{")) {
				root.clear();
				root.put("", value);
			}
			return;
		}
		Object container = root;
		for (int i = 0; i < steps.size(); i++) {
			Step s = steps.get(i);
			boolean last = i == steps.size() - 1;
			Map<String, Object> obj = (Map<String, Object>) container;
			String name = s.name == null ? "" : s.name;
			if (s.index < 0) {
				if (last) {
					obj.put(name, value);
					return;
				}
				Object next = obj.get(name);
				if (!(next instanceof Map)) {
					next = new LinkedHashMap<String, Object>();
					obj.put(name, next);
				}
				container = next;
				continue;
			}
			Object arr = obj.get(name);
			if (!(arr instanceof List)) {
				arr = new ArrayList<Object>();
				obj.put(name, arr);
			}
			List<Object> list = (List<Object>) arr;
			int idx = s.index == 0 || s.index > list.size() ? list.size() : s.index - 1;
			if (last) {
				if (idx == list.size()) {
					list.add(value);
				} else {
					list.set(idx, value);
				}
				return;
			}
			if (idx == list.size()) {
				list.add(new LinkedHashMap<String, Object>());
			} else if (!(list.get(idx) instanceof Map)) {
				list.set(idx, new LinkedHashMap<String, Object>());
			}
			container = list.get(idx);
		}
	}

	// ---- output ----

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Object doc = root;
		if (root.size() == 1 && root.containsKey("") && root.get("") instanceof Raw) {
			doc = root.get("");
		} else if (!includeRoot && root.size() == 1) {
			doc = root.values().iterator().next();
		}
		write(sb, doc, 0);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private void write(StringBuilder sb, Object node, int level) {
		if (node instanceof Raw) {
			sb.append(((Raw) node).text);
		} else if (node instanceof String) {
			sb.append(StringUtils.quoteJson((String) node));
		} else if (node instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) node;
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : m.entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				newLine(sb, level + 1);
				sb.append(StringUtils.quoteJson(e.getKey())).append(prettyPrint ? ": " : ":");
				write(sb, e.getValue(), level + 1);
			}
			if (!m.isEmpty()) {
				newLine(sb, level);
			}
			sb.append('}');
		} else if (node instanceof List) {
			List<Object> l = (List<Object>) node;
			sb.append('[');
			for (int i = 0; i < l.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				newLine(sb, level + 1);
				write(sb, l.get(i), level + 1);
			}
			if (!l.isEmpty()) {
				newLine(sb, level);
			}
			sb.append(']');
		} else {
			sb.append("null");
		}
	}

	private void newLine(StringBuilder sb, int level) {
		if (prettyPrint) {
			sb.append("\r\n");
			for (int i = 0; i < level; i++) {
				sb.append("  ");
			}
		}
	}
}
