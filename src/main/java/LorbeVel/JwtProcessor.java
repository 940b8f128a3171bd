package LorbeVel;

import java.util.Vector;

/**
 * Holds the claim fields and JOSE headers for one token. Sign and encrypt write their result to
 * encodedJwt. Decrypt and verify read inputMessage, falling back to encodedJwt, and refill the
 * claims and headers from the result.
 */
public class JwtProcessor extends ConfigurableProcessor {

	private TextBuffer3 encodedJwt;
	private TextBuffer3 inputMessage;
	private TextBuffer3 outputMessage;

	private TextBuffer3 audience;
	private TextBuffer3 expiration;
	private TextBuffer3 issuedAt;
	private TextBuffer3 issuer;
	private TextBuffer3 jwtId;
	private TextBuffer3 notBefore;
	private TextBuffer3 subject;
	private Vector claims;

	private Vector headers;

	private TextBuffer3 expectedAudience;
	private TextBuffer3 expectedExp;
	private TextBuffer3 expectedIssuer;
	private TextBuffer3 expectedSubject;
	private TextBuffer3 expectedNotBefore;
	private TextBuffer3 expectedIssuedAt;
	private TextBuffer3 expectedJwtId;

	private JweProcessor encryptionSettings;
	private ListenerAdapter signatureSettings;

	private TextBuffer3 audienceDelimiter;
	private boolean audienceAsString;
	private boolean isEncrypted; // Whether the last processed token was encrypted
	private boolean validateClaimTime;
	private boolean escapeForwardSlashes;

	private Certificate2 encryptionKey;
	private Certificate2 signatureKey;
	private Certificate2 issuerKey;

	private LogSink4 listener;

	public JwtProcessor(Object logger, Object algorithm) {
		super(algorithm);

		encodedJwt = new TextBuffer3();
		inputMessage = new TextBuffer3();
		outputMessage = new TextBuffer3();
		audience = new TextBuffer3();
		expiration = new TextBuffer3();
		issuedAt = new TextBuffer3();
		issuer = new TextBuffer3();
		jwtId = new TextBuffer3();
		notBefore = new TextBuffer3();
		subject = new TextBuffer3();
		claims = new Vector();

		headers = new Vector();

		expectedAudience = new TextBuffer3();
		expectedExp = new TextBuffer3();
		expectedIssuer = new TextBuffer3();
		expectedSubject = new TextBuffer3();
		expectedNotBefore = new TextBuffer3();
		expectedIssuedAt = new TextBuffer3();
		expectedJwtId = new TextBuffer3();

		if (logger instanceof LogSink4)
			listener = (LogSink4) logger;

		encryptionSettings = new JweProcessor(logger, algorithm);
		signatureSettings = new ListenerAdapter(logger, algorithm);

		audienceDelimiter = new TextBuffer3();

		// resetState does not touch audienceDelimiter, so the ";" default is set here. Claim-time
		// validation starts off.
		resetState();

		audienceDelimiter.set(";");
		validateClaimTime = false;
	}

	public void addAudience(String value) {
		audience.set(value);
	}

	public void setExpiration(String value) {
		expiration.set(value);
	}

	public void setIssuedAt(String value) {
		issuedAt.set(value);
	}

	public void setIssuer(String value) {
		issuer.set(value);
	}

	public void setJwtId(String value) {
		jwtId.set(value);
	}

	public void setNotBefore(String value) {
		notBefore.set(value);
	}

	public void setSubject(String value) {
		subject.set(value);
	}

	public void setEncryptionParam(int value) {
		encryptionSettings.setEncryptionAlgorithm(value);
	}

	public void setEncryptionParamSize(int value) {
		encryptionSettings.setContentEncryptionAlgorithm(value);
	}

	public void setSignatureParam(int value) {
		signatureSettings.setAlgorithm(value);
	}

	public void setEncryptionAlgorithm(String algorithm) {
		encryptionSettings.setKeyPassword(algorithm);
	}

