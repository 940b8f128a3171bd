package LorbeVel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Builds rows (records) from the values a streaming JSON reader finds. A record opens at its path
 * (beginRecord) and takes named values, or values whose column name is their path below the record
 * (or below the root) with the separator between the steps; a column that gets several values in
 * one record keeps them joined by the delimiter. A record opened inside another starts with the
 * outer record's values. Ended records with values are queued, after the first offset ones and up
 * to limit (when positive); nextRecord hands them out as value vectors laid out by getFields.
 */
class PathEscaper {

	/** Collection modes: a row for each entry (start) or one row with delimited values (end). */
	static int startMode = 1;
	static int endMode = 2;
	/** Kinds of the values a reader reports. */
	static int nameMode = 3;
	static int valueMode = 4;
	static int stringMode = 5;

	/** An open record: its path and its columns in the order they came. */
	private static final class Record {
		final String path;
		final LinkedHashMap<String, String> values;

		Record(String path, LinkedHashMap<String, String> values) {
			this.path = path;
			this.values = values;
		}
	}

	private final Deque<Record> open = new ArrayDeque<Record>();
	private final Deque<Record> pending = new ArrayDeque<Record>();
	private final HashMap<String, Integer> fields = new HashMap<String, Integer>();

	private String root = "";
	private char separator = '.';
	private String delimiter = ",";
	private boolean whitespace = true;
	private int depth = 0;
	private boolean qualifyAll = false;
	private int dropPrefixCount = 0;
	private int limit = 0;
	private int offset = 0;
	private int ended = 0;
	private int queued = 0;

