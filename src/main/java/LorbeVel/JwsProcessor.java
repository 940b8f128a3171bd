package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * 
 * This is a {@link ConfigurableProcessor} for working with
 * JSON Web Signature messages.
 * 
 * Signing operations require a key or a certificate.
 * 
 */
public class JwsProcessor extends ConfigurableProcessor {

	private ResettableState resettableState = new ResettableState();
	private ByteBuffer3 inputBuffer = new ByteBuffer3();
	private ByteBuffer3 outputBuffer = new ByteBuffer3();
	private ByteBuffer3 inputPath = new ByteBuffer3();
	private ByteBuffer3 outputPath = new ByteBuffer3();
	private ByteBuffer3 allowedAlgorithms = new ByteBuffer3();
	private TextBuffer4 keyBuffer = new TextBuffer4();
	private boolean overwrite;
	private int algorithm;
	private Certificate2 certificate = null;
	/**
	 * True while the certificate came from an x5c header. Such a certificate is replaced by the
	 * next parsed x5c; one set through setCertificate is not.
	 */
	private boolean certificateFromHeader = false;
	private Vector headers = new Vector();
	/**
	 * Decide whether closeStreams closes each stream; set by openStreams.
	 */
	private boolean ownsInput = false;
	private boolean ownsOutput = false;
	private InputStream input = null;
	private OutputStream output = null;
	protected ProgressListener5 listener = null;
	private boolean closeInputAfterProcess;
	private boolean closeOutputAfterProcess;

	private int keyEncoding;
	private int serializationType;
	private boolean strictValidation;
	private boolean validateCertChain;
	private int sslSecurityFlags;
	private boolean escapeForwardSlashes;

	
	/**
	 * Create a JSON Web Signature processor
	 * 
	 * @param listener the listener to notify, used only if it is a {@link ProgressListener5}
	 * @param config the configuration passed to the base processor
	 */
	public JwsProcessor(Object listener, Object config) {
		super(config);
		if (listener instanceof ProgressListener5) {
			this.listener = (ProgressListener5) listener;
		}
		// clearState runs first, so the settings assigned after it are kept by reset(), which only
		// calls clearState.
		clearState();
		serializationType = 0;
		keyEncoding = 0;
		sslSecurityFlags = 16;
		closeInputAfterProcess = true;
		closeOutputAfterProcess = true;
		strictValidation = false;
		validateCertChain = true;
		allowedAlgorithms.clear();
	}

	/**
	 * Set the input data.
	 * 
	 * @param input the input bytes
	 */
	public void setInput(byte[] input) {
		inputBuffer.setBytes(input);
	}

	/***
	 * Get the output after completion
	 * 
	 * @return the output bytes
	 */
	public byte[] getOutput() {
		return outputBuffer.toBytes();
	}
	
	/**
	 * Optional passthrough for a value in the header
	 * 
	 * @param contentType
	 */
	public void setContentType(String contentType) {
		resettableState.state.setContentType(contentType);
	}

	/**
	 * Set the signing algorithm
	 * 
	 * @param algorithm the algorithm for the signature
	 */
	public void setAlgorithm(int algorithm) {
		this.algorithm = algorithm;
		// The field is what verification compares the received algorithm against; the state copy
		// drives signing.
		resettableState.state.setAlgorithmCode(algorithm);
	}

	/**
	 * @param format The format to use when adding the certificates to the header.
	 */
	public void setCertificateFormat(int format) {
		resettableState.state.setFlags(format);
	}
	
	/**
	 * 
	 * @return the format to use when adding the certificates to the header.
	 */
	public int getCertificateFormat() {
		return resettableState.state.getFlags();
	}
		
	/**
	 * Set the issuer certificates.
	 * @param certs the issuer certificates
	 */
	public void setIssuerCerts(String certs) {
		resettableState.state.setJson(certs);
	}
	
	/**
	 * 
	 * @return The issuer certificates
	 */
	public String getIssuerCerts() {
		return resettableState.state.getJson();
	}

	/**
	 * Add a root certificate for use in validating the cert chain.
	 * 
	 * @param rootCert The root CA certificate.
	 */
	public void addRootCertificate(String rootCert) {
		resettableState.state.addRawHeader(rootCert);
	}

	/**
	 * 
	 * @return the key bytes as set
	 */
	public byte[] getKey() {
		return keyBuffer.toBytes();
	}
	
	/**
	 * 
	 * @param key the hmac key
	 */
	public void setKey(byte[] key) {
		keyBuffer.setBytes(key);
	}