	/**
	 * The same key is given to both the encryption and the signature settings.
	 */
	public void setKeyBytes(byte[] keyBytes) {
		encryptionSettings.setKey(keyBytes);
		signatureSettings.setKey(keyBytes);
	}

	public void setAlgorithm(String algorithm) {
		encryptionSettings.setKeyId(algorithm);
		signatureSettings.setContentType(algorithm);
	}

	public void setEncodedJwt(String jwt) {
		encodedJwt.set(jwt);
	}

	@Override
	protected String configure(ParameterToken pt) throws SshException {
		// A set of these shared options goes to both settings objects. A query answers from the
		// encryption side when the last token processed was encrypted, and from the signature side
		// otherwise.
		if (pt.matches("CloseInputStreamAfterProcess") || pt.matches("CloseOutputStreamAfterProcess")
				|| pt.matches("KeyEncoding") || pt.matches("StrictValidation") || pt.matches("SerializationMethod")
				|| pt.matches("RawHeader")) {
			if (pt.isQuery()) {
				return isEncrypted ? encryptionSettings.configure(pt) : signatureSettings.configure(pt);
			} else {
				encryptionSettings.configure(pt);
				signatureSettings.configure(pt);
			}
		} else if (pt.matches("PBES2Count") || pt.matches("PBES2SaltLength") || pt.matches("CompressionAlgorithm")
				|| pt.matches("PartyUInfo") || pt.matches("PartyVInfo")) {
			return encryptionSettings.configure(pt);
		} else if (pt.matches("IssuerCerts") || pt.matches("IncludeCertificateFormat") || pt.matches("AllowedSigningAlgorithms")) {
			return signatureSettings.configure(pt);
		} else if (pt.matches("AudienceDelimiter")) {
			if (pt.isQuery()) {
				return audienceDelimiter.get();
			} else {
				audienceDelimiter.set(pt.getRawValue());
			}
		} else if (pt.matches("AudienceAsString")) {
			if (pt.isQuery()) {
				return "" + audienceAsString;
			} else {
				audienceAsString = pt.getBooleanValue();
			}
		} else if (pt.matches("InputMessage")) {
			if (pt.isQuery()) {
				return inputMessage.get();
			} else {
				inputMessage.set(pt.getRawValue());
			}
		} else if (pt.matches("OutputMessage") && pt.isQuery()) {
			return getOutputJwt();
		} else if (pt.matches("ValidateClaimTime")) {
			if (pt.isQuery()) {
				return "" + validateClaimTime;
			} else {
				validateClaimTime = pt.getBooleanValue();
			}
		} else if (pt.matches("IsSigned") && pt.isQuery()) {
			return "" + !isEncrypted;
		} else if (pt.matches("IsEncrypted") && pt.isQuery()) {
			return "" + isEncrypted;
		} else if (pt.matches("ExpectedAudience")) {
			if (pt.isQuery()) {
				return expectedAudience.get();
			} else {
				expectedAudience.set(pt.getValue());
			}
		} else if (pt.matches("ExpectedExp")) {
			if (pt.isQuery()) {
				return expectedExp.get();
			} else {
				expectedExp.set(pt.getValue());
			}
		} else if(pt.matches("ExpectedIssuer")) {
			if (pt.isQuery()) {
				return expectedIssuer.get();
			} else {
				expectedIssuer.set(pt.getValue());
			}
		} else if (pt.matches("ExpectedSubject")) {
			if (pt.isQuery()) {
				return expectedSubject.get();
			} else {
				expectedSubject.set(pt.getValue());
			}
		} else if (pt.matches("ExpectedNotBefore")) {
			if (pt.isQuery()) {
				return expectedNotBefore.get();
			} else {
				expectedNotBefore.set(pt.getValue());
			}
		} else if (pt.matches("ExpectedIssuedAt")) {
			if (pt.isQuery()) {
				return expectedIssuedAt.get();
			} else {
				expectedIssuedAt.set(pt.getValue());
			}
		} else if (pt.matches("ExpectedJWTId")) {
			if (pt.isQuery()) {
				return expectedJwtId.get();
			} else {
				expectedJwtId.set(pt.getValue());
			}
		} else if (pt.matches("EscapeForwardSlashes")) {
			if (pt.isQuery()) {
				return escapeForwardSlashes + "";
			} else {
				escapeForwardSlashes = pt.getBooleanValue();
			}
		} else if (pt.matches("SignAndEncrypt") && pt.isQuery()) {
			signAndEncrypt();
		} else if (pt.matches("DecryptAndVerify") && pt.isQuery()) {
			decryptAndVerify();
		} else if (pt.matches("EncryptionKey")) {
			if (pt.isQuery()) {
				return ByteUtil.encode(encryptionSettings.getKey());
			} else {
				encryptionSettings.setKey(ByteUtil.decode(pt.getValue()));
			}
		} else if (pt.matches("SignatureKey")) {
			if (pt.isQuery()) {
				return ByteUtil.encode(signatureSettings.getKey());
			} else {
				signatureSettings.setKey(ByteUtil.decode(pt.getValue()));
			}
		} else {
			return super.configure(pt);
		}

		// Every handled set, and the query-triggered operations, return an empty string.
		return "";
	}

