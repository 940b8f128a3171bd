package LorbeVel;

/**
 * The events of the push XML reader (ContentProcessor) under the handler names RsbXmlBase uses:
 * text arrives as appendText, elements as startElement/endElement (namespace, local name,
 * qualified name, and whether the element is empty), the declarations under their own names.
 */
interface XmlParseListener extends ContentProcessor {

	void appendText(String text);

	void startElement(String namespaceUri, String name, String type, boolean nil);

	void endElement(String namespaceUri, String name, String type, boolean nil);

	void appendData(String namespaceUri, String data);

	void onComment(String value);

	void onProcessingInstruction(int type, String value);

	void onEntityRef(String refName, String[] entityInfo);

	void onDoctype(String value);

	void onCdataStart(String value);

	void onDtd(String value);

	void onNotation(String value, String extra);

	void onEndCdata(String value);

	@Override
	default void onCharacters(String text) {
		appendText(text);
	}

	@Override
	default void onStartElement(String namespace, String localName, String qName, boolean empty) {
		startElement(namespace, localName, qName, empty);
	}

	@Override
	default void onEndElement(String namespace, String localName, String qName, boolean empty) {
		endElement(namespace, localName, qName, empty);
	}

	@Override
	default void onCdataStart() {
		onCdataStart(null);
	}

	@Override
	default void onCdataEnd() {
		onEndCdata(null);
	}

	@Override
	default void onProcessingInstruction(String text) {
		onProcessingInstruction(0, text);
	}

	@Override
	default void onEntityRef(String name) {
		onEntityRef(name, null);
	}

	@Override
	default void onDocType(String rootElement) {
		onDoctype(rootElement);
	}

	@Override
	default void onEntityDecl(String name) {
		onDtd(name);
	}

	@Override
	default void onNotation(String name) {
		onNotation(name, null);
	}

	@Override
	default void onStartDocument() {
	}

	@Override
	default void onEndDocument() {
	}

	@Override
	default void onAttribute(String name, String value) {
	}

	@Override
	default void onNamespace(String prefix, String namespaceUri) {
	}

	@Override
	default void onUnparsed(String name) {
	}

	@Override
	default void onAttributeList(String elementName, String[] attList) {
	}

	@Override
	default void onErrorCode(int code, String message) {
	}
}
