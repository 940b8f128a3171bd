package LorbeVel;

/**
 * The path tracker (PathTracker) under the names JsonStreamRow calls it by: append adds a step,
 * remove takes the last one off, and matchesPath compares step by step, optionally ignoring case.
 */
class PathBuilder extends PathTracker {

	PathBuilder(TextBuffer hasher) {
		super(hasher);
	}

	void append(String name) {
		push(name);
	}

	void remove() {
		pop();
	}

	static boolean matchesPath(String path, String pattern, boolean ignoreCase) {
		return matchesSteps(path, pattern, false, ignoreCase);
	}
}
