package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Builds and reads MIME multipart messages (RFC 2046): the parts (MimePart) are joined into a
 * body between boundary lines, with the Content-Type header that names the boundary; a message
 * given as headers and body, or as raw text, is split back into its parts. Used for AS2 and
 * MDN messages, batch requests and responses, and message attachments.
 */
public class BatchRequestBuilder {

	private final Object listener;
	private final Object owner;

	private Vector parts = new Vector();
	private String contentType = "multipart/mixed";
	private String boundary = "";
	private String headerText = "";
	private byte[] body = new byte[0];
	private int maxParts = 0;
	private boolean wrapped = false;
	private boolean enabled = true;

	/**
	 * @param listener the object told of the builder's events, or null
	 * @param owner    the object the builder was made for
	 */
	public BatchRequestBuilder(Object listener, Object owner) {
		this.listener = listener;
		this.owner = owner;
	}

	/** The parts: add MimePart objects to build a message; after parse, the parts read. */
	public Vector getParts() {
		return parts;
	}

	public Vector getParsedParts() {
		return parts;
	}

	public int partCount() {
		return parts.size();
	}

	public MimePart getPart(int index) {
		return (MimePart) parts.elementAt(index);
	}

	/** A new, empty part (not yet added). */
	public MimePart newPart() {
		return new MimePart();
	}

	public void setPartContentType(int index, String contentType) {
		getPart(index).setContentType(contentType);
	}

	/** One of the MimePart.ENCODING_ values. */
	public void setPartEncoding(int index, int encoding) {
		getPart(index).setTransferEncoding(encoding);
	}

	public void setPartBody(int index, byte[] data) {
		getPart(index).setContent(data);
	}

	/** The most parts a message may have; 0 for no limit. */
	public void setMaxParts(int maxParts) {
		this.maxParts = maxParts;
	}

	/** The multipart type of the built message, e.g. "multipart/mixed" or "multipart/related". */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/** Whether getBytes and writeTo put the message headers in front of the body. */
	public void setWrapped(boolean wrapped) {
		this.wrapped = wrapped;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getBoundary() {
		return boundary;
	}

	/** The message headers (for a built message, its Content-Type and MIME-Version). */
	public void setHeaders(String headers) {
		this.headerText = headers == null ? "" : headers;
	}

	public String getHeaderText() {
		return headerText;
	}

	/** The message headers as ResponseHeader objects. */
	public Vector getHeaders() {
		Vector headers = new Vector();
		HttpHeaders.parseInto(headers, headerText);
		return headers;
	}

	public void setBody(byte[] body) {
		this.body = body == null ? new byte[0] : body;
	}

	/** The body as text (one character per byte). */
	public String getBody() {
		return ByteUtil.bytesToString(body);
	}

	/**
	 * Takes a raw message: header lines, an empty line, then the body. A first line that is not a
	 * header (an HTTP status line) is skipped.
	 */
	public void load(byte[] message) {
		String text = ByteUtil.bytesToString(message);
		int end = text.indexOf("\r\n\r\n");
		String head = end < 0 ? text : text.substring(0, end + 2);
		int firstLine = head.indexOf("\r\n");
		if (firstLine > 0 && head.substring(0, firstLine).indexOf(':') < 0)
			head = head.substring(firstLine + 2);
		setHeaders(head);
		setBody(end < 0 ? new byte[0] : StringUtil.asciiBytes(text.substring(end + 4)));
	}

	/** Joins the parts into the body under a new boundary and sets the message headers. */
	public void build() {
		boundary = "boundary" + StringUtil.randomId().replace("-", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.size(); i++) {
			MimePart part = getPart(i);
			write(out, "\r\n--" + boundary + "\r\n" + part.getHeaders() + "\r\n");
			byte[] data = part.getEncodedBody();
			out.write(data, 0, data.length);
		}
		write(out, "\r\n--" + boundary + "--\r\n");
		body = out.toByteArray();
		headerText = "MIME-Version: 1.0\r\nContent-Type: " + contentType + "; boundary=\"" + boundary + "\"\r\n";
	}

	/** The built message: its body, after its headers when wrapped. */
	public byte[] getBytes() {
		if (!wrapped)
			return body;
		byte[] head = StringUtil.asciiBytes(headerText + "\r\n");
		byte[] all = new byte[head.length + body.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(body, 0, all, head.length, body.length);
		return all;
	}

	/** Builds the message and writes it to the stream. */
	public void writeTo(OutputStream out) {
		build();
		try {
			out.write(getBytes());
		} catch (IOException e) {
			throw new SshException(e);
		}
	}

	/**
	 * Splits the body into its parts by the boundary of the Content-Type header. A message that is
	 * not multipart is read as one part: the whole body under the message headers.
	 */
	public void parse() {
		parts = new Vector();
		String type = HttpHeaders.getHeaderValue(getHeaders(), "Content-Type");
		int semi = type.indexOf(';');
		boundary = semi < 0 ? "" : ContentTypeParams.getValue(ContentTypeParams.parse(type.substring(semi + 1)), "boundary");
		if (!type.toLowerCase().startsWith("multipart/") || boundary.length() == 0) {
			parts.addElement(MimePart.parse(headerText, body));
			return;
		}
		String text = ByteUtil.bytesToString(body);
		String delimiter = "--" + boundary;
		int pos = text.startsWith(delimiter) ? 0 : text.indexOf("\r\n" + delimiter);
		while (pos >= 0) {
			int lineStart = text.startsWith(delimiter, pos) ? pos : pos + 2;
			int after = lineStart + delimiter.length();
			if (text.startsWith("--", after))
				break; // the closing delimiter
			int partStart = text.indexOf("\r\n", after);
			if (partStart < 0)
				break;
			partStart += 2;
			int next = text.indexOf("\r\n" + delimiter, partStart);
			int partEnd = next < 0 ? text.length() : next;
			String partText = text.substring(partStart, partEnd);
			int split = partText.startsWith("\r\n") ? 0 : partText.indexOf("\r\n\r\n");
			String partHeaders = split < 0 ? partText : partText.substring(0, split + 2);
			String partBody = split < 0 ? "" : partText.substring(split + (split == 0 ? 2 : 4));
			if (maxParts > 0 && parts.size() >= maxParts)
				throw new SshException(0, "The message has more than " + maxParts + " parts.");
			parts.addElement(MimePart.parse(split == 0 ? "" : partHeaders, StringUtil.asciiBytes(partBody)));
			pos = next;
		}
	}

	/** Undoes the transfer encoding of the part read by parse. */
	public void decodePart(int index) {
		getPart(index).decode();
	}

	/** The content of the message: the first part's, decoded. */
	public byte[] getPayload() {
		if (parts.size() == 0)
			return body;
		decodePart(0);
		return getPart(0).getBody();
	}

	public String getPayloadText() {
		return new String(getPayload(), StandardCharsets.UTF_8);
	}

	/** A resource over the built message (see BaseResource); subclasses give their own kind. */
	protected DataStreamBase createStream() {
		return new BaseResource(false, this);
	}

	/** Empties the parts, headers and body. */
	public void reset() {
		parts = new Vector();
		boundary = "";
		headerText = "";
		body = new byte[0];
	}

	public void clear() {
		reset();
	}

	/** Frees the parts' content once the message has been sent. */
	public void close() {
		parts = new Vector();
	}

	private static void write(ByteArrayOutputStream out, String text) {
		byte[] bytes = StringUtil.asciiBytes(text);
		out.write(bytes, 0, bytes.length);
	}
}
