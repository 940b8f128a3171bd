package LorbeVel;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

/**
 * Verifies PKCS #7 (CMS) signatures. The setting "VerifyMessageSignature=DATA,SIGNATURE" (both
 * base64) checks a detached SignedData over the data, as a signed JAR's signature block signs its
 * .SF file: every signer must verify with the certificate it names, else an SshException is thrown.
 */
class SignatureVerifier extends ConfigurableProcessor {

	SignatureVerifier() {
	}

	@Override
	protected String configure(ParameterToken token) throws SshException {
		if (token.nameEquals("VerifyMessageSignature")) {
			String[] parts = token.getValue().split(",");
			if (parts.length != 2)
				throw new SshException(101, "VerifyMessageSignature takes the data and the signature, both base64, separated by a comma.");
			verifyDetached(Base64.getMimeDecoder().decode(parts[0].trim()), Base64.getMimeDecoder().decode(parts[1].trim()));
			return "";
		}
		return super.configure(token);
	}

	/** Verifies the SignedData (in a ContentInfo) over the detached content. */
	static void verifyDetached(byte[] content, byte[] pkcs7) {
		DerReader r = new DerReader(pkcs7);
		r.enter(0x30);
		if (!"1.2.840.113549.1.7.2".equals(r.readOid()))
			throw new SshException(271, "The signature is not a PKCS #7 SignedData structure.");
		r.enter(0xA0);
		r.enter(0x30);
		r.readInt();
		r.readRawBytes(); // digestAlgorithms
		r.readRawBytes(); // encapContentInfo: the content is detached
		Vector<X509Certificate> certs = new Vector<X509Certificate>();
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			if (r.peekTag() == 0xA0) {
				r.enter(0xA0);
				while (r.hasMore()) {
					byte[] cert = r.readRawBytes();
					if ((cert[0] & 0xFF) == 0x30)
						certs.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert)));
				}
				r.leave();
			}
		} catch (Exception e) {
			throw new SshException(e, 271, "Invalid certificate in the signature: " + SshException.describe(e));
		}
		if (r.peekTag() == 0xA1)
			r.readRawBytes(); // crls
		r.enter(0x31);
		int signers = 0;
		while (r.hasMore()) {
			r.enter(0x30);
			verifySigner(r, certs, content);
			r.leave();
			signers++;
		}
		if (signers == 0)
			throw new SshException(272, "The signature has no signer.");
	}

	private static void verifySigner(DerReader r, Vector<X509Certificate> certs, byte[] content) {
		int version = r.readInt();
		byte[] issuer = null;
		BigInteger serial = null;
		byte[] keyId = null;
		if (version == 3 && r.peekTag() == 0x80) {
			keyId = r.readBytes();
		} else {
			r.enter(0x30);
			issuer = r.readRawBytes();
			serial = new BigInteger(r.readBytes());
			r.leave();
		}
		r.enter(0x30);
		String hash = hashName(r.readOid());
		r.leave();
		byte[] signedAttrs = r.peekTag() == 0xA0 ? r.readRawBytes() : null;
		r.enter(0x30);
		String sigOid = r.readOid();
		r.leave();
		byte[] signature = r.readBytes();
		if ("1.2.840.113549.1.1.10".equals(sigOid))
			throw new SshException(273, "RSASSA-PSS signatures are not supported.");

		X509Certificate cert = null;
		for (X509Certificate c : certs) {
			if (keyId != null) {
				byte[] ski = c.getExtensionValue("2.5.29.14");
				// The extension value is an OCTET STRING holding the OCTET STRING of the key id.
				if (ski != null && ski.length > 4 && Arrays.equals(Arrays.copyOfRange(ski, ski.length - keyId.length, ski.length), keyId))
					cert = c;
			} else if (c.getSerialNumber().equals(serial) && Arrays.equals(c.getIssuerX500Principal().getEncoded(), issuer)) {
				cert = c;
			}
		}
		if (cert == null)
			throw new SshException(274, "The certificate of the signer is not in the signature.");

		try {
			byte[] signed = content;
			if (signedAttrs != null) {
				byte[] expected = null;
				DerReader a = new DerReader(signedAttrs);
				a.enter(0xA0);
				while (a.hasMore()) {
					a.enter(0x30);
					String oid = a.readOid();
					a.enter(0x31);
					if ("1.2.840.113549.1.9.4".equals(oid))
						expected = a.readBytes();
					a.leave();
					a.leave();
				}
				if (expected == null || !MessageDigest.isEqual(expected, MessageDigest.getInstance(hash).digest(content)))
					throw new SshException(275, "The message digest of the signed data does not match.");
				// The signature covers the attributes encoded as a SET OF.
				signed = signedAttrs.clone();
				signed[0] = 0x31;
			}
			String keyAlgorithm = cert.getPublicKey().getAlgorithm();
			String suffix = keyAlgorithm.equals("EC") ? "ECDSA" : keyAlgorithm;
			Signature verifier = Signature.getInstance(hash.replace("-", "") + "with" + suffix);
			verifier.initVerify(cert.getPublicKey());
			verifier.update(signed);
			if (!verifier.verify(signature))
				throw new SshException(276, "The signature does not match the data.");
		} catch (SshException e) {
			throw e;
		} catch (Exception e) {
			throw new SshException(e, 276, "Unable to verify the signature: " + SshException.describe(e));
		}
	}

	private static String hashName(String oid) {
		switch (oid) {
		case "1.2.840.113549.2.5":
			return "MD5";
		case "1.3.14.3.2.26":
			return "SHA-1";
		case "2.16.840.1.101.3.4.2.4":
			return "SHA-224";
		case "2.16.840.1.101.3.4.2.1":
			return "SHA-256";
		case "2.16.840.1.101.3.4.2.2":
			return "SHA-384";
		case "2.16.840.1.101.3.4.2.3":
			return "SHA-512";
		default:
			throw new SshException(273, "Unsupported digest algorithm: " + oid);
		}
	}
}
