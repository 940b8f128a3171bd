package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Collects the body of an HTTP response in memory so it can be read as bytes or as text. Text is
 * decoded as UTF-8 unless another character set is given.
 */
public class ResponseBuffer {
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private String charset = "UTF-8";
	private boolean aborted;

	/**
	 * Adds body bytes as they arrive. Bytes that arrive after the response was aborted are an
	 * error.
	 */
	public void append(byte[] bytes, int offset, int count) throws ODataException {
		if (aborted)
			throw new ODataException("http", "The response was aborted; no more data is accepted.");
		body.write(bytes, offset, count);
	}

	/**
	 * Called when the request is sent; the buffer keeps no request state.
	 */
	public void onRequest(Object requestState) {
	}

	/** The response ended normally; the buffer holds nothing back, so there is nothing to flush. */
	public void finish() {
	}

	/** The response was cut off: what was buffered is dropped. */
	public void abort() {
		aborted = true;
		body.reset();
	}

	public void setCharset(String charset) {
		if (!StringUtils.isNullOrEmpty(charset))
			this.charset = charset;
	}

	public byte[] getBytes() {
		return body.toByteArray();
	}

	public byte[] toByteArray() throws ODataException {
		return getBytes();
	}

	/** The body decoded in the buffer's character set. */
	public String getDecodedText() {
		return new String(body.toByteArray(), Charset.forName(charset));
	}

	public String getText() {
		return getDecodedText();
	}

	public String getContent() {
		return getDecodedText();
	}

	public CharSequence getBuffer() {
		return getDecodedText();
	}

	/**
	 * Sends the request with the given method, collecting the response in this buffer, and
	 * returns the response text.
	 */
	public String execute(HttpRequestExecutor executor, String method) throws ODataException {
		executor.setListener(this);
		executor.sendRequest(method);
		return getText();
	}
}
