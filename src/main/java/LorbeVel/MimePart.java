package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * One part of a MIME multipart message (RFC 2045/2046): its headers (Content-Type,
 * Content-Transfer-Encoding, Content-Disposition with the file name, Content-ID,
 * Content-Location, Content-Description and any others) and its content, given as bytes, text or
 * a stream. A part built to be sent encodes its content by its transfer encoding; a part parsed
 * from a message keeps its content as received until decode is called.
 */
public class MimePart {

	/** Transfer encodings: none named, 7bit, base64, quoted-printable, binary, 8bit. */
	public static final int ENCODING_NONE = 0, ENCODING_7BIT = 1, ENCODING_BASE64 = 2,
			ENCODING_QUOTED_PRINTABLE = 3, ENCODING_BINARY = 4, ENCODING_8BIT = 5;

	private static final String[] ENCODING_NAMES = { "", "7bit", "base64", "quoted-printable", "binary", "8bit" };

	private byte[] content = new byte[0];
	private InputStream contentStream = null;
	private String contentType = "";
	private String fileName = "";
	private String contentDisposition = "";
	private String contentIdHeader = "";
	private String contentLocation = "";
	private String description = "";
	private int transferEncoding = ENCODING_NONE;
	private boolean decoded = true;
	private final Vector otherHeaders = new Vector();

	public MimePart() {
	}

	/** A part whose content is read from the stream when the message is built. */
	public MimePart(InputStream content) {
		this.contentStream = content;
	}

	/**
	 * A part read from a message: its header text and its content as received (still in its
	 * transfer encoding).
	 */
	static MimePart parse(String headerText, byte[] body) {
		MimePart part = new MimePart();
		Vector headers = new Vector();
		HttpHeaders.parseInto(headers, headerText);
		for (int i = 0; i < headers.size(); i++) {
			ResponseHeader h = (ResponseHeader) headers.elementAt(i);
			String value = h.getValue().trim();
			if (h.isNamed("Content-Type")) {
				part.contentType = value;
			} else if (h.isNamed("Content-Transfer-Encoding")) {
				part.transferEncoding = encodingOf(value);
			} else if (h.isNamed("Content-Disposition")) {
				int semi = value.indexOf(';');
				part.contentDisposition = semi < 0 ? value : value.substring(0, semi).trim();
				String name = semi < 0 ? "" : ContentTypeParams.getValue(ContentTypeParams.parse(value.substring(semi + 1)), "filename");
				part.fileName = name;
			} else if (h.isNamed("Content-ID")) {
				part.contentIdHeader = value;
			} else if (h.isNamed("Content-Location")) {
				part.contentLocation = value;
			} else if (h.isNamed("Content-Description")) {
				part.description = value;
			} else {
				part.otherHeaders.addElement(h);
			}
		}
		part.content = body;
		part.decoded = false;
		return part;
	}

	private static int encodingOf(String name) {
		for (int i = 1; i < ENCODING_NAMES.length; i++) {
			if (ENCODING_NAMES[i].equalsIgnoreCase(name))
				return i;
		}
		return ENCODING_NONE;
	}

	public void setContent(byte[] content) {
		this.content = content == null ? new byte[0] : content;
		this.contentStream = null;
		this.decoded = true;
	}

	public void setContentStream(InputStream stream) {
		this.contentStream = stream;
	}

	/** The content as text (UTF-8). */
	public void setBodyText(String text) {
		setContent(text == null ? null : text.getBytes(StandardCharsets.UTF_8));
	}

	public void setContentType(String contentType) {
		this.contentType = contentType == null ? "" : contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName == null ? "" : fileName;
	}

	public String getFileName() {
		return fileName;
	}

	/** The disposition ("attachment", "inline"); the file name is added to it when set. */
	public void setContentDisposition(String disposition) {
		this.contentDisposition = disposition == null ? "" : disposition;
	}

	/** The Content-ID header as written, e.g. "<part-1@host>". */
	public void setContentIdHeader(String value) {
		this.contentIdHeader = value == null ? "" : value;
	}

	public String getContentIdHeader() {
		return contentIdHeader;
	}

	/** The content id without its angle brackets. */
	public void setContentId(String id) {
		setContentIdHeader(id == null || id.length() == 0 || id.startsWith("<") ? id : "<" + id + ">");
	}

	public String getContentId() {
		String id = contentIdHeader.trim();
		if (id.startsWith("<") && id.endsWith(">"))
			id = id.substring(1, id.length() - 1);
		return id;
	}

