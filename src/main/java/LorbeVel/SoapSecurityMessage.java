package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

public class SoapSecurityMessage extends ConfigurableProcessor
{
	private static final byte[] CRLF = {13, 10};
	private static final byte[] LINE_TERMINATOR = CRLF;
	/**
	 * A blank line, CRLF CRLF, ends a block of MIME headers.
	 */
	private static final byte[] HEADER_TERMINATOR = {13, 10, 13, 10};
	private int logLevel = 1;
	private byte[] partBytes = EMPTY_BYTES;
	private ByteBuilder documentBuffer = new ByteBuilder();
	private String encoding = "UTF-8";
	private MimePart bodyPart = null;
	private Vector parts = new Vector();
	private InputStream inputStream = null;
	private BoundaryInputStream decodingStream = null;
	private OutputStream outputStream = null;
	private TextBuffer3 contentTypeHeader = new TextBuffer3();
	private TextBuffer3 startContentId = new TextBuffer3();
	private TextBuffer3 boundaryHeader = new TextBuffer3();
	private ByteBuilder bodyText = new ByteBuilder();
	private TextBuffer3 signedElementIds = new TextBuffer3();
	private boolean partsLoaded = false;
	private boolean signSoapHeaderPayload = true;
	private boolean transformSoapHeaderPayload = false;
	private ByteBuilder signingContent = new ByteBuilder();
	private String signingChildId = "";
	private boolean encryptSoapBodyPayload = true;
	private boolean transformSoapBodyPayload = false;
	private TextBuffer3 securityPaths = new TextBuffer3();
	private TextBuffer3 usernameTokenPaths = new TextBuffer3();
	/**
	 * encryptedKeyIds, encryptedKeyPaths and decryptedKeys are parallel lists indexed by
	 * EncryptedKey position.
	 */
	private Vector encryptedKeyIds = new Vector();
	private Vector encryptedKeyPaths = new Vector();
	private Vector decryptedKeys = new Vector();
	private Vector debugKeyIds = new Vector();
	private Vector debugSymmetricKeys = new Vector();
	/**
	 * binaryTokenIds, binaryTokenValueTypes and binaryTokenValues are parallel lists, one entry
	 * per BinarySecurityToken.
	 */
	private Vector binaryTokenIds = new Vector();
	private Vector binaryTokenValueTypes = new Vector();
	private Vector binaryTokenValues = new Vector();
	private AbstractHeader xmlDocument = null;
	private XmlWriter3 xmlBuilder = null;
	private TextBuffer3 securityTokenId = new TextBuffer3();
	private int soapVersion = 2;
	private String soapPrefix = "soapenv";
	private String securityPrefix = "wsse";
	private String wsse11Prefix = "wsse11";
	private String wsuPrefix = "wsu";
	private String dsig11Prefix = "dsig11";
	private String dsPrefix = "ds";
	private String xencPrefix = "xenc";
	private String xenc11Prefix = "xenc11";
	private String ecPrefix = "ec";
	private String dataEncryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
	private String keyEncryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
	private String keyAgreementAlgorithm = "";
	private String keyDerivationAlgorithm = "http://www.w3.org/2009/xmlenc11#ConcatKDF";
	private String macAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";
	private byte[] encryptionKey = EMPTY_BYTES;
	private byte[] secondaryKey = EMPTY_BYTES;
	private int keyLength = 16;
	private String recipientName = "";
	private String keyName = "";
	private String keyIdentifier = "";
	private String keyIdentifierType = "";
	private String keyValue = "";
	private String digestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";
	private String digestName = "SHA256";
	private String legacyDigestName = "SHA1";
	private String keyDigestAlgorithm = "";
	private String digestMethodUri = "http://www.w3.org/2001/04/xmlenc#sha256";
	private String signatureAlgorithmUri = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	private String canonicalizationAlgorithm = "";
	private TextBuffer3 bodyHeader = new TextBuffer3();
	private boolean decrypted = false;
	private boolean signatureVerified = false;
	private String signatureId = "";
	private String encryptionId = "";
	private String securityActor = "";
	private boolean signatureEnabled = false;
	private int partIndex = 0;
	private boolean validateSignature = true;
	private TextBuffer3 securityHeaderPaths = new TextBuffer3();
	private String referenceId = "";
	private int signingTokenFormat = 0;
	private int encryptionTokenFormat = 0;
	private boolean includeNamespaces = true;
	private boolean allowMissingSignature = false;
	private Vector nonSecurityElements = new Vector();
	private int signatureFormat = 4;
	private Vector signerCaCerts = new Vector();
	private boolean checkCertChain = false;
	private int errorCount = 0;
	private boolean signTtl = false;
	private String requiredElement = "";
	private boolean excludeBodyIdForUnsigned = false;
	private boolean enableSendingSoap = false;
	private boolean skipHeadingEmptyLines = false;
	private boolean verifyTimestamp = true;
	private boolean canonicalizeReferences = true;
	private boolean includeX509Certificate = false;
	private Vector<String> signedIds = new Vector<String>();
	private Vector<String> signedDigests = new Vector<String>();
	private boolean signatureRequired = true;
	private boolean encryptionRequired = true;
	private Certificate2 verificationCertificate;
	/**
	 * True when the current verification certificate was taken from a message rather than set by
	 * the caller.
	 */
	private boolean verificationCertificateFromMessage = false;
	private Vector pendingElements = new Vector();
	private String recipientKey = "";
	private Certificate2 decryptionCertificate;
	private String key = "";
	private MessageLogger logger = null;
	private String debugScope = "all";
	private SecurityCallback callback = null;
	private int nextPartIndex;
	private Certificate2 alternateDecryptionCertificate;
	private String soapMustUnderstand = null;

	/**
	 * The callback is kept only when it implements SecurityCallback. Without one, password checks,
	 * key reports, certificate adoption and log forwarding are skipped.
	 */
	public SoapSecurityMessage(Object callback, Object settingsObject)
	{
		super(settingsObject);
		if (callback instanceof SecurityCallback)
			this.callback = (SecurityCallback) callback;

		xmlDocument = new AbstractHeader(callback, settingsObject);
		xmlBuilder = new XmlWriter3(callback, settingsObject);
		// The XML writer adds no line breaks or indentation.
		xmlBuilder.setNewLine("");
		xmlBuilder.setIndent("");
	}

	public boolean isIncludeX509Certificate()
	{
		return this.includeX509Certificate;
	}

	public void setIncludeX509Certificate(boolean value)
	{
		this.includeX509Certificate = value;
	}

	public void setRecipientKey(String value)
	{
		this.recipientKey = value;
	}

	public String getRecipientKey()
	{
		return recipientKey;
	}

	public void setKey(String value)
	{
		this.key = value;
	}

	public String getKey()
	{
		return key;
	}

	public void setCanonicalizeReferences(boolean value)
	{
		canonicalizeReferences = value;
	}

	public void setRequiredElement(String value)
	{
		requiredElement = value;
	}

	public void setCheckCertChain(boolean value)
	{
		checkCertChain = value;
	}

	/**
	 * The argument's elements are copied into this object's own list, which replaces any earlier
	 * CA certificates.
	 */
	public void setSignerCaCerts(Vector certs)
	{
		signerCaCerts.clear();
		signerCaCerts.addAll(certs);
	}

	public int getNonSecurityElementCount()
	{
		return nonSecurityElements.size();
	}

	/**
	 * An index out of range gives "" rather than an exception.
	 */
	public String getNonSecurityElement(int index)
	{
		if (index < 0 || index >= nonSecurityElements.size())
			return "";
		else
			return (String) nonSecurityElements.get(index);
	}

	public boolean isAllowMissingSignature()
	{
		return allowMissingSignature;
	}

	public void setAllowMissingSignature(boolean value)
	{
		allowMissingSignature = value;
	}

	public int getSigningTokenFormat()
	{
		return signingTokenFormat;
	}

	public void setSigningTokenFormat(int value)
	{
		signingTokenFormat = value;
	}

	public int getEncryptionTokenFormat()
	{
		return encryptionTokenFormat;
	}

	public void setEncryptionTokenFormat(int value)
	{
		encryptionTokenFormat = value;
	}

	public Certificate2 getDecryptionCertificate()
	{
		return decryptionCertificate;
	}

	public void setDecryptionCertificate(Certificate2 cert)
	{
		decryptionCertificate = cert;
	}

	public Certificate2 getVerificationCertificate()
	{
		return verificationCertificate;
	}

	/**
	 * Setting a certificate marks it as coming from the caller. recordSignerKeyInfo will then not
	 * replace it with one from the message, and verifySignature skips the chain check.
	 */
	public void setVerificationCertificate(Certificate2 cert)
	{
		verificationCertificate = cert;
		verificationCertificateFromMessage = false;
	}

	/**
	 * URIs are stored as given. Names and OIDs are upper-cased and normalized before lookup. An
	 * unrecognized value falls back to triple-DES CBC without an error.
	 */
	public void setDataEncryptionAlgorithm(String value)
	{
		if (value.startsWith("http://"))
		{
			dataEncryptionAlgorithm = value;
			return;
		}

		value = StringUtil.normalizeName(value.toUpperCase());
		if (value.equals("AESCBC128") || value.equals("AES") || value.equals("2.16.840.1.101.3.4.1.2"))
		{
			dataEncryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
		}
		else if (value.equals("AESCBC192") || value.equals("2.16.840.1.101.3.4.1.22"))
		{
			dataEncryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
		}
		else if (value.equals("AESCBC256") || value.equals("2.16.840.1.101.3.4.1.42"))
		{
			dataEncryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
		}
		else if (value.equals("3DES"))
		{
			dataEncryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
		}
		else if (value.equals("DES"))
		{
			dataEncryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#des-cbc";
		}
		else if (value.equals("AESGCM128") || value.equals("AES128GCM") || value.equals("2.16.840.1.101.3.4.1.6"))
		{
			dataEncryptionAlgorithm = "http://www.w3.org/2009/xmlenc11#aes128-gcm";
		}
		else if (value.equals("AESGCM192") || value.equals("AES192GCM") || value.equals("2.16.840.1.101.3.4.1.26"))
		{
			dataEncryptionAlgorithm = "http://www.w3.org/2009/xmlenc11#aes192-gcm";
		}
		else if (value.equals("AESGCM256") || value.equals("AES256GCM") || value.equals("2.16.840.1.101.3.4.1.46"))
		{
			dataEncryptionAlgorithm = "http://www.w3.org/2009/xmlenc11#aes256-gcm";
		}
		else
		{
			dataEncryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
		}
	}

	public String getKeyEncryptionAlgorithm()
	{
		return keyEncryptionAlgorithm;
	}

