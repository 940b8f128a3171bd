package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The response handler of an XML document read from a local file: the text is decoded in the
 * charset its byte order mark names or else the encoding its XML declaration
 * (<?xml ... encoding="..."?>) gives, and only without either in the default charset.
 */
class XmlEncodingDetector extends HttpResponseHandler2 {

	private static final Pattern DECLARED_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*?\\sencoding\\s*=\\s*[\"']([A-Za-z][A-Za-z0-9._-]*)[\"']");

	XmlEncodingDetector(DataSession config) throws ODataException {
		super(config);
	}

	@Override
	protected String detectCharsetFromBody(byte[] value2, String defaultCharset, boolean[] utfDetected, final int[] utfLength) {
		String bomCharset = StringUtils.detectBomCharset(value2, utfDetected, utfLength);
		if (utfDetected[0])
			return bomCharset;
		// The declaration is ASCII in every encoding it may name, so its first bytes can be read as Latin-1.
		String head = new String(value2, 0, Math.min(value2.length, 256), StandardCharsets.ISO_8859_1);
		Matcher m = DECLARED_ENCODING.matcher(head);
		return m.find() ? m.group(1) : defaultCharset;
	}
}
