package LorbeVel;

/**
 * The events of the push XML reader (ContentProcessor) under the names the streaming XML table
 * readers handle them by: a reader error arrives as onError, a namespace declaration as
 * onStartPrefixMapping. Events such a reader has no use for are ignored by default.
 */
interface XmlParserListener extends ContentProcessor {

	void onEvalEntity(String name, String value);

	void onError(int code, String description);

	void onDeclaration(String name, String[] values);

	void onComment(String text);

	void onStartPrefixMapping(String prefix, String uri);

	void onEndPrefixMapping(String prefix);

	void onIgnorableWhitespace(String text);

	void onMeta(String text);

	@Override
	default void onErrorCode(int code, String message) {
		onError(code, message);
	}

	@Override
	default void onNamespace(String prefix, String namespaceUri) {
		onStartPrefixMapping(prefix, namespaceUri);
	}

	@Override
	default void onStartDocument() {
	}

	@Override
	default void onEndDocument() {
	}

	@Override
	default void onCdataStart() {
	}

	@Override
	default void onCdataEnd() {
	}

	@Override
	default void onAttribute(String name, String value) {
	}

	@Override
	default void onDocType(String rootElement) {
	}

	@Override
	default void onEntityDecl(String name) {
	}

	@Override
	default void onUnparsed(String name) {
	}

	@Override
	default void onNotation(String name) {
	}

	@Override
	default void onAttributeList(String elementName, String[] attList) {
	}

	@Override
	default void onEntityRef(String name) {
	}
}
