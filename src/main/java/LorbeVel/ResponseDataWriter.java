package LorbeVel;

/**
 * Decides for a connection whether the certificate a server presents is accepted: the connection's
 * SSLServerCert (or SSLCert) setting is checked against it, as ScriptFunctionBase.checkCertificate
 * does; an empty setting keeps the platform's own verdict.
 */
class ResponseDataWriter {

	private final EventSink owner;
	private final DataSession session;

	ResponseDataWriter(EventSink owner, DataSession session) {
		this.owner = owner;
		this.session = session;
	}

	/**
	 * The server certificate event: certificate is the encoded certificate, status the platform's
	 * verdict, accept[0] the answer (it starts as the platform's own).
	 */
	public void write(byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
		try {
			String setting = StringUtils.coalesce(session.getProperty("SSLServerCert"), session.getProperty("SSLCert"));
			accept[0] = ScriptFunctionBase.checkCertificate(session.getProperty("connectionid"), setting, session.getPool(),
					status, certificate, accept[0]);
		} catch (ODataException ex) {
			accept[0] = false;
			owner.onError(1, "The server certificate could not be checked: " + ex.getMessage(), null);
		}
	}
}