	/**
	 * 
	 * @return the sslSecurityFlags
	 */
	public int getSslSecurityFlags() {
		return sslSecurityFlags;
	}

	/**
	 * 
	 * @return true if certificate chain should be validated
	 */
	public boolean isValidateCertChain(){
		return validateCertChain;
	}
	
	/**
	 * @param validateCertChain true to validate
	 */
	public void setValidateCertChain(boolean validateCertChain){
		this.validateCertChain = validateCertChain;
	}
	
	/**
	 * 
	 * @return the headers
	 */
	public Vector getHeaders() {
		// Holds the entries added for signing. After a verification it holds the headers parsed
		// from the message, because parsing clears it first.
		return headers;
	}

	/**
	 * Set the signing or verification certificate.
	 * 
	 * @param certificate signing or verification certificate
	 */
	public void setCertificate(Certificate2 certificate) {
		this.certificate = certificate;
		// An explicit certificate takes precedence over any certificate found in a later x5c
		// header.
		this.certificateFromHeader = false;
	}

	/**
	 * Clear this processor
	 */
	public void reset() {
		clearState();
	}

	/**
	 * Perform a signature operation
	 */
	public void sign() {
		doSign();
	}

	/**
	 * Perform a verification operation
	 */
	public void verify() {
		doVerify();
	}

	/**
	 * Add a header entry for a signing operation
	 * 
	 * @param name the header name
	 * @param value the header value
	 * @param type the value type
	 */
	public void addHeader(String name, String value, int type) {
		JoseHeader.addEntry(headers, name, value, type);
	}

	@Override
	protected String configure(ParameterToken attr) throws SshException {
		// For each option, a valueless token reads the current value as text, and a valued token
		// sets it and returns an empty string. Unmatched names go to the base processor.
		if (attr.nameEquals("SerializationType")) {
			if (attr.isValueless()) {
				return serializationType + "";
			}
			serializationType = attr.asInt();
		} else if (attr.nameEquals("StrictValidation")) {
			if (attr.isValueless()) {
				return strictValidation + "";
			}
			strictValidation = attr.asBoolean();
		} else if (attr.nameEquals("AllowedSigningAlgorithms")) {
			if (attr.isValueless()) {
				return allowedAlgorithms.asText();
			}
			allowedAlgorithms.setText(attr.getValue());
		} else if (attr.nameEquals("ValidateCertChain")) {
			if(attr.isValueless()){
				return isValidateCertChain() + "";
			}
			setValidateCertChain(attr.asBoolean());
		} else if (attr.nameEquals("RawHeader") && attr.isValueless()) {
			return resettableState.state.toString();
		} else if (attr.nameEquals("CloseInputStreamAfterProcess")) {
			if (attr.isValueless()) {
				return closeInputAfterProcess + "";
			}
			closeInputAfterProcess = attr.asBoolean();
		} else if (attr.nameEquals("CloseOutputStreamAfterProcess")) {
			if (attr.isValueless()) {
				return closeOutputAfterProcess + "";
			}
			closeOutputAfterProcess = attr.asBoolean();
		} else if (attr.nameEquals("KeyEncoding")) {
			if(attr.isValueless()){
				return keyEncoding + "";
			}
			keyEncoding = attr.asInt();
		} else if (attr.nameEquals("SSLSecurityFlags")) {
			if (attr.isValueless()) {
				return getSslSecurityFlags() + "";
			}
			sslSecurityFlags = attr.asInt();
		} else if (!attr.isValueless() && attr.nameEquals("AddRootCertificate")) {
			addRootCertificate(attr.getValue());
		} else if (attr.nameEquals("IssuerCerts")) {
			if (attr.isValueless()) {
				return getIssuerCerts();
			}
			setIssuerCerts(attr.getValue());
		} else if (attr.nameEquals("IncludeCertificateFormat")) {
			if (attr.isValueless()) {
				return getCertificateFormat() + "";
			}
			setCertificateFormat(attr.asInt());
		} else if (attr.nameEquals("EscapeForwardSlashes")) {
			if(attr.isValueless()){
				return escapeForwardSlashes + "";
			}
			escapeForwardSlashes = attr.asBoolean();
		} else {
			return super.configure(attr);
		}
		return "";
	}