	/**
	 * Short names are mapped to URIs first. Anything that is not one of the six supported URIs,
	 * compared without case, fails, and the current value is kept.
	 */
	public void setKeyEncryptionAlgorithm(String value)
	{
		value = toKeyEncryptionUri(value);
		if (!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#rsa-1_5")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2009/xmlenc11#rsa-oaep")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#kw-aes128")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#kw-aes256")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#kw-aes192"))
		{
			fail(1235, "Invalid KeyEncryptionAlgorithm: " + value);
		}

		keyEncryptionAlgorithm = value;
	}

	/**
	 * Maps short key-transport names to URIs, ignoring case. Any other input is returned
	 * unchanged. toKeyEncryptionName is the inverse.
	 */
	public static String toKeyEncryptionUri(String value)
	{
		if (StringUtil.equalsIgnoreCase("RSA-v1.5", value))
			return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
		else if (StringUtil.equalsIgnoreCase("RSA-OAEP", value))
			return "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
		else if (StringUtil.equalsIgnoreCase("RSA-OAEP-XMLENC11", value))
			return "http://www.w3.org/2009/xmlenc11#rsa-oaep";
		else if (StringUtil.equalsIgnoreCase("KW-AES128", value))
			return "http://www.w3.org/2001/04/xmlenc#kw-aes128";
		else if (StringUtil.equalsIgnoreCase("KW-AES256", value))
			return "http://www.w3.org/2001/04/xmlenc#kw-aes256";
		else if (StringUtil.equalsIgnoreCase("KW-AES192", value))
			return "http://www.w3.org/2001/04/xmlenc#kw-aes192";
		return value;
	}

	public static String toKeyEncryptionName(String value)
	{
		if (StringUtil.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#rsa-1_5", value))
			return "RSA-v1.5";
		else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", value))
			return "RSA-OAEP";
		else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#rsa-oaep", value))
			return "RSA-OAEP-XMLENC11";
		else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#kw-aes128", value))
			return "KW-AES128";
		else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#kw-aes256", value))
			return "KW-AES256";
		else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#kw-aes192", value))
			return "KW-AES192";
		return value;
	}

	public String getKeyAgreementAlgorithm()
	{
		return keyAgreementAlgorithm;
	}

	public void setKeyAgreementAlgorithm(String value)
	{
		value = toKeyAgreementUri(value);
		// An empty value is allowed and means no key agreement.
		if (!StringUtil.isEmpty(value)
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#dh")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2009/xmlenc11#dh-es")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2021/04/xmldsig-more#x25519")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2021/04/xmldsig-more#x448")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2009/xmlenc11#ECDH-ES"))
		{
			fail(1248, "Invalid KeyAgreementAlgorithm: " + value);
		}

		keyAgreementAlgorithm = value;
	}

	public static String toKeyAgreementUri(String value)
	{
		if (StringUtil.equalsIgnoreCase("ECDH-ES", value))
			return "http://www.w3.org/2009/xmlenc11#ECDH-ES";
		else if (StringUtil.equalsIgnoreCase("X25519", value))
			return "http://www.w3.org/2021/04/xmldsig-more#x25519";
		else if (StringUtil.equalsIgnoreCase("X448", value))
			return "http://www.w3.org/2021/04/xmldsig-more#x448";
		else if (StringUtil.equalsIgnoreCase("DH", value))
			return "http://www.w3.org/2001/04/xmlenc#dh";
		else if (StringUtil.equalsIgnoreCase("DH-ES", value))
			return "http://www.w3.org/2009/xmlenc11#dh-es";
		return value;
	}

	public static String toKeyAgreementName(String value)
	{
		if (StringUtil.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#ECDH-ES", value))
			return "ECDH-ES";
		else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2021/04/xmldsig-more#x25519", value))
			return "X25519";
		else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2021/04/xmldsig-more#x448", value))
			return "X448";
		else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#dh-es", value))
			return "DH-ES";
		else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#dh", value))
			return "DH";
		return value;
	}

	public String getKeyDerivationAlgorithm()
	{
		return keyDerivationAlgorithm;
	}

	public void setKeyDerivationAlgorithm(String value)
	{
		value = toKeyDerivationUri(value);
		// An empty value is allowed. Any other value must be one of the three KDF URIs.
		if (!StringUtil.isEmpty(value)
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2009/xmlenc11#pbkdf2")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2021/04/xmldsig-more#hkdf")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2009/xmlenc11#ConcatKDF"))
		{
			fail(1235, "Invalid KeyDerivationMethod: " + value);
		}

		keyDerivationAlgorithm = value;
	}

	public static String toKeyDerivationUri(String value)
	{
		if (StringUtil.equalsIgnoreCase("ConcatKDF", value))
			return "http://www.w3.org/2009/xmlenc11#ConcatKDF";
		else if (StringUtil.equalsIgnoreCase("HKDF", value))
			return "http://www.w3.org/2021/04/xmldsig-more#hkdf";
		else if (StringUtil.equalsIgnoreCase("pbkdf2", value))
			return "http://www.w3.org/2009/xmlenc11#pbkdf2";
		return value;
	}

	public static String toKeyDerivationName(String value)
	{
		if (StringUtil.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#ConcatKDF", value))
			return "ConcatKDF";
		else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2021/04/xmldsig-more#hkdf", value))
			return "HKDF";
		else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#pbkdf2", value))
			return "pbkdf2";
		return value;
	}

	public String getDigestAlgorithm()
	{
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(String value)
	{
		TextBuffer3 output = new TextBuffer3();
		if (!value.startsWith("http://"))
		{
			AlgorithmUrlMapper algorithmUrlMapper = new AlgorithmUrlMapper(null, new Object());
			algorithmUrlMapper.toUrl(value, output);
			value = output.getText();
		}

		if (!StringUtil.isEmpty(value)
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#sha256")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmldsig-more#sha384")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#sha512")
			&& !StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2000/09/xmldsig#sha1"))
		{
			fail(1235, "Invalid KeyDerivationMethod: " + value);
		}

		digestAlgorithm = value;
	}

	public Certificate2 getAlternateDecryptionCertificate()
	{
		return alternateDecryptionCertificate;
	}

	public void setAlternateDecryptionCertificate(Certificate2 cert)
	{
		alternateDecryptionCertificate = cert;
	}

	public void setInputStream(InputStream input)
	{
		inputStream = input;
	}

	/**
	 * A token with no value is a query and returns the current value. A value sets the field, and
	 * "" is returned. Names not handled here go to the base class.
	 */
	@Override
	protected String configure(ParameterToken settingToken) throws SshException
	{
		if (settingToken.nameEquals("SOAPPrefix"))
		{
			if (settingToken.isValueless())
				return "" + getSoapPrefix();
			setSoapPrefix(settingToken.getRawValue());
		}
		else if (settingToken.nameEquals("SignerCACert"))
		{
			if (settingToken.isValueless())
				return "";

			String parameters = settingToken.getValue();
			// A value starting with "+" adds one CA certificate. Any other value replaces the
			// whole list.
			if (parameters.startsWith("+"))
			{
				signerCaCerts.add(parameters.substring(1));
			}
			else
			{
				signerCaCerts.clear();
				signerCaCerts.add(parameters);
			}
		}
		else if (settingToken.nameEquals("DebugSymmetricKey"))
		{
			if (settingToken.isValueless())
				return "";

			String parameters = settingToken.getValue();
			// The value has the form "keyId|hexKey", so "EK-1|00112233" stores id "EK-1" and key
			// "00112233". Entries are appended, and the two lists stay parallel.
			int index = parameters.indexOf("|");
			String keyId = StringUtil.substring(parameters, 0, index);
			String symmetricKey = StringUtil.substringFrom(parameters, index + 1);
			debugKeyIds.add(keyId);
			debugSymmetricKeys.add(symmetricKey);
		}
		else if (settingToken.nameEquals("TransformSoapHeaderPayload"))
		{
			if (settingToken.isValueless())
				return transformSoapHeaderPayload + "";
			transformSoapHeaderPayload = settingToken.asBoolean();
		}
		else if (settingToken.nameEquals("TransformSoapBodyPayload"))
		{
			if (settingToken.isValueless())
				return transformSoapBodyPayload + "";
			transformSoapBodyPayload = settingToken.asBoolean();
		}
		else if (settingToken.nameEquals("SignSoapHeaderPayload"))
		{
			if (settingToken.isValueless())
				return signSoapHeaderPayload + "";
			signSoapHeaderPayload = settingToken.asBoolean();
		}
		else if (settingToken.nameEquals("EncryptSoapBodyPayload"))
		{
			if (settingToken.isValueless())
				return encryptSoapBodyPayload + "";
			encryptSoapBodyPayload = settingToken.asBoolean();
		}
		else if (settingToken.nameEquals("NormalizeIssuerSubject"))
		{
			if (settingToken.isValueless())
				return "" + isAllowMissingSignature();
			setAllowMissingSignature(settingToken.asBoolean());
		}
		else if (settingToken.nameEquals("RootSoapContent"))
		{
			// RootSoapContent and rootSoapEncoding can only be queried. A supplied value is
			// ignored.
			if (settingToken.isValueless())
				return "" + getDocumentText();
		}
		else if (settingToken.nameEquals("rootSoapEncoding"))
		{
			if (settingToken.isValueless())
				return encoding + "";
		}
		else if (settingToken.nameEquals("requiredElement"))
		{
			if (settingToken.isValueless())
				return requiredElement + "";
			requiredElement = settingToken.getRawValue();
		}
		else if (settingToken.nameEquals("SigningSecurityTokenFormat"))
		{
			if (settingToken.isValueless())
				return getSigningTokenFormat() + "";
			setSigningTokenFormat(settingToken.asInt());
		}
		else if (settingToken.nameEquals("EncryptionSecurityTokenFormat"))
		{
			if (settingToken.isValueless())
				return getEncryptionTokenFormat() + "";
			setEncryptionTokenFormat(settingToken.asInt());
		}
		else if (settingToken.nameEquals("SoapVer"))
		{
			if (settingToken.isValueless())
				return getSoapVersion() + "";
			setSoapVersion(settingToken.asInt());
		}
		else if (settingToken.nameEquals("UsePasswordNonce"))
		{
			if (settingToken.isValueless())
				return isValidateSignature() + "";
			setValidateSignature(settingToken.asBoolean());
		}
		else if (settingToken.nameEquals("SigningSoapBodyPayloadChildId"))
		{
			if (settingToken.isValueless())
				return signingChildId + "";
			signingChildId = settingToken.getRawValue();
		}
		else if (settingToken.nameEquals("signTTL"))
		{
			if (settingToken.isValueless())
				return signTtl + "";
			signTtl = settingToken.asBoolean();
		}
		else if (settingToken.nameEquals("buildInclusiveNamespaces"))
		{
			if (settingToken.isValueless())
				return includeNamespaces + "";
			includeNamespaces = settingToken.asBoolean();
		}
		else if (settingToken.nameEquals("ExcludeBodyIdForUnsignedMsg"))
		{
			if (settingToken.isValueless())
				return excludeBodyIdForUnsigned + "";
			excludeBodyIdForUnsigned = settingToken.asBoolean();
		}
		else if (settingToken.nameEquals("EnableSendingSoap"))
		{
			if (settingToken.isValueless())
				return enableSendingSoap + "";
			enableSendingSoap = settingToken.asBoolean();
		}
		else if (settingToken.nameEquals("SkipHeadingEmptyLines"))
		{
			if (settingToken.isValueless())
				return skipHeadingEmptyLines + "";
			skipHeadingEmptyLines = settingToken.asBoolean();
		}
		else if (settingToken.nameEquals("RecipientKey"))
		{
			if (settingToken.isValueless())
				return getRecipientKey();
			setRecipientKey(settingToken.getRawValue());
		}
		else if (settingToken.nameEquals("IncludeX509Certificate"))
		{
			if (settingToken.isValueless())
				return isIncludeX509Certificate() + "";
			setIncludeX509Certificate(settingToken.asBoolean());
		}
		else if (settingToken.nameEquals("Key"))
		{
			if (settingToken.isValueless())
				return getKey();
			setKey(settingToken.getRawValue());
		}
		else if (settingToken.nameEquals("SoapMustUnderstand"))
		{
			if (settingToken.isValueless())
				return soapMustUnderstand;
			soapMustUnderstand = settingToken.getRawValue();
		}
		else
			return super.configure(settingToken);

		return "";
	}

	public void setDebugScope(String scope)
	{
		debugScope = scope;
	}

	/**
	 * Clears all per-message state and releases every MIME part. Algorithms, certificates, keys,
	 * CA certificates, requiredElement, CheckCertChain and soapVersion keep their configured
	 * values.
	 */
	public void reset()
	{
		nextPartIndex = 0;
		for (int i = 0; i < parts.size(); i++)
			((MimePart) parts.get(i)).release();
		parts.clear();

		if (bodyPart != null)
		{
			bodyPart.release();
			bodyPart = null;
		}

		partBytes = EMPTY_BYTES;
		documentBuffer.clear();
		encoding = "UTF-8";
		inputStream = null;
		decodingStream = null;
		outputStream = null;
		contentTypeHeader.clear();
		startContentId.clear();
		boundaryHeader.clear();
		bodyText.clear();
		signedElementIds.clear();
		partsLoaded = false;

		signSoapHeaderPayload = true;
		signingContent.clear();
		encryptSoapBodyPayload = true;

		securityPaths.clear();
		usernameTokenPaths.clear();
		encryptedKeyIds.clear();
		encryptedKeyPaths.clear();
		decryptedKeys.clear();
		binaryTokenIds.clear();
		binaryTokenValueTypes.clear();
		binaryTokenValues.clear();

		logLevel = 1;
		debugScope = "all";

		decrypted = false;
		signatureVerified = false;
		signatureId = "";

		securityActor = "";
		// securityTokenId must be cleared, or the next parseEnvelope would select Security by the
		// previous message's actor.
		securityTokenId.clear();
		referenceId = "";
		signatureEnabled = false;
		validateSignature = true;
		securityPrefix = "wsse";
		wsuPrefix = "wsu";
		securityHeaderPaths.clear();

		signingTokenFormat = 0;
		encryptionTokenFormat = 0;

		setSoapPrefix("soapenv");

		includeNamespaces = true;
		debugKeyIds.clear();
		debugSymmetricKeys.clear();

		transformSoapHeaderPayload = false;
		transformSoapBodyPayload = false;
		excludeBodyIdForUnsigned = false;
		errorCount = 0;

		signTtl = false;
		signatureRequired = true;

		if (xmlDocument != null)
			xmlDocument.reset();
	}

	public String getDocumentText()
	{
		return documentBuffer.toText();
	}

	public void setLogger(MessageLogger logger)
	{
		this.logger = logger;
	}

	private boolean readPartHeaders(MimePart part)
	{
		return SecurityUtils.readMimeHeaders(part, partBytes, HEADER_TERMINATOR);
	}

	/**
	 * Reads only the start and boundary parameters from the Content-Type value. The temporary part
	 * is released even when header parsing throws. For example, start="<root@x>" gives
	 * startContentId "root@x".
	 */
	public void parseMultipartHeaders(String webContentType)
	{
		contentTypeHeader.setText(webContentType);
		partBytes = contentTypeHeader.toBytes();

		MimePart tempPart = null;
		try
		{
			tempPart = new MimePart();
			try
			{
				tempPart.setTempDirectory(bodyHeader.getText());
			}
			catch (IOException e)
			{
				failOnException(1224, e);
			}

			readPartHeaders(tempPart);

			TextBuffer3 contentTypeHeaderValue = new TextBuffer3();
			tempPart.getContentType(contentTypeHeaderValue);
			Vector contentTypeParams = ContentTypeParams.parse(contentTypeHeaderValue.getText());
			for (int i = 0; i < contentTypeParams.size(); i++)
			{
				ContentTypeParams contentTypeParam = (ContentTypeParams) contentTypeParams.elementAt(i);
				if (contentTypeParam.hasName("start"))
				{
					startContentId.setText(HttpHeaders.unfold(contentTypeParam.getValue()));
					// strip the angle brackets around the content id
					if (startContentId.startsWith("<") && startContentId.endsWith(">"))
					{
						startContentId.deleteFront(1);
						startContentId.setLength(startContentId.length() - 1);
					}
				}
				else if (contentTypeParam.hasName("boundary"))
				{
					boundaryHeader.setText(contentTypeParam.getValue());
				}
			}
		}
		finally
		{
			if (tempPart != null)
				tempPart.release();
		}
	}

	/**
	 * Reads the message from inputStream. Plain XML, a single part, or multipart/related is chosen
	 * by partBytes and the boundary. The envelope is then parsed.
	 */
	public void readMessage()
	{
		InputStream inputStream = this.inputStream;
		if (isLogEnabled("Incoming"))
			inputStream = new DebugInputStream(inputStream, logger, ".in", contentTypeHeader.getText());
		decodingStream = new BoundaryInputStream(inputStream, LINE_TERMINATOR);

		BoundaryInputStream bis = decodingStream;
		// With no Content-Type given, the first line of the stream stands in for it. Blank leading
		// lines are dropped if SkipHeadingEmptyLines is set, and one CRLF is added back.
		if (partBytes.length == 0)
		{
			ByteBuilder line = new ByteBuilder();
			line.setBytes(bis.readLine());
			if (skipHeadingEmptyLines)
				while (line.startsWith(CRLF))
					line.remove(0, 2);
			line.appendBytes(CRLF);
			partBytes = line.toBytes();
		}

		documentBuffer.setEncoding(encoding);
		// When the data starts with '<', it is taken as the XML itself and no MIME parsing is
		// done.
		if (partBytes[0] == '<')
		{
			documentBuffer.setBytes(partBytes);
		}
		else
		{
			if (boundaryHeader.length() == 0)
			{
				// no boundary: the whole stream is the message
				bis.setBoundaryMode(false);
				bis.setDelimiter(EMPTY_BYTES);

				byte[] buf = new byte[1024];
				for (;;)
				{
					try
					{
						int len = bis.read(buf);
						if (len <= 0) break;
						documentBuffer.appendRange(buf, 0, len);
					}
					catch (IOException e)
					{
						failOnException(1224, e);
						continue;
					}
				}

				logInfo("Read Only one part:");
				logInfo(documentBuffer.toText());
			}
			else
			{
				bis.setBoundaryMode(true);
				bis.setDelimiter(StringUtil.asciiBytes("--" + boundaryHeader.getText()));
				bis.setDelimiter(HEADER_TERMINATOR);

				// The start part named in Content-Type holds the envelope. It is read to
				// completion before its body is copied into documentBuffer.
				bodyPart = findPartById(startContentId.getText());
				if (bodyPart == null)
					fail(1225, "Cannot find body part.");

				if (!bodyPart.isComplete())
				{
					try {
						readPartContent(bodyPart, decodingStream, boundaryHeader);
					} catch (IOException e) {
						failOnException(1224, e);
					}
				}

				try
				{
					bodyPart.readBody(documentBuffer);
				} catch (IOException e) {
					failOnException(1224, e);
				}
			}
		}

		parseEnvelope();

		if (isLogEnabled("IncomingMessage"))
			logger.writeBytes(".ieb", documentBuffer.toBytes());
	}

	/**
	 * Parses documentBuffer again and recomputes the SOAP version, the Security and UsernameToken
	 * paths, the header payload and the body signing content. It is called again after every
	 * decryption, so it must depend only on the current document text and on the fields it sets.
	 */
	private void parseEnvelope()
	{
		xmlDocument.reset();
		xmlDocument.setPreserveWhitespace(true);
		try
		{
			if (logLevel >= 2)
				logDebug("Loading root soap:" + documentBuffer.toText());
			xmlDocument.loadXml(documentBuffer.toText());
		}
		catch (Exception e)
		{
			failOnException(1226, e);
		}

		xmlDocument.select("/Envelope");
		setSoapPrefix(xmlDocument.getRootPrefix());

		// soapVersion is 1 only when the root prefix is bound to the SOAP 1.1 namespace, and 2 for
		// any other URI. With no prefix, the version stays as it was.
		if (!StringUtil.isEmpty(soapPrefix))
		{
			for (int i = 0; i < xmlDocument.getNamespaces().size(); i++)
			{
				XmlNamespaceDecl ns = (XmlNamespaceDecl) xmlDocument.getNamespaces().get(i);
				if (ns.getPrefix().equals(soapPrefix))
				{
					if (ns.getUri().equals("http://schemas.xmlsoap.org/soap/envelope/"))
						soapVersion = 1;
					else
						soapVersion = 2;
					break;
				}
			}
		}

		if (xmlDocument.exists("/Envelope/Header"))
		{
			xmlDocument.select("/Envelope/Header");

			// SOAP 1.1 uses "actor", SOAP 1.2 uses "role"
			String securityActorName = soapVersion == 1 ? "actor" : "role";

			securityPaths.clear();
			usernameTokenPaths.clear();

			if (securityActor.length() > 0)
			{
				String xpath = "/Envelope/Header/Security[@" + securityActorName + "=\"" + securityActor + "\"]";
				if (xmlDocument.exists(xpath + "/UsernameToken"))
				{
					usernameTokenPaths.setText(xpath);
				}
			}

			if (usernameTokenPaths.length() <= 0)
			{
				String xpath = "/Envelope/Header/Security/UsernameToken";
				if (xmlDocument.exists(xpath))
				{
					TreeNode2 node = xmlDocument.getNode(xpath).getParent();
					String path = node.getPath();
					usernameTokenPaths.setText(path);
				}
			}

			int securityFirst = 0;
			// securityTokenId is filled the first time the actor or role value is seen. Later
			// parses take the else branch and select that Security element by attribute.
			if (securityTokenId.length() <= 0)
			{
				String xpath = "/Envelope/Header";

				int securityIndex = 0;
				xmlDocument.select(xpath);
				Vector nodes = xmlDocument.getChildNodes();
				boolean securityFound = false;
				for (int i = 0; i < nodes.size(); i++)
				{
					TreeNode2 node = (TreeNode2) nodes.get(i);
					if (node.isNamed("Security"))
					{
						securityFirst = 1;
						securityIndex++;

						// Only the first Security element without a UsernameToken is chosen. If it
						// has no actor or role, it is addressed by position. The index counts only
						// Security children, so the second of them is
						// "/Envelope/Header/Security[2]".
						if (!securityFound && node.findChild("UsernameToken") == null)
						{
							String tokenId = null;
							for (int j = 0; j < node.attributes.size(); j++)
							{
								XmlAttribute attr = (XmlAttribute) node.attributes.get(j);
								if (attr.matchesName(securityActorName))
								{
									tokenId = attr.getValue();
									securityTokenId.setText(tokenId);
									break;
								}
							}

							if (StringUtil.isEmpty(tokenId))
							{
								securityFound = true;
								xpath += "/Security[" + securityIndex + "]";
								securityPaths.setText(xpath);
							}
							else
							{
								if (usernameTokenPaths.length() <= 0)
								{
									xpath = "/Envelope/Header/Security[@" + securityActorName + "=\"" + securityTokenId.getText() + "\"]";
									if (xmlDocument.exists(xpath))
										securityPaths.setText(xpath);
								}
							}
						}
					}
					else
					{
						// Every header child that is not Security is stored as the header payload,
						// together with its wsu:Id. A later child overwrites an earlier one, until
						// the loop stops at 1025.
						if (transformSoapHeaderPayload)
						{
							String xml = SecurityUtils.canonicalize(documentBuffer.toText(), xmlDocument.getSelectedPath(), "http://www.w3.org/2001/10/xml-exc-c14n#", "", true);
							AbstractHeader header = new AbstractHeader(null, new Object());
							header.setPreserveWhitespace(true);
							header.loadXml(xml);
							String xpath2 = "/Header/";
							header.select(xpath2);
							String headerXml = header.getInnerXml();
							setBodyXml(headerXml);
						}
						else
						{
							String headerXml = xmlDocument.getSource(node.getStart(), node.getEnd());
							setBodyXml(headerXml);
						}

						String signedId = SecurityUtils.getAttributeNs(node, "Id", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
						signedElementIds.setText(signedId);
					}

					// The scan stops once a positional Security element has been found and a
					// header payload is held.
					if (securityFound && bodyText.length() > 0)
						break;
				}
			}
			else
			{
				String xpath = "/Envelope/Header/Security[@" + securityActorName + "=\"" + securityTokenId.getText() + "\"]";
				if (xmlDocument.exists(xpath))
					securityPaths.setText(xpath);
			}

			// Failure is possible only after a Security child was seen in the header scan. When
			// securityTokenId was already set, a missing element leaves both paths empty and
			// processSecurity returns early.
			if (securityFirst != 0)
			{
				if (usernameTokenPaths.length() <= 0 && securityPaths.length() <= 0)
				{
					fail(1201, "Cannot find valid Security node or UsernameToken.");
				}
			}
		}

		if (xmlDocument.exists("/Envelope/Body"))
		{
			xmlDocument.select("/Envelope/Body");
			// The body's inner XML is kept as the signing content. It is either taken from the
			// source as is, or first canonicalized with exclusive c14n.
			if (transformSoapBodyPayload)
			{
				String xml = SecurityUtils.canonicalize(documentBuffer.toText(), xmlDocument.getSelectedPath(), "http://www.w3.org/2001/10/xml-exc-c14n#", "", true);
				AbstractHeader header = new AbstractHeader(null, new Object());
				header.setPreserveWhitespace(true);
				header.loadXml(xml);
				String xpath2 = "/Body/";
				header.select(xpath2);
				String bodyXml = header.getInnerXml();
				setSigningContent(bodyXml);
			}
			else
			{
				String bodyXml = xmlDocument.getInnerXml();
				setSigningContent(bodyXml);
			}
		}
	}

	/**
	 * Copies one MIME part body from the stream into the part, up to the next "--boundary"
	 * delimiter. The line-terminator delimiter is set while boundary mode is off, and the boundary
	 * delimiter only after boundary mode is on. Keep that order, or the boundary would be
	 * installed in the wrong mode. Returns true once the part is marked complete and finished.
	 */
	public static boolean readPartContent(MimePart part, BoundaryInputStream bis, TextBuffer3 boundary)
		throws IOException
	{
		bis.setBoundaryMode(false);
		bis.setDelimiter(LINE_TERMINATOR);
		bis.setBoundaryMode(true);

		String boundaryString = "--" + boundary.getText();
		bis.setDelimiter(StringUtil.asciiBytes(boundaryString));

		byte[] buffer = new byte[4096];
		byte[] pendingBytes = null;
		for (;;)
		{
			int len = bis.read(buffer);
			if (len <= 0)
				break;
			// Bytes held back on the previous pass turned out not to end the part, so they go out
			// before this chunk.
			if (pendingBytes != null)
			{
				part.write(pendingBytes, 0, pendingBytes.length);
				pendingBytes = null;
			}

			// hold back a trailing CRLF, it may belong to the next boundary
			if (len > 1 && buffer[len - 2] == '\r' && buffer[len - 1] == '\n')
			{
				pendingBytes = CRLF;
				len -= 2;
			}
			else if (len == buffer.length && buffer[len - 1] == '\r')
			{
				// A full buffer that ends in '\r' may be the first half of a CRLF split across two
				// reads, so one more byte is read to decide. If that byte is '\n', the pair is
				// held back like any trailing CRLF. Any other byte is written straight after the
				// buffer, and the loop skips the normal write.
				byte[] bytes = new byte[1];
				int rlen = bis.read(bytes, 0, bytes.length);
				if (rlen > 0)
				{
					int value = bytes[0] & 0xff;
					if (value != '\n')
					{
						byte[] temp = new byte[len + 1];
						System.arraycopy(buffer, 0, temp, 0, len);
						temp[len] = (byte) (value & 0xff);
						part.write(temp, 0, len + 1);
						continue;
					}
					else
					{
						pendingBytes = CRLF;
						len--;
					}
				}
			}

			part.write(buffer, 0, len);
		}

		part.setComplete(true);
		part.finish();
		return true;
	}

	private boolean hasRemainingParts()
	{
		return false;
	}

	/**
	 * Reads the line after a boundary. A line starting with "--" is the closing delimiter, and the
	 * method returns false. A line starting with CRLF loses those two bytes, gets one CRLF
	 * appended, and becomes partBytes for readPartHeaders.
	 */
	private boolean advanceToNextPart()
	{
		BoundaryInputStream bis = decodingStream;

		bis.setBoundaryMode(false);

		byte[] lineBytes;
		bis.setDelimiter(LINE_TERMINATOR);
		lineBytes = bis.readLine();
		if (lineBytes.length == 0 && hasRemainingParts())
		{
			lineBytes = bis.readLine();
			if (lineBytes.length > 0)
			{
				if (!ByteBuilder.bytesStartWith(lineBytes, StringUtil.asciiBytes("--")))
				{
					if (!ByteBuilder.bytesStartWith(lineBytes, CRLF))
					{
						ByteBuilder temp = new ByteBuilder(CRLF);
						temp.appendBytes(lineBytes);
						lineBytes = temp.toBytes();
					}
				}
			}
		}

		// "--" after the boundary marks the end of the multipart message
		if (ByteBuilder.bytesStartWith(lineBytes, StringUtil.asciiBytes("--")))
			return false;
		if (ByteBuilder.bytesStartWith(lineBytes, CRLF))
		{
			ByteBuilder line = new ByteBuilder();
			line.setRange(lineBytes, 2, lineBytes.length - 2);
			line.appendBytes(CRLF);
			partBytes = line.toBytes();
		}
		else
		{
			partBytes = EMPTY_BYTES;
		}

		return partBytes.length > 0;
	}

	private void verifySignature(TreeNode2 signatureNode, String xpath)
	{
		TreeNode2 inclusiveNs = SecurityUtils.findChild(signatureNode, "CanonicalizationMethod",
			"http://www.w3.org/2000/09/xmldsig#");
		String transform = SecurityUtils.getAttribute(inclusiveNs, "Algorithm");

		String signMethod = SecurityUtils.getChildAttribute(signatureNode, "SignatureMethod",
			"http://www.w3.org/2000/09/xmldsig#", "Algorithm");
		String signValue = SecurityUtils.getChildText(signatureNode, "SignatureValue",
			"http://www.w3.org/2000/09/xmldsig#");
		String pref = SecurityUtils.getChildAttribute(inclusiveNs, "InclusiveNamespaces",
			"http://www.w3.org/2001/10/xml-exc-c14n#", "PrefixList");

		TreeNode2 keyInfoNode = SecurityUtils.findChild(signatureNode, "KeyInfo",
			"http://www.w3.org/2000/09/xmldsig#");

		// This must be taken before recordSignerKeyInfo, which may replace the verification
		// certificate with one read from the message. The chain is checked only when no
		// certificate was set, or when the one in place came from a message. A certificate the
		// caller set directly is not chain-checked.
		boolean verifyCert = getVerificationCertificate() == null || verificationCertificateFromMessage;
		recordSignerKeyInfo(keyInfoNode);

		xmlDocument.getNode("/Envelope");
		Vector refElements = SecurityUtils.findChildren(signatureNode, "Reference", "http://www.w3.org/2000/09/xmldsig#");
		Vector rids = new Vector();
		Vector digests = new Vector();
		for (int i = 0; i < refElements.size(); i++)
		{
			TreeNode2 refElement = (TreeNode2) refElements.get(i);
			String uri = SecurityUtils.getAttribute(refElement, "URI");
			logDebug("Verify ref uri=" + uri);

			String digestMethod = SecurityUtils.getChildAttribute(refElement, "DigestMethod",
				"http://www.w3.org/2000/09/xmldsig#", "Algorithm");

			String digestValue = SecurityUtils.getChildText(refElement, "DigestValue",
				"http://www.w3.org/2000/09/xmldsig#");

			MimePart attachment = null;
			String actualDigest = "";
			TextBuffer3 rawContent = new TextBuffer3();
			String rid = "";
			// For a same-document reference such as "#Body-1", the rid is "Body-1". Its element is
			// selected with @Id=rid. The enveloped-signature transform removes the Signature
			// element, and every other transform is added to the c14n pipeline in order.
			if (uri.startsWith("#"))
			{
				rid = uri.substring(1);
				String idXpath = "@Id=" + rid;

				C14nPipe c14nPipe = new C14nPipe();
				TextBuffer3 canonicalizationResult = new TextBuffer3();
				Vector transforms = SecurityUtils.findChildren(refElement,
					"Transform", "http://www.w3.org/2000/09/xmldsig#");
				for (int j = 0; j < transforms.size(); j++)
				{
					TreeNode2 transformNode = (TreeNode2) transforms.get(j);
					String prefs = SecurityUtils.getChildAttribute(transformNode, "InclusiveNamespaces",
						"http://www.w3.org/2001/10/xml-exc-c14n#", "PrefixList");
					String algorithm = SecurityUtils.getAttribute(transformNode, "Algorithm");
					if (AlgorithmUrlMapper.urlMatches("http://www.w3.org/2000/09/xmldsig#enveloped-signature", algorithm))
					{
						c14nPipe.excludeElement("Signature", 1);
					}
					else
					{
						c14nPipe.resolveAlgorithm(algorithm, canonicalizationResult);
						boolean useSelectedNodes = true;
						boolean includingComments = true;
						c14nPipe.addTransform(canonicalizationResult.getText(), idXpath,
							useSelectedNodes, includingComments, prefs, false);
					}
				}

				c14nPipe.run(documentBuffer.toText(), true);
				String transformed = c14nPipe.getOutput();

				// retry with a lower-case id attribute
				if (StringUtil.isEmpty(transformed))
				{
					idXpath = "@id=" + rid;
					C14nPipe lowerCasePipe = new C14nPipe();
					TextBuffer3 lowerCaseResult = new TextBuffer3();
					Vector lowerCaseTransforms = SecurityUtils.findChildren(refElement,
						"Transform", "http://www.w3.org/2000/09/xmldsig#");

					for (int j = 0; j < lowerCaseTransforms.size(); j++)
					{
						TreeNode2 transformNode = (TreeNode2) lowerCaseTransforms.get(j);
						String prefs = SecurityUtils.getChildAttribute(transformNode, "InclusiveNamespaces",
							"http://www.w3.org/2001/10/xml-exc-c14n#", "PrefixList");

						lowerCasePipe.resolveAlgorithm(SecurityUtils.getAttribute(transformNode, "Algorithm"),
							lowerCaseResult);
						boolean useSelectedNodes = true;
						boolean includingComments = true;
						lowerCasePipe.addTransform(lowerCaseResult.getText(), idXpath,
							useSelectedNodes, includingComments, prefs, false);
					}

					lowerCasePipe.run(documentBuffer.toText(), true);
					transformed = lowerCasePipe.getOutput();
				}

				actualDigest = computeReferenceDigest(documentBuffer.toText(), rid,
					transformed, digestMethod);
			}
			else if (uri.startsWith("cid:"))
			{
				rid = uri.substring(4);
				attachment = findPartById(rid);
				if (attachment == null)
				{
					fail(1225, "Cannot find part with id: " + rid
						+ " to verify.");
				}
				else
				{
					String attachmentTransform = SecurityUtils.getChildAttribute(refElement,
						"Transform", "http://www.w3.org/2000/09/xmldsig#", "Algorithm");

					int pos = digestMethod.indexOf('#');
					String digestAlgorithm = digestMethod.substring(pos + 1);

					attachment.setDigestAlgorithm(digestAlgorithm);
					attachment.setTransform(attachmentTransform);
					TextBuffer3 output = new TextBuffer3();
					try
					{
						boolean calculateDigest = false;
						attachment.computeDigest(output, calculateDigest, rawContent,
							!canonicalizeReferences);
					}
					catch (IOException e)
					{
						failOnException(1224, e);
					}
					actualDigest = StringUtil.toBase64(output.toBytes());
				}
			}
			else
			{
				fail(1228, "Unknown reference: " + uri);
			}

			// Base64 digests may be wrapped across lines in the XML, so CR and LF are removed from
			// both sides before they are compared.
			digestValue = digestValue.replaceAll("\n", "");
			digestValue = digestValue.replaceAll("\r", "");
			actualDigest = actualDigest.replaceAll("\n", "");
			actualDigest = actualDigest.replaceAll("\r", "");

			logDebug("Verify ref DigestValue=" + digestValue);
			logDebug("Verify ref ActualDigest=" + actualDigest);

			boolean isEqual = digestValue.equals(actualDigest);
			// When the attachment digest filled rawContent and the canonical digest did not match,
			// the raw content is compared as a second try.
			if (!isEqual && rawContent.length() > 0)
			{
				logError("ExcC14n digest match failed. Checking digest with no canonicalization.");
				isEqual = digestValue.equals(StringUtil.toBase64(rawContent.toBytes()));
			}

			if (!isEqual)
			{
				if (attachment != null)
				{
					logError("Attachment Uri:" + uri);
					logError("Attachment transform:" + attachment.getTransform());

					TextBuffer3 out = new TextBuffer3();
					attachment.getTransformedHeaders(out);
					logError("Attachment transformed headers:" + out.getText());

					logError("Attachment transformed content:");
					TempFileBuffer temp = null;
					try
					{
						ByteBuilder buffer = new ByteBuilder();
						temp = new TempFileBuffer(bodyHeader.getText(), "");

						logErrorStream(attachment.openTransformedContent(false, temp, buffer, false));
					}
					catch (IOException e)
					{
						logError("Not able to read transformed content."
							+ SshException.describe(e));
					}
					finally
					{
						if (temp != null)
							temp.close();
					}
				}

				fail(1229, "Digest verification failed for: " + uri
					+ ", Expected: " + digestValue + ", but was: "
					+ actualDigest);
			}

			// get last digest based on same rid
			String lastDigest = getDigestForId(rid);

			// The same id signed by an earlier signature with a different digest is rejected. This
			// keeps two signatures from vouching for different content under one id. The
			// comparison ignores case.
			if (!StringUtil.isEmpty(lastDigest) && !StringUtil.equalsIgnoreCase(lastDigest, digestValue))
			{
				fail(1226,
					"Invalid document, there are multiple digests values for the same id: " + rid
						+ ", first digest: " + lastDigest + ", second digest : " + actualDigest);
			}

			// keeps the verified digest for later reference verification.
			if (!isSignedId(rid))
			{
				// The ids and digests go into local lists and join signedIds and signedDigests
				// only after the signature value itself verifies. A failed signature adds nothing.
				rids.add(rid);
				digests.add(digestValue);
			}
		}

		if (refElements.size() == 0)
			fail(1228, "No reference found in signature.");
		else
		{
			// SignedInfo is canonicalized from the current document text under the Signature at
			// xpath. An empty sign method makes transformSignature return the canonical form
			// without signing it.
			String signedInfo = transformSignature(transform, pref, xpath, "",
				canonicalizationAlgorithm, null);
			try
			{
				SecurityUtils.verifySignatureValue(signedInfo, getVerificationCertificate(),
					signMethod, signValue, canonicalizationAlgorithm);
				if (verifyCert)
				{
					if (getVerificationCertificate() != null)
					{
						verifyCertificateChain();
					}
				}

				// Signature is verified, add the id and digest to verified list
				signedIds.addAll(rids);
				// signedIds and signedDigests are parallel lists. The digest for signedIds[i] is
				// signedDigests[i].
				signedDigests.addAll(digests);
			}
			catch (Exception e)
			{
				failOnException(1227, e);
			}
		}
	}

	private String getDigestForId(String rid)
	{
		for (int i = 0; i < signedIds.size(); i++)
		{
			if (StringUtil.equalsIgnoreCase(rid, signedIds.get(i)))
			{
				return signedDigests.get(i);
			}
		}

		return "";
	}

	public boolean isSignedId(String rid)
	{
		for (int i = 0; i < signedIds.size(); i++)
		{
			if (StringUtil.equalsIgnoreCase(rid, signedIds.get(i)))
				return true;
		}

		return false;
	}

	/**
	 * CA certificates are joined as Base64 lines to form the trusted roots. The chain is checked
	 * when CheckCertChain is set or any CA certificate is configured. A non-zero validator code
	 * throws even though the signature value was correct.
	 */
	private void verifyCertificateChain()
	{
		String roots = "";
		for (int i = 0; i < signerCaCerts.size(); i++)
		{
			String caCert = (String) signerCaCerts.get(i);
			Certificate2 certObject = new Certificate2(7, caCert, "", "*", "");
			String b64 = StringUtil.toBase64Lines(certObject.getEncoded());
			roots += b64;
		}

		if (checkCertChain || roots.length() > 0)
		{
			CertificateValidator validator = new CertificateValidator();
			validator.setTrustedRoots(roots);
			String[] errorMessage = new String[1];
			String[] signerSubject = new String[1];
			int code = validator.validate(getVerificationCertificate(),
				errorMessage, signerSubject);
			if (code != 0)
			{
				throw new SshException(code,
					"The signature value is ok, but the signer cert chain is not trusted. Code: " + code);
			}
		}
	}

	private String decryptEncryptedData(TreeNode2 encryptedDataNode)
	{
		String rid = SecurityUtils.getAttribute(encryptedDataNode, "Id");
		String mimeType = SecurityUtils.getAttribute(encryptedDataNode, "MimeType");
		String dataType = SecurityUtils.getAttribute(encryptedDataNode, "Type");
		String dataAlgorithm = SecurityUtils.getChildAttribute(encryptedDataNode, "EncryptionMethod",
			"http://www.w3.org/2001/04/xmlenc#", "Algorithm");

		String keyId = "";

		TreeNode2 keyInfo = SecurityUtils.findChild(encryptedDataNode, "KeyInfo",
			"http://www.w3.org/2000/09/xmldsig#");
		if (keyInfo != null)
		{
			String keyReference = SecurityUtils.getChildAttribute(keyInfo, "Reference",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "URI");
			if (StringUtil.isEmpty(keyReference))
			{
				keyReference = SecurityUtils.getChildAttribute(keyInfo, "Reference",
					"http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd", "URI");
			}
			if (StringUtil.isEmpty(keyReference))
			{
				fail(1230, "Could not find key id for: " + rid);
			}

			if (!keyReference.startsWith("#"))
				fail(1230, "Invalid key reference id: " + keyReference);
			keyId = keyReference.substring(1);
		}

		TextBuffer4 key = new TextBuffer4();
		int keyIndex = -1;
		// With no KeyInfo reference, keyId is empty. keyIndex then stays -1, so every EncryptedKey
		// is decrypted in turn, and the first one is used afterwards. With a keyId, the loop stops
		// at the first key whose Id matches.
		for (int i = 0; i < encryptedKeyIds.size(); i++)
		{
			if (StringUtil.isEmpty(keyId) || encryptedKeyIds.get(i).equals(keyId))
			{
				if (encryptedKeyIds.get(i).equals(keyId))
					keyIndex = i;
				key = (TextBuffer4) decryptedKeys.get(i);
				if (key == null)
				{
					logDebug("Decrypting Key: " + keyId);

					EncryptedKeyData keyData = readEncryptedKey(xmlDocument,
						encryptedKeyPaths.get(i).toString());

					// This runs before the certificate check, so the callback is given the
					// recipient key details even when decryption then fails for lack of a
					// certificate.
					decryptKeyInfo(i, dataAlgorithm, keyData);
					if ((getDecryptionCertificate() == null) && (getAlternateDecryptionCertificate() == null) && StringUtil.isEmpty(getKey()))
					{
						if (logLevel >= 2 && debugSymmetricKeys.size() > 0)
						{
							logDebug("It seems that we are debugging, Certificate is null, but we have debug symmetric key, let's continue.");
						}
						else
						{
							fail(1238, "Cannot decrypt key. No certificate is specified.");
						}
					}

					key = new TextBuffer4();
					try
					{
						logDebug("doDecryptKey now");
						// Debug symmetric keys are used only at log level 2 or above. A single
						// configured key is used whatever its id. With several keys, the first
						// whose id matches keyId, ignoring case, is used. RSA or agreement
						// unwrapping runs only if no debug key was applied.
						if (logLevel >= 2 && debugSymmetricKeys.size() > 0)
						{
							logDebug("It seems that we are debugging, Certificate is null, try use debug symmetric key");
							if (debugSymmetricKeys.size() == 1)
							{
								logDebug("There is only one debug symmetric key, just use it: " + debugSymmetricKeys.elementAt(0));
								if (debugKeyIds.size() == 1)
								{
									logDebug("There is only one debug symmetric key, its key id is: " + debugKeyIds.elementAt(0));
								}

								key.setBytes(StringUtil.fromHex(debugSymmetricKeys.elementAt(0).toString()));
							}
							else
							{
								logDebug("Try to find debug symmetric key, by key id: " + keyId);
								for (int ikey = 0; ikey < debugKeyIds.size(); ikey++)
								{
									String debugKeyId = debugKeyIds.elementAt(ikey).toString();
									if (StringUtil.equalsIgnoreCase(debugKeyId, keyId))
									{
										String debugSymmetricKey = debugSymmetricKeys.elementAt(ikey).toString();
										logDebug("OK, found debug symmetric key: " + debugSymmetricKey);
										key.setBytes(StringUtil.fromHex(debugSymmetricKey));
										break;
									}
								}
							}
						}

						if (key.length() == 0)
							unwrapSymmetricKey(keyData, dataAlgorithm, key);

						if (logLevel >= 2)
						{
							logDebug("decrypted symmetric key:" + StringUtil.toHex(key.getBytes()));
							logDebug("DebugSymmetricKey=" + keyId + "|" + StringUtil.toHex(key.getBytes()));
						}
						// The decrypted key is cached by index, so later EncryptedData that point
						// to the same key do not decrypt it again.
						decryptedKeys.setElementAt(key, i);
					}
					catch (SshException sshException)
					{
						// read issuer and serial embedded in the message for better diagnostics.
						TreeNode2 keyEntry = xmlDocument
							.getNode(encryptedKeyPaths.get(i).toString());
						String keyIssuer = SecurityUtils.getChildText(keyEntry,
							"X509IssuerName", "http://www.w3.org/2000/09/xmldsig#");
						String keySerial = SecurityUtils.getChildText(keyEntry,
							"X509SerialNumber", "http://www.w3.org/2000/09/xmldsig#");
						String certHint = "Cannot decrypt key. This may indicate the incorrect certificate is specified.";

						Certificate2 cert = getDecryptionCertificate();
						// The issuer and serial read from the message are compared with the
						// configured decryption certificate, only to add detail to the error text.
						// The call fails in any case.
						if (!StringUtil.isEmpty(keyIssuer) && cert != null)
						{
							if (!keyIssuer.equals(cert.getIssuer()))
							{
								certHint += " The required certificate's issuer is: '" + keyIssuer + "' but the specified certificate's issuer is '" + cert.getIssuer() + "'.";
							}

							if (!keySerial.equals(cert.getSerialNumberHex()))
							{
								String serialHex = cert.getSerialNumberHex();
								String serialDec = SerialFormatter.toDecimal(serialHex);
								certHint += " The required certificate's serial number is: '" + keySerial + "' but the specified certificate's serial number is '" + serialDec + "' (Hex:'" + serialHex + "').";
							}
						}

						fail(1238, certHint + " Inner Exception: " + sshException.getMessage());
					}
				}

				if (keyIndex >= 0)
					break;
			}
		}

		if (keyIndex < 0)
		{
			// Without a key reference, the first decrypted key is used, provided at least one
			// EncryptedKey exists.
			if (StringUtil.isEmpty(keyId) && decryptedKeys.size() > 0)
			{
				keyIndex = 0;
				key = (TextBuffer4) decryptedKeys.get(keyIndex);
			}
			else
			{
				fail(1230, "Cannot find key for id: " + keyId);
			}
		}

		TreeNode2 cipherData = SecurityUtils.findChild(encryptedDataNode,
			"CipherData", "http://www.w3.org/2001/04/xmlenc#");
		TreeNode2 cipherReference = SecurityUtils.findChild(cipherData,
			"CipherReference", "http://www.w3.org/2001/04/xmlenc#");
		String base64Data = SecurityUtils.getChildText(cipherData, "CipherValue",
			"http://www.w3.org/2001/04/xmlenc#");

		if (cipherReference == null && StringUtil.isEmpty(base64Data))
		{
			fail(1231, "No CipherReference or CipherValue node found in: "
				+ rid);
		}

		// Data held in an attachment is decrypted into the MIME part itself. The method returns
		// "", so the EncryptedData element is simply removed from the envelope text.
		if (cipherReference != null)
		{
			String data = SecurityUtils.getAttribute(cipherReference, "URI");
			if (!data.startsWith("cid:"))
				fail(1232, "Only cid references are supported.");
			String attachmentId = data.substring(4);
			if (StringUtil.isEmpty(attachmentId))
				fail(1226, "Bad format, the cid is empty.");

			SecurityUtils.getChildAttribute(cipherReference,
				"Transform", "http://www.w3.org/2000/09/xmldsig#", "Algorithm");

			MimePart attachment = findPartById(attachmentId);
			if (attachment == null)
				fail(1225, "Cannot find part with id: " + attachmentId);

			try
			{
				attachment.setEncrypted(true);
				attachment.setEncryptedType(dataType);
				attachment.decrypt(key, dataAlgorithm, boundaryHeader);
			}
			catch (IOException e)
			{
				failOnException(1236, e);
			}

			if (!StringUtil.isEmpty(mimeType))
				attachment.setMimeType(mimeType);
			return "";
		}

		// The plaintext of an inline CipherValue is decoded with the message encoding and replaces
		// the EncryptedData element in the document.
		return StringUtil.toText(SecurityUtils.decryptData(base64Data, dataAlgorithm, key), encoding);
	}

	/**
	 * Key transport, meaning any wrap algorithm that is not AES key wrap, goes through RSA with
	 * the decryption certificate. Key agreement is supported only for ECDH-ES, X25519 and X448
	 * combined with AES key wrap. Each path tries the alternate certificate once if the first
	 * attempt throws and an alternate is set.
	 */
	private void unwrapSymmetricKey(EncryptedKeyData keyData,
		String transform, TextBuffer4 key)
	{
		if (StringUtil.isEmpty(keyData.keyWrapAlgorithm) || !isAesKeyWrap(keyData.keyWrapAlgorithm))
		{
			try
			{
				SecurityUtils.decryptKey(keyData.cipherValue, keyData.digestMethod,
					decryptionCertificate, keyData.mgf, keyData.oaepParams,
					key);
			}
			catch (Exception e)
			{
				// An exception from the attempt with the alternate certificate is not caught here
				// and goes directly to the caller.
				if (alternateDecryptionCertificate != null)
				{
					SecurityUtils.decryptKey(keyData.cipherValue, keyData.digestMethod,
						alternateDecryptionCertificate, keyData.mgf,
						keyData.oaepParams, key);
				}
				else
				{
					throw new SshException(e);
				}
			}
		}
		else if (StringUtil.equalsIgnoreCase(keyData.agreementMethod, "http://www.w3.org/2009/xmlenc11#ECDH-ES")
			|| StringUtil.equalsIgnoreCase(keyData.agreementMethod, "http://www.w3.org/2021/04/xmldsig-more#x25519")
			|| StringUtil.equalsIgnoreCase(keyData.agreementMethod, "http://www.w3.org/2021/04/xmldsig-more#x448"))
		{
			try
			{
				unwrapKeyAgreement(keyData, transform, key, false);
			}
			catch (Exception ex)
			{
				if (alternateDecryptionCertificate == null)
				{
					throw new SshException(ex);
				}
				unwrapKeyAgreement(keyData, transform, key, true);
			}
		}
		else
		{
			fail(1248, "Not supported for KeyAgreementMethod: " + keyData.agreementMethod);
		}
	}

	/**
	 * Rebuilds the shared secret from the originator's public key in the message and the
	 * receiver's private key. It derives the key-encryption key, then unwraps CipherValue with AES
	 * key wrap. The result replaces the contents of key.
	 */
	private void unwrapKeyAgreement(EncryptedKeyData keyData,
		String transform, TextBuffer4 key, boolean alternate)
	{
		byte[] receiverPublicKey = StringUtil.fromBase64(keyData.originatorKey);
		KeyContainer keyProvider = new KeyContainer();
		Certificate3 temporaryCertificate = new Certificate3();
		if (StringUtil.equalsIgnoreCase(keyData.agreementMethod, "http://www.w3.org/2021/04/xmldsig-more#x25519") ||
			StringUtil.equalsIgnoreCase(keyData.agreementMethod, "http://www.w3.org/2021/04/xmldsig-more#x448"))
		{
			// X25519 and X448 originator keys are wrapped as a "PUBLIC KEY" PEM block and loaded
			// from that. EC keys are instead built from the curve OID and the raw point.
			CertUtil.loadPublicKey(keyProvider, StringUtil.fromPem(StringUtil.toPem(receiverPublicKey, "PUBLIC KEY")));
			temporaryCertificate.setKey(keyProvider.publicKey, false);
		}
		else
		{
			// The curve OID is lower-cased and any "urn:oid:" prefix is removed. For example,
			// "urn:oid:1.2.3" becomes "1.2.3".
			String algorithmOid = keyData.curveOid.toLowerCase();
			if (algorithmOid.startsWith("urn:oid:"))
				algorithmOid = algorithmOid.substring("urn:oid:".length());
			AsnKey asymmetricKey = new AsnKey();
			asymmetricKey.setCurveOid(algorithmOid);
			asymmetricKey.setPublicKey(receiverPublicKey);
			temporaryCertificate.setKey(asymmetricKey, false);
		}

		Certificate3 receiverCertificate = new Certificate3();
		if (StringUtil.equalsIgnoreCase(keyData.agreementMethod, "http://www.w3.org/2021/04/xmldsig-more#x25519")
			|| StringUtil.equalsIgnoreCase(keyData.agreementMethod, "http://www.w3.org/2021/04/xmldsig-more#x448"))
		{
			// For X25519 and X448, a Key string that has been set takes priority over the
			// certificates.
			if (!StringUtil.isEmpty(getKey()))
			{
				KeyFromText keyFromText = new KeyFromText();
				keyFromText.load(getKey());
				receiverCertificate.setKey(keyFromText.getKey(), true);
			}
			else
			{
				Certificate2 certificate2 = alternate ? getAlternateDecryptionCertificate() : getDecryptionCertificate();
				AsnKey key2 = certificate2.getKeyInfo().getKey();
				try
				{
					// Ed25519 / Ed448 keys are converted to their X25519 / X448 form
					if (key2.keyType == 3)
						key2 = key2.toX25519();
					else if (key2.keyType == 4)
						key2 = key2.toX448();
				} catch (Exception ex)
				{
					fail(712, "Cannot convert from ED cert.");
				}

				receiverCertificate.setKey(key2, true);
			}
		}
		else
		{
			receiverCertificate.setKey((AsnKey) CertUtil.getPrivateKey(alternate
				? getAlternateDecryptionCertificate()
				: getDecryptionCertificate()), true);
		}

		// The length passed here is keyData.keyLength. HKDF uses it, while ConcatKDF output is cut
		// to the length implied by the wrap or data algorithm.
		byte[] derivedKey = deriveKey(receiverCertificate, temporaryCertificate, keyData.keyWrapAlgorithm,
			transform, keyData.derivationMethod, keyData.kdfDigest, keyData.algorithmId,
			keyData.partyUInfo, keyData.partyVInfo, keyData.suppPubInfo, keyData.suppPrivInfo,
			keyData.prf, StringUtil.fromBase64(keyData.salt == null ? "" : keyData.salt), StringUtil.fromBase64(keyData.info == null ? "" : keyData.info),
			keyData.keyLength);
		TextBuffer3 unwrappedKey = new TextBuffer3();
		if (isAesKeyWrap(keyData.keyWrapAlgorithm))
		{
			AesKeyWrap aesKeyWrap = new AesKeyWrap();
			byte[] encryptedKey = StringUtil.fromBase64(keyData.cipherValue);
			try
			{
				unwrappedKey.setBytes(aesKeyWrap.unwrap(derivedKey, encryptedKey, 0, encryptedKey.length));
			}
			catch (Exception e)
			{
				fail(712, "Error decrypting: Failed to unwrap AES key.");
			}
		}
		else
		{
			unwrappedKey.setBytes(derivedKey);
		}

		key.assign(unwrappedKey);
	}

	/**
	 * Reads the EncryptedKey at xpath. AES key-wrap entries are parsed in full, including
	 * agreement and KDF settings. RSA entries take OAEP params, MGF and DigestMethod from
	 * EncryptionMethod. CipherValue is read in both cases.
	 */
	private EncryptedKeyData readEncryptedKey(AbstractHeader tempDoc, String xpath)
	{
		tempDoc.select(xpath);
		TreeNode2 keyNode = tempDoc.getSelectedNode();

		TreeNode2 encryptionMethod = SecurityUtils.findChild(keyNode,
			"EncryptionMethod", "http://www.w3.org/2001/04/xmlenc#");
		String transform = SecurityUtils.getAttribute(encryptionMethod, "Algorithm");
		logDebug("Algorithm: " + transform);

		EncryptedKeyData keyData = new EncryptedKeyData();

		if (isAesKeyWrap(transform))
		{
			String encryptedKeyDoc = tempDoc.getOuterXml();
			EncryptedKeyParser keyParser = new EncryptedKeyParser(null, new Object());
			keyParser.setPreserveWhitespace(true);
			keyParser.loadXml(encryptedKeyDoc);
			keyData = keyParser.keyData;
		}
		else
		{
			String param = SecurityUtils.getChildText(encryptionMethod, "OAEPparams", "http://www.w3.org/2001/04/xmlenc#");
			TextBuffer3 paramBytes = new TextBuffer3();
			if (!StringUtil.isEmpty(param))
			{
				logDebug("OAEPparaams: " + param);
				paramBytes.setText(param);
				paramBytes.decode();
				paramBytes.encode();
			}
			keyData.oaepParams = paramBytes.getText();

			String mgf = SecurityUtils.getChildAttribute(encryptionMethod, "MGF",
				"http://www.w3.org/2009/xmlenc11#", "Algorithm");
			if (transform.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")
				|| transform.equals("http://www.w3.org/2009/xmlenc11#rsa-oaep"))
			{
				// For the two RSA-OAEP URIs, a missing MGF element means mgf1sha1. These URI
				// comparisons are case-sensitive, unlike those in the setters.
				if (StringUtil.isEmpty(mgf))
					mgf = "http://www.w3.org/2009/xmlenc11#mgf1sha1";
				logDebug("MGF:" + mgf);
			}
			keyData.mgf = mgf;

			String digestMethod = SecurityUtils.getChildAttribute(encryptionMethod, "DigestMethod",
				"http://www.w3.org/2000/09/xmldsig#", "Algorithm");
			logDebug("DigestMethod: " + digestMethod);
			keyData.digestMethod = digestMethod;
		}

		TreeNode2 cipherValue = SecurityUtils.findChild(keyNode, "CipherData",
			"http://www.w3.org/2001/04/xmlenc#");
		String encKey = SecurityUtils.getChildText(cipherValue, "CipherValue",
			"http://www.w3.org/2001/04/xmlenc#");
		logDebug("CipherValue: " + encKey);

		keyData.cipherValue = encKey;
		return keyData;
	}

	/**
	 * Accepts the token under the 1.0 secext namespace first, then under 1.1. A missing token or
	 * Password fails. The password is accepted only when the callback, or the digest comparison,
	 * sets the matched flag.
	 */
	private void verifyUsernameToken()
	{
		if (usernameTokenPaths.length() <= 0)
			return;

		String tokenNs = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
		TreeNode2 rootNode = xmlDocument.getNode(usernameTokenPaths.getText());
		TreeNode2 tokenNode = SecurityUtils.findChild(rootNode, "UsernameToken", tokenNs);
		if (tokenNode == null)
		{
			tokenNs = "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd";
			tokenNode = SecurityUtils.findChild(xmlDocument.getNode(usernameTokenPaths
				.getText()), "UsernameToken", tokenNs);
		}

		if (tokenNode == null)
		{
			fail(1201, "UsernameToken not found.");
		}

		String userid = SecurityUtils.getChildText(tokenNode, "Username", tokenNs);
		TreeNode2 passwordNode = SecurityUtils.findChild(tokenNode, "Password",
			tokenNs);
		if (passwordNode == null)
		{
			fail(1201, "Password node not found.");
		}

		TreeNode2 noncenode = SecurityUtils.findChild(tokenNode, "Nonce",
			tokenNs);
		byte[] nonce = EMPTY_BYTES;
		if (noncenode != null)
		{
			String encodedNonce = SecurityUtils.getChildText(tokenNode, "Nonce",
				tokenNs);

			// An empty Nonce is treated as no nonce. A non-empty Nonce must be Base64Binary
			// encoded, or the token is rejected.
			if (!StringUtil.isEmpty(encodedNonce))
			{
				String encodeType = SecurityUtils.getAttribute(noncenode,
					"EncodingType");
				if (StringUtil.equalsIgnoreCase(encodeType, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary"))
					nonce = StringUtil.fromBase64(encodedNonce);
				else
					fail(1201,
						"Not supported nonce encoding type:" + encodeType);
			}
		}

		String passType = SecurityUtils.getAttribute(passwordNode, "Type");
		String password = SecurityUtils.getChildText(tokenNode, "Password",
			tokenNs);
		// The callback receives the password and the matched flag in one-element arrays. It can
		// set the flag, or replace the password with the stored one.
		String[] userPassword = new String[] {password};
		boolean[] passwordMatched = new boolean[] {false};
		checkPassword(userid, userPassword, passType, passwordMatched);

		String errorMessage = "UsernameToken not accepted.";
		// For PasswordDigest, the callback's verdict is overwritten. The digest is computed from
		// the nonce, the Created time and userPassword[0], the value the callback left there, and
		// compared with the Password text.
		if (StringUtil.equalsIgnoreCase(passType, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest"))
		{
			String created = SecurityUtils.getChildText(tokenNode, "Created", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
			TextBuffer3 passTest = new TextBuffer3();
			try
			{
				computePasswordDigest(nonce, created, userPassword[0], passTest);
			}
			catch (InvalidInputException e)
			{
				fail(1237, "Cannot calculate password digest.");
			}

			passwordMatched[0] = passTest.toString().equals(password);
			errorMessage = "Password digest does not match, probably the password is incorrect.";
		}

		// With no callback, the flag stays false for a plain-text password, so the token is
		// rejected.
		if (!passwordMatched[0])
			fail(1242, errorMessage);
	}

	private String decryptEncryptedHeader(String xpath)
	{
		if (!xmlDocument.exists(xpath))
			return "";

		boolean decryptSuccess = false;
		boolean foundEncryptedData = false;
		// Each decryption rewrites the document text and parses it again, so the node positions
		// and child list in use become stale. The loop therefore stops at the first hit and starts
		// the scan again until a full pass finds nothing more to decrypt.
		do
		{
			foundEncryptedData = false;
			xmlDocument.select(xpath);
			for (int i = 0; i < xmlDocument.getChildCount(); i++)
			{
				TreeNode2 node = (TreeNode2) xmlDocument.getChildNodes().get(i);
				if (node.isNamed("EncryptedData"))
				{
					if (logLevel >= 2)
						logDebug("Found:" + node.getPath());

					int nodeStartPos = node.getStart();
					int nodeEndPos = node.getEnd();

					if (logLevel >= 2)
						logDebug("Before decrypt:" + node.getPath() + ":"
							+ xmlDocument.getSource(nodeStartPos, nodeEndPos));
					String decryptedResult = decryptEncryptedData(node);
					if (logLevel >= 2)
						logDebug("After decrypt:" + node.getPath() + ":"
							+ decryptedResult);

					// String.replace swaps every copy of the element's source text, not just this
					// one. An identical EncryptedData element elsewhere is replaced by the same
					// plaintext.
					String updatedDocument = documentBuffer.toText().replace(
						xmlDocument.getSource(nodeStartPos, nodeEndPos),
						decryptedResult);
					documentBuffer.setText(updatedDocument);
					decrypted = true;

					// reparse the envelope
					parseEnvelope();
					foundEncryptedData = true;
					decryptSuccess = true;
					break;
				}
				else
				{
					// decrypt EncryptedData nested deeper in this element
					String decryptedSubPath = decryptEncryptedHeader(node.getPath());
					if (!StringUtil.isEmpty(decryptedSubPath))
					{
						decrypted = true;
						foundEncryptedData = true;
						decryptSuccess = true;
						break;
					}

					xmlDocument.select(xpath);
				}
			}
		}
		while (foundEncryptedData);

		// Returns the outer XML of the path only when something beneath it was decrypted, and ""
		// in every other case.
		if (decryptSuccess)
		{
			xmlDocument.select(xpath);
			return xmlDocument.getOuterXml();
		}

		return "";
	}

	private void decryptAllEncryptedData(String xpath)
	{
		// Each pass replaces the first EncryptedData at the path and parses the envelope again.
		// EncryptedData elements that follow one another, or that come out of a decryption, are
		// handled until none is left at the path.
		while (xmlDocument.exists(xpath))
		{
			TreeNode2 node = xmlDocument.getNode(xpath);
			logDebug("Decrypt " + node.getPath());

			String decryptedResult = decryptEncryptedData(node);
			String updatedDocument = documentBuffer.toText().replace(
				xmlDocument.getSource(node.getStart(), node.getEnd()),
				decryptedResult);
			documentBuffer.setText(updatedDocument);
			decrypted = true;

			// reparse the envelope
			parseEnvelope();
		}
	}

	/**
	 * Order matters here. Binary tokens are read first, because key and signer lookups resolve
	 * "#id" references against them. EncryptedKey entries are listed next. Then all decryption is
	 * done, so that reference digests are computed over the decrypted document. Signatures are
	 * checked last.
	 */
	public void processSecurity()
	{
		// The UsernameToken is checked even when no Security element was chosen, and it is checked
		// before the early return below.
		if (usernameTokenPaths.length() > 0)
			verifyUsernameToken();

		if (securityPaths.length() <= 0)
			return;

		// read all tokens so that they can be used for signature validation
		binaryTokenIds.clear();
		binaryTokenValueTypes.clear();
		binaryTokenValues.clear();

		Vector tokens = SecurityUtils.findChildren(xmlDocument.getNode(securityPaths.getText()), "BinarySecurityToken",
			"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		for (int i = 0; i < tokens.size(); i++)
		{
			TreeNode2 tokenNode = (TreeNode2) tokens.get(i);
			binaryTokenIds.add(SecurityUtils.getAttributeNs(tokenNode, "Id",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"));
			binaryTokenValueTypes.add(SecurityUtils.getAttribute(tokenNode, "ValueType"));
			binaryTokenValues.add(tokenNode.getText());
		}

		// read all keys
		encryptedKeyIds.clear();
		decryptedKeys.clear();
		encryptedKeyPaths.clear();

		Vector nodes = SecurityUtils.findChildren(xmlDocument.getNode(securityPaths.getText()), "EncryptedKey",
			"http://www.w3.org/2001/04/xmlenc#");
		int encryptionKeyIndex = 1;
		for (int i = 0; i < nodes.size(); i++)
		{
			TreeNode2 keyNode = (TreeNode2) nodes.get(i);
			// The XPath position is 1-based and counts only EncryptedKey children. The third key,
			// for example, is ".../EncryptedKey[3]". This stays aligned with i because the index
			// starts at 1 and goes up once per node.
			String path = securityPaths.getText() + "/EncryptedKey[" + encryptionKeyIndex + "]";
			encryptedKeyPaths.add(path);
			encryptedKeyIds.add(SecurityUtils.getAttribute(keyNode, "Id"));
			// A null entry means the key has not been decrypted yet. decryptEncryptedData fills
			// the entry on first use and reuses it after that. The three lists stay parallel by
			// index.
			decryptedKeys.add(null);
			encryptionKeyIndex++;
		}

		// decrypt the required element if it is not readable yet
		if (!StringUtil.isEmpty(requiredElement))
		{
			if (!xmlDocument.exists(requiredElement))
			{
				logDebug("The " + requiredElement + "is not found, let's try decrypt it");
				String necessaryNode = requiredElement;
				int pos = necessaryNode.lastIndexOf("/");
				// Trailing slashes are cut off before the parent is taken. For example,
				// "/Envelope/Header/Foo/" becomes "/Envelope/Header/Foo" with the parent
				// "/Envelope/Header". A path with no slash has no parent, so nothing is decrypted
				// for it here.
				while (pos == necessaryNode.length() - 1)
				{
					necessaryNode = StringUtil.substring(necessaryNode, 0, pos);
					pos = necessaryNode.lastIndexOf("/");
				}
				String necessaryNodeParent = "";
				if (pos >= 0)
				{
					necessaryNodeParent = StringUtil.substring(necessaryNode, 0, pos);
				}
				if (!StringUtil.isEmpty(necessaryNodeParent))
				{
					decryptAllEncryptedData(necessaryNodeParent + "/EncryptedData");
					if (!xmlDocument.exists(requiredElement))
					{
						logDebug("Cannot decrypt for " + requiredElement + " node");
						throw new SshException(1201, "There is no " + requiredElement + " element.");
					}
				}
			}
			String decryptedNodeToAppend = decryptEncryptedHeader(requiredElement);
			if (logLevel >= 2)
			{
				logDebug("decryptedHeader:" + decryptedNodeToAppend);
			}
		}

		// allow encrypted body and attachments.
		decryptAllEncryptedData("/Envelope/EncryptedData");
		decryptAllEncryptedData("/Envelope/Body/EncryptedData");
		decryptAllEncryptedData(securityPaths.getText() + "/EncryptedData");

		if (logLevel >= 2 && logger != null)
			logger.writeBytes(".decrypted", documentBuffer.toBytes());

		// Security node
		xmlDocument.select(securityPaths.getText());

		nonSecurityElements.clear();
		signedIds.clear();
		signedDigests.clear();

		int signatureIndex = 0;
		SshException firstException = null;
		for (int i = 0; i < xmlDocument.getChildCount(); i++)
		{
			TreeNode2 node = (TreeNode2) xmlDocument.getChildNodes().get(i);
			if (node.isNamed("Signature"))
			{
				signatureIndex++;
				String xpath = securityPaths.getText() + "/Signature[" + signatureIndex + "]";
				try
				{
					verifySignature(node, xpath);
					signatureVerified = true;
					// A signature that verifies clears any failure recorded before it. An
					// exception is thrown only when no signature after the last good one has
					// verified, or when the only signatures present all failed.
					firstException = null;
				}
				catch (Exception ex)
				{
					if (firstException == null)
						firstException = new SshException(ex);
				}
			}
			else if (node.isNamed("BinarySecurityToken")
				|| node.isNamed("EncryptedKey")
				|| node.isNamed("EncryptedData"))
			{
				continue;
			}
			else
			{
				// add the non encrypted elements to the list.
				String xml = xmlDocument.getSource(node.getStart(), node.getEnd());
				nonSecurityElements.add(xml);
			}
		}

		// The exception is rethrown only after every child has been visited, so
		// nonSecurityElements, signedIds and signedDigests are still filled in for the signatures
		// that passed.
		if (firstException != null)
			throw firstException;
	}

	/**
	 * Searches the body part, then the parts already read, then reads new parts from the stream
	 * until the id is found. Returns null when the stream has no more parts or a part's headers
	 * cannot be read.
	 */
	public MimePart findPartById(String id)
	{
		// check the body part first as it could be loaded before.
		if (bodyPart != null && bodyPart.hasId(id))
			return bodyPart;

		for (int i = 0; i < parts.size(); i++)
		{
			MimePart part = (MimePart) parts.get(i);
			if (part.hasId(id))
				return part;
			// Parts already listed that are still incomplete are read to their end here, so the
			// stream is past them before any new part is parsed.
			if (!part.isComplete())
			{
				try
				{
					readPartContent(part, decodingStream, boundaryHeader);
				}
				catch (IOException e)
				{
					failOnException(1224, e);
				}
			}
		}

		for (;;)
		{
			MimePart newPart = null;
			boolean releasePart = true;
			try
			{
				newPart = new MimePart();
				newPart.setTempDirectory(bodyHeader.getText());

				if (!advanceToNextPart())
					return null;

				if (!readPartHeaders(newPart))
					return null;

				readPartContent(newPart, decodingStream, boundaryHeader);

				// the start part becomes the body part, so it is not kept in the list
				if (bodyPart == null && newPart.hasId(startContentId.getText())) ;
				else
				{
					parts.add(newPart);
					releasePart = false;
				}

				// A returned part stays in the list, or, as the start part, goes to the caller to
				// become bodyPart. It must not be released here.
				if (newPart.hasId(id))
				{
					releasePart = false;
					return newPart;
				}
			}
			catch (IOException e)
			{
				failOnException(1224, e);
			}
			finally
			{
				// Parts that are neither kept nor returned are released on every exit, including
				// exceptions and the null returns.
				if (releasePart && newPart != null)
					newPart.release();
			}
		}
	}

	public String getBodyText()
	{
		return bodyText.toText();
	}

	/**
	 * Stores the header payload and records its root Id. When Id is absent, ID and then id are
	 * tried. Empty XML stores empty text and leaves the signed id unchanged.
	 */
	public void setBodyXml(String xml)
	{
		bodyText.setEncoding(encoding);
		bodyText.setText(xml);
		if (!StringUtil.isEmpty(xml))
		{
			AbstractHeader header = new AbstractHeader(null, new Object());
			header.setPreserveWhitespace(true);
			header.loadXml(xml);

			TreeNode2 root = header.getNode("/");
			String id = SecurityUtils.getAttribute(root, "Id");
			if (StringUtil.isEmpty(id))
				id = SecurityUtils.getAttribute(header.getNode("/"), "ID");
			if (StringUtil.isEmpty(id))
				id = SecurityUtils.getAttribute(header.getNode("/"), "id");
			addSignedElementId(id);
		}
	}

	public byte[] getSigningBytes()
	{
		return signingContent.toBytes();
	}

	public void setSigningContent(String text)
	{
		signingContent.setEncoding(encoding);
		signingContent.setText(text);
	}

	public void copySecurityPaths(TextBuffer3 dest)
	{
		dest.copyFrom(securityPaths);
	}

	public void setSignedIdentifier(String value)
	{
		bodyHeader.setText(value);
	}

	public void addSignedElementId(String id)
	{
		signedElementIds.setText(id);
	}

	public String getSoapPrefix()
	{
		return soapPrefix;
	}

	public void setSoapPrefix(String value)
	{
		soapPrefix = value;
	}

	public int getSoapVersion()
	{
		return soapVersion;
	}

	public void setSoapVersion(int version)
	{
		soapVersion = version;
	}

	public void setDigestMethod(String value)
	{
		if (value.startsWith("http://"))
		{
			digestMethodUri = value;
			return;
		}

		TextBuffer3 output = new TextBuffer3();
		AlgorithmUrlMapper algorithmUrlMapper = new AlgorithmUrlMapper(null, new Object());
		algorithmUrlMapper.toUrl(value, output);
		digestMethodUri = output.getText();
	}

	public String getSignatureAlgorithmUri()
	{
		return signatureAlgorithmUri;
	}

	/**
	 * URIs are stored as given. Hash names and OIDs are first turned into "RSA-<hash>" names. For
	 * example, "sha-256" becomes "RSA-SHA256". A name the mapper cannot turn into a URI throws,
	 * and the previous URI is kept.
	 */
	public void setSignatureAlgorithm(String value)
	{
		String algorithmOid = value;

		if (algorithmOid.startsWith("http://"))
		{
			signatureAlgorithmUri = algorithmOid;
			return;
		}

		algorithmOid = algorithmOid.toLowerCase();
		if (algorithmOid.equals(""))
			algorithmOid = "";
		else if (algorithmOid.equals("sha1") || algorithmOid.equals("sha-1") || algorithmOid.equals("1.3.14.3.2.26"))
			algorithmOid = "RSA-SHA1";
		else if (algorithmOid.equals("md5") || algorithmOid.equals("1.2.840.113549.2.5"))
			algorithmOid = "RSA-MD5";
		else if (algorithmOid.equals("sha-256") || algorithmOid.equals("sha256") || algorithmOid.equals("2.16.840.1.101.3.4.2.1"))
			algorithmOid = "RSA-SHA256";
		else if (algorithmOid.equals("sha-384") || algorithmOid.equals("sha384") || algorithmOid.equals("2.16.840.1.101.3.4.2.2"))
			algorithmOid = "RSA-SHA384";
		else if (algorithmOid.equals("sha-512") || algorithmOid.equals("sha512") || algorithmOid.equals("2.16.840.1.101.3.4.2.3"))
			algorithmOid = "RSA-SHA512";
		else if (algorithmOid.equals("sha-224") || algorithmOid.equals("sha224") || algorithmOid.equals("2.16.840.1.101.3.4.2.4"))
			algorithmOid = "RSA-SHA224";

		TextBuffer3 output = new TextBuffer3();
		AlgorithmUrlMapper algorithmUrlMapper = new AlgorithmUrlMapper(null, new Object());
		algorithmUrlMapper.toSignatureUrl(algorithmOid, output);
		if (output.length() == 0)
			throw new SshException(601, "Unsupported signature algorithm.");
		signatureAlgorithmUri = output.getText();
	}

	public String getCanonicalizationAlgorithm()
	{
		return canonicalizationAlgorithm;
	}

	public void setCanonicalizationAlgorithm(String value)
	{
		canonicalizationAlgorithm = value;

		AlgorithmUrlMapper algorithmUrlMapper = new AlgorithmUrlMapper();
		TextBuffer3 output = new TextBuffer3();
		algorithmUrlMapper.toUrl(value, output);
		// When the mapper has no URL for the value, the raw value is kept as the algorithm.
		if (output.length() > 0)
			canonicalizationAlgorithm = output.getText();
	}

	/**
	 * A reference id found on more than one element fails, so the element that was digested is the
	 * only one with that id. The text is encoded with the message encoding and hashed with the
	 * name after '#' in the method URI.
	 */
	private String computeReferenceDigest(String source, String rid,
		String docContents, String digestMethod)
	{
		logDebug("RefDigest, rid=" + rid);
		if (!StringUtil.isEmpty(rid))
		{
			IdCounter idCounter = new IdCounter(null, getContext());
			idCounter.setPreserveWhitespace(true);
			idCounter.setId(rid);
			idCounter.scan(source);
			if (idCounter.hasDuplicate())
				fail(1226, "Duplicated id found: " + rid);
		}

		logDebug("RefDigest, transformedref=" + docContents);

		String bodyRef = null;
		try
		{
			bodyRef = SecurityUtils.digest(StringUtil.getBytes(docContents, encoding), digestMethod.substring(digestMethod.indexOf('#') + 1));
		}
		catch (InvalidInputException e)
		{
			failOnException(1237, e);
		}

		logDebug("RefDigest, hash=" + bodyRef);
		return bodyRef;
	}

	private String transformSignature(String transform, String pref,
		String pathPrefix, String signMethod, String canonicalizationAlgorithm, Certificate2 certificate)
	{
		logDebug("TransformSignature, transform=" + transform);
		logDebug("TransformSignature, pref=" + pref);
		logDebug("TransformSignature, path2Signature=" + pathPrefix);
		logDebug("TransformSignature, signMethod=" + signMethod);

		String alias = SecurityUtils.transformSignedInfo(documentBuffer.toText(), pathPrefix + "/SignedInfo", transform, pref);
		logDebug("TransformSignature, transformedSig=" + alias);

		if (StringUtil.isEmpty(signMethod))
			return alias;

		try
		{
			return SecurityUtils.signSignedInfo(alias, certificate, signMethod, canonicalizationAlgorithm);
		}
		catch (Exception e)
		{
			failOnException(1233, e);
		}

		return "";
	}

	// Password digest = Base64(SHA1(nonce + created + password))
	private static void computePasswordDigest(byte[] nonce, String created,
		String password, TextBuffer3 digested)
		throws InvalidInputException
	{
		TextBuffer3 passTest = new TextBuffer3();
		passTest.append(nonce);
		passTest.append(StringUtil.utf8Bytes(created));
		passTest.append(StringUtil.utf8Bytes(password));

		String result = SecurityUtils.digest(passTest.toBytes(), "SHA1");
		digested.setText(result);
	}

	/**
	 * Returns the key-wrap key size in bytes: 16 for kw-aes128, 24 for kw-aes192, 32 for
	 * kw-aes256, and 0 for anything else.
	 */
	private static int getKeyWrapLength(String transform)
	{
		if (StringUtil.equalsIgnoreCase(transform, "http://www.w3.org/2001/04/xmlenc#kw-aes128"))
			return 16;
		if (StringUtil.equalsIgnoreCase(transform, "http://www.w3.org/2001/04/xmlenc#kw-aes256"))
			return 32;
		if (StringUtil.equalsIgnoreCase(transform, "http://www.w3.org/2001/04/xmlenc#kw-aes192"))
			return 24;
		return 0;
	}

	/**
	 * AES key wrap fixes the key size. Otherwise the size comes from the data encryption
	 * algorithm.
	 */
	private static int getKeyLengthFor(String keyWrapAlgorithm, String dataAlgorithm)
	{
		if (isAesKeyWrap(keyWrapAlgorithm))
			return getKeyWrapLength(keyWrapAlgorithm);
		return SecurityUtils.getKeyLength(dataAlgorithm);
	}

	// Parses a hex ConcatKDF parameter; the first byte holds the number of pad bits and must be 0.
	private byte[] parseConcatKdfParam(String value)
	{
		// Returns null when the parameter is empty, holds only the pad-bits byte, or is missing.
		// Otherwise it returns the bytes after the first one. For example, "00A1B2" gives {0xA1,
		// 0xB2}, "00" gives null, "01A1" fails and "ABC" fails on its odd length.
		if (StringUtil.isEmpty(value))
			return null;
		int length = value.length();
		if ((length & 1) != 0)
			fail(1249, "ConcatKDF param has odd-length hex: " + value);
		byte[] raw = new byte[length / 2];
		for (int i = 0; i < raw.length; i++)
		{
			int tens = hexDigitValue(value.charAt(i * 2));
			int units = hexDigitValue(value.charAt(i * 2 + 1));
			if (tens < 0 || units < 0)
				fail(1249, "ConcatKDF param has invalid hex: " + value);
			raw[i] = (byte) ((tens << 4) | units);
		}
		if (raw.length == 0)
			return null;
		// Only byte-aligned values are accepted, so the leading pad-bits byte must be zero.
		int padbits = raw[0] & 0xFF;
		if (padbits != 0)
			fail(1249, "ConcatKDF param not byte-aligned, padbits=" + padbits + ": " + value);
		if (raw.length == 1)
			return null;
		byte[] stripped = new byte[raw.length - 1];
		System.arraycopy(raw, 1, stripped, 0, stripped.length);
		return stripped;
	}

	private static int hexDigitValue(char value)
	{
		if (value >= '0' && value <= '9') return value - '0';
		if (value >= 'a' && value <= 'f') return value - 'a' + 0xA;
		if (value >= 'A' && value <= 'F') return value - 'A' + 0xA;
		return -1;
	}

	/**
	 * ConcatKDF or HKDF turns the agreed secret into key bytes. Any other derivation URI fails.
	 * Empty ConcatKDF parameters are left unset on the KDF.
	 */
	private byte[] deriveKey(Certificate3 receiverCertificate, Certificate3 temporaryCertificate,
		String transform, String dataTransform, String derivation,
		String kdfDigest, String kdfAlgorithmId, String kdfPartyU,
		String kdfPartyV, String kdfSuppPub, String kdfSuppPriv,
		String prf, byte[] hkdfSalt, byte[] hkdfInfo, int keyLength)
	{
		ConcatKdf kdf = new ConcatKdf(null, new Object());
		if (StringUtil.equalsIgnoreCase(derivation, "http://www.w3.org/2009/xmlenc11#ConcatKDF"))
			kdf.setAlgorithmType(13);
		else if (StringUtil.equalsIgnoreCase(derivation, "http://www.w3.org/2021/04/xmldsig-more#hkdf"))
			kdf.setAlgorithmType(99);
		else
			fail(1249,
				"Not supported KeyDerivationMethod: " + derivation);

		if (!StringUtil.isEmpty(kdfDigest))
		{
			AlgorithmUrlMapper algorithmUrlMapper = new AlgorithmUrlMapper();
			TextBuffer3 output = new TextBuffer3();
			algorithmUrlMapper.toName(kdfDigest, output);
			kdf.setDigestAlgorithm(output.toString());
		}

		byte[] algorithmId = parseConcatKdfParam(kdfAlgorithmId);
		byte[] partyU = parseConcatKdfParam(kdfPartyU);
		byte[] partyV = parseConcatKdfParam(kdfPartyV);
		byte[] supplementPublic = parseConcatKdfParam(kdfSuppPub);
		byte[] supplementPrivate = parseConcatKdfParam(kdfSuppPriv);

		if (algorithmId != null)
			kdf.setAlgorithmId(algorithmId);
		if (partyU != null)
			kdf.setPartyUInfo(partyU);
		if (partyV != null)
			kdf.setPartyVInfo(partyV);
		if (supplementPublic != null)
			kdf.setSuppPubInfo(supplementPublic);
		if (supplementPrivate != null)
			kdf.setSuppPrivInfo(supplementPrivate);

		int keyLen = getKeyLengthFor(transform, dataTransform);
		kdf.setPrivateKey(receiverCertificate);
		kdf.setPublicKey(temporaryCertificate);
		kdf.derive();
		byte[] keyEncryptKey = kdf.getKey();

		if (StringUtil.equalsIgnoreCase(derivation, "http://www.w3.org/2009/xmlenc11#ConcatKDF"))
		{
			// ConcatKDF output longer than needed is cut down. For kw-aes128 only the first 16
			// bytes are kept. Shorter output is used as it is.
			if (keyEncryptKey.length > keyLen)
			{
				keyEncryptKey = StringUtil.copyRange(keyEncryptKey, 0, keyLen);
			}
		}
		else if (StringUtil.equalsIgnoreCase(derivation, "http://www.w3.org/2021/04/xmldsig-more#hkdf"))
		{
			try
			{
				// hash type 3 by default, 2 for hmac-sha1
				int keyDervHashAlg = 3;
				if (StringUtil.equalsIgnoreCase(prf, "http://www.w3.org/2000/09/xmldsig#hmac-sha1"))
					keyDervHashAlg = 2;

				// HKDF runs extract with the salt and then expand with info to keyLength bytes.
				// The KDF's own output is used as the input keying material.
				keyEncryptKey = Hkdf.expand(keyDervHashAlg, Hkdf.extract(keyDervHashAlg, hkdfSalt, keyEncryptKey),
					hkdfInfo, keyLength);
			}
			catch (Exception ex) { throw new SshException(ex); }
		}

		return keyEncryptKey;
	}

	private static boolean isAesKeyWrap(String transform)
	{
		return StringUtil
			.equalsIgnoreCase(transform, "http://www.w3.org/2001/04/xmlenc#kw-aes128")
			|| StringUtil
			.equalsIgnoreCase(transform, "http://www.w3.org/2001/04/xmlenc#kw-aes256")
			|| StringUtil
			.equalsIgnoreCase(transform, "http://www.w3.org/2001/04/xmlenc#kw-aes192");
	}

	/**
	 * Nothing is logged without a logger. A scope containing "all" enables every activity.
	 * Otherwise the test is a substring match, ignoring case. For example, scope "IncomingMessage"
	 * also enables "Incoming".
	 */
	public boolean isLogEnabled(String activity)
	{
		if (logger == null)
			return false;

		activity = activity.toLowerCase();
		String logContent = debugScope.toLowerCase();
		if (logContent.indexOf("all".toLowerCase()) != -1)
			return true;
		return logContent.indexOf(activity) != -1;
	}

	public void setLogLevel(int value)
	{
		logLevel = value;
	}

	public boolean isSigned()
	{
		return signatureVerified;
	}

	public boolean isDecrypted()
	{
		return decrypted;
	}

	public MimePart getBodyPart()
	{
		return bodyPart;
	}

	public void setSignatureId(String id)
	{
		signatureId = id;
	}

	public void setEncryptionId(String id)
	{
		encryptionId = id;
	}

	public void setSecurityActor(String name)
	{
		securityActor = name;
	}

	public void setPartIndex(int index)
	{
		partIndex = index;
	}

	public boolean isValidateSignature()
	{
		return validateSignature;
	}

	public void setValidateSignature(boolean value)
	{
		validateSignature = value;
	}

	/**
	 * Debug output needs log level 2 or more, info needs 1, and error needs 0.
	 */
	private void logDebug(String message)
	{
		if (logLevel < 2)
			return;

		if (isLogEnabled("log"))
			logger.writeText(".log", "[DEBUG]" + message + "\r\n");
		logMessage("DEBUG", message);
	}

	private void logInfo(String message)
	{
		if (logLevel < 1)
			return;

		if (isLogEnabled("log"))
			logger.writeText(".log", "[INFO]" + message + "\r\n");
		logMessage("INFO", message);
	}

	private void logError(String message)
	{
		if (logLevel < 0)
			return;

		if (isLogEnabled("log"))
			logger.writeText(".log", "[ERROR]" + message + "\r\n");
		logMessage("ERROR", message);
	}

	/**
	 * The stream content is Base64 encoded so that binary attachment data can go in a text log.
	 * Reading stops when the stream reports nothing more available.
	 */
	private void logErrorStream(InputStream input)
		throws IOException
	{
		if (logLevel < 0)
			return;

		String message = "";
		if (input != null)
		{
			byte[] buf = new byte[3 * 1024];
			do
			{
				int read = input.read(buf);
				if (read <= 0)
					break;
				message += StringUtil.toBase64(buf);
			}
			while (input.available() > 0);
		}

		if (isLogEnabled("log"))
			logger.writeText(".log", "[ERROR]" + "\r\n" + message + "\r\n");
		logMessage("ERROR", message);
	}

	/**
	 * Always throws after logging. Code that follows a fail call in the same branch runs only when
	 * the check passed.
	 */
	private void fail(int error, String message)
	{
		logError(message);
		throw new SshException(error, message);
	}

	private void failOnException(int error, Exception ex)
	{
		fail(error, ex.getMessage());
	}

	private String decodeBase64(String cookieId)
	{
		if (StringUtil.isEmpty(cookieId))
			return "";

		TextBuffer3 output = new TextBuffer3();
		byte[] bytes = StringUtil.fromBase64(cookieId);
		Base64Decoder.decode(bytes, bytes.length, output);
		return output.getText();
	}

	/**
	 * Looks for KeyIdentifier under the 1.1 secext namespace first, then 1.0. Only Base64Binary
	 * encoding is accepted. Returns "" when KeyInfo or KeyIdentifier is missing.
	 */
	private String getKeyIdentifier(TreeNode2 keyInfo)
	{
		String keyId = "";
		if (keyInfo == null)
			return keyId;

		TreeNode2 keyIdentifierNode = SecurityUtils.findChild(keyInfo,
			"KeyIdentifier", "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd");

		if (keyIdentifierNode == null)
			keyIdentifierNode = SecurityUtils.findChild(keyInfo,
				"KeyIdentifier", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");

		if (keyIdentifierNode != null)
		{
			String encodedId = keyIdentifierNode.getText();
			String encodeType = SecurityUtils.getAttribute(keyIdentifierNode, "EncodingType");

			if (encodeType.equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary"))
			{
				keyId = encodedId;
			}
			else
			{
				fail(1244, "KeyIdentifier encoding type not supported:"
					+ encodeType);
			}

			keyId = decodeBase64(keyId);
		}

		return keyId;
	}

	/**
	 * Loads the certificate from a BinarySecurityToken referenced as "#id". The Reference and the
	 * token must each name X509v3, X509PKIPathv1 or nothing. If both name a type, the types must
	 * agree, and at least one must name a type. Other URI forms fail.
	 */
	private Certificate2 getKeyReferenceCertificate(TreeNode2 keyInfo)
	{
		TreeNode2 keyReference = SecurityUtils.findChild(keyInfo,
			"Reference", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		if (keyReference == null)
			return null;

		String keyUrl = SecurityUtils.getAttribute(keyReference, "URI");
		String keyValueType = SecurityUtils.getAttribute(keyReference, "ValueType");

		if (!keyUrl.startsWith("#"))
			fail(1238, "The key reference URI is not supported: " + keyUrl);

		if (!StringUtil.isEmpty(keyValueType)
			&& !"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3".equals(keyValueType)
			&& !"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1".equals(keyValueType))
		{
			fail(1238, "The key reference type is not supported: "
				+ keyValueType);
		}

		String tokenValue = null;
		String tokenValueType = "";
		String rid = keyUrl.substring(1);
		for (int i = 0; i < binaryTokenIds.size(); i++)
		{
			if (binaryTokenIds.get(i).equals(rid))
			{
				tokenValue = (String) binaryTokenValues.get(i);
				tokenValueType = (String) binaryTokenValueTypes.get(i);
				break;
			}
		}
		if (StringUtil.isEmpty(tokenValue))
			fail(1238, "Cannot find the binary token for id: " + rid);

		if (!StringUtil.isEmpty(tokenValueType)
			&& !"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3".equals(tokenValueType)
			&& !"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1".equals(tokenValueType))
		{
			fail(1238, "The key reference type is not supported: "
				+ tokenValueType);
		}

		if (!StringUtil.isEmpty(keyValueType)
			&& !keyValueType.equals(tokenValueType))
		{
			fail(1238, "The binary token value type is not correct, expected:"
				+ keyValueType + ", but was: " + tokenValueType);
		}

		if (StringUtil.isEmpty(keyValueType)
			&& StringUtil.isEmpty(tokenValueType))
		{
			fail(1238, "The key reference type is not specified.");
		}

		byte[] keyValue = StringUtil.fromBase64(tokenValue);
		// A PKIPath value is converted with CertUtil.toPkcs7 before it is loaded. Other values are
		// loaded as a single certificate.
		if ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1".equals(keyValueType))
		{
			return new Certificate2(7, CertUtil.toPkcs7(keyValue), "", "*");
		}

		return new Certificate2(keyValue);
	}

	/**
	 * Tells the callback which recipient key the EncryptedKey names, using the issuer and serial
	 * from X509Data, or the referenced token's certificate with its serial in decimal.
	 * keyData.keyIdentifier takes priority over the KeyInfo KeyIdentifier.
	 */
	private void decryptKeyInfo(int keyIndex, String dataAlgorithm, EncryptedKeyData keyData)
	{
		String xpath = encryptedKeyPaths.get(keyIndex).toString();
		TreeNode2 singleKeyInfo = SecurityUtils.findChild(xmlDocument.getNode(xpath), "KeyInfo",
			"http://www.w3.org/2000/09/xmldsig#");
		logDebug("Recipient Key info:");
		if (singleKeyInfo != null)
			logDebug(xmlDocument.getSource(singleKeyInfo.getStart(), singleKeyInfo
				.getEnd()));

		Certificate2 reference = singleKeyInfo == null ? null : getKeyReferenceCertificate(singleKeyInfo);
		if (callback != null)
		{
			String issuerName = SecurityUtils.getChildText(singleKeyInfo,
				"X509IssuerName", "http://www.w3.org/2000/09/xmldsig#");
			String serialNumber = SecurityUtils.getChildText(singleKeyInfo,
				"X509SerialNumber", "http://www.w3.org/2000/09/xmldsig#");
			if (reference != null)
			{
				issuerName = reference.getIssuer();
				serialNumber = hexToDecimal(reference.getSerialNumberHex());
			}

			String securityTokenId = decodeBase64(keyData.keyIdentifier);
			if (StringUtil.isEmpty(securityTokenId))
				securityTokenId = getKeyIdentifier(singleKeyInfo);
			callback.onRecipientKey(issuerName, serialNumber, securityTokenId, dataAlgorithm);
		}
	}

	/**
	 * Reports the signer's issuer, decimal serial, token id and public key to the callback. A
	 * certificate named by a "#id" token reference overrides the X509Data values.
	 */
	private void recordSignerKeyInfo(TreeNode2 keyInfoNode)
	{
		logDebug("Signer Key info:");
		if (keyInfoNode != null)
			logDebug(xmlDocument.getSource(keyInfoNode.getStart(), keyInfoNode.getEnd()));
		Certificate2 reference = keyInfoNode == null ? null : getKeyReferenceCertificate(keyInfoNode);

		if (callback != null)
		{
			String issuerName = SecurityUtils.getChildText(keyInfoNode,
				"X509IssuerName", "http://www.w3.org/2000/09/xmldsig#");
			String serialNumber = SecurityUtils.getChildText(keyInfoNode,
				"X509SerialNumber", "http://www.w3.org/2000/09/xmldsig#");
			byte[] publicKey = EMPTY_BYTES;
			if (reference != null)
			{
				issuerName = reference.getIssuer();
				serialNumber = hexToDecimal(reference.getSerialNumberHex());
				publicKey = reference.getPublicKeyBytes();
			}

			String securityTokenId = getKeyIdentifier(keyInfoNode);
			callback.onSignerKey(issuerName, serialNumber, securityTokenId, publicKey);

			// The certificate from the message is taken only inside the callback block, so with no
			// callback it is never adopted. The flag is set after setVerificationCertificate,
			// because that setter clears it.
			if (getVerificationCertificate() == null || verificationCertificateFromMessage)
			{
				setVerificationCertificate(reference);
				verificationCertificateFromMessage = true;
			}
		}
	}

	/**
	 * The serial is parsed as hex and returned in decimal. For example, "1F" gives "31".
	 */
	private String hexToDecimal(String serialNumHex)
	{
		BigInteger actual = new BigInteger(serialNumHex, 16);
		return actual.toString();
	}

	private void checkPassword(String user, String[] password,
		String passwordType, boolean[] passwordMatched)
	{
		if (callback != null)
			callback.checkPassword(user, password, passwordType, passwordMatched);
	}

	private void logMessage(String level, String message)
	{
		if (callback != null)
			callback.log(level, message);
	}
}
