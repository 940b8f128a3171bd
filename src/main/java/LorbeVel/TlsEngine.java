package LorbeVel;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The platform TLS engine TlsConfigWrapper wraps: a TLS client on the JDK's SSLEngine whose
 * transport the caller runs. writeChunk takes the application data to send and writeBlock the
 * bytes received from the peer; the TLS records to send go out through the sink's write, the
 * decrypted data through writeBody. The server certificate is offered to the sink's writeFrame
 * (certificate, subject, issuer, status, accept flag) before it is trusted; flush reports the end
 * of the handshake and finish the end of the session. Settings are kept by name (see
 * TlsComponent): Enabled (false passes the data through as it is), Strict (checks the server's
 * name against HostPattern), Limit (the most received bytes held while a record is incomplete),
 * HostPattern (the server name sent and checked) and the scheme and group lists.
 */
class TlsEngine extends TlsComponent {

	private final ByteSink2 sink;
	private final List<X509Certificate> trusted = new ArrayList<X509Certificate>();
	private SSLEngine engine;
	private ByteBuffer received = ByteBuffer.allocate(0);
	private final List<byte[]> pending = new ArrayList<byte[]>();
	private boolean handshakeDone;
	private boolean closed;

	TlsEngine(ByteSink2 sink, Object owner) {
		super(sink, owner);
		this.sink = sink;
		setEnabled(true);
		setStrict(true);
		setLimit(65535);
		setHostPattern("");
		setSignatureSchemes("");
		setCertSignatureSchemes("");
		setKeyShareGroups("");
		setDisabledGroups("");
		setSupportedGroups("");
	}

	public void setEnabled(boolean value) {
		set("Enabled", value);
	}

	public void setStrict(boolean value) {
		set("Strict", value);
	}

	public void setLimit(int value) {
		set("Limit", value);
	}

	public void setHostPattern(String value) {
		set("HostPattern", value);
	}

	public void setSignatureSchemes(String value) {
		set("SignatureSchemes", value);
	}

	public void setCertSignatureSchemes(String value) {
		set("CertSignatureSchemes", value);
	}

	public void setKeyShareGroups(String value) {
		set("KeyShareGroups", value);
	}

	public void setDisabledGroups(String value) {
		set("DisabledGroups", value);
	}

	public void setSupportedGroups(String value) {
		set("SupportedGroups", value);
	}

	/** Trusts this certificate (as a server certificate or as its issuer). */
	public void addEntry(Certificate2 cert) {
		if (cert.getX509() == null)
			throw new SshException(270, "The certificate entry holds no X.509 certificate.");
		trusted.add(cert.getX509());
	}

	private String setting(String name) {
		return config(name);
	}

	private boolean enabled() {
		return Boolean.parseBoolean(setting("Enabled"));
	}