	/**
	 * Clears per-operation data only. SerializationType, StrictValidation, ValidateCertChain, the
	 * close flags, KeyEncoding, SSLSecurityFlags and AllowedSigningAlgorithms keep their values,
	 * but escapeForwardSlashes returns to true.
	 */
	private void clearState() throws SshException {
		inputBuffer.clear();
		outputBuffer.clear();
		inputPath.clear();
		outputPath.clear();
		resettableState.reset();
		keyBuffer.clear();
		headers.clear();
		algorithm = 0;
		overwrite = false;
		escapeForwardSlashes = true;
		ownsInput = false;
		ownsOutput = false;
		certificate = null;
		certificateFromHeader = false;
	}

	private void openStreams() {
		// Refuses to replace an existing output file, checked only when no output stream was
		// supplied.
		if (output == null && outputPath.length() > 0 && !overwrite && Base64Decoder.fileExists(outputPath.asText())) {
			throw new SshException(207, "OutputFile already exists and Overwrite is False.");
		}
		// Streams opened here are always closed afterwards; supplied streams only when the
		// matching Close...StreamAfterProcess setting is true.
		ownsInput = ownsOutput = false;
		if (input == null) {
			ownsInput = true;
			if (inputPath.length() > 0) {
				try {
					input = new FileInputStream(inputPath.asText());
				} catch (FileNotFoundException e) {
					throw new SshException(305, "An I/O exception has occurred: " + SshException.describe(e));
				}
			} else {
				// With no stream and no path, input comes from the bytes given to setInput.
				input = new ByteArrayInputStream(inputBuffer.toBytes());
			}
		} else {
			ownsInput = closeInputAfterProcess;
		}
		if (output == null) {
			ownsOutput = true;
			if (outputPath.length() > 0) {
				try {
					output = new FileOutputStream(outputPath.asText());
				} catch (FileNotFoundException e) {
					// Release the input already opened before reporting the failure.
					closeStreams();
					throw new SshException(306, "An I/O exception has occurred: " + SshException.describe(e));
				}
			} else {
				output = new ByteArrayOutputStream();
			}
		} else {
			ownsOutput = closeOutputAfterProcess;
		}
	}

	private void closeStreams() {
		try {
			if (ownsInput && input != null) {
				input.close();
				input = null;
			}
			if (ownsOutput && output != null) {
				// Copy the in-memory result before closing so getOutput sees it. An output stream
				// that is not owned leaves outputBuffer unchanged and stays set.
				if (output instanceof ByteArrayOutputStream) {
					outputBuffer.setBytes(((ByteArrayOutputStream) output).toByteArray());
				}
				output.close();
				output = null;
			}
		} catch (IOException e) {
			throw new SshException(304, "Error writing data.");
		}
	}

	/**
	 * Sign the input stream
	 */
	private void doSign() {
		// Streams are closed in finally, so a failed sign still releases files. A file output has
		// already been created by then and may stay empty.
		openStreams();
		try {
			resettableState.inputBuffer.clear();
			// The whole payload is read into memory; it is both signed and embedded in the
			// serialized form.
			StreamUtils.copyStream(input, resettableState.inputBuffer);
			applySignature(resettableState);
			serialize(resettableState);
		} finally {
			closeStreams();
		}
	}

	/**
	 * Verify the input stream
	 */
	private void doVerify() {
		openStreams();
		try {
			ByteBuffer3 serialized = new ByteBuffer3();
			StreamUtils.copyStream(input, serialized);
			// The payload reaches the output only after verification passes; any failure throws
			// before writePayload.
			parseSerialized(serialized.asText(), resettableState);
			verifyMessage(resettableState);
			writePayload();
		} finally {
			closeStreams();
		}
	}

	/**
	 * Write the decoded payload to the output stream
	 */
	private void writePayload() {
		try {
			output.write(resettableState.inputBuffer.toBytes(), 0, resettableState.inputBuffer.length());
		} catch (IOException e) {
			throw new SshException(e, 208, "Error writing data.");
		}
	}

	/**
	 * @return true if a certificate is present
	 */
	private boolean hasCertificate() {
		return certificate != null;
	}

