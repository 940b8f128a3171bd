package LorbeVel;

/**
 * Receives the events of an XmlStreamWriter as it reads an XML document: elements (with their
 * namespace, local and qualified name), text, CDATA sections, namespace declarations, attributes,
 * the document type and its declarations, processing instructions and errors.
 */
public interface ContentProcessor {

	void onStartDocument();

	void onEndDocument();

	/** An element starts; its attributes are then readable on the reader. empty is true for "<a/>". */
	void onStartElement(String namespace, String localName, String qName, boolean empty);

	void onEndElement(String namespace, String localName, String qName, boolean empty);

	/** Text of an element (entities already replaced), or the content of a CDATA section. */
	void onCharacters(String text);

	void onCdataStart();

	void onCdataEnd();

	/** An attribute of the element that is about to start. */
	void onAttribute(String name, String value);

	/** A namespace declared on the element that is about to start ("" for the default one). */
	void onNamespace(String prefix, String namespaceUri);

	/** The document type declaration, with its root element name. */
	void onDocType(String rootElement);

	/** An entity declared in the document type. */
	void onEntityDecl(String name);

	/** An unparsed (NDATA) entity declared in the document type. */
	void onUnparsed(String name);

	/** A notation declared in the document type. */
	void onNotation(String name);

	/** An attribute list declared in the document type: the element and the declaration's tokens. */
	void onAttributeList(String elementName, String[] attList);

	/** A processing instruction: its target and data as written between "<?" and "?>". */
	void onProcessingInstruction(String text);

	/** A reference to an entity that is neither predefined nor declared. */
	void onEntityRef(String name);

	/** The document is not well-formed; the reader throws after this. */
	void onErrorCode(int code, String message);
}
