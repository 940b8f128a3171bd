package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The path of the element (or JSON property) a streaming reader is in, as "/a/b/c": push adds a
 * step, pushAttribute an "@name" step, pop removes the last one. With trimText set, '\', '/' and '['
 * inside a pushed name are escaped with '\', so they are not read as separators. The static helpers
 * compare such paths; a step "*" or "%" in a pattern stands for any one step.
 */
class PathTracker {

	/** The path hashing settings (XPathHashingAlgorithm) of the reader. */
	private final TextBuffer hasher;
	private final StringBuilder path;
	private boolean trimText = false;

	PathTracker(TextBuffer hasher) {
		this.hasher = hasher;
		this.path = new StringBuilder(256);
	}

	/** The live buffer holding the path: it changes with every push and pop. */
	StringBuilder getBuffer() {
		return path;
	}

	StringBuilder getBuilder() {
		return getBuffer();
	}

	void setTrimText(boolean trimText) {
		this.trimText = trimText;
	}

	void push(String name) {
		path.append('/');
		if (!trimText) {
			path.append(name);
			return;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '\\' || c == '/' || c == '[')
				path.append('\\');
			path.append(c);
		}
	}

	void pushAttribute(String qName) {
		push("@" + qName);
	}

	/** Removes the last step; nothing happens at the root. */
	void pop() {
		int i = lastSeparator(path, trimText);
		if (i >= 0)
			path.setLength(i);
	}

	/** Replaces the whole path. */
	void setPath(String value) {
		path.setLength(0);
		if (value != null)
			path.append(value);
	}

	int length() {
		return path.length();
	}

	/** Whether the current path is the given one. */
	boolean matches(String other) {
		return samePath(path.toString(), other);
	}

	@Override
	public String toString() {
		return path.toString();
	}

	/** Whether two paths are the same, a trailing '/' aside. */
	static boolean samePath(String a, String b) {
		if (a == null || b == null)
			return a == b;
		return trimSlash(a).equals(trimSlash(b));
	}

	static boolean pathEquals(String a, String b) {
		return samePath(a, b);
	}

	/**
	 * Whether the path matches the pattern step by step: the same number of steps, each equal or a
	 * wildcard step ("*" or "%") in the pattern. With escaped set, "\/" does not separate steps.
	 */
	static boolean matchesWildcard(String path, String pattern, boolean escaped) {
		return matchesSteps(path, pattern, escaped, false);
	}

	/** matchesWildcard, where steps may also differ in case when ignoreCase is set. */
	static boolean matchesSteps(String path, String pattern, boolean escaped, boolean ignoreCase) {
		if (path == null || pattern == null || path.isEmpty() || pattern.isEmpty())
			return false;
		List<String> p = splitSteps(trimSlash(path), escaped);
		List<String> q = splitSteps(trimSlash(pattern), escaped);
		if (p.size() != q.size())
			return false;
		for (int i = 0; i < p.size(); i++) {
			String step = q.get(i);
			if (!step.equals("*") && !step.equals("%") && !(ignoreCase ? step.equalsIgnoreCase(p.get(i)) : step.equals(p.get(i))))
				return false;
		}
		return true;
	}

	static boolean pathMatches(String path, String pattern, boolean escaped) {
		return matchesWildcard(path, pattern, escaped);
	}

	/** Whether one of the patterns is the path or matches it step by step. */
	static boolean containsPath(List<String> patterns, String path) {
		for (String pattern : patterns) {
			if (samePath(pattern, path) || matchesWildcard(path, pattern, false))
				return true;
		}
		return false;
	}

	/** Whether "path/*" can stand for a child: the path has a step and does not end in a wildcard step. */
	static boolean acceptsChildWildcard(String path, boolean escaped) {
		if (path == null)
			return false;
		String p = trimSlash(path);
		int i = lastSeparator(p, escaped);
		if (i < 0 || i == p.length() - 1)
			return false;
		String last = p.substring(i + 1);
		return !last.equals("*") && !last.equals("%");
	}

	private static String trimSlash(String s) {
		return s.length() > 1 && s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

	/** The index of the '/' before the last step, or -1. */
	private static int lastSeparator(CharSequence s, boolean escaped) {
		for (int i = s.length() - 1; i >= 0; i--) {
			if (s.charAt(i) != '/')
				continue;
			if (escaped && i > 0 && s.charAt(i - 1) == '\\' && (i < 2 || s.charAt(i - 2) != '\\'))
				continue;
			return i;
		}
		return -1;
	}

	private static List<String> splitSteps(String s, boolean escaped) {
		List<String> steps = new ArrayList<String>();
		StringBuilder step = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (escaped && c == '\\' && i + 1 < s.length()) {
				step.append(c).append(s.charAt(++i));
			} else if (c == '/') {
				if (i > 0)
					steps.add(step.toString());
				step.setLength(0);
			} else {
				step.append(c);
			}
		}
		steps.add(step.toString());
		return steps;
	}
}