	/**
	 * Perform the signature process
	 * 
	 * @param resettableState working state
	 */
	private void applySignature(ResettableState resettableState) {
		resettableState.state.setPayload(certificate);
		resettableState.state.setCustomParams(headers);
		if (resettableState.state.isHmac()) {
			// Only emptiness is checked here. The key is decoded according to KeyEncoding, and the
			// decoded length is checked in applyHmacSignature.
			if (keyBuffer.length() <= 0) {
				throw new SshException(203, "Key must be specified.");
			}
			TextBuffer4 keyBuf = new TextBuffer4();
			Base64Decoder.decodeKey(keyBuffer, keyEncoding, keyBuf);
			applyHmacSignature(keyBuf.toBytes(), resettableState);
		} else if (resettableState.state.isEcdsa()) {
			// Signing rejects a certificate without a private key; loadCertificate throws 205 for
			// it.
			Certificate3 certificateDecoded = loadCertificate(certificate, false);
			if (certificateDecoded.isPublicOnly()) {
				throw new SshException(205, "Certificate must be specified.");
			}
			applyEcdsaSignature(certificateDecoded, resettableState);
		} else if (resettableState.state.isRsa()) {
			if (certificate == null || !certificate.isValid()) {
				throw new SshException(205, "Certificate must be specified.");
			}
			applyRsaSignature(certificate, resettableState);
		} else if (!resettableState.state.isNone()) {
			throw new SshException(206, "Unsupported JWS algorithm.");
		}
	}

	/**
	 * Perform the verification process
	 * 
	 * @param resettableState working state
	 */
	private void verifyMessage(ResettableState resettableState) {
		boolean verified = false;
		boolean algorithmValid = false;

		// #1 - validate the certificate chain before checking signature and algorithm
		StringList2 certList = resettableState.state.getCertificates();
		// The chain check runs only when the message carried certificates. Its first entry is
		// wrapped and passed with the whole list and the SSLSecurityFlags setting.
		if (validateCertChain && certList.size() > 0){
			Certificate2 lastCert = new Certificate2(7,
					certList.get(0), "", "*");
			JoseHeader.verifyChain(lastCert, certList,  resettableState.state.getHeaderList(), sslSecurityFlags);
		}
		
		// #2 - validate the algorithm where applicable
		if (strictValidation) {
			// Strict mode: the received algorithm must equal the code from setAlgorithm, or its
			// name must be an entry of the comma-separated AllowedSigningAlgorithms. For example,
			// "HS256,RS256" admits RS256.
			algorithmValid = resettableState.state.getAlgorithmCode() == algorithm;
			if (!algorithmValid && allowedAlgorithms.length() > 0) {
				StringList2 list = new StringList2();
				String[] algoList = StringUtil.split(allowedAlgorithms.asText(), ",");
				for (int i = 0; i < algoList.length; i++) {
					list.add(algoList[i]);
				}
				algorithmValid = list.indexOf(resettableState.state.getAlgorithmName()) >= 0;
			}
			if (!algorithmValid) {
				throw new SshException(202, "Failed to verify signature: invalid Algorithm.");
			}
		}
		
		// #3 - now validate the signature itself
		if (resettableState.state.isHmac()) {
			// Only signing enforces a minimum HMAC key length; verification just requires a key.
			if (keyBuffer.length() <= 0) {
				throw new SshException(203, "Key must be specified.");
			}
			TextBuffer4 keyBuf = new TextBuffer4();
			Base64Decoder.decodeKey(keyBuffer, keyEncoding, keyBuf);
			verified = verifyHmac(keyBuf.toBytes(), resettableState);
		} else if (resettableState.state.isEcdsa()) {
			if (!hasCertificate()) {
				throw new SshException(205, "Certificate (or SignerCert) must be specified.");
			}
			// Verification accepts a public-only certificate.
			Certificate3 certificateDecoded = loadCertificate(certificate, true);
			verified = verifyEcdsa(certificateDecoded, resettableState);
		} else if (resettableState.state.isRsa()) {
			if (!hasCertificate()) {
				throw new SshException(205, "Certificate (or SignerCert) must be specified.");
			}
			verified = verifyRsa(certificate, resettableState);
		} else if (resettableState.state.isNone()) {
			// an unsigned message is accepted only when its algorithm was explicitly selected or allowed
			verified = strictValidation || resettableState.state.getAlgorithmCode() == algorithm;
		} else {
			throw new SshException(206, "Unsupported JWS algorithm.");
		}
		// Every branch that returned false ends here as error 202.
		if (!verified) {
			throw new SshException(202, "Failed to verify signature.");
		}
	}