	public void setContentLocation(String location) {
		this.contentLocation = location == null ? "" : location;
	}

	public void setDescription(String description) {
		this.description = description == null ? "" : description;
	}

	/** One of the ENCODING_ values. */
	public void setTransferEncoding(int encoding) {
		this.transferEncoding = encoding;
	}

	/** The headers of the part, one "Name: value" line each, CRLF ended. */
	public String getHeaders() {
		StringBuilder sb = new StringBuilder();
		if (contentType.length() > 0)
			sb.append("Content-Type: ").append(contentType).append("\r\n");
		if (transferEncoding > ENCODING_NONE && transferEncoding < ENCODING_NAMES.length)
			sb.append("Content-Transfer-Encoding: ").append(ENCODING_NAMES[transferEncoding]).append("\r\n");
		if (contentDisposition.length() > 0 || fileName.length() > 0) {
			sb.append("Content-Disposition: ").append(contentDisposition.length() > 0 ? contentDisposition : "attachment");
			if (fileName.length() > 0)
				sb.append("; filename=\"").append(fileName).append("\"");
			sb.append("\r\n");
		}
		if (contentIdHeader.length() > 0)
			sb.append("Content-ID: ").append(contentIdHeader).append("\r\n");
		if (contentLocation.length() > 0)
			sb.append("Content-Location: ").append(contentLocation).append("\r\n");
		if (description.length() > 0)
			sb.append("Content-Description: ").append(description).append("\r\n");
		sb.append(HttpHeaders.format(otherHeaders));
		return sb.toString();
	}

	/** The content: read from the stream when one is set; decoded once decode has run. */
	public byte[] getBody() {
		if (contentStream != null) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = contentStream.read(buf)) > 0;)
					out.write(buf, 0, n);
				content = out.toByteArray();
				contentStream = null;
			} catch (IOException e) {
				throw new SshException(e);
			}
		}
		return content;
	}

	/** The content as text (one character per byte). */
	public String getText() {
		return ByteUtil.bytesToString(getBody());
	}

	/** Undoes the transfer encoding of a part read from a message (base64, quoted-printable). */
	public void decode() {
		if (decoded)
			return;
		if (transferEncoding == ENCODING_BASE64) {
			content = StringUtil.decodeBase64(stripWhitespace(content));
		} else if (transferEncoding == ENCODING_QUOTED_PRINTABLE) {
			content = decodeQuotedPrintable(content);
		}
		decoded = true;
	}

	/** The content in its transfer encoding, as it is written into a message. */
	byte[] getEncodedBody() {
		byte[] body = getBody();
		if (!decoded)
			return body;
		if (transferEncoding == ENCODING_BASE64)
			return StringUtil.base64Encode(body, true);
		if (transferEncoding == ENCODING_QUOTED_PRINTABLE)
			return encodeQuotedPrintable(body);
		return body;
	}

	private static byte[] stripWhitespace(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte b : data) {
			if (b != '\r' && b != '\n' && b != ' ' && b != '\t')
				out.write(b);
		}
		return out.toByteArray();
	}

	private static byte[] decodeQuotedPrintable(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			if (data[i] == '=' && i + 1 < data.length && (data[i + 1] == '\r' || data[i + 1] == '\n')) {
				// a soft line break
				i += (data[i + 1] == '\r' && i + 2 < data.length && data[i + 2] == '\n') ? 2 : 1;
			} else if (data[i] == '=' && i + 2 < data.length && Character.digit(data[i + 1], 16) >= 0
					&& Character.digit(data[i + 2], 16) >= 0) {
				out.write(Character.digit(data[i + 1], 16) * 16 + Character.digit(data[i + 2], 16));
				i += 2;
			} else {
				out.write(data[i]);
			}
		}
		return out.toByteArray();
	}

	private static byte[] encodeQuotedPrintable(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int lineLength = 0;
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xff;
			if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n') {
				out.write('\r');
				out.write('\n');
				i++;
				lineLength = 0;
				continue;
			}
			String piece = (b >= 33 && b <= 126 && b != '=') || b == ' ' || b == '\t'
					? String.valueOf((char) b) : String.format("=%02X", b);
			if (lineLength + piece.length() > 75) {
				out.write('=');
				out.write('\r');
				out.write('\n');
				lineLength = 0;
			}
			out.write(piece.getBytes(StandardCharsets.US_ASCII), 0, piece.length());
			lineLength += piece.length();
		}
		return out.toByteArray();
	}
}
