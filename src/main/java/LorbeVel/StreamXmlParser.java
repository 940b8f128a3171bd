package LorbeVel;

/**
 * The push XML reader (XmlStreamWriter) under the names the streaming table readers call it by:
 * config takes "Name=Value" settings, input reads a whole document and inputChars the next piece
 * of one. With CacheContent=False no element tree is kept.
 */
class StreamXmlParser extends XmlStreamWriter {

	StreamXmlParser(ContentProcessor listener) {
		super(listener);
	}

	void setValidate(boolean validate) {
		setOptionB(validate);
	}

	String config(String setting) {
		String result = unquoteName(setting);
		setOptionC(!"false".equalsIgnoreCase(unquoteName("CacheContent")));
		return result;
	}

	void input(String xml) {
		setDirectory(xml);
	}

	void inputChars(char[] chars, int offset, int length) {
		write(chars, offset, length);
	}
}