	public void decrypt() {
		decryptJwe();
	}

	public void encrypt() {
		encryptJwe();
	}

	public void sign() {
		signJwt();
	}

	public void verify() {
		verifyJws();
	}

	/**
	 * The signed token becomes the input of the encryption step, so the JWE wraps the JWS. The
	 * "cty: JWT" header marks the nesting. Any earlier inputMessage is overwritten.
	 */
	public void signAndEncrypt() {
		sign();
		inputMessage.assign(encodedJwt);
		addHeader("cty", "JWT", 2);
		encrypt();
	}

	public void decryptAndVerify() {
		decrypt();

		// After decryption the payload must be a three-part JWS. Otherwise error 201 is raised
		// before verify is attempted.
		if (!isJws(outputMessage.get()))
			throw new SshException(201, "Cannot find the signature after the decryption.");

		inputMessage.assign(encodedJwt);
		verify();
	}

	public void addHeader(String name, String value, int type) {
		JoseHeader.addEntry(headers, name, value, type);
	}

	private void resetState() throws SshException {
		audience.clear();
		expiration.clear();
		issuedAt.clear();
		issuer.clear();
		jwtId.clear();
		notBefore.clear();
		subject.clear();
		inputMessage.clear();
		outputMessage.clear();
		encodedJwt.clear();
		claims.clear();
		headers.clear();
		expectedAudience.clear();
		expectedExp.clear();
		expectedIssuer.clear();
		expectedIssuedAt.clear();
		expectedNotBefore.clear();
		expectedSubject.clear();
		expectedJwtId.clear();

		encryptionSettings.reset();
		signatureSettings.reset();

		audienceAsString = false;
		isEncrypted = false;
		escapeForwardSlashes = true;
	}

	private void fillPayload(TextBuffer3 payloadText) {
		// A non-empty inputMessage is used as the raw payload, and the claim fields are ignored.
		if (inputMessage.length() > 0) {
			payloadText.setBytes(inputMessage.getBytes());
		} else {
			buildClaims(payloadText);
		}
	}

	private String getInputJwt() {
		return (inputMessage.length() > 0) ? inputMessage.get() : encodedJwt.get();
	}

	private String getOutputJwt() {
		// An empty outputMessage, as left by sign or encrypt, makes encodedJwt the output.
		return (outputMessage.length() <= 0) ? encodedJwt.get() : outputMessage.get();
	}