	/**
	 * Render the header, payload and signature.
	 * 
	 * @param resettableState working state
	 */
	private void serialize(ResettableState resettableState) {
		ByteBuffer3 rendered = new ByteBuffer3();
		// JWS signature serialization: 0 = compact, 1 = JSON with a signatures array, 2 = flattened JSON
		if (serializationType == 0) {
			// compact serialization
			resettableState.state.writeTo(rendered);
			// Compact form is header, payload and signature joined by dots. The header is as
			// written by writeTo, and the other two are encoded by Base64Decoder.encode.
			rendered.appendChar('.');
			Base64Decoder.encode( 
					resettableState.inputBuffer.toBytes(), 
					0, 
					resettableState.inputBuffer.length(), 
					rendered);
			rendered.appendChar('.');
			Base64Decoder.encode( 
					resettableState.outputBuffer.toBytes(), 
					0, 
					resettableState.outputBuffer.length(), 
					rendered);
		} else if (serializationType == 2 
				|| serializationType == 1) {
			// JSON Serialization
			ByteBuffer3 headerBytes = new ByteBuffer3();
			ByteBuffer3 signatureBytes = new ByteBuffer3();
			ByteBuffer3 payloadBytes = new ByteBuffer3();
			resettableState.state.writeTo(headerBytes);
			Base64Decoder.encode( 
					resettableState.outputBuffer.toBytes(), 
					0, 
					resettableState.outputBuffer.length(), 
					signatureBytes);
			Base64Decoder.encode( 
					resettableState.inputBuffer.toBytes(), 
					0, 
					resettableState.inputBuffer.length(), 
					payloadBytes);
			DocumentReader json = new DocumentReader(null, new Object());
			json.setEscapeSlashes(escapeForwardSlashes);
			json.beginObject();
			// Payload comes first in both JSON forms.
			json.addField("payload", payloadBytes.asText(), 2);
			if (serializationType == 1) {
				// Form 1 puts the single protected/signature pair inside a one-element signatures
				// array. The array is built separately and inserted as its rendered text.
				DocumentReader signatures = new DocumentReader(null, new Object());
				signatures.beginArray();
					signatures.beginObject();
					signatures.addField("protected", headerBytes.asText(), 2);
					signatures.addField("signature", signatureBytes.asText(), 2);
					signatures.endObject();
				signatures.endArray();
				json.addField("signatures", signatures.toText(), 6);
			} else {
				json.addField("protected", headerBytes.asText(), 2);
				json.addField("signature", signatureBytes.asText(), 2);
			}
			json.endObject();
			rendered.append(json.toText());
		} else {
			// Unknown serialization types fail before anything is written to the output.
			throw new SshException(206, "JSON Serialization is not supported.");
		}
		try {
			output.write(rendered.toBytes(), 0, rendered.length());
		} catch (IOException e) {
			throw new SshException(e, 208, "Error writing data.");
		}
	}

	/**
	 * Parse the serialized JWS object according to the type of serialization
	 * detected.
	 * 
	 * @param serialized the serialized JWS value
	 * @param resettableState working state that receives the decoded data
	 */
	private void parseSerialized(String serialized, ResettableState resettableState) {
			// Empty input is rejected as invalid.
			if (lengthOf(serialized) <= 0) {
				throw new SshException(201, "Invalid serialized JWS value.");
			}

			StringList2 jwsParts = new StringList2();
			StreamUtils.tokenizeInto(serialized, jwsParts);
			if (jwsParts.size() == 2 || jwsParts.size() == 3) {
				// compact serialization: header, payload and an optional signature
				serializationType = 0;
				parseHeaders(jwsParts.get(0), resettableState.state);
				resettableState.inputBuffer.clear();
				Base64Decoder.decode(jwsParts.get(1), resettableState.inputBuffer);
				if (jwsParts.size() == 3) {
					resettableState.outputBuffer.clear();
					Base64Decoder.decode(jwsParts.get(2), resettableState.outputBuffer);
				}
			} else {
				// parse and validate json serialization
				DocumentReader jws = new DocumentReader(this, this);
				jws.setOptions("StringProcessingOptions=1");
				jws.setLenient(true);
				jws.setInput(serialized);
				try {
					jws.parse();
				} catch (SshException e) {
					// Any parse error is reported as an invalid JWS value, and the parser's
					// message is dropped.
					throw new SshException(201, "Invalid serialized JWS value.");
				}
				int serializationIndex = 0;
				int pathIndex = 0;
				boolean singleSig = jws.hasPath("/json/signature");
				boolean multiSig = jws.hasPath("/json/signatures");
				if (!(singleSig || multiSig)) {
					throw new SshException(206, "JSON deserialize is not supported.");
				}
				// When both signature and signatures are present, the flattened form wins.
				serializationType = singleSig ? 2 : 1;
				jws.selectPath("/json/payload");
				resettableState.inputBuffer.clear();
				Base64Decoder.decode(jws.getValue(), resettableState.inputBuffer);
				// Paths are one-based; only the first entry of signatures is used.
				jws.selectPath(singleSig ? "/json/signature" : "/json/signatures/[1]/signature");
				resettableState.outputBuffer.clear();
				Base64Decoder.decode(jws.getValue(), resettableState.outputBuffer);
				// The protected header is optional; without it parseHeaders is not called.
				if (jws.hasPath(singleSig ? "/json/protected" : "/json/signatures/[1]/protected")) {
					jws.selectPath(singleSig ? "/json/protected" : "/json/signatures/[1]/protected");
					parseHeaders(jws.getValue(), resettableState.state);
				}
			}
		
	}

