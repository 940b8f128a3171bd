package LorbeVel;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Configuration holder for certificate store operations; only one action runs at a time, tracked
 * by pendingAction under lock.
 */
public class CertificateConfig extends ConfigurableProcessor {
	
	protected String storeName = "";
	protected int storeType = 4;
	protected byte[] storeData = DEFAULT_DATA;
	protected String password = "";
	protected String storeLocation = "";
	private int pendingAction = 0;
	private Certificate2 selectedCert=null;
	private StringBuffer listBuffer=null;
	private int validityDays = 365;
	private int validityOffset = 0;
	private String signatureHash = "SHA256";
	private String keyAlgorithm = "RSA";
	private Vector entries = new Vector();
	private Vector extensions = new Vector();
	private int keyLength = 2048;
	private String comment = "";
	private byte[] exportedData = DEFAULT_DATA;
	private boolean encodeExported = false;
	private String pfxKeyEncryption = "2.16.840.1.101.3.4.1.42"; 
	private String pfxCertEncryption = "2.16.840.1.101.3.4.1.42";
	private String requestSubjectAltNames = "";
	private int requestUsageFlags = 0;
	private String requestExtendedKeyUsage = "";
	private String exportFormat="PFX";
	private String certificateOutputFormat="PEM";
	private boolean saveOnExport = true;
	private boolean jwkExportX5C = false;
	private KeyFromText keyStore = new KeyFromText();
	private int logLevel = 1;
    private boolean passwordProtected = true;
    private BlockSink listener = null;
	
	public CertificateConfig(Object sink, Object owner) {
		super(owner);
		if (sink instanceof BlockSink)  
			this.listener = (BlockSink) sink;
	}
	
	
	/**
	 * Action 0 to performAction lands here; it reports an interruption only while another action
	 * is pending and does not clear pendingAction itself.
	 */
	void interruptIfBusy() {
		synchronized (lock) {
			if (pendingAction != 0) {
				reportError(new SshException(301, "Interrupted."));
			}
		}
	}

	/**
	 * Throws if an action is already pending, so a second concurrent performAction fails instead
	 * of overlapping the first.
	 */
	private void beginAction() {
		synchronized (lock) {
			if (pendingAction != 0)
				throw new SshException(143,
						"Busy performing other action.");
			updateState();
		}
	}

	/**
	 * Picks a reader by store type: 11 and 12 always use the PKCS7 reader; types 4 and 5 always
	 * use the key store path; in FIPS mode types 2 and 3 use the file reader even when the key
	 * store is enabled.
	 */
	private KeyStoreAccess openCertificateStore() {
		logInfo("Opening certificate store: \n" +
			"Store Type: " + CertUtil.storeTypeName(storeType) + "\n" +
			"Password: " + (isPasswordProtected() ? "******" : password));
		logData(storeData, "Store contents");
		KeyStoreAccess certStore = null;
		boolean ksAvail = ConfigurableProcessor.keyStoreEnabled || storeType == 5 || storeType == 4;
		if (storeType == 11 || storeType == 12) {
			certStore = new Pkcs7CertificateReader();
		} else if (ksAvail) {
			certStore = new KeyStoreCertStore();
			if (ConfigurableProcessor.fipsMode && (storeType == 3 || storeType == 2))
				certStore = new FileCertificateReader();
        } else { 
        	if (storeType == 3 || storeType == 2) 
        		certStore = new FileCertificateReader();
        	else if (storeType >= 6) 
        		certStore = new SkcDotNetCertificateReader();
			else
				throw new SshException(271, "Store type not supported.");
        }
		// Every branch either assigns certStore or throws, so it is never null here.
		certStore.open(storeType, storeData, password);
		logInfo("Successfully opened certificate store");
		return certStore;
	}
	
