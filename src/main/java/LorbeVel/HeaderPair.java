package LorbeVel;

/**
 * A name and a value, as one request header or one query parameter of a storage request. The
 * value may be built from folded lines (appendValue). Names compare without regard to case.
 */
class HeaderPair {
	private String name = "";
	private String value = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	/** Takes the first length characters of text as the name (the text before a header's ':'). */
	public void setName(String text, int length) {
		setName(text == null ? null : text.substring(0, Math.min(length, text.length())));
	}

	public void setNamePart(String text, int length) {
		setName(text, length);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}

	/** Adds text to the end of the value as it is. */
	public void appendValue(String more) {
		if (more != null)
			value = value + more;
	}

	/** Replaces every occurrence of target in the name (e.g. "x-amz-" by "x-goog-"). */
	public void replaceInName(String target, String replacement) {
		name = name.replace(target, replacement);
	}

	public boolean hasName(String other) {
		return other != null && name.equalsIgnoreCase(other);
	}
}
