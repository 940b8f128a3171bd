package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Certificate store backed by a JDK key store. Store types 6 and above are
 * handled by the base class.
 */
public class KeyStoreCertStore extends CertStoreBase implements KeyStoreAccess {

	/** The loaded key store. */
	private KeyStore keyStore = null;
	/** The current certificate. */
	private X509Certificate certificate = null;
	protected String storeName = "";

	/** The password to use for accessing private keys. */
	private String keyPassword = "";

	/** The store data passed to setEntry. */
	private byte[] storeData = KeyStoreCertStore.EMPTY_BYTES;

	private Vector pendingCerts = new Vector();

	/**
	 * Activates or deactivates this store; activating also resets it.
	 *
	 * @param active True to activate this object, false to deactivate it.
	 */
	@Override
	public void setActive(boolean active) {
		// Resetting before the base class is activated means the store is already empty when it
		// becomes active; deactivating keeps the loaded key store and certificate.
		if (active) reset();
		super.setActive(active);
	}

	/**
	 * Gets the store password.
	 *
	 * @return The store password, or an empty string if none is set.
	 */
	public String getStorePath() {
		// Despite the name, this returns the store password; loadKeyStore relies on it as the key
		// password when probing entries.
		return (storePassword != null ? storePassword : "");
	}

	/**
	 * Set the password to use for accessing private keys.
	 *
	 * @param password The password to set.
	 */
	public void setKeyPassword(String password) {
		keyPassword = password;
	}

	/**
	 * Gets the current X.509 certificate, parsing it from the certificate id
	 * if needed.
	 *
	 * @return The certificate.
	 */
	@Override
	public X509Certificate getCertificate() {
		// The parsed certificate is cached, so a later change to certificateId has no effect until
		// reset clears the certificate.
		if ((certificate == null) && (certificateId != null) && (certificateId.length > 0)) {
			certificate = CertUtil.parseCertificate(certificateId);
		}
		return certificate;
	}

	/**
	 * Sets the current certificate.
	 *
	 * @param certificate The certificate.
	 */
	@Override
	public void addCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	/**
	 * Gets the size of the store.
	 *
	 * @return -1 if only a single certificate is set, 0 otherwise.
	 */
	@Override
	public int size() {
		// Types 6 and above are delegated to the base class; below that, -1 marks a single loose
		// certificate rather than a count.
		if (storeType >= 6) return super.size();
		if (certificate != null) return -1;
		return 0;
	}

	/**
	 * Gets the X.509 certificates in the chain of the given alias.
	 *
	 * @param alias The alias name.
	 * @return The certificates of the chain.
	 */
	@Override
	public Certificate2[] getCertificates(String alias) {
		if (storeType >= 6) return super.getCertificates(alias);
		Vector ret = new Vector();
		Certificate[] certs = getCertificateChain(alias);
		for (int i = 0, c = (certs == null ? 0 : certs.length); i < c; i++) {
			if (certs[i] instanceof X509Certificate) {
				try {
					// The subject name is passed as the lookup key; if that lookup fails with code
					// 272 (not found), the certificate is rebuilt from its DER encoding instead.
					ret.add(new Certificate2(storeType, storeData, storePassword, ((X509Certificate)certs[i]).getSubjectDN().getName()));
				} catch (SshException ex) {
					// Any other error code is not a lookup miss, so it is rethrown unchanged.
					if (ex.getCode() != 272) throw ex;
					try {
						ret.add(new Certificate2(((X509Certificate)certs[i]).getEncoded()));
					} catch (Exception ex2) {
						throw new SshException(ex2);
					}
				}
			}
		}
		return (Certificate2[])(Certificate2[])ret.toArray(new Certificate2[0]);
	}