	/**
	 * Runs one action synchronously; errors go to reportError rather than propagating. Action 0
	 * interrupts, 2 lists certificates, 3 logs the selected chain, 1 and 4 always fail.
	 */
	public void performAction(int action) {
		if (action == 0) {
			interruptIfBusy();
			return;
		}
		// beginAction and the pendingAction assignment share one lock block, so no other caller
		// can start between the busy check and the claim.
		synchronized (lock) {
			beginAction();
			pendingAction = action;
		}
		// The selection is saved here and restored in finally, so an action cannot leave a
		// different certificate selected.
		Certificate2 selected = this.selectedCert;
		try {
			switch(action) {
				case 2:
					KeyStoreAccess store = openCertificateStore();
					try {
						store.enumerate(this);
					} catch (Exception ex) {
						String msg = "Cannot get certificate list: " + SshException.describe(ex);
						throw new SshException(
							274, msg);
					}
					break;
				case 3:
					if (selectedCert == null)
						throw new SshException(274,
							"Cannot get certificate chain: a certificate has not be selected.");
					Certificate[] certs = null;
					try {
						certs = selectedCert.getCertificateChain();
					} catch (Exception ex) {
						String msg = "Cannot get certificate chain: " + SshException.describe(ex);
						throw new SshException(
							274, msg);
					}
					if (certs == null || certs.length == 0)
						throw new SshException(272, "A certificate must be specified prior to this operation.");
					for (int i = 0; i < certs.length; i++) {
						if (certs[i] instanceof X509Certificate) {
							X509Certificate x509 = (X509Certificate) certs[i];
							String subject = x509.getSubjectDN().getName();
							String issuer = x509.getIssuerDN().getName();
							// Hex serials are padded to an even digit count, e.g. 0xABC becomes
							// "0abc".
							String serial = x509.getSerialNumber().toString(16);
							if (serial.length() % 2 != 0) 
								serial = "0" + serial;
							// Usage values are passed as 0 because chain entries carry no usage
							// data here.
							logCertificate(
									x509.getEncoded(),
									subject,
									issuer,
									serial,
									0,
									0);
						}
					}
					break;
				case 1: 
				case 4:
					throw new SshException(702, "Functionality not available");
			}
		} catch (Exception e) {
			reportError(e);
		} finally {
			// State is always reset, even after errors, so the next action is not blocked as busy.
			synchronized (lock) {
				selectedCert = selected;
				pendingAction = 0;
				updateState();
			}
		} 
	}
	
	public void setExportFormat(String format) {
		this.exportFormat = format;
	}
	
	public void setSaveOnExport(boolean saveOnExport) {
		this.saveOnExport = saveOnExport;
	}
	
	public Certificate2 getSelectedCert() {
		return selectedCert;
	}
	
	public void setSelectedCert(Certificate2 cert) {
		this.selectedCert = cert;
	}
	
	public void setStoreData(byte[] storeData) {
		// A null array throws NullPointerException here.
		setStoreData(storeData, 0, storeData.length);
	}

