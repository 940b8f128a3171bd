package LorbeVel;

/**
 * ASN.1 ExtendedCertificateOrCertificate (PKCS #7): one entry of a certificate set, kept as the
 * element read, or as the certificate structure set in sequenceChoice.
 */
class ExtendedCertOrCert extends Asn1Component {
	/** The certificate to write; null when the entry was read from its encoding. */
	Asn1Element sequenceChoice;

	ExtendedCertOrCert() {
		this.tag = 48;
		this.constructed = true;
	}

	/** Takes the entry from its whole DER encoding. */
	public void setChoice(byte[] encoded) {
		reset();
		sequenceChoice = null;
		decode(encoded, 0);
		if (!complete)
			throw new SshException(446, "Error decoding: incomplete certificate.");
	}

	@Override
	public void encode(DerOutput out) throws SshException {
		if (sequenceChoice != null)
			sequenceChoice.encode(out);
		else
			super.encode(out);
	}
}