	/** Application data to send: encrypted (after the handshake) and passed to the sink's write. */
	public void writeChunk(byte[] data, int offset, int length) {
		if (!enabled()) {
			if (sink != null)
				sink.write(data, offset, length);
			return;
		}
		start();
		byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, length);
		pending.add(copy);
		if (handshakeDone)
			sendPending();
		else
			wrap(ByteBuffer.allocate(0));
	}

	/**
	 * Bytes received from the peer: decrypted data goes to the sink's writeBody. A nonzero
	 * endOfStream says the peer closed its side after these bytes.
	 */
	public void writeBlock(byte[] data, int offset, int length, int endOfStream) {
		if (!enabled()) {
			if (sink != null)
				sink.writeBody(data, offset, length);
			return;
		}
		start();
		ByteBuffer joined = ByteBuffer.allocate(received.remaining() + length);
		joined.put(received).put(data, offset, length).flip();
		received = joined;
		unwrap();
		int limit = StringUtils.toInt(setting("Limit"), 65535);
		if (limit > 0 && received.remaining() > limit)
			fail(new SSLException("More than " + limit + " bytes received without a complete TLS record."));
		if (endOfStream != 0) {
			try {
				engine.closeInbound();
			} catch (SSLException e) {
				fail(e);
			}
			end();
		}
	}

	/** Ends the session: the close notification goes out through the sink's write. */
	public void finish() {
		if (engine == null || !enabled()) {
			end();
			return;
		}
		engine.closeOutbound();
		wrap(ByteBuffer.allocate(0));
		end();
	}

	private void end() {
		if (closed)
			return;
		closed = true;
		if (sink != null)
			sink.finish();
	}

	private void start() {
		if (engine != null)
			return;
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new SinkTrustManager(platformTrust()) }, null);
			String host = setting("HostPattern");
			engine = StringUtils.isEmpty(host) ? context.createSSLEngine() : context.createSSLEngine(host, 443);
			engine.setUseClientMode(true);
			if (Boolean.parseBoolean(setting("Strict")) && !StringUtils.isEmpty(host)) {
				SSLParameters params = engine.getSSLParameters();
				params.setEndpointIdentificationAlgorithm("HTTPS");
				engine.setSSLParameters(params);
			}
			engine.beginHandshake();
		} catch (Exception e) {
			fail(e);
		}
	}

	private X509TrustManager platformTrust() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		KeyStore store = null;
		if (!trusted.isEmpty()) {
			store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load(null, null);
			for (int i = 0; i < trusted.size(); i++)
				store.setCertificateEntry("entry" + i, trusted.get(i));
		}
		factory.init(store);
		for (TrustManager tm : factory.getTrustManagers())
			if (tm instanceof X509TrustManager)
				return (X509TrustManager) tm;
		throw new SshException(270, "No X.509 trust manager is available.");
	}

	private void sendPending() {
		while (!pending.isEmpty())
			wrap(ByteBuffer.wrap(pending.remove(0)));
	}

	/** Wraps the data (and whatever the handshake needs) and passes the records to the sink. */
	private void wrap(ByteBuffer data) {
		try {
			ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
			do {
				SSLEngineResult result = engine.wrap(data, out);
				if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
					out = ByteBuffer.allocate(out.capacity() * 2);
					continue;
				}
				emit(out);
				if (!progress(result.getHandshakeStatus()))
					break;
				if (result.getStatus() == SSLEngineResult.Status.CLOSED)
					break;
			} while (data.hasRemaining() || engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP);
		} catch (SSLException e) {
			fail(e);
		}
	}

	/** Decrypts the complete records received so far. */
	private void unwrap() {
		try {
			ByteBuffer out = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
			while (received.hasRemaining()) {
				SSLEngineResult result = engine.unwrap(received, out);
				if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
					out = ByteBuffer.allocate(out.capacity() * 2);
					continue;
				}
				out.flip();
				if (out.hasRemaining() && sink != null) {
					byte[] plain = new byte[out.remaining()];
					out.get(plain);
					sink.writeBody(plain, 0, plain.length);
				}
				out.clear();
				if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW
						|| result.getStatus() == SSLEngineResult.Status.CLOSED)
					break;
				progress(result.getHandshakeStatus());
				if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP)
					wrap(ByteBuffer.allocate(0));
				else if (result.bytesConsumed() == 0 && result.bytesProduced() == 0)
					break;
			}
			received = received.slice();
		} catch (SSLException e) {
			fail(e);
		}
	}

	/** Runs the handshake's tasks and notes its end; false when the handshake waits for the peer. */
	private boolean progress(SSLEngineResult.HandshakeStatus status) {
		if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
			Runnable task;
			while ((task = engine.getDelegatedTask()) != null)
				task.run();
			status = engine.getHandshakeStatus();
		}
		if (status == SSLEngineResult.HandshakeStatus.FINISHED
				|| status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
			// Post-handshake messages (TLS 1.3 session tickets) finish again; only the first counts.
			if (!handshakeDone) {
				handshakeDone = true;
				if (sink != null) {
					sink.onMessage("[" + engine.getSession().getProtocol() + "] " + engine.getSession().getCipherSuite());
					sink.flush();
				}
				sendPending();
			}
			return true;
		}
		return status != SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
	}

	private void emit(ByteBuffer out) {
		out.flip();
		if (out.hasRemaining() && sink != null) {
			byte[] record = new byte[out.remaining()];
			out.get(record);
			sink.write(record, 0, record.length);
		}
		out.clear();
	}

	private void fail(Exception e) {
		String message = e.getMessage() == null ? e.toString() : e.getMessage();
		if (sink != null)
			sink.onStatus(301, message);
		throw new SshException(e, 301, message);
	}

	/** Checks the server's chain, then lets the sink accept or refuse it. */
	private class SinkTrustManager implements X509TrustManager {
		private final X509TrustManager platform;

		SinkTrustManager(X509TrustManager platform) {
			this.platform = platform;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			platform.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			String status = "OK";
			try {
				platform.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				status = e.getMessage() == null ? e.toString() : e.getMessage();
			}
			boolean[] accept = { "OK".equals(status) };
			if (sink != null)
				sink.writeFrame(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(),
						chain[0].getIssuerX500Principal().getName(), status, accept);
			if (!accept[0])
				throw new CertificateException("The server certificate was not accepted: " + status);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return platform.getAcceptedIssuers();
		}
	}
}