	public void setStoreData(byte[] storeData, int offset, int len) {
		// Stores a copy of the given range, so later changes to the caller's array do not reach
		// the store.
		this.storeData = StringUtil.copyRange(storeData, offset, len);
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	public void setStoreType(int storeType) {
		// Types 20 and 23 are refused up front, so storeType never holds them.
		if(storeType == 20 || storeType == 23)
			throw new SshException(702, "The SecurityKey store type is not supported on this platform.");
		this.storeType = storeType;
	}
	
	
	
	/**
	 * listBuffer is only created by listCertificates; logging outside that call finds it null.
	 */
	public void logCertificate(byte[] data, String subject, String issuer, String serial, boolean priKey) {
		if (listener != null)
			listener.writeFlaggedBlock(data, subject, issuer, serial, priKey);
		listBuffer.append(subject + '\t' + issuer + '\t' + serial + '\t' + priKey + 
				System.lineSeparator());
	}
	
	public void logCertificate(byte[] data, String subject, String issuer, String serial, int usage, int usage2) {
		synchronized (lock) {
			if (listener != null)
				listener.writeBlock(data, subject, issuer, serial, usage, usage2);
			if (listBuffer != null)
				listBuffer.append(subject + '\t' + issuer + '\t' + serial + '\t' + 
				Integer.toHexString(usage) + '\t' + Integer.toHexString(usage2) + 
				System.lineSeparator());
		}
	}
	
	public void notifyListener(int level, String message, String procname) {
		if (listener != null)
			listener.writeTaggedValue(level, message, procname);
	}
	
	/**
	 * Only runs at log level 3 or above; encoded text is decoded and binary is re-encoded so the
	 * log always receives text.
	 */
	public void logData(byte[] data, String message) {
		if (logLevel < 3)
			return;
		if (CommonUtil.isEncodedText(StringUtil.toText(data)))
			data = CertUtil.decodeText(StringUtil.toText(data));
		if (StringUtil.isBinary(data))
			data = StringUtil.encode(1, data);
		logMessage(3, message + ": \n" + StringUtil.toText(data), "Certificate Store");
	}
	
	public void logInfo(String message) {
	    logMessage(1, message, "Info");
	}
	
	/**
	 * Messages above the current level are dropped; one trailing CRLF is stripped before the
	 * listener sees it.
	 */
	public void logMessage(int level, String message, String procname) {
		if (level > logLevel)
			return;
        if(message.endsWith("\r\n")) {
            message = message.substring(0, message.length() - 2);
        }
        notifyListener(level, message, procname);
	}
	
	
	public int getValidityDays() {
		return this.validityDays;
	}

	public void setValidityDays(int validityDays) {
		this.validityDays = validityDays;
	}

	public String getSignatureHash() {
		return this.signatureHash;
	}

	public void setSignatureHash(String signatureHash) {
		this.signatureHash = signatureHash != null ? signatureHash : "";
	}

	public String getKeyAlgorithm() {
		return this.keyAlgorithm;
	}

	public void setKeyAlgorithm(String keyAlgorithm) {
		this.keyAlgorithm = keyAlgorithm != null ? keyAlgorithm : "";
	}
	

	public int getKeyLength() {
		return keyLength;
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

	/**
	 * A fresh buffer per call keeps each listing separate; it is filled through the enumerate
	 * callback during performAction(2).
	 */
	public String listCertificates() {
		listBuffer = new StringBuffer();
		performAction(2);
		return listBuffer.toString();
	}
	
	public void reset() {
		pendingAction = 0;
		setSelectedCert((Certificate2) null);
	}
	
	/**
	 * Names not in the table pass through unchanged, so callers may give either a name or an OID.
	 */
	private String toOid(String algName) {
		switch(algName) {
			case "PBES1-RC4-128": return "1.2.840.113549.1.12.1.1";
			case "PBES1-RC4-40": return "1.2.840.113549.1.12.1.2";
			case "PBES1-3-KeyTripleDES-CBC": return "1.2.840.113549.1.12.1.3";
			case "PBES1-2-KeyTripleDES-CBC": return "1.2.840.113549.1.12.1.4";
			case "PBES1-RC2-128-CBC": return "1.2.840.113549.1.12.1.5";
			case "PBES1-RC2-40-CBC": return "1.2.840.113549.1.12.1.6";
			case "PBES2-DES-EDE3-CBC": return "1.2.840.113549.3.7";
			case "PBES2-AES-128-CBC": return "2.16.840.1.101.3.4.1.2";
			case "PBES2-AES-256-CBC": return "2.16.840.1.101.3.4.1.42";
		}
		return algName;
	}
	
	/**
	 * Only the six PKCS12 PBE OIDs count as PBES1; PBES2 names map to other OIDs and return false.
	 */
	private boolean isPbes1Algorithm(String algName) {
		String oid = toOid(algName);
		if (oid.equals("1.2.840.113549.1.12.1.1") || 
			oid.equals("1.2.840.113549.1.12.1.2") || 
			oid.equals("1.2.840.113549.1.12.1.3") || 
			oid.equals("1.2.840.113549.1.12.1.4") || 
			oid.equals("1.2.840.113549.1.12.1.5") || 
			oid.equals("1.2.840.113549.1.12.1.6")) {
			return true;
		}
		return false;
	}
	
	
	@Override
	protected String configure(ParameterToken token) throws SshException {
		KeyContainer kc = null;
		if (token.nameEquals("CertFriendlyName")) {
			if (token.isValueless() && selectedCert != null)
				return selectedCert.getFriendlyName();
		} else if (token.nameEquals("CertValidityTime")) {
			if(token.isValueless()) {
				return "" + getValidityDays();
			} else {
				setValidityDays(token.asInt());
			}
		} else if (token.nameEquals("CertValidityOffset")) {
			if (token.isValueless()) {
				return "" + this.validityOffset;
			} else {
				this.validityOffset = token.asInt();
			}
		} else if (token.nameEquals("CertKeyLength")) {
			if(token.isValueless()) {
				return "" + getKeyLength();
			} else {
				setKeyLength(token.asInt());
			}
		} else if (token.nameEquals("CertIssuerCertURL") && token.isValueless()) {
            if(getSelectedCert() == null) {
                return "";
            }
            // pairs of access method OID and location
            Vector info = getSelectedCert().getAuthorityInfoAccess();
            // The list holds alternating method OID and location entries, hence the step of 2.
            for (int i = 0; i < info.size(); i += 2) {
                if (info.get(i).equals("1.3.6.1.5.5.7.48.2")) {
                    GeneralName name = (GeneralName) info.get(i + 1);
                    if (name.uniformResourceIdentifier != null) {
                        return name.uniformResourceIdentifier;
                    }
                }
            }
            return "";
		} else if (token.nameEquals("CertSignatureAlgorithm")) {
			if (token.isValueless()) {
				return getSignatureHash();
			} else {
				setSignatureHash(token.getValue());
			}
		} else if (token.nameEquals("CertPublicKeyAlgorithm")) {
			if (token.isValueless()) {
				return getKeyAlgorithm();
			} else {
				setKeyAlgorithm(token.getValue());
			}
		} 
		else if (token.nameEquals("KeyFormat")) 	
		 {
			if (token.isValueless()) {
				return "" + CertUtil.keyFormat;
			} else {
				CertUtil.keyFormat = token.asInt();
			}
		} else if (token.nameEquals("CertUsageFlags")) {
			if (token.isValueless()) {
				return selectedCert == null ? "0" : "" + selectedCert.getUsageFlags();
			} else {
			// Each edit turns the edit flag on and then restores its earlier value in finally,
			// even if the setter throws.
			if (selectedCert != null) {
				// the edit flag is switched on only for the duration of the change
				boolean readOnly = selectedCert.getEditFlag();
				try {
					selectedCert.setEditFlag(true);
					selectedCert.setUsageFlags(token.asInt());
				} finally {
					selectedCert.setEditFlag(readOnly);
				}
			}
			}
		} else if (token.nameEquals("CertUsage")) {
			if (token.isValueless()) {
				return selectedCert == null ? "" : selectedCert.getUsage();
			} else {
				if (selectedCert != null) {
					boolean readOnly = selectedCert.getEditFlag();
					try {
						selectedCert.setEditFlag(true);
						selectedCert.setUsage(token.getValue());
					} finally {
						selectedCert.setEditFlag(readOnly);
					}
				}
			}
		} else if (token.nameEquals("SubjectAltNames") || token.nameEquals("CertSubjectAltNames")) {
			if (token.isValueless()) {
				// With no selected certificate, the value is held in the local extension list for
				// later use.
				byte[] v = selectedCert == null ? getExtension("2.5.29.17") : selectedCert.getExtension("2.5.29.17");
				return v == null ? "" : CertUtil.decodeSubjectAltNames(v);
			} else {
				if (selectedCert != null) {
					boolean readOnly = selectedCert.getEditFlag();
					try {
						selectedCert.setEditFlag(true);
						selectedCert.setSubjectAltNames(token.getValue());
					} finally {
						selectedCert.setEditFlag(readOnly);
					}
				} else 
					putExtension("2.5.29.17", StringUtil.isEmpty(token.getValue()) ? null : CertUtil.parseSubjectAltNames(token.getValue()).getEncoded());
			}
		} else if (token.nameEquals("CertExtendedKeyUsage")) {
			if (token.isValueless()) {
				return selectedCert == null ? "" : selectedCert.getExtendedKeyUsage();
			} else {
				if (selectedCert != null) {
					
					boolean readOnly = selectedCert.getEditFlag();
					try {
						selectedCert.setEditFlag(true);
						selectedCert.setExtendedKeyUsage(token.getValue());
					} finally {
						selectedCert.setEditFlag(readOnly);
					}
				} else 
					putExtension("2.5.29.37", StringUtil.isEmpty(token.getValue()) ? null : CertUtil.encodeExtendedKeyUsage(token.getValue()));
			}
		} else if (token.nameEquals("SubjectAltNames")) {
			if (token.isValueless()) {
				return selectedCert == null ? "" : selectedCert.getSubjectAltNames();
			} else {
				if (selectedCert != null) {
					boolean readOnly = selectedCert.getEditFlag();
					try {
						selectedCert.setEditFlag(true);
						selectedCert.setSubjectAltNames(token.getValue());
					} finally {
						selectedCert.setEditFlag(readOnly);
					}
				}
			}
		} else if (token.nameEquals("BasicConstraints")) {
			if (token.isValueless()) {
				return selectedCert == null ? "" : StringUtil.toHex(selectedCert.getExtension("2.5.29.19"));
			} else {
				if (selectedCert != null) {
					boolean readOnly = selectedCert.getEditFlag();
					try {
						selectedCert.setEditFlag(true);
						selectedCert.setExtension("2.5.29.19", StringUtil.fromHex(token.getValue()));
					} finally {
						selectedCert.setEditFlag(readOnly);
					}
				}
			}
		} else if (token.nameEquals("SubjectKeyIdentifier") && token.isValueless()) {
			if (selectedCert != null) {
				return StringUtil.toHex(selectedCert.getSubjectKeyIdentifier());
			}
		} else if(token.nameEquals("CertIsGenerated") && token.isValueless()) {
            return "" + (selectedCert != null && selectedCert.isGenerated());
		} else if (token.nameEquals("CertificateOutputFormat")) {
			if (token.isValueless()) {
				return certificateOutputFormat;
			} else {
				certificateOutputFormat = token.getRawValue();
			}
		} else if (token.nameEquals("ExportFormat")) {
			if (token.isValueless()) {
				return exportFormat;
			} else {
				exportFormat = token.getRawValue();
				// Setting an export format also switches saving on again.
				saveOnExport = true;
			}
		} else if (token.nameEquals("CertComment")) {
			if (token.isValueless()) {
				return comment;
			} else {
				comment = token.getValue();
			}
		} else if(token.nameEquals("ExportedCert") && token.isValueless()) {
            // Binary data is text-encoded before the final encoder runs, so the result is always
            // text.
            return this.encoder.encode(StringUtil.isBinary(this.exportedData) ? StringUtil.encode(8, this.exportedData) : this.exportedData);
		} else if(token.nameEquals("SavedCert") && token.isValueless()) {
            return this.encoder.encode(StringUtil.isBinary(this.exportedData) ? StringUtil.encode(8, this.exportedData) : this.exportedData);
		} else if (token.nameEquals("JWKAlgorithm")) {
			if (token.isValueless()) {
				return selectedCert == null ? "" : (String) CommonUtil.getValue(selectedCert.getParameters(), "JWK_2_alg");
			} 
			// JWK values live in the selected certificate's parameters, so setting one without a
			// selection is an error.
			if (this.selectedCert == null)
                throw new SshException(202,
                "Cert must be set before attempting to set this configuration setting.");
			CommonUtil.putValue(selectedCert.getParameters(), "JWK_2_alg", token.getRawValue());
		} else if (token.nameEquals("JWKKeyId")) {
			if (token.isValueless()) {
				return selectedCert == null ? "" : (String) CommonUtil.getValue(selectedCert.getParameters(), "JWK_2_kid");
			} 
			if (this.selectedCert == null)
                throw new SshException(202,
                "Cert must be set before attempting to set this configuration setting.");
			CommonUtil.putValue(selectedCert.getParameters(), "JWK_2_kid", token.getRawValue());
		} else if (token.nameEquals("JWKKeyOps")) {
			if (token.isValueless()) {
				return selectedCert == null ? "" : (String) CommonUtil.getValue(selectedCert.getParameters(), "JWK_1_key_ops");
			} 
			if (this.selectedCert == null)
                throw new SshException(202,
                "Cert must be set before attempting to set this configuration setting.");
			CommonUtil.putValue(selectedCert.getParameters(), "JWK_1_key_ops", token.getRawValue());
		} else if (token.nameEquals("JWKUse")) {
			if (token.isValueless()) {
				return selectedCert == null ? "" : (String) CommonUtil.getValue(selectedCert.getParameters(), "JWK_2_use");
			} 
			if (this.selectedCert == null)
                throw new SshException(202,
                "Cert must be set before attempting to set this configuration setting.");
			CommonUtil.putValue(selectedCert.getParameters(), "JWK_2_use", token.getRawValue());
		} else if (token.nameEquals("JWKExportX5C")) {
			if (token.isValueless()) {
				return "" + jwkExportX5C;
			} 
			jwkExportX5C = token.asBoolean();
		} else if (token.nameEquals("ImportCertFormat") && token.isValueless()) {
			return "";
		} else if (token.nameEquals("CSRKey")) {
			if (token.isValueless()) {
				kc = keyStore.getKey("CSRKey");
				return kc == null ? "" : CertUtil.keyToString(kc);
			}
			kc = new KeyContainer();
			try {
				CertUtil.loadKey(kc, token.getRawValue());
			} catch (Exception ex)  {
				throw new SshException(202, "Invalid CSR Key." + SshException.describe(ex));
			}
			// A key without its private part is rejected before the old CSR key is removed, so a
			// failed load keeps the previous key.
			if (!kc.hasPrivateKey())
				throw new SshException(202, "Invalid CSR Key. Private key is required.");
			keyStore.removeKey("CSRKey");
			kc.setName("CSRKey");
			keyStore.addKey(kc); 
		} else if (token.nameEquals("CreatedKey")) {
			// Returns "" for both read and write when no key was created.
			if (!keyStore.hasCreatedKey()) return "";
			if (token.isValueless())
				return CertUtil.privateKeyToString(keyStore.getCreatedKey(), "") + "\r\n" + CertUtil.publicKeyToString(keyStore.getCreatedKey());
			// Any given value is used as the password for the private key text.
			return CertUtil.privateKeyToString(keyStore.getCreatedKey(), token.getRawValue()) + "\r\n" + CertUtil.publicKeyToString(keyStore.getCreatedKey());
		} else if (token.nameEquals("RequestSubjectAltNames")) {
			if (token.isValueless())
				return requestSubjectAltNames;
			requestSubjectAltNames = token.getRawValue(); 
		} else if (token.nameEquals("RequestUsageFlags")) {
			if (token.isValueless())
				return "" + requestUsageFlags;
			requestUsageFlags = token.asInt(); 
		} else if (token.nameEquals("RequestExtendedKeyUsage")) {
			if (token.isValueless())
				return requestExtendedKeyUsage;
			requestExtendedKeyUsage = token.getRawValue(); 
		} else if (token.nameEquals("LogLevel")) {
			if (token.isValueless())
				return "" + logLevel;
			logLevel = token.asInt(); 
		} else if (token.nameEquals("EncodeExportedCert")) {
			if (token.isValueless())
				return "" + encodeExported;
			encodeExported = token.asBoolean(); 
		} else if (token.nameEquals("X509Algorithm") && token.isValueless()) {
			if (selectedCert != null)
				return selectedCert.getAlgorithm();
		} else if (token.nameEquals("X509SignatureAlgorithm") && token.isValueless()) {
			if (selectedCert != null)
				return selectedCert.getSignatureAlgorithm();
		} else if (token.nameEquals("PFXKeyEncryptionAlgorithm")) {
			if (token.isValueless())
				return pfxKeyEncryption;
			// In FIPS mode PBES1 algorithms are refused, whether given by name or OID.
			if (ConfigurableProcessor.fipsMode && isPbes1Algorithm(token.getRawValue()))
				throw new SshException(9999, "PBES1 Algorithm " + token.getRawValue() + " is not supported in FIPS mode.");

			pfxKeyEncryption = token.getRawValue(); 
		} else if (token.nameEquals("PFXCertEncryptionAlgorithm")) {
			if (token.isValueless())
				return pfxCertEncryption;
			if (ConfigurableProcessor.fipsMode && isPbes1Algorithm(token.getRawValue()))
				throw new SshException(9999, "PBES1 Algorithm " + token.getRawValue() + " is not supported in FIPS mode.");

			pfxCertEncryption = token.getRawValue(); 
        } else if(token.nameEquals("MaskSensitiveData") || token.nameEquals("MaskSensitive")) {
			if(token.isValueless()) {
                return "" + isPasswordProtected();
			}
			setPasswordProtected(token.asBoolean());
		} else if (token.nameEquals("HasOCSP")) {
			if (token.isValueless()) {
				// With no selected certificate this reports true.
				boolean hasData = selectedCert == null;
				if (selectedCert != null) {
					byte[] ext = selectedCert.getExtension("1.3.6.1.5.5.7.1.1");
					hasData = ext != null && ext.length > 0;
				}
				return hasData + ""; 	
			}
		} else if (token.nameEquals("HasCRL") && token.isValueless()) {
			boolean hasData = selectedCert == null;
			if (selectedCert != null) {
				byte[] ext = selectedCert.getExtension("2.5.29.31");
				hasData = ext != null && ext.length > 0;
			}
			return hasData + ""; 	
        } else {
            return super.configure(token);
        }
        return "";
    }
	
	
	
	
	/**
	 * Empty or null data removes an existing entry; for a new OID the entry is appended even when
	 * data is null.
	 */
	private void putExtension(String oid, byte[] data) {
		for (int i = 0; i < extensions.size(); i++) {
			if (oid.equals(((ExtensionEntry) extensions.elementAt(i)).getOid())) {
				if (data == null || data.length == 0)
					extensions.removeElementAt(i);
				else
					((ExtensionEntry)extensions.get(i)).setValue(data);
				return;
			}
		}
		ExtensionEntry v =new ExtensionEntry(oid, data, false);
		extensions.add(v);
	}
	
	private byte[] getExtension(String oid) {
		for (int i = 0; i < extensions.size(); i++) {
			ExtensionEntry e = (ExtensionEntry) extensions.get(i);
			if (oid.equals(e.getOid()))
				return e.getValue();
		}
		return null;
	}

}