	/**
	 * Parse the encoded headers into the header state
	 * 
	 * @param encodedHeaders the base64 encoded UTF-8 bytes
	 * @param jwt            header state
	 */
	private void parseHeaders(String encodedHeaders, JwtAlgorithm jwt) {
		ByteBuffer3 plaintext = new ByteBuffer3();
		// Replaces any headers added for signing with the parsed ones.
		headers.clear();
		jwt.reset();
		// Keeps the header text exactly as received, before decoding.
		jwt.setRawCompact(encodedHeaders);
		Base64Decoder.decode(encodedHeaders, plaintext);
		int i = 1;
		ByteBuffer3 path = new ByteBuffer3();
		DocumentReader json = new DocumentReader(null, new Object());
		json.setInput(plaintext.asText());
		json.setLenient(true);
		json.setMaxDepth(3);
		json.setIncludeNulls(true);
		json.parse();
		// Members are visited by one-based index: the first by absolute path, the rest relative to
		// the current node, until selectPath fails.
		path.setText("/json/[1]");
		while (json.selectPath(path.asText())) {
			ByteBuffer3 name = new ByteBuffer3();
			name.setText(json.getName());
			String value = json.getValue();
			int type = json.getDepth();
			JoseHeader.addEntry(headers, name.asText(), value, type);
			// The listener hears every header before it is interpreted, so an unsupported alg is
			// still reported before the throw.
			notifyHeader(name.asText(), value, type);
			if (name.equalsText("alg")) {
				// algorithm name must appear in the supported algorithms
				jwt.setAlgorithmName(value);
				if (jwt.isUnknown()) {
					ByteBuffer3 error = new ByteBuffer3();
					error.append("Unsupported algorithm ");
					error.append(value);
					throw new SshException(206, error.asText());
				}
			} else if (name.equalsText("cty")) {
				jwt.setContentType(value);
			} else if (name.equalsText("crit")) {
				jwt.setCritical(value);
			} else if(name.equalsText("jwk")) {
				jwt.setJwk(value);				
			} else if(name.equalsText("jku")) {
				jwt.setJku(value);
			} else if (name.equalsText("kid")) {
				jwt.setKid(value);
			} else if (name.equalsText("typ")) {
				jwt.setType(value);
			} else if (name.equalsText("x5c")) {
				jwt.loadCertificates(json);
				jwt.setX5c(value);
				// use the first certificate of the chain as the certificate unless one was specified
				String certString = jwt.getCertificates().get(0);
				if (lengthOf(certString) > 0 && (certificate == null || certificateFromHeader)){
					certificate = new Certificate2(7, certString, "", "*");
					certificateFromHeader = true;
				}
			} else if (name.equalsText("x5t")) {
					jwt.setX5t(value);
			} else if(name.equalsText("x5t#S256")) {
				jwt.setX5tS256(value);
			} else if(name.equalsText("x5u")) {
				jwt.setX5u(value);				
			} else {
				// add a custom param
				jwt.addCustomParam(name.asText(), value, type);
			}
			i++;
			path.setText("../[");
			path.appendInt(i);
			path.appendChar(']');
		}
		// Reported once, after all headers, with the algorithm name held by the state.
		notifyProperty("alg", jwt.getAlgorithmName());
	}

	/**
	 * Signing input is the header as written by writeTo, a dot, then the encoded payload. This is
	 * the same prefix as the compact form.
	 */
	private static void appendSigningInput(ResettableState resettableState, ByteBuffer3 signingInput) {
		resettableState.state.writeTo(signingInput);
		signingInput.appendChar('.');
		Base64Decoder.encode(
				resettableState.inputBuffer.toBytes(), 
				0, 
				resettableState.inputBuffer.length(), 
				signingInput);
	}