	private void encryptJwe() {
		for (int i = 0; i < headers.size(); i++) {
			ConnectionSettings3 setting = (ConnectionSettings3) headers.get(i);
			encryptionSettings.addEvent(setting.getLeftSetting(),
					setting.getRightSetting(), setting.getLimit());
		}

		encryptionSettings.setCertificate(issuerKey);

		TextBuffer3 payloadText = new TextBuffer3();
		fillPayload(payloadText);

		encryptionSettings.setInput(payloadText.getBytes());
		encryptionSettings.encrypt();

		// outputMessage is cleared so the OutputMessage query returns this new token.
		encodedJwt.setBytes(encryptionSettings.getOutput());
		outputMessage.clear();
	}

	private void decryptJwe() {
		String jwt = getInputJwt();

		// Error 301 is raised when neither inputMessage nor encodedJwt holds a token.
		if (lengthOf(jwt) <= 0)
			throw new SshException(301, "EncodedJWT must be set before attempting this operation.");

		encryptionSettings.setCertificate(encryptionKey);
		encryptionSettings.setInput(ByteUtil.toBytes(jwt));
		encryptionSettings.decrypt();

		outputMessage.setBytes(encryptionSettings.getOutput());

		// A nested JWE or JWS is kept as encodedJwt for the next step. A plain payload is parsed
		// as claims.
		if (isJwe(outputMessage.get()) || isJws(outputMessage.get())) {
			encodedJwt.set(outputMessage.get());
		} else {
			parseClaims(outputMessage.get());
		}

		setHeaders(encryptionSettings.getEvents());

		// This flag decides the IsSigned and IsEncrypted answers and routes the shared option
		// queries.
		isEncrypted = true;
	}

	private void signJwt() {
		for (int i = 0; i < headers.size(); i++) {
			ConnectionSettings3 setting = (ConnectionSettings3) headers.get(i);
			signatureSettings.addHeader(setting.getLeftSetting(),
					setting.getRightSetting(), setting.getLimit());
		}

		TextBuffer3 payloadText = new TextBuffer3();
		signatureSettings.setCertificate(encryptionKey);
		fillPayload(payloadText);

		signatureSettings.setInput(payloadText.getBytes());
		signatureSettings.sign();

		encodedJwt.setBytes(signatureSettings.getOutput());
		outputMessage.clear();
	}

	private void verifyJws() {
		String jwt = getInputJwt();

		if (lengthOf(jwt) <= 0)
			throw new SshException(301, "EncodedJWT must be set before attempting this operation.");

		signatureSettings.setCertificate(signatureKey);
		signatureSettings.setInput(ByteUtil.toBytes(jwt));

		signatureSettings.verify();

		outputMessage.setBytes(signatureSettings.getOutput());
		parseClaims(outputMessage.get());
		setHeaders(signatureSettings.getHeaders());

		isEncrypted = false;
	}

	private void addClaim(String key, String value, int type) {
		SettingsPair pair = new SettingsPair();
		pair.setFirst(key);
		pair.setSecond(value);
		pair.setLevel(type);
		claims.add(pair);
	}

	private void setHeaders(Vector headerList) {
		headers.clear();

		for (int i = 0; i < headerList.size(); i++) {
			ConnectionSettings3 setting = (ConnectionSettings3) headerList.get(i);
			JoseHeader.addEntry(headers, setting.getLeftSetting(),
					setting.getRightSetting(), setting.getLimit());
		}
	}

