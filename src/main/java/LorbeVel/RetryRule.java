package LorbeVel;

/**
 * A rule that makes a request be retried when an error response holds a given value at a given
 * JSON or XML path (errorretrypath / errorretryvalue), with its own retry count and wait time
 * (-1 for the connection's defaults). The match mode (retrymatch) compares the value found
 * exactly (the default), by "contains", by "startswith" or by "regex".
 */
class RetryRule {

	private String path;
	private String value;
	private String match;
	private int maxRetries = -1;
	private int waitTime = -1;
	private String waitTimeKey;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setMatch(String match) {
		this.match = match;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

	/**
	 * The response path whose value gives the wait time in seconds, when the wait is read from the
	 * response; null when it is not.
	 */
	public String getWaitTimeKey() {
		return waitTimeKey;
	}

	/**
	 * Whether the value found at the path triggers this rule. A rule with no value matches any
	 * non-empty value.
	 */
	public boolean matches(String found) {
		if (found == null)
			return false;
		if (StringUtils.isEmpty(value))
			return found.length() > 0;
		String mode = match == null ? "" : match.trim().toLowerCase();
		if (mode.equals("contains"))
			return found.contains(value);
		if (mode.equals("startswith"))
			return found.startsWith(value);
		if (mode.equals("regex"))
			return java.util.regex.Pattern.compile(value).matcher(found).find();
		return found.equals(value);
	}
}
