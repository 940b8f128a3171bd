package LorbeVel;

class WildcardMatcher {
	public static boolean matches(String str, String pattern) {
		return matchesFrom(str.toCharArray(), 0, pattern.toCharArray(), 0);
	}

	public static boolean matchesWithCaseOption(String str, String pattern, boolean ignoreCase) {
		return matchPattern(str.toCharArray(), 0, pattern.toCharArray(), 0, ignoreCase);
	}

	public static boolean matchesFrom(char[] str, int strIndex, char[] pattern, int patternIndex) {
		return matchPattern(str, strIndex, pattern, patternIndex, false);
	}

	/**
	 * Glob match: '*' any run, '?' one char, '[a-z]' sets and ranges, '\\' escapes; the whole
	 * string must be consumed.
	 */
	public static boolean matchPattern(char[] str, int strIndex, char[] pattern, int patternIndex,
			boolean ignoreCase) {
		outer: while (pattern.length != patternIndex) {
			if (str.length == strIndex && pattern[patternIndex] != '*') {
				return false;
			} else if (pattern[patternIndex] == '*') {
				patternIndex++;
				if (pattern.length == patternIndex)
					return true;
				// Tries each suffix of str against the rest of the pattern, so cost can grow
				// steeply with many '*'.
				while (!matchPattern(str, strIndex, pattern, patternIndex, ignoreCase)) {
					if (str.length == strIndex)
						return false;
					strIndex++;
				}
				return true;
			} else if (pattern[patternIndex] == '?') {
				patternIndex++;
				strIndex++;
				continue;
			} else if (pattern[patternIndex] == '[') {
				/* ranges */
				patternIndex++;
				// Range characters are compared case-sensitively even when ignoreCase is true.
				while (pattern[patternIndex] != ']' && pattern.length != patternIndex) {
					if (pattern[patternIndex] != str[strIndex]) {
						/* next char is not '-': a single character that does not match */
						if (pattern[patternIndex + 1] != '-') {
							patternIndex++;
							continue;
						}

						/* next char is '-' */
						if (pattern.length <= patternIndex + 2)
							return false;

						char last = pattern[patternIndex + 2];
						/* str[strIndex] lies outside the range: skip it */
						if ((pattern[patternIndex] > str[strIndex] || last < str[strIndex])
								&& (pattern[patternIndex] < str[strIndex] || last > str[strIndex])) {
							patternIndex += 2;
							patternIndex++;
							continue;
						}
					}
					/* matched: skip to the closing ']' */
					while (pattern[patternIndex] != ']') {
						if (pattern.length == patternIndex) {
							patternIndex--;
							break;
						}
						patternIndex++;
					}
					patternIndex++;
					strIndex++;
					continue outer;
				}
				return false;
			} else if (pattern[patternIndex] == '\\') {
				patternIndex++;
				if (pattern.length == patternIndex)
					return false;
			}

			char ch1 = pattern[patternIndex];
			char ch2 = str[strIndex];
			if (ignoreCase) {
				ch1 = Character.toUpperCase(ch1);
				ch2 = Character.toUpperCase(ch2);
			}
			if (ch1 != ch2)
				return false;

			patternIndex++;
			strIndex++;
		}

		// A pattern used up early fails unless str is used up too.
		return str.length == strIndex;
	}
}
