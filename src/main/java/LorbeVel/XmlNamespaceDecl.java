package LorbeVel;

/**
 * A namespace of an XML element: its prefix and URI, and whether the declaration has been written.
 */
class XmlNamespaceDecl {
	private final String prefix;
	private final String uri;
	private boolean declared;

	XmlNamespaceDecl(String prefix, String uri) {
		this.prefix = prefix == null ? "" : prefix;
		this.uri = uri == null ? "" : uri;
	}

	String getPrefix() {
		return prefix;
	}

	String getUri() {
		return uri;
	}

	boolean hasUri(String other) {
		return uri.equals(other);
	}

	boolean isDeclared() {
		return declared;
	}

	void setDeclared(boolean declared) {
		this.declared = declared;
	}
}
