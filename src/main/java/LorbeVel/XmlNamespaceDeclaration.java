package LorbeVel;

/**
 * A namespace declaration: a prefix and its uri, read from "prefix=uri", "prefix uri" or
 * "prefix:uri", and written as the attribute xmlns:prefix="uri".
 */
class XmlNamespaceDeclaration {
	String prefix = null;
	String uri = null;
	/** The declaration as an XML attribute. */
	String declaration = null;

	XmlNamespaceDeclaration() {
	}

	XmlNamespaceDeclaration(String text) throws ODataException {
		String t = text == null ? "" : text.trim();
		int sep = t.indexOf('=');
		if (sep < 0) {
			for (int i = 0; i < t.length() && sep < 0; i++) {
				if (Character.isWhitespace(t.charAt(i)))
					sep = i;
			}
		}
		if (sep < 0)
			sep = t.indexOf(':');
		if (sep <= 0 || sep == t.length() - 1)
			throw new ODataException("rsb:ns", "Invalid namespace declaration: " + text);
		String value = t.substring(sep + 1).trim();
		if (value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
			value = value.substring(1, value.length() - 1);
		setNamespace(t.substring(0, sep).trim(), value);
	}

	void setNamespace(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
		this.declaration = "xmlns:" + prefix + "=\"" + ItemUtils.escapeXml(uri) + "\"";
	}
}
