package LorbeVel;

/**
 * Script code of another language written inside a script section (its "lang" or "language"
 * attribute names the language, its text is the code); the section runs it with that language.
 */
class InlineSource implements ThrowingConsumer {

	private final Element element;
	private String language = null;

	public InlineSource(Element element) {
		this.element = element;
		for (XmlAttribute attr : element.attributes) {
			if (attr.getName().startsWith("lang"))
				language = attr.getValue();
		}
	}

	public String getLanguage() {
		return language;
	}

	public String getSource() {
		return element.getValue();
	}

	/** The code is run by its script section, so nothing runs here. */
	@Override
	public void accept(CallContext2 context) {
	}
}
