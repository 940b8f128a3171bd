package LorbeVel;

import java.util.ArrayList;

/**
 * Captures a JSON container as text while a streaming reader (JsonPathWriter) reads it: start
 * names the path it is found at, enterObject/enterArray and exitObject/exitArray report the
 * containers opened and closed inside it (the first one is the captured container itself), and
 * handleValue each scalar with its member name. Once the captured container is closed the capture
 * is done and getValue gives its JSON text. A scalar is written as a JSON number, true, false or
 * null when its text is one, else as a string. An empty captured container is given as set by
 * the null handling mode (add): EMPTY_AGGREGATE keeps "{}" or "[]", EMPTY_STRING gives "" and
 * NULL gives null; with no mode set it is kept. JsonStreamRow uses it under its own names
 * (isActive for isIdle, pushRow for start, openArray/closeArray and so on), and may have the
 * members of captured objects (setObject) or arrays (setArray) written in sorted order.
 */
class HandlerStack {

	/** An open container: whether it is an object and whether it has a member written yet. */
	private static final class Frame {
		final boolean object;
		boolean hasMembers = false;
		/** Where each member's text starts, for sorting. */
		final ArrayList<Integer> starts = new ArrayList<Integer>();

		Frame(boolean object) {
			this.object = object;
		}
	}

	private final ArrayList<NullHandlingMode> modes = new ArrayList<NullHandlingMode>();
	private final ArrayList<Frame> frames = new ArrayList<Frame>();
	private final StringBuilder text = new StringBuilder();
	private String path = null;
	private boolean started = false;
	private boolean sortArrays = false;
	private boolean sortObjects = false;

	/** Sets the null handling mode; the last one added is the one in effect. */
	void add(NullHandlingMode mode) {
		modes.add(mode);
	}

	/** Whether nothing is being captured. */
	boolean isIdle() {
		return path == null;
	}

	boolean isEmpty() {
		return isIdle();
	}

	/** Starts capturing the container found at path. */
	void start(String path) {
		reset();
		this.path = path;
	}

	/** The number of containers open in the capture. */
	int depth() {
		return frames.size();
	}

	void enterObject(String name) {
		enter(name, true);
	}

	void enterArray(String name) {
		enter(name, false);
	}

	void exitObject() {
		exit('}');
	}

	void exitArray() {
		exit(']');
	}

	/** A scalar member (name) of the open container, with its text. */
	void handleValue(String name, String value) {
		if (frames.isEmpty())
			return;
		member(name);
		if (value == null || isLiteral(value))
			text.append(value == null ? "null" : value);
		else
			appendString(value);
	}

	/** Whether the captured container has been closed. */
	boolean isDone() {
		return started && frames.isEmpty();
	}

	String getPath() {
		return path;
	}

	/** The JSON text of the captured container. */
	String getValue() {
		String value = text.toString();
		if (modes.isEmpty() || !(value.equals("{}") || value.equals("[]")))
			return value;
		NullHandlingMode mode = modes.get(modes.size() - 1);
		if (mode == NullHandlingMode.EMPTY_STRING)
			return "";
		if (mode == NullHandlingMode.NULL)
			return null;
		return value;
	}

	/** Drops the capture. */
	void reset() {
		frames.clear();
		text.setLength(0);
		path = null;
		started = false;
	}

	/** Drops the capture (the container is read another way). */
	void pop() {
		reset();
	}

	// ---- the names JsonStreamRow uses ----

	/** Whether nothing is being captured (isIdle). */
	boolean isActive() {
		return isIdle();
	}

	/** Starts capturing the container of a row value found at path. */
	void pushRow(String path) {
		start(path);
	}

	void openArray(String name) {
		enterArray(name);
	}

	void openObject(String name) {
		enterObject(name);
	}

	void closeArray() {
		exitArray();
	}

	void closeObject() {
		exitObject();
	}

	boolean isComplete() {
		return isDone();
	}

	void pushEntry(String name, String value) {
		handleValue(name, value);
	}

	/** Whether the elements of captured arrays are written in sorted order. */
	void setArray(boolean sort) {
		sortArrays = sort;
	}

	/** Whether the members of captured objects are written sorted (by name). */
	void setObject(boolean sort) {
		sortObjects = sort;
	}

	private void enter(String name, boolean object) {
		if (frames.isEmpty() && started)
			return;
		if (!frames.isEmpty())
			member(name);
		text.append(object ? '{' : '[');
		frames.add(new Frame(object));
		started = true;
	}

	private void exit(char close) {
		if (frames.isEmpty())
			return;
		Frame frame = frames.remove(frames.size() - 1);
		if ((frame.object ? sortObjects : sortArrays) && frame.starts.size() > 1) {
			// Each member runs to the comma before the next one; the last runs to the end.
			ArrayList<String> members = new ArrayList<String>();
			for (int i = 0; i < frame.starts.size(); i++) {
				int end = i + 1 < frame.starts.size() ? frame.starts.get(i + 1) - 1 : text.length();
				members.add(text.substring(frame.starts.get(i), end));
			}
			java.util.Collections.sort(members);
			text.setLength(frame.starts.get(0));
			text.append(String.join(",", members));
		}
		text.append(close);
	}

	/** Writes the separator and, in an object, the member name. */
	private void member(String name) {
		Frame frame = frames.get(frames.size() - 1);
		if (frame.hasMembers)
			text.append(',');
		frame.hasMembers = true;
		frame.starts.add(text.length());
		if (frame.object) {
			appendString(name == null ? "" : name);
			text.append(':');
		}
	}

	private void appendString(String value) {
		text.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '"': text.append("\\\""); break;
			case '\\': text.append("\\\\"); break;
			case '\n': text.append("\\n"); break;
			case '\r': text.append("\\r"); break;
			case '\t': text.append("\\t"); break;
			case '\b': text.append("\\b"); break;
			case '\f': text.append("\\f"); break;
			default:
				if (c < 0x20)
					text.append(String.format("\\u%04x", (int) c));
				else
					text.append(c);
			}
		}
		text.append('"');
	}

	private static boolean isLiteral(String value) {
		return value.equals("true") || value.equals("false") || value.equals("null")
				|| value.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
	}
}
