package LorbeVel;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads values out of an XML document by simple paths such as "/Envelope/Body/Fault/Text" or
 * "/Field/Property[2]/Name": element names are matched without their namespace prefix and an
 * index in brackets picks the n-th (from 1) element of that name. A path is selected first; its
 * text, attributes, children and markup are then read.
 */
class DbWrapper {
	private Document document;
	private Element current;
	private boolean keepDocument = true;
	private boolean cacheContent = true;
	private String charset = "UTF-8";

	public DbWrapper() {
	}

	/**
	 * The arguments name the component that created the reader; reading needs neither.
	 */
	public DbWrapper(Object settings, Object owner) {
		this();
	}

	/**
	 * Whether the parsed document is kept so that several paths can be read from it.
	 */
	public void setOptionB(boolean keepDocument) {
		this.keepDocument = keepDocument;
	}

	/**
	 * Sets a reader option given as "Name=Value" (CacheContent, Charset), or, given a bare name,
	 * returns it: "XContents" is the text of the selected element.
	 */
	public String unquoteName(String option) {
		int eq = option.indexOf('=');
		if (eq < 0) {
			if (option.equalsIgnoreCase("XContents"))
				return getText();
			if (option.equalsIgnoreCase("CacheContent"))
				return String.valueOf(cacheContent);
			if (option.equalsIgnoreCase("Charset"))
				return charset;
			return null;
		}
		String name = option.substring(0, eq).trim();
		String value = option.substring(eq + 1).trim();
		if (name.equalsIgnoreCase("CacheContent"))
			cacheContent = Boolean.parseBoolean(value);
		else if (name.equalsIgnoreCase("Charset"))
			charset = value;
		return value;
	}

	/**
	 * Parses the XML text; the document element becomes the selected element.
	 */
	public void setDirectory(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(new InputSource(new StringReader(xml == null ? "" : xml)));
			current = document.getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("The XML could not be parsed: " + e.getMessage(), e);
		}
	}

	public void load(String xml) {
		setDirectory(xml);
	}

	/**
	 * Whether the path names an element of the document.
	 */
	public boolean isReserved(String path) {
		return find(path) != null;
	}

	public boolean exists(String path) {
		return isReserved(path);
	}

	/**
	 * Selects the element at the path; fails when there is none.
	 */
	public void setPattern(String path) {
		Element element = find(path);
		if (element == null)
			throw new IllegalArgumentException("The XML has no element at '" + path + "'.");
		current = element;
	}

	public void select(String path) {
		setPattern(path);
	}

	/**
	 * The text of the selected element.
	 */
	public String getText() {
		return current == null ? null : current.getTextContent();
	}

	public String getDescription() {
		return getText();
	}

	/**
	 * The value of an attribute of the selected element (prefix ignored), or null.
	 */
	public String quoteName(String attribute) {
		if (current == null)
			return null;
		if (current.hasAttribute(attribute))
			return current.getAttribute(attribute);
		for (int i = 0; i < current.getAttributes().getLength(); i++) {
			Node a = current.getAttributes().item(i);
			if (localName(a.getNodeName()).equals(attribute))
				return a.getNodeValue();
		}
		return null;
	}

	/**
	 * Number of child elements of the selected element.
	 */
	public int getIndexCount() {
		return current == null ? 0 : childElements(current, null).size();
	}

	/**
	 * The markup of the selected element.
	 */
	public String getXml() {
		if (current == null)
			return null;
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(current), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException("The XML could not be written: " + e.getMessage(), e);
		}
	}

	private Element find(String path) {
		if (document == null || path == null)
			return null;
		Element element = null;
		String[] steps = path.split("/");
		boolean first = true;
		for (String step : steps) {
			if (step.length() == 0)
				continue;
			String name = step;
			int index = 1;
			int bracket = step.indexOf('[');
			if (bracket > 0 && step.endsWith("]")) {
				name = step.substring(0, bracket);
				try {
					index = Integer.parseInt(step.substring(bracket + 1, step.length() - 1).trim());
				} catch (NumberFormatException e) {
					return null;
				}
			}
			if (first) {
				Element root = document.getDocumentElement();
				if (root == null || !localName(root.getNodeName()).equals(name) || index != 1)
					return null;
				element = root;
				first = false;
				continue;
			}
			List<Element> children = childElements(element, name);
			if (index < 1 || index > children.size())
				return null;
			element = children.get(index - 1);
		}
		return element;
	}

	private static List<Element> childElements(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && (name == null || localName(node.getNodeName()).equals(name)))
				result.add((Element) node);
		}
		return result;
	}

	private static String localName(String name) {
		int colon = name.indexOf(':');
		return colon < 0 ? name : name.substring(colon + 1);
	}
}
