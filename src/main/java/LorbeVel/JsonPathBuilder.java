package LorbeVel;

import java.util.ArrayList;

/**
 * The path tracker (PathTracker) of JsonPathWriter under the names it calls it by: start sets the
 * path a captured value begins at, append adds a step (an array element, which has no name, adds
 * none), appendIndex the position of an array element ("[n]"); an object adds no step of its own (its members add theirs), and a level beyond
 * the depth limit is skipped without a step.
 */
class JsonPathBuilder extends PathTracker {

	JsonPathBuilder(TextBuffer hasher) {
		super(hasher);
	}

	void setTrim(boolean trim) {
		setTrimText(trim);
	}

	void start(String path) {
		setPath(path);
	}

	/** Adds a step; an array element (no name) adds none. */
	void append(String name) {
		if (name != null && name.length() > 0)
			push(name);
	}

	void appendIndex(int index) {
		getBuffer().append('[').append(index).append(']');
	}

	/** An object adds no step: its members add theirs. */
	void appendObject() {
	}

	/** A level beyond the depth limit adds no step. */
	void skip() {
	}

	void clear() {
		setPath("");
	}

	/** Whether path is one of the paths (a "*" or "%" step matches any one step). */
	static boolean matches(ArrayList<String> paths, String path) {
		return containsPath(paths, path);
	}
}