	/** The column name of a path: its steps (escapes removed) joined by the separator. */
	static String escape(String path, char separator) {
		if (path == null)
			return null;
		StringBuilder sb = new StringBuilder(path.length());
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '\\' && i + 1 < path.length()) {
				sb.append(path.charAt(++i));
			} else if (c == '/') {
				if (sb.length() > 0)
					sb.append(separator);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** With whitespace mode off, values are trimmed. */
	void setWhitespaceMode(boolean whitespace) {
		this.whitespace = whitespace;
	}

	/** The path that names of values outside a record are taken below. */
	void setRoot(String root) {
		this.root = root == null ? "" : root;
	}

	/** When positive, values more than this many steps below their record are left out. */
	void setDepth(int depth) {
		this.depth = depth;
	}

	void setLimit(int limit) {
		this.limit = limit;
	}

	void setOffset(int offset) {
		this.offset = offset;
	}

	/** With "all" a value is named by its whole path rather than its path below the record. */
	void setQualifyColumns(String qualifyColumns) {
		this.qualifyAll = "all".equalsIgnoreCase(qualifyColumns);
	}

	/** The number of leading steps left out of a column name (the last step always stays). */
	void setDropPrefixCount(int dropPrefixCount) {
		this.dropPrefixCount = Math.max(dropPrefixCount, 0);
	}

	void setSeparator(char separator) {
		this.separator = separator;
	}

	void setDelimiter(String delimiter) {
		this.delimiter = delimiter == null ? "" : delimiter;
	}

	/** Drops all records, queued rows and fields; the settings stay. */
	void reset() {
		open.clear();
		pending.clear();
		fields.clear();
		ended = 0;
		queued = 0;
	}

	boolean isInRecord() {
		return !open.isEmpty();
	}

	/** The path of the innermost open record ("" when none is open). */
	String getPath() {
		return open.isEmpty() ? "" : open.peek().path;
	}

	/**
	 * Opens a record at the path. An open record at the same path without values is reused, so an
	 * array and its first object do not make two records.
	 */
	void beginRecord(String path) {
		Record current = open.peek();
		if (current != null && current.path.equals(path) && current.values.isEmpty())
			return;
		LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
		if (current != null)
			values.putAll(current.values);
		open.push(new Record(path, values));
	}

	/** Ends the innermost record and queues it when it has values. */
	void endRecord() {
		if (open.isEmpty())
			return;
		Record record = open.pop();
		if (record.values.isEmpty())
			return;
		ended++;
		if (ended <= offset || (limit > 0 && queued >= limit))
			return;
		queued++;
		pending.add(record);
	}

	/** Ends every open record. */
	void closeRecord() {
		while (!open.isEmpty())
			endRecord();
	}

	void addNamedValue(String path, String name, String value) {
		if (name == null)
			return;
		putValue(name, value);
	}

	void addValue(String path, String value) {
		String name = nameOf(path);
		if (name != null)
			putValue(name, value);
	}

	/**
	 * The column name addValue gives a path: its steps below the open record (or the root); null
	 * when it lies deeper than the depth limit.
	 */
	String nameOf(String path) {
		String base = isInRecord() ? getPath() : root;
		String relative;
		if (qualifyAll) {
			relative = path.startsWith("/") ? path.substring(1) : path;
		} else if (path.equals(base)) {
			int slash = path.lastIndexOf('/');
			relative = slash >= 0 ? path.substring(slash + 1) : path;
		} else if (base.length() > 0 && path.startsWith(base + "/")) {
			relative = path.substring(base.length() + 1);
		} else {
			relative = path.startsWith("/") ? path.substring(1) : path;
		}
		if (depth > 0 && relative.split("/").length > depth)
			return null;
		for (int i = 0; i < dropPrefixCount; i++) {
			int slash = PathEscaper.nextStep(relative);
			if (slash < 0)
				break;
			relative = relative.substring(slash + 1);
		}
		return escape(relative, separator);
	}

	/** The position of the first step separator ('/' not escaped with '\\') of a relative path, or -1. */
	private static int nextStep(String path) {
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '\\')
				i++;
			else if (c == '/')
				return i;
		}
		return -1;
	}

	private void putValue(String name, String value) {
		if (open.isEmpty())
			open.push(new Record(root, new LinkedHashMap<String, String>()));
		if (value != null && !whitespace)
			value = value.trim();
		if (!fields.containsKey(name))
			fields.put(name, fields.size());
		LinkedHashMap<String, String> values = open.peek().values;
		if (values.containsKey(name) && values.get(name) != null && value != null)
			value = values.get(name) + delimiter + value;
		values.put(name, value);
	}

	boolean hasPendingRecords() {
		return !pending.isEmpty();
	}

	/** The next queued record as values laid out by getFields, or null when none is queued. */
	Vector nextRecord() {
		Record record = pending.poll();
		if (record == null)
			return null;
		Map<String, String> values = record.values;
		Vector<String> row = new Vector<String>();
		row.setSize(fields.size());
		for (Map.Entry<String, String> e : values.entrySet())
			row.set(fields.get(e.getKey()), e.getValue());
		return row;
	}

	/** The column names seen so far, each with its index in the record vectors. */
	HashMap getFields() {
		return new HashMap<String, Integer>(fields);
	}

	// ---- the names JsonStreamRow uses: a stack of records (add/top/remove) whose ended records are
	// taken one by one (takeName), each given as its values by column (getValues) ----

	private Record taken = null;
	private HashMap<String, Integer> indexMap = null;

	/** A taken record's values by column: the column indexes, and the values laid out by them. */
	static final class Values extends HashMap<String, Integer> {
		final Vector<String> vector = new Vector<String>();
	}

	/** The qualify columns setting. */
	void push(String qualifyColumns) {
		setQualifyColumns(qualifyColumns);
	}

	/** The drop prefix count. */
	void addInt(int dropPrefixCount) {
		setDropPrefixCount(dropPrefixCount);
	}

	/** The most records queued (flatten row limit). */
	void addNumber(int limit) {
		setLimit(limit);
	}

	void clear() {
		reset();
		taken = null;
		indexMap = null;
	}

	void add(String path) {
		beginRecord(path);
	}

	boolean hasEntries() {
		return isInRecord();
	}

	String top() {
		return getPath();
	}

	void remove() {
		endRecord();
	}

	boolean hasPending() {
		return hasPendingRecords();
	}

	/** Takes the next ended record and gives its path. */
	String takeName() {
		taken = pending.poll();
		indexMap = null;
		return taken == null ? null : taken.path;
	}

	void put(String path, String value) {
		addValue(path, value);
	}

	void putNamed(String path, String name, String value) {
		addNamedValue(path, name, value);
	}

	/** Lays the taken record's values out by these column indexes instead of the fields'. */
	void setIndexMap(HashMap indexMap) {
		this.indexMap = indexMap;
	}

	/** The taken record's values by column (empty when none is taken). */
	Values getValues() {
		Values result = new Values();
		result.putAll(indexMap != null ? indexMap : fields);
		int size = 0;
		for (Integer index : result.values())
			size = Math.max(size, index + 1);
		result.vector.setSize(size);
		if (taken != null) {
			for (Map.Entry<String, String> e : taken.values.entrySet()) {
				Integer index = result.get(e.getKey());
				if (index != null && index < result.vector.size())
					result.vector.set(index, e.getValue());
			}
		}
		return result;
	}
}
