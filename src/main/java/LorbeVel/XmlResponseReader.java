package LorbeVel;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document (from a file or text) and walks it with XPath: a current node is selected
 * by absolute or relative paths ("/a/b", "c/d", ".."), and its text is read. scan() reads a document
 * as a stream instead, calling countIdAttributes for each element with its attributes.
 */
public class XmlResponseReader
{
	/** Guards loading and reading, for subclasses that reload under it. */
	protected final Object lock = new Object();

	private boolean strict;
	private boolean loading;
	private boolean preserveWhitespace;
	private Document document;
	private Node current;
	private final ArrayList<XmlAttribute> attributes = new ArrayList<XmlAttribute>();

	public XmlResponseReader(Object parent, Object owner)
	{
	}

	/** Strict readers reject a document with a DOCTYPE. */
	public void setStrict(boolean strict)
	{
		this.strict = strict;
	}

	public void setLoading(boolean loading)
	{
		this.loading = loading;
	}

	public void setPreserveWhitespace(boolean preserveWhitespace)
	{
		this.preserveWhitespace = preserveWhitespace;
	}

	/** Forgets the document and the current node. */
	public void resetState()
	{
		document = null;
		current = null;
		loading = false;
	}

	private DocumentBuilderFactory factory() throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setExpandEntityReferences(false);
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", strict);
		f.setIgnoringElementContentWhitespace(!preserveWhitespace);
		return f;
	}

	/** Reads the document from the file at path. */
	public void setSource(String path) throws SshException
	{
		try {
			document = factory().newDocumentBuilder().parse(new File(path));
		} catch (Exception e) {
			throw new SshException(e);
		}
		current = document;
		loading = false;
	}

	/** Reads the document from XML text. */
	public void load(String xml) throws SshException
	{
		try {
			document = factory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new SshException(e);
		}
		current = document;
		loading = false;
	}

	/** Fails where no document has been read. */
	public void validate() throws SshException
	{
		if (document == null || document.getDocumentElement() == null)
			throw new SshException(3000, "No XML document has been loaded.");
	}

	/** The node the path leads to from the current node, or null. */
	private Node find(String path)
	{
		if (document == null || path == null)
			return null;
		try {
			Node from = current != null ? current : document;
			return (Node) XPathFactory.newInstance().newXPath().evaluate(path, from, XPathConstants.NODE);
		} catch (Exception e) {
			return null;
		}
	}

	/** Selects the node at path (null where there is none). */
	public void selectNode(String path)
	{
		current = find(path);
	}

	/** Selects the node at path; false, keeping the current node, where there is none. */
	public boolean hasNode(String path)
	{
		Node node = find(path);
		if (node == null)
			return false;
		current = node;
		return true;
	}

	/** The text of the current node, or null where none is selected. */
	public String getText()
	{
		return current != null && current != document ? current.getTextContent() : null;
	}

	/** Whether the path leads to a node from the current one; the current node stays. */
	public boolean hasField(String path)
	{
		return find(path) != null;
	}

	/** Selects the node at path. */
	public void readField(String path)
	{
		selectNode(path);
	}

	/** The text of the current node, or "". */
	public String fieldValue()
	{
		String text = getText();
		return text != null ? text : "";
	}

	/** The attributes of the element countIdAttributes was called for. */
	public ArrayList<XmlAttribute> getAttributes()
	{
		return attributes;
	}

	/**
	 * Called by scan() for each element start, with its namespace, local name and qualified name;
	 * getAttributes() then lists its attributes. empty is true for an element with no attributes.
	 */
	public void countIdAttributes(String namespace, String localName, String qName, boolean empty)
	{
	}

	/** Reads the XML text as a stream, calling countIdAttributes for each element. */
	public void scan(String xml) throws SshException
	{
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", strict);
			f.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts)
				{
					attributes.clear();
					for (int i = 0; i < atts.getLength(); i++) {
						String name = atts.getQName(i);
						int colon = name.indexOf(':');
						attributes.add(new XmlAttribute(name, atts.getURI(i), colon > 0 ? name.substring(0, colon) : "",
								atts.getValue(i)));
					}
					countIdAttributes(uri, localName, qName, atts.getLength() == 0);
				}
			});
		} catch (Exception e) {
			throw new SshException(e);
		}
	}
}
