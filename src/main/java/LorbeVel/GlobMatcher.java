package LorbeVel;

/**
 * Matches text against a glob pattern: "*" stands for any run of characters, "?" for any one
 * character.
 */
final class GlobMatcher {

	private GlobMatcher() {
	}

	static boolean matches(String text, String pattern) {
		return matches(text, pattern, false);
	}

	static boolean matchesIgnoreCase(String text, String pattern) {
		return matches(text, pattern, true);
	}

	private static boolean matches(String text, String pattern, boolean ignoreCase) {
		if (text == null || pattern == null)
			return false;
		if (ignoreCase) {
			text = text.toLowerCase();
			pattern = pattern.toLowerCase();
		}
		int t = 0, p = 0, star = -1, mark = 0;
		while (t < text.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
				t++;
				p++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				star = p++;
				mark = t;
			} else if (star != -1) {
				p = star + 1;
				t = ++mark;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*')
			p++;
		return p == pattern.length();
	}
}