	/**
	 * Registered claims are written only when non-empty, in the order aud, exp, iat, nbf, iss,
	 * jti, sub. The custom claims follow in the order they were added.
	 */
	private void buildClaims(TextBuffer3 payloadText) {
		DocumentReader jsonWriter = new DocumentReader(this, this);
		jsonWriter.setEscapeSlashes(escapeForwardSlashes);
		jsonWriter.startObject();

		DelimitedTokenizer tk;
		if (audience.length() > 0)
		{
			tk = new DelimitedTokenizer();
			// The audience is split on the delimiter and empty tokens are skipped. For example,
			// "a;;b" gives two values.
			tk.setInput(audience.get(), audienceDelimiter.get());
			tk.setSkipDelimiters(true);

			int count = tk.countTokens();

			jsonWriter.writeName("aud");

			// A single audience may be written as a plain string instead of an array.
			if (audienceAsString && (count == 1)) {
				jsonWriter.writeValue(tk.nextToken(), 2);
			} else {
				jsonWriter.startArray();
				while (tk.hasMoreTokens()) {
					jsonWriter.writeValue(tk.nextToken(), 2);
				}
				jsonWriter.endArray();
			}
		}

		if (expiration.length() > 0)
			jsonWriter.writeProperty("exp", expiration.get(), 3);

		if (issuedAt.length() > 0)
			jsonWriter.writeProperty("iat", issuedAt.get(), 3);

		if (notBefore.length() > 0)
			jsonWriter.writeProperty("nbf", notBefore.get(), 3);

		if (issuer.length() > 0)
			jsonWriter.writeProperty("iss", issuer.get(), 2);

		if (jwtId.length() > 0)
			jsonWriter.writeProperty("jti", jwtId.get(), 2);

		if (subject.length() > 0)
			jsonWriter.writeProperty("sub", subject.get(), 2);

		for (int i = 0; i < claims.size(); i++) {
			SettingsPair pair = (SettingsPair) claims.get(i);
			jsonWriter.writeProperty(pair.getFirst(), pair.getSecond(), pair.getLevel());
		}

		jsonWriter.endObject();

		payloadText.set(jsonWriter.getText());
	}

	private void parseClaims(String claimsString) {
		TextBuffer3 jsonPath = new TextBuffer3();
		TextBuffer3 indexPath = new TextBuffer3();

		// Parsing replaces all claims. Registered claims are added to the list too, as well as to
		// their own fields.
		claims.clear();

		DocumentReader jsonReader = new DocumentReader(null, new Object());
		jsonReader.setInput(claimsString);
		jsonReader.setBuildDom(true);
		jsonReader.setMode(1);
		jsonReader.setBuffered(true);

		try {
			jsonReader.parse();
		} catch (SshException ex) {
			TextBuffer3 message = new TextBuffer3();
			message.set("Failed to parse claims: ");
			message.append(ex.getMessage());

			throw new SshException(302, message.get());
		}

		String claimValue = "";

		int claimType;
		// Top-level members are walked by index: "/json/[1]" first, then the relative paths
		// "../[2]", "../[3]" and so on, until a move fails.
		jsonPath.set("/json/[1]");
		boolean isClaims = jsonReader.moveTo(jsonPath.get());

		TextBuffer3 pathStr = new TextBuffer3();

		for (int i = 1; isClaims; i++) {
			claimValue = jsonReader.getValue();
			claimType = jsonReader.getValueType();
			pathStr.set(jsonReader.getName());

			addClaim(pathStr.get(), claimValue, claimType);

			if (pathStr.equalsText("iss")) {
				reportClaim("iss", claimValue, claimType);
				issuer.set(claimValue);
			} else if (pathStr.equalsText("sub")) {
				reportClaim("sub", claimValue, claimType);
				subject.set(claimValue);
			} else if (pathStr.equalsText("aud")) {
				// The current path is saved and restored in finally. The relative "../[i+1]" step
				// of the outer loop then still starts from the aud member after its array was
				// walked.
				jsonPath.set(jsonReader.getPath());
				audience.clear();

				try {
					if (claimType == 2) {
						audience.set(claimValue);
					} else {
						// An audience array is joined with the audience delimiter.
						isClaims = jsonReader.moveTo("[1]");

						// Array entries are joined with the delimiter. For example, ["a","b"]
						// gives "a;b" with the default delimiter.
						for (int j = 1; isClaims; j++) {
							if (audience.length() > 0)
								audience.append(audienceDelimiter.get());

							audience.append(jsonReader.getValue());

							indexPath.set("../[");
							indexPath.appendInt(j + 1);
							indexPath.appendChar(']');

							isClaims = jsonReader.moveTo(indexPath.get());
						}
					}

					reportClaim("aud", audience.get(), 2);
				} finally {
					jsonReader.setPath(jsonPath.get());
				}
			} else if (pathStr.equalsText("exp")) {
				reportClaim("exp", claimValue, claimType);
				expiration.set(claimValue);
			} else if (pathStr.equalsText("nbf")) {
				reportClaim("nbf", claimValue, claimType);
				notBefore.set(claimValue);
			} else if (pathStr.equalsText("iat")) {
				reportClaim("iat", claimValue, claimType);
				issuedAt.set(claimValue);
			} else if (pathStr.equalsText("jti")) {
				reportClaim("jti", claimValue, claimType);
				jwtId.set(claimValue);
			} else {
				reportClaim(pathStr.get(), claimValue, claimType);
			}

			pathStr.set("../[");
			pathStr.appendInt(i + 1);
			pathStr.appendChar(']');

			isClaims = jsonReader.moveTo(pathStr.get());
		}

		// The time check runs only when ValidateClaimTime is set. The expected-value checks below
		// always run.
		if (validateClaimTime) {
			if (checkTimeWindow() != 0)
				throw new SshException(303, "The JWT Claim is not within its validity period.");
		}

		validateExpected("Issuer", expectedIssuer, issuer);
		validateExpected("Subject", expectedSubject, subject);
		validateExpected("Audience", expectedAudience, audience);
		validateExpected("Expiration Time", expectedExp, expiration);
		validateExpected("Not Before", expectedNotBefore, notBefore);
		validateExpected("Issued At", expectedIssuedAt, issuedAt);
		validateExpected("JWT ID", expectedJwtId, jwtId);
	}

