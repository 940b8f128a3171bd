package LorbeVel;

/**
 * One header line of an HTTP message: a name and its value. Header names compare without
 * regard to case.
 */
public class ResponseHeader {
	private final String name;
	private String value;

	public ResponseHeader(String name, String value) {
		this.name = name == null ? "" : name;
		this.value = value == null ? "" : value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}

	/**
	 * Adds the text of a folded continuation line to the value, separated by a space.
	 */
	public void appendValue(String more) {
		if (more == null || more.length() == 0)
			return;
		value = value.length() == 0 ? more : value + " " + more;
	}

	public boolean isNamed(String headerName) {
		return headerName != null && name.equalsIgnoreCase(headerName);
	}

	public boolean hasName(String headerName) {
		return isNamed(headerName);
	}
}
