package LorbeVel;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An XML reader that selects elements by path, the document reader of XMLTABLE (PathCounter):
 * the text set by setName is parsed by finish, isSet selects the first element a path matches,
 * and the selected element's text, attributes (countItems, getAttributeName(i), getAttributeValue(i)) and child
 * elements (countColumns, getColumnName) are then read. A component whose settings
 * SslValidatorSupport reads and writes (lookupValue).
 */
class ParserWrapper3 extends SettingsEngine {

	/** Whether finish keeps the parsed document for path selection (otherwise it only checks it). */
	private boolean buildDocument;
	private String text = "";
	private Document document;
	private Element current;

	/** Applies ("Name=Value") or reads ("Name") a setting. */
	public String lookupValue(String setting) throws SshException {
		return config(setting);
	}

	public void setFlag(boolean buildDocument) {
		this.buildDocument = buildDocument;
	}

	/** The XML text to parse. */
	public void setName(String text) {
		this.text = text == null ? "" : text;
	}

	/** Parses the text; an error in the XML is raised. */
	public void finish() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document parsed = builder.parse(new InputSource(new StringReader(text)));
			document = buildDocument ? parsed : null;
			current = null;
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid XML: " + e.getMessage(), e);
		}
	}

	/** Selects the first element the path matches; false when none does. */
	public boolean isSet(String path) {
		current = null;
		if (document == null)
			return false;
		try {
			Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(path, document, XPathConstants.NODE);
			if (node instanceof Document)
				node = ((Document) node).getDocumentElement();
			if (node instanceof Element)
				current = (Element) node;
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Invalid XPath '" + path + "': " + e.getMessage(), e);
		}
		return current != null;
	}

	/** The text of the selected element. */
	public String getComment() {
		return current == null ? "" : current.getTextContent();
	}

	/** The number of attributes of the selected element. */
	public int countItems() {
		return current == null ? 0 : current.getAttributes().getLength();
	}

	/** The name of the attribute at the index. */
	public String getAttributeName(int index) {
		return attribute(index).getName();
	}

	/** The value of the attribute at the index. */
	public String getAttributeValue(int index) {
		return attribute(index).getValue();
	}

	private Attr attribute(int index) {
		NamedNodeMap attributes = current == null ? null : current.getAttributes();
		if (attributes == null || index < 0 || index >= attributes.getLength())
			throw new IndexOutOfBoundsException("Attribute index out of range: " + index);
		return (Attr) attributes.item(index);
	}

	/** The number of child elements of the selected element. */
	public int countColumns() {
		int count = 0;
		for (Node n = current == null ? null : current.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				count++;
		return count;
	}

	/** The name of the child element at the index. */
	public String getColumnName(int index) {
		int i = 0;
		for (Node n = current == null ? null : current.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && i++ == index)
				return n.getNodeName();
		}
		throw new IndexOutOfBoundsException("Element index out of range: " + index);
	}
}
