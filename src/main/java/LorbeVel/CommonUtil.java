package LorbeVel;

/**
 * Second name of TimeSource, the helpers for maps, sockets, host names and threads: callers that use
 * this name reach the same static members.
 */
class CommonUtil extends TimeSource {
	private CommonUtil() {
	}

	/** Whether data given as text is PEM or Base64 encoded rather than raw. */
	static boolean isEncodedText(String s) {
		if (StringUtils.isBlank(s)) {
			return false;
		}
		String t = s.trim();
		if (t.startsWith("-----BEGIN") || t.startsWith("---- BEGIN")) {
			return true;
		}
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			if (!(Character.isLetterOrDigit(c) && c < 128) && c != '+' && c != '/' && c != '=' && c != '\r' && c != '\n') {
				return false;
			}
		}
		return t.replace("\r", "").replace("\n", "").length() % 4 == 0;
	}
}
