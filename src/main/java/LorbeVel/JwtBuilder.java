package LorbeVel;

/**
 * Works out the certificate thumbprint a JWT header names its signing certificate by: the
 * certificate is read from a store (type, path or data, password, subject, as Certificate2 takes
 * them), and build gives its SHA-1 digest for token type 2 (the "x5t" header) and its SHA-256
 * digest otherwise ("x5t#S256").
 */
class JwtBuilder {
	private int tokenType;
	private Certificate2 certificate;

	void setTokenType(int tokenType) {
		this.tokenType = tokenType;
	}

	void addCertificate(int storeType, String store, String password, String subject) {
		this.certificate = new Certificate2(storeType, store, password, subject);
	}

	/** The extra settings ("UseInternalSecurityAPI=true") change nothing: the store is read on the JDK. */
	void addCertificate(int storeType, String store, String password, String subject, String settings) {
		addCertificate(storeType, store, password, subject);
	}

	/** The thumbprint of the certificate added. */
	byte[] build() {
		if (this.certificate == null) {
			throw new SshException(604, "No certificate has been added.");
		}
		return ConfigLoader.digest(this.tokenType == 2 ? "SHA-1" : "SHA-256", this.certificate.getEncoded());
	}
}
