package LorbeVel;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads an XML document and moves over its elements by path: "/root/child" names elements, and
 * "[n]" (from 1) selects the n-th child element, as "/root/[2]". The current element is read with
 * getElementName and getElementText.
 */
class XmlReader {
	/** An element of the document. */
	static final class XmlNode {
		private final Element element;

		XmlNode(Element element) {
			this.element = element;
		}

		/** The number of child elements. */
		int childCount() {
			int n = 0;
			for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE) {
					n++;
				}
			}
			return n;
		}

		/** Child element n, counted from 1, or null. */
		Element child(int n) {
			int i = 0;
			for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE && ++i == n) {
					return (Element) c;
				}
			}
			return null;
		}

		/** The first child element with the name, or null. */
		Element child(String name) {
			for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE && (name.equals(c.getNodeName()) || name.equals(c.getLocalName()))) {
					return (Element) c;
				}
			}
			return null;
		}
	}

	private final Object owner;
	private final Object listener;
	private boolean domMode;
	private volatile boolean interrupted;
	private Document document;
	/** The element the reader is at. */
	XmlNode current;

	XmlReader(Object owner, Object listener) {
		this.owner = owner;
		this.listener = listener;
	}

	/** Whether the whole document is kept so that paths can be selected after parsing. */
	void setDomMode(boolean domMode) {
		this.domMode = domMode;
	}

	/** Stops a parse that has not started its work yet; parse then fails. */
	void interrupt() {
		interrupted = true;
	}

	/** Parses the document text; the reader is then at the root element. */
	void parse(String xml) throws Exception {
		if (interrupted) {
			throw new IllegalStateException("The XML reader was interrupted.");
		}
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		document = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml == null ? "" : xml)));
		current = new XmlNode(document.getDocumentElement());
		if (!domMode) {
			document = null;
		}
	}

	void setBuildDom(boolean buildDom) {
		setDomMode(buildDom);
	}

	/** Parses the document text (see parse); a document that cannot be read raises error 600. */
	void setInput(String xml) {
		try {
			parse(xml);
		} catch (Exception e) {
			throw new ParseException(e, 600, "The response is not valid XML: " + ParseException.describe(e));
		}
	}

	String getText() {
		return getElementText();
	}

	/** Moves to the element at path; throws when there is none. */
	void setXPath(String path) {
		if (document == null && current == null) {
			throw new IllegalStateException("No document has been parsed.");
		}
		Element root = document != null ? document.getDocumentElement() : current.element.getOwnerDocument().getDocumentElement();
		String[] steps = StringUtils.split(path, true, "/", true);
		if (steps.length == 0) {
			current = new XmlNode(root);
			return;
		}
		if (!steps[0].equals(root.getNodeName()) && !steps[0].equals(root.getLocalName())) {
			throw new IllegalArgumentException("XPath does not match the document root: " + path);
		}
		XmlNode node = new XmlNode(root);
		for (int i = 1; i < steps.length; i++) {
			String s = steps[i];
			Element next;
			if (s.startsWith("[") && s.endsWith("]")) {
				next = node.child(StringUtils.toInt(s.substring(1, s.length() - 1), 0));
			} else {
				next = node.child(s);
			}
			if (next == null) {
				throw new IllegalArgumentException("XPath does not exist: " + path);
			}
			node = new XmlNode(next);
		}
		current = node;
	}

	String getElementName() {
		return current == null ? "" : current.element.getNodeName();
	}

	/** The text of the current element (its text content, trimmed). */
	String getElementText() {
		return current == null ? "" : current.element.getTextContent().trim();
	}
}
