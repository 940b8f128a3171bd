package LorbeVel;

import java.util.Vector;

/**
 * An element open in an XML writer: its prefix, local name and namespace, the namespace
 * declarations made on it, and whether content has been written inside it.
 */
class ElementNode {
	String prefix;
	String localName;
	String namespace;
	Vector namespaces = new Vector();
	boolean hasContent = false;

	ElementNode(String prefix, String localName, String namespace) {
		this.prefix = prefix == null ? "" : prefix;
		this.localName = localName;
		this.namespace = namespace;
	}

	/**
	 * The qualified name, prefix:localName when the element has a prefix.
	 */
	String getName() {
		return prefix.length() == 0 ? localName : prefix + ":" + localName;
	}

	/**
	 * Declares a namespace on this element; the declaration is written with the start tag unless
	 * it is marked declared already.
	 */
	XmlNamespaceDecl addNamespace(String prefix, String uri) {
		XmlNamespaceDecl decl = new XmlNamespaceDecl(prefix, uri);
		namespaces.add(decl);
		return decl;
	}

	/**
	 * The namespace declared on this element for the prefix, or null.
	 */
	XmlNamespaceDecl getNamespace(String prefix) {
		for (int i = 0; i < namespaces.size(); i++) {
			XmlNamespaceDecl decl = (XmlNamespaceDecl) namespaces.get(i);
			if (decl.getPrefix().equals(prefix))
				return decl;
		}
		return null;
	}
}