	/**
	 * Opens a certificate store. Types below 2 are not supported; types 2 and
	 * 4 take the entry as a file name, types 3 and 5 as the store content.
	 *
	 * @param storeType      The store type.
	 * @param entry          The entry data.
	 * @param securityPhrase The store password.
	 */
	@Override
	public void setEntry(int storeType, byte[] entry, String securityPhrase) {
		if (storeType >= 6) {
			super.setEntry(storeType, entry, securityPhrase);
			return;
		}
		// Resetting first means a failed open leaves no key store loaded, while storeType,
		// storeData and storePassword keep their previous values because they are assigned only
		// after the load succeeds.
		reset();
		if (storeType < 2) {
			throw new SshException(702, "Functionality not available: cannot open certificate store " +
			                            "type \"" + storeType + "\" in Java.");
		}
		InputStream in = null;
		switch (storeType) {
			case 2: // Fallthrough
			case 4:
				try {
					in = new FileInputStream(ByteUtil.toFileName(entry));
				} catch (Exception ex) {
					throw new SshException(271,
							"Cannot open certificate store: " + SshException.describe(ex));
				}
				break;
			case 3: // Fallthrough
			case 5:
				// Content types accept either raw bytes or encoded text; encoded text is decoded
				// before the key store parses it.
				if (CertUtil.isEncoded(ByteUtil.toText(entry))) {
					entry = ByteUtil.decode(entry);
				}
				in = new ByteArrayInputStream(entry);
				break;
		}
		try {
			keyStore = CertUtil.getKeyStore(storeType, provider);
			char[] passphrase = null;
			// A null or empty phrase loads with a null passphrase, which the JDK accepts only for
			// store types other than 2 and 3.
			if ((securityPhrase != null) && (securityPhrase.length() > 0)) {
				passphrase = securityPhrase.toCharArray();
			}
			else if ((storeType == 2) || (storeType == 3)) {
				throw new SshException(271,
						"Cannot open PFX files using empty passwords: " +
						"this functionality is unavailable when using " +
						"JDK-provided keystores.");
			}
			// The stream is always closed in the finally block, whether or not the load succeeds.
			keyStore.load(in, passphrase);
		} catch (Exception ex) {
			throw new SshException(271,
					"Cannot open certificate store: " + SshException.describe(ex));
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ex) { }
		}
		this.storeType = storeType;
		storeData = entry;
		storePassword = securityPhrase;
		provider = provider;
	}

	/**
	 * Finds a certificate by subject name or encoded data and describes it.
	 *
	 * @param provider The subject name.
	 * @param id       The certificate data.
	 * @return The certificate information.
	 */
	@Override
	public RequestSettings getCertificateInfo(String provider, byte[] id) {
		// The lookup criteria are recorded before delegating, so exportPfx and the other export
		// methods reuse them for every store type.
		subjectName = provider;
		certificateId = ByteUtil.copy(id);
		if (storeType >= 6) return super.getCertificateInfo(provider, id);
		return buildCertificateInfo(findCertificate("", "", provider, id));
	}

	/**
	 * Finds a certificate by issuer name and serial number and describes it.
	 *
	 * @param name     The issuer name.
	 * @param password The serial number in hexadecimal.
	 * @return The certificate information.
	 */
	@Override
	public RequestSettings getCertificateInfoByAlias(String name, String password) {
		if (storeType >= 6) return super.getCertificateInfoByAlias(name, password);
		return buildCertificateInfo(findCertificate(name, password, "", null));
	}

	/**
	 * Finds a certificate by issuer and serial number, by subject name ("*"
	 * matches any), or by its encoded data.
	 *
	 * @param name The issuer name.
	 * @param password The serial number in hexadecimal.
	 * @param subjectName The subject name.
	 * @param thumbprint The certificate data.
	 * @return The certificate, or null if no criteria are given.
	 */
	public X509Certificate findCertificate(String name, String password, String subjectName,
		                             byte[] thumbprint) {
		// With no key store loaded, only the loose certificate can match, and only by exact
		// subject name with all other criteria empty; a null name, password or thumbprint here
		// throws.
		if (keyStore == null) {
			if (certificate == null) return null;
			if (certificate.getSubjectDN().getName().equals(subjectName) &&
				(name.length() == 0) && (password.length() == 0) &&
				(thumbprint.length == 0)) return certificate;
			return null;
		}
		// Issuer and serial count only as a pair; if no usable criterion is given, the result is
		// null rather than a not-found exception.
		if (((name == null) || (name.length() == 0) || (password == null) || (password.length() == 0)) &&
		    ((subjectName == null) || (subjectName.length() == 0)) &&
				((thumbprint == null) || (thumbprint.length == 0))) {
			return null;
		}
		// Subject matching is a case-insensitive substring test on normalized names, so "corp"
		// matches "CN=Corp Server".
		if (subjectName != null) subjectName = CertUtil.normalizeName(subjectName).toLowerCase();
		try {
			for (Enumeration en = keyStore.aliases(); en.hasMoreElements();) {
				String alias = (String)en.nextElement();
				if (keyStore.isKeyEntry(alias)||keyStore.isCertificateEntry(alias)) {
					Certificate cert = keyStore.getCertificate(alias);
					if ((cert != null) && (cert instanceof X509Certificate)) {
						X509Certificate x509 = (X509Certificate)cert;
						if ((name != null) && (name.length() > 0) &&
							(password != null) && (password.length() > 0)) {
							// The serial is compared as lowercase hex without leading zeros, for
							// example 255 becomes "ff".
							if (name.equals(x509.getIssuerDN().toString()) &&
								password.equals(x509.getSerialNumber().toString(16))) {
								return x509;
							}
						}
						else if ((subjectName != null) && (subjectName.length() > 0)) {
							if (subjectName.equals("*")) {
								return x509;
							}
							else if (CertUtil.normalizeName(x509.getSubjectDN().getName()).toLowerCase()
									.indexOf(subjectName) >= 0) {
								return x509;
							}
						}
						// Every entry is also tested against the thumbprint, either as the full
						// encoding or as a hash of it, whichever criterion branch ran above.
						if (ByteUtil.areEqual(x509.getEncoded(), thumbprint)) return x509;
						if (ByteBuffer2.matchesHash(x509.getEncoded(), thumbprint)) return x509;
					}
				}
			}
		} catch (Exception ex) {
			throw new SshException(272,
					"Cannot find specified certificate: " + SshException.describe(ex));
		}
		// Finding no match throws with code 272 instead of returning null; getCertificates depends
		// on that code.
		throw new SshException(272,
				"Cannot find specified certificate.");
	}

	/**
	 * Builds the certificate information.
	 *
	 * @param certificate The certificate to describe; it becomes the current certificate.
	 * @return The certificate information.
	 */
	private RequestSettings buildCertificateInfo(X509Certificate certificate) {
		// This also replaces the current certificate, with null if nothing was found.
		this.certificate = certificate;
		RequestSettings p = new RequestSettings();
		if (certificate == null) {
			return p;
		}
		byte[] ba = KeyStoreCertStore.EMPTY_BYTES;
		try { ba = certificate.getEncoded(); } catch (Exception ex) { }
		p.setPayload(ba);
		p.setUserName(CertUtil.fingerprint("MD5", ba));
		p.setPassword(CertUtil.fingerprint("SHA1", ba));
		p.setToken(CertUtil.fingerprint("SHA256", ba));
		p.setPrefix(DateFormatter.format(certificate.getNotBefore(), "dd-MMM-yyyy HH:mm:ss"));
		p.setSuffix(DateFormatter.format(certificate.getNotAfter(), "dd-MMM-yyyy HH:mm:ss"));
		Vector v = new Vector();
		Set critical = certificate.getCriticalExtensionOIDs();
		String oid = null;
		if (critical != null) {
			for (Iterator j = critical.iterator(); j.hasNext();) {
				oid = (String)j.next();
				v.add(new CertificateExtension(oid, computeDigest(
						certificate.getExtensionValue(oid)), true));
			}
		}
		Set noncritical = certificate.getNonCriticalExtensionOIDs();
		if (noncritical != null) {
			for (Iterator j = noncritical.iterator(); j.hasNext();) {
				oid = (String)j.next();
				v.add(new CertificateExtension(oid, computeDigest(
						certificate.getExtensionValue(oid)), false));
			}
		}
		p.setItems(v);
		p.setNamespace(certificate.getIssuerDN().toString());
		p.setDescription(certificate.getIssuerX500Principal().getName("RFC2253"));
		try {
			if (keyStore != null) {
				p.setVersion(keyStore.getCertificateAlias(certificate));
				// For BC stores the first alias replaces the alias found by certificate, so on
				// multi-entry BC stores it may not be this certificate's alias.
				if ((keyStore != null) && (keyStore.getProvider() != null) && "BC".equals(keyStore.getProvider().getName())) {
					Enumeration iterator = keyStore.aliases();
					if (iterator.hasMoreElements()) {
						p.setVersion((String)iterator.nextElement());
					}
				}
			}
		} catch (Exception ex) { }
		byte[] encoded = KeyStoreCertStore.EMPTY_BYTES;
		PublicKey pubKey = certificate.getPublicKey();
		if (pubKey != null) encoded = pubKey.getEncoded();
		String algorithm = (pubKey == null ? "" : pubKey.getAlgorithm());
		String resource = algorithm;
		if (algorithm.equals("EC")) {
			resource = "ECC";
		} else if (algorithm.equals("1.3.101.112") //ED25519
				|| algorithm.equals("1.3.101.113")) {//ED448
			resource = "EdDSA";
		}
		p.setEdmType(resource);
		pubKey = certificate.getPublicKey();
		if (pubKey instanceof RSAPublicKey) {
			// Key size is derived from the key material: the RSA modulus bit length, the DSA
			// public value bit length, or the EC field size, for example 256 for P-256.
			p.setTimeout(((RSAPublicKey)pubKey).getModulus().bitLength());
		} else if (pubKey instanceof DSAPublicKey) {
			p.setTimeout(((DSAPublicKey)pubKey).getY().bitLength());
		} else if (pubKey instanceof ECPublicKey) {
			p.setTimeout(((ECPublicKey)pubKey).getParams().getCurve().getField().getFieldSize());
		} else if (algorithm.equals("1.3.101.112")) { //Ed25519
			p.setTimeout(256);
		} else if (algorithm.equals("1.3.101.113")) { //Ed448
			p.setTimeout(456);
		} else p.setTimeout(0);
		// A negative serial is reinterpreted as an unsigned value from its two's-complement bytes,
		// so the hex shown is the raw serial bytes; for example -1 becomes "ff".
		if (certificate.getSerialNumber().signum() < 0) {
			p.setKeyColumn(new BigInteger(1,
					certificate.getSerialNumber().toByteArray()).toString(16));
		} else {
			p.setKeyColumn(certificate.getSerialNumber().toString(16));
		}
		p.setTableName(certificate.getSigAlgName());
		p.setColumnName(certificate.getSubjectDN().getName());
		p.setTitle(certificate.getSubjectX500Principal().getName("RFC2253"));
		p.setHostName(Integer.toString(certificate.getVersion()));
		return p;
	}

	/**
	 * Unwraps an encoded extension value.
	 *
	 * @param data The encoded extension value.
	 * @return The inner value, or the input if it is null or empty.
	 */
	private byte[] computeDigest(byte[] data) {
		// Null or empty input is returned unchanged; otherwise the outer encoded wrapper is
		// stripped and its inner value returned.
		if ((data != null) && (data.length != 0)) {
			BaseSupport ms = new BaseSupport();
			ms.parse(data);
			return ms.value;
		}
		return data;
	}

	/**
	 * Gets the public key of the matching certificate as PEM text.
	 *
	 * @param provider The subject name.
	 * @param id       The certificate data.
	 * @return The public key PEM.
	 */
	@Override
	public String sign(String provider, byte[] id) {
		if (storeType >= 6) return super.sign(provider, id);
		X509Certificate certificate = findCertificate("", "", provider, id);
		byte[] decoded = KeyStoreCertStore.EMPTY_BYTES;
		PublicKey publicKey = null;
		if (certificate != null) publicKey = certificate.getPublicKey();
		if (publicKey != null) decoded = publicKey.getEncoded();
		// If no certificate or key is found, an empty body is wrapped as PEM text.
		return ByteUtil.toPemText(ByteUtil.toPem(decoded, "PUBLIC KEY"));
	}

	/**
	 * Lists the aliases of the loaded key store, or the current certificate
	 * if no key store is loaded.
	 *
	 * @return The aliases.
	 */
	public Enumeration listAliases() throws KeyStoreException {
		// Without a key store, the enumeration yields the certificate object itself rather than an
		// alias string.
		if (keyStore != null) return keyStore.aliases();
		Vector ret = new Vector();
		if (certificate != null) {
			ret.addElement(certificate);
		}
		return ret.elements();
	}

	/**
	 * Gets the certificate stored under the given alias.
	 *
	 * @param altName The alias.
	 * @return The certificate, or null if no key store is loaded.
	 */
	public Certificate getCertificateByAlias(String altName) throws KeyStoreException {
		if (keyStore != null) return keyStore.getCertificate(altName);
		return null;
	}

	/**
	 * Finds the alias of the certificate stored under the given alias.
	 *
	 * @param dn The alias.
	 * @return The alias, or null if not found.
	 */
	@Override
	public String findAlias(String dn) {
		if (storeType >= 6) return super.findAlias(dn);
		try {
			if (keyStore == null) return null;
			return keyStore.getCertificateAlias(keyStore.getCertificate(dn));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Determine if an alias refers to a key entry.
	 *
	 * @param name The alias.
	 * @return True if the alias refers to a key entry, false otherwise or on error.
	 */
	@Override
	public boolean isKeyEntry(String name) {
		if (storeType >= 6) return super.isKeyEntry(name);
		try {
			// When no key store is loaded, the resulting null dereference is caught and reported
			// as false.
			return  keyStore.isKeyEntry(name);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Gets the private key, using the key password if one is set.
	 *
	 * @param name The alias.
	 * @return The private key, or null.
	 */
	@Override
	public PrivateKey getPrivateKey(String name) {
		if (storeType >= 6) return super.getPrivateKey(name);
		try {
			if (name == null) return null;
			if (keyStore.isKeyEntry(name)) {
				// An empty key password is passed as an empty char array rather than null.
				char[] passwd = KeyStoreCertStore.EMPTY_CHARS;
				if ((keyPassword != null) && (keyPassword.length() > 0)) {
					passwd = keyPassword.toCharArray();
				}
				return (PrivateKey)keyStore.getKey(name, passwd);
			}
		} catch (UnrecoverableKeyException ex) {
			// Only types 4 and 5 report a wrong key password; the other types return null
			// silently.
			if (storeType == 4 || storeType == 5) {
				throw new SshException(
						289,
						"Error decoding key: The specified password is not correct. " +
						"KeyPassword mismatched. " + ex.getMessage());
			}
		} catch (Exception ex) { }
		return null;
	}

	/**
	 * Gets the private key PEM.
	 *
	 * @param name The alias.
	 * @return The private key PEM, or null.
	 */
	@Override
	public String getPrivateKeyPem(String name) {
		PrivateKey pk = getPrivateKey(name);
		try {
			byte[] encoded = KeyStoreCertStore.EMPTY_BYTES;
			if (pk == null) return null;
			encoded = pk.getEncoded();
			return ByteUtil.toPemText(ByteUtil.toPem(encoded, "PRIVATE KEY"));
		} catch (Exception ex) { }
		return null;
	}

	/**
	 * Reports every X.509 certificate of the store to the configuration.
	 *
	 * @param config The configuration that receives the certificates.
	 */
	@Override
	public void loadKeyStore(CertificateConfig config) throws Exception {
		if (storeType >= 6) {
			super.loadKeyStore(config);
			return;
		}
		for (Enumeration keyAliases = listAliases(); keyAliases.hasMoreElements(); ) {
			Object element = keyAliases.nextElement();
			String alias = (element instanceof String) ? (String)element : null;
			Certificate cert = (alias != null) ? getCertificateByAlias(alias) : (Certificate)element;
			if (!(cert instanceof X509Certificate)) continue;
			Certificate2 cert2 = new Certificate2(7,
					cert.getEncoded(), "", "*");
			char[] passwd = KeyStoreCertStore.EMPTY_CHARS;
			// Each entry is probed with the store password to report whether it holds a private
			// key.
			if ((getStorePath() != null) && (getStorePath().length() > 0)) {
				passwd = getStorePath().toCharArray();
			}
			config.logCertificate(cert2.getSubject(), cert2.getIssuer(),
					cert2.getSerialNumber(), cert2.getThumbprint(),
					(keyStore != null && keyStore.getKey(alias, passwd) != null));
		}
	}

	/**
	 * Gets the certificate chain of the given alias.
	 *
	 * @param altName The alias.
	 * @return The certificate chain, or null on error.
	 */
	@Override
	public Certificate[] getCertificateChain(String altName) {
		if (storeType >= 6) return super.getCertificateChain(altName);
		try {
			return keyStore.getCertificateChain(altName);
		} catch (Exception ex) { }
		return null;
	}

	/**
	 * Clears the loaded key store and the current certificate.
	 */
	@Override
	public void reset() {
		keyStore = null;
		certificate = null;
		storeName = "";
	}

	/**
	 * Gets the public key of the current certificate.
	 *
	 * @param provider           The subject name.
	 * @param certificateContent The certificate data.
	 * @return The public key, or null.
	 */
	@Override
	public PublicKey getPublicKey(String provider, byte[] certificateContent) {
		if (storeType >= 6) return super.getPublicKey(provider, certificateContent);
		if (certificate != null) return certificate.getPublicKey();
		return null;
	}

	/**
	 * Exports the current certificate with its private key and chain as PFX data.
	 *
	 * @param password The password to protect the PFX data.
	 * @return The PFX data.
	 */
	public byte[] exportPfx(String password) {
		char[] chars = password.toCharArray();
		ByteArrayOutputStream out = null;
		try {
			KeyStore pfx = CertUtil.getKeyStore(2, provider);
			// Loading with null creates an empty PKCS#12 store in memory to fill.
			pfx.load(null, null);
			X509Certificate certificate = findCertificate("", "", subjectName, certificateId);
			String alias = findAliasFor(certificate);
			PrivateKey privateKey = getPrivateKey(alias);
			Certificate[] certificates = getCertificateChain(alias);
			// The entry is named after the certificate's subject; the same password protects both
			// the key and the file.
			pfx.setKeyEntry(certificate.getSubjectDN().getName(), privateKey, chars, certificates);
			out = new ByteArrayOutputStream();
			pfx.store(out, chars);
			return out.toByteArray();
		} catch (Exception ex) {
			throw new SshException(
					288,
					"Cannot export PFX certificate: " + SshException.describe(ex));
		} finally {
			try { if (out != null) out.close(); } catch (IOException ex) { }
		}
	}

	/**
	 * Exports the current certificate as PEM text.
	 *
	 * @return The exported certificate.
	 */
	public String exportCertificatePem() {
		X509Certificate certificate = findCertificate("", "", subjectName, ConfigurableProcessor.EMPTY_BYTES);
		if (certificate == null) throw new SshException(288, "Cannot export certificate.");
		try {
			return ByteUtil.toText(ByteUtil.toPem(certificate.getEncoded(), "CERTIFICATE"));
		} catch (Exception ex) {
			throw new SshException(
					288,
					"Cannot export certificate: " + SshException.describe(ex));
		}
	}

	/**
	 * Exports the private key of the current certificate as PEM text.
	 *
	 * @return The exported key.
	 */
	public String exportPrivateKeyPem() {
		X509Certificate certificate = findCertificate("", "", subjectName, ConfigurableProcessor.EMPTY_BYTES);
		if (certificate == null) throw new SshException(288, "Cannot export key.");
		try {
			String key = getPrivateKeyPem(findAliasFor(certificate));
			if (!ByteUtil.isEmpty(key)) return key;
		} catch (Exception ex) {
		}
		throw new SshException(288, "Cannot export key.");
	}

	/**
	 * Finds the alias of a certificate; for BC key stores the first alias is used.
	 *
	 * @param certificate The certificate.
	 * @return The alias.
	 */
	private String findAliasFor(X509Certificate certificate) {
		// An empty string is returned when no key store is loaded or the lookup fails.
		String keyName = "";
		try {
			if (keyStore != null) {
				keyName = keyStore.getCertificateAlias(certificate);
				if ((keyStore != null) && (keyStore.getProvider() != null) && "BC".equals(keyStore.getProvider().getName())) {
					Enumeration iterator = keyStore.aliases();
					if (iterator.hasMoreElements()) {
					    keyName = (String)iterator.nextElement();
					}
				}
			}
		} catch (Exception ex) { }
		return keyName;
	}
}