	private boolean isJwe(String str) {
		StringList2 strList = new StringList2();
		StreamUtils.tokenizeInto(str, strList);

		// Compact JWE serialization has five parts, and compact JWS serialization has three.
		if (strList.size() == 5) {
			return true;
		}

		return false;
	}

	private boolean isJws(String str) {
		StringList2 strList = new StringList2();
		StreamUtils.tokenizeInto(str, strList);

		if (strList.size() == 3) {
			return true;
		}

		return false;
	}

	private int checkTimeWindow() {

		long expLong = 0;
		long nbfLong = 0;

		// A non-numeric exp or nbf makes Long.parseLong throw NumberFormatException.
		if (expiration.length() > 0)
			expLong = Long.parseLong(expiration.get());

		if (notBefore.length() > 0)
			nbfLong = Long.parseLong(notBefore.get());

		// When both exp and nbf are missing or not positive, the token counts as valid. Returning
		// -1 means not yet valid, and 1 means expired. For example, with nbf=100 and a current
		// time of 50, the result is -1.
		if ((expLong <= 0) && (nbfLong <= 0))
			return 0;

		long current = currentTimeSeconds();
		if (current < nbfLong)
			return -1;

		if (expLong > 0 && current > expLong)
			return 1;

		return 0;
	}

	private int validateExpected(String claimName, TextBuffer3 expectedValue,
			TextBuffer3 actualValue) {
		// An empty expected value skips the check. Otherwise the texts must match exactly, or
		// error 304 is raised.
		if (expectedValue.length() > 0 && !expectedValue.equalsText(actualValue.get())) {
			TextBuffer3 message = new TextBuffer3();

			message.setFormat("Invalid claim (%s): The expected value is '%s', but is '%s'", claimName,
					expectedValue.get(), actualValue.get());

			throw new SshException(304, message.get());
		}

		return 0;
	}

	private long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	@Override
	public void onError(int code, String description) {
		if (listener != null)
			listener.writeCode(code, description);
	}

	public void reportClaim(String claimName, String claimValue, int valueType) {
		if (listener != null)
			listener.writeEntry(claimName, claimValue, valueType);
	}
}