	private static byte[] computeHmac(ResettableState resettableState, byte[] keyBytes) {
		ByteBuffer3 signingInput = new ByteBuffer3();
		appendSigningInput(resettableState, signingInput);
		int algorithmCode = resettableState.state.getAlgorithmCode();
		HmacSigner hmac = new HmacSigner(null, new Object());
		// Same three-way split as the key-length check in applyHmacSignature: code 0, code 1, any
		// other code.
		if(algorithmCode == 0) {
			hmac.setAlgorithm(13);
		} else if (algorithmCode == 1){
			hmac.setAlgorithm(14);
		} else {
			hmac.setAlgorithm(15);
		}
		hmac.setTruncation(false);
		hmac.setInput(keyBytes);
		return hmac.computeMac(signingInput.toBytes(), true);
	}
	
	/**
	 * Apply an HMAC signature
	 * 
	 * @param keyBytes key value
	 * @param resettableState working state
	 */
	private static void applyHmacSignature(byte[] keyBytes, ResettableState resettableState) {
		int algorithmCode = resettableState.state.getAlgorithmCode();
		// Minimum key is bits/8 bytes: code 0 needs 32, code 1 needs 48, anything else needs 64.
		// For example, a 40-byte key passes for code 0 but fails for code 1.
		int bits = algorithmCode == 0 ? 256 : algorithmCode == 1 ? 384 : 512;
		if(keyBytes.length < bits / 8) {
			ByteBuffer3 message = new ByteBuffer3();
			message.append("The Key length must be at least ");
			message.appendInt(bits);
			message.append(" bits.");
			throw new SshException(204, message.asText());
		}
		byte[] signature = computeHmac(resettableState, keyBytes);
		resettableState.outputBuffer.setBytes(signature);
	}

	/**
	 * Compute the HMAC signature and compare it with the signature in the working state
	 * 
	 * @param keyBytes key value
	 * @param resettableState working state
	 * @return true if the signature matches
	 */
	private static boolean verifyHmac(byte[] keyBytes, ResettableState resettableState) {
		// Fails early when the state reports the chain invalid, before computing the MAC.
		if (!resettableState.state.isChainValid()) {
			return false;
		}
		byte[] computed = computeHmac(resettableState, keyBytes);
		return resettableState.outputBuffer.contentEquals(computed);
	}

	/**
	 * @param rsaSigner the signer object
	 * @param algorithmCode the algorithm code to configure the signer for
	 */
	private static void configureRsa(RsaSigner rsaSigner, int algorithmCode) {
		// Codes 3 to 5 run with PSS off and 9 to 11 with PSS on, each trio using hash indexes 2,
		// 3, 4. Any other code throws 206.
		rsaSigner.setRaw(false);
		if (algorithmCode == 3) {
			rsaSigner.setPss(false);
			rsaSigner.setHashIndex(2);
		} else if (algorithmCode == 4) {
			rsaSigner.setPss(false);
			rsaSigner.setHashIndex(3);
		} else if (algorithmCode == 5) {
			rsaSigner.setPss(false);
			rsaSigner.setHashIndex(4);
		} else if (algorithmCode == 9) {
			rsaSigner.setPss(true);
			rsaSigner.setHashIndex(2);
		} else if (algorithmCode == 10) {
			rsaSigner.setPss(true);
			rsaSigner.setHashIndex(3);
		} else if (algorithmCode == 11) {
			rsaSigner.setPss(true);
			rsaSigner.setHashIndex(4);
		} else {
			throw new SshException(206, "Unsupported Algorithm. Should not happen.");
		}
	}
	
	/**
	 * Apply the RSA signature to the working state
	 * 
	 * @param cert the signing certificate
	 * @param resettableState working state
	 */
	private static void applyRsaSignature(Certificate2 cert, ResettableState resettableState) {
		ByteBuffer3 signingInput = new ByteBuffer3();
		appendSigningInput(resettableState, signingInput);
		RsaSigner rsaSigner = new RsaSigner(null, new Object());
		// The private key comes from the certificate, which applySignature has already checked for
		// null and validity.
		rsaSigner.setPrivateKey(cert);
		configureRsa(rsaSigner, resettableState.state.getAlgorithmCode());
		rsaSigner.setData(signingInput.toBytes());
		rsaSigner.sign();
		resettableState.outputBuffer.setBytes(rsaSigner.getSignature());
	}

