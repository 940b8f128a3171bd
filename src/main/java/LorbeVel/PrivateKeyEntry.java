package LorbeVel;

/**
 * A private key entry of a key store, given by the certificate that goes with the key.
 */
class PrivateKeyEntry {
	final ExtendedCertOrCert certificate;

	PrivateKeyEntry(ExtendedCertOrCert certificate) {
		this.certificate = certificate;
	}
}