	/**
	 * Verify the RSA signature in the working state
	 * 
	 * @param cert the verification certificate
	 * @param resettableState working state
	 * @return true if the signature matches
	 */
	private static boolean verifyRsa(Certificate2 cert, ResettableState resettableState) {
		if (!resettableState.state.isChainValid()) {
			return false;
		}
		ByteBuffer3 signingInput = new ByteBuffer3();
		appendSigningInput(resettableState, signingInput);
		RsaSigner rsaSigner = new RsaSigner(null, new Object());
		rsaSigner.setPublicCert(cert);
		configureRsa(rsaSigner, resettableState.state.getAlgorithmCode());
		rsaSigner.setData(signingInput.toBytes());
		rsaSigner.setSignature(resettableState.outputBuffer.toBytes());
		return rsaSigner.verify();
	}

	/**
	 * Decode the certificate
	 * 
	 * @param cert the certificate
	 * @param forVerification true if the operation is a verification
	 * @return a working certificate3 decoded from the certificate
	 * @throws SshException if the certificate is missing or invalid
	 */
	private static Certificate3 loadCertificate(Certificate2 cert, boolean forVerification) {
		Certificate3 certificateDecoded = null;
		try {
			// Any decoding failure becomes a 205 missing-or-invalid error.
			certificateDecoded = StreamUtils.wrapBuffer(cert);
		} catch (SshException e) {
			throw new SshException(205, "Missing or invalid certificate.");
		}
		if (!forVerification && certificateDecoded.isPublicOnly()) {
			// if we have only a public key we can still verify with it 
			throw new SshException(205, "Certificate must have private key.");
		}
		return certificateDecoded;
	}
	
	/**
	 * @param ecdsa the signer object
	 * @param algorithmCode the algorithm code to configure the object for
	 */
	private static void configureEcdsa(ConcatKdf ecdsa, int algorithmCode) {
		ecdsa.setPrehashed(false);
		// Codes 6, 7, 8 select curves 2, 3, 4; code 12 shares curve 2 with code 6. Other codes
		// throw 206.
		if (algorithmCode == 6) {
			ecdsa.setCurve(2);
		} else if (algorithmCode == 7) {
			ecdsa.setCurve(3);
		} else if (algorithmCode == 8) {
			ecdsa.setCurve(4);
		} else if (algorithmCode == 12) {
			ecdsa.setCurve(2);
		} else {
			throw new SshException(206, "Unsupported Algorithm. Should not happen.");
		}
	}
	
	/**
	 * Apply the ECDSA signature to the working state
	 * 
	 * @param cert      {@link Certificate3}
	 * @param resettableState working state
	 */
	private static void applyEcdsaSignature(Certificate3 cert, ResettableState resettableState) {
		ByteBuffer3 signingInput = new ByteBuffer3();
		appendSigningInput(resettableState, signingInput);
		ConcatKdf ecdsa = new ConcatKdf(null, new Object());
		configureEcdsa(ecdsa, resettableState.state.getAlgorithmCode());
		ecdsa.setPrivateKey(cert);
		ecdsa.setData(signingInput.toBytes());
		ecdsa.sign();
		resettableState.outputBuffer.setBytes(ecdsa.getSignature());
	}
	
	/**
	 * Verify the ECDSA signature in the working state
	 * 
	 * @param cert      {@link Certificate3}
	 * @param resettableState working state
	 * @return true if the signature matches
	 */
	private static boolean verifyEcdsa(Certificate3 cert, ResettableState resettableState) {
		if (!resettableState.state.isChainValid()) {
			return false;
		}
		ByteBuffer3 signingInput = new ByteBuffer3();
		appendSigningInput(resettableState, signingInput);
		ConcatKdf ecdsa = new ConcatKdf(null, new Object());
		configureEcdsa(ecdsa, resettableState.state.getAlgorithmCode());
		ecdsa.setPublicCert(cert); 
		ecdsa.setData(signingInput.toBytes());
		ecdsa.setSignature(resettableState.outputBuffer.toBytes());
		return ecdsa.verify();
	}
	
	/**
	 * Notify the listener if present of an error
	 * 
	 * @param code the error code
	 * @param message the error message
	 */
	@Override
	public void onError(int code, String message) {
		// The listener is optional; without one, notifications are dropped.
		if (listener != null) {
			listener.onError(code, message);
		}
	}

	/**
	 * Notify the listener if present of a property value
	 * 
	 * @param key   the property name
	 * @param value the property value
	 */
	public void notifyProperty(String key, String value) {
		if(listener != null) {
			listener.onProperty(key, value);
		}
	}
	
	/**
	 * Notify the listener if present of a parsed header
	 * 
	 * @param name the header name
	 * @param value the header value
	 * @param flags the header flags
	 */
	public void notifyHeader(String name, String value, int flags) {
		if(listener != null) {
			listener.onHeader(name, value, flags);
		}
	}

}
