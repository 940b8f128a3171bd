/*
 * Encrypts and decrypts JWE messages. Encrypt reads the whole input, picks a key-management path
 * from the header's algorithm and writes a dot-joined compact form. Decrypt reads the whole input,
 * parses the compact form back into the shared context, unwraps the content key and writes the
 * plaintext. The ResettableContainer in context is shared by all helpers: it holds the header and
 * four byte buffers that the key-management helpers and JweCipher fill or read. Callers set
 * algorithms, then key, password or certificate, then input, then call encrypt or decrypt and read
 * getOutput; prepareStreams runs before any stream use and closeStreams after it, which is when
 * getOutput's bytes are captured.
 */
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

public class JweProcessor extends ConfigurableProcessor {
	private ResettableContainer context;
	private TextBuffer3 inputBuffer, outputBuffer, inputFile, outputFile;
	private TextBuffer4 key;
	private TextBuffer3 keyPassword;
	private boolean overwrite;
	private Certificate2 certificate;
	/**
	 * Serves two roles: entries added by addEvent become custom header parameters on encrypt, and
	 * parseHeader clears it and refills it with every member of a parsed header.
	 */
	private Vector events;
	/**
	 * Both algorithm ids are kept here as well as in the header so that strict validation in
	 * decryptData can compare a parsed header against what was configured.
	 */
	private int encryptionAlgorithm;
	private int contentEncryptionAlgorithm;
	/**
	 * Says whether closeStreams may close each stream; prepareStreams recomputes these on every
	 * call.
	 */
	private boolean inputOwned, outputOwned;
	private InputStream inputStream;
	private OutputStream outputStream;

	protected Logger3 listener;
	private boolean closeInputAfterProcess, closeOutputAfterProcess;
	private int keyEncoding;
	private int serializationMethod;
	private int pbes2SaltLength;
	private int pbes2Count;
	private boolean strictValidation;
	private boolean keyOnly;

	/**
	 * javaListener is kept only when it is a Logger3, otherwise the logging callbacks do nothing.
	 * resetState runs before the option defaults are assigned because it does not touch those
	 * options.
	 */
	public JweProcessor(Object javaListener, Object xapiListener) {
		super(xapiListener);
		this.context = new ResettableContainer();
		this.inputBuffer = new TextBuffer3();
		this.outputBuffer = new TextBuffer3();
		this.inputFile = new TextBuffer3();
		this.outputFile = new TextBuffer3();
		this.key = new TextBuffer4();
		this.keyPassword = new TextBuffer3();
		this.certificate = null;
		this.events = new Vector();
		this.inputOwned = false;
		this.outputOwned = false;
		this.inputStream = null;
		this.outputStream = null;
		this.listener = null;

		if (javaListener instanceof Logger3) this.listener = (Logger3) javaListener;

		resetState();

		closeInputAfterProcess = true;
		closeOutputAfterProcess = true;
		serializationMethod = 0;
		keyEncoding = 0;
		pbes2SaltLength = 16;
		pbes2Count = 1000;
		strictValidation = false;
		keyOnly = false;
	}

	public void setInput(byte[] input) {
		this.inputBuffer.setBytes(input);
	}

	public byte[] getOutput() {
		return this.outputBuffer.getBytes();
	}

	public void setKeyId(String keyId) {
		context.header.setKid(keyId);
	}

	public int getCompressionAlgorithm() {
		return compressionCode(context.header.getCompression());
	}

	public void setCompressionAlgorithm(int compressionAlgorithm) {
		// compressionName throws for any code other than 0 or 1 before the header is touched, so
		// an invalid code leaves the header unchanged.
		String name = compressionName(compressionAlgorithm);
		context.header.setCompression(name);
	}

	public void setContentEncryptionAlgorithm(int value) {
		// Stored both in the header, which drives encryption, and in a field that strict
		// validation compares a parsed header against.
		this.contentEncryptionAlgorithm = value;
		context.header.setEncryptionId(value);
	}

	public void setEncryptionAlgorithm(int encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
		context.header.setAlgorithmId(encryptionAlgorithm);
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword.setText(keyPassword);
	}

	public byte[] getKey() {
		return key.getBytes();
	}

	public void setKey(byte[] key) {
		this.key.setBytes(key);
	}

	public Vector getEvents() {
		return this.events;
	}

	public void setCertificate(Certificate2 certificate) {
		this.certificate = certificate;
	}

	public void reset() {
		// Clears per-message inputs and state but keeps option values such as PBES2Count,
		// KeyEncoding, StrictValidation and the close-stream flags.
		resetState();
	}

	public void encrypt() {
		this.doEncrypt();
	}

	public void decrypt() {
		this.doDecrypt();
	}

	public void addEvent(String name, String value, int type) {
		// Entries added here become custom header parameters the next time encrypt runs, since
		// encryptData hands events to the header.
		JoseHeader.addEntry(events, name, value, type);
	}

	@Override
	protected String configure(ParameterToken token) throws SshException {
		if (token.nameEquals("SerializationMethod")) {
			if (token.isQuery()) return serializationMethod + "";
			serializationMethod = token.intValue();
		} else if (token.nameEquals("PBES2Count")) {
			if (token.isQuery()) return pbes2Count + "";
			pbes2Count = token.intValue();
		} else if (token.nameEquals("PBES2SaltLength")) {
			if (token.isQuery()) return pbes2SaltLength + "";
			pbes2SaltLength = token.intValue();
		} else if (token.nameEquals("CloseInputStreamAfterProcess")) {
			if (token.isQuery()) return closeInputAfterProcess + "";
			closeInputAfterProcess = token.boolValue();
		} else if (token.nameEquals("CloseOutputStreamAfterProcess")) {
			if (token.isQuery()) return closeOutputAfterProcess + "";
			closeOutputAfterProcess = token.boolValue();
		} else if (token.nameEquals("CompressionAlgorithm")) {
			// Reports the code mapped back from the header, e.g. a DEF zip value gives 1 and an
			// empty one gives 0.
			if (token.isQuery()) return getCompressionAlgorithm() + "";
			setCompressionAlgorithm(token.intValue());
		} else if (token.nameEquals("PartyUInfo")) {
			if (token.isQuery()) return context.header.getPartyU();
			context.header.setPartyU(token.stringValue());
		} else if (token.nameEquals("PartyVInfo")) {
			if (token.isQuery()) return context.header.getPartyV();
			context.header.setPartyV(token.stringValue());
		} else if (token.nameEquals("StrictValidation")) {
			if (token.isQuery()) return strictValidation + "";
			strictValidation = token.boolValue();
		} else if (token.nameEquals("KeyEncoding")) {
			if (token.isQuery()) return keyEncoding + "";
			keyEncoding = token.intValue();
		} else if (token.nameEquals("RawHeader") && token.isQuery()) {
			return context.header.toString() + "";
		} else {
			return super.configure(token);
		}

		return "";
	}

	private void resetState() throws SshException {
		context.reset();
		inputBuffer.clear();
		outputBuffer.clear();
		inputFile.clear();
		outputFile.clear();
		key.clear();
		keyPassword.clear();
		events.clear();
		this.overwrite = false;
		this.inputOwned = false;
		this.outputOwned = false;
		this.certificate = null;
		this.contentEncryptionAlgorithm = 0;
		this.encryptionAlgorithm = 0;
	}

	private void prepareStreams() {
		if (outputStream == null) {
			// Checked before any stream is opened, so an existing file is refused before
			// FileOutputStream could truncate it.
			if (outputFile.length() > 0 && !overwrite) {
				if (Base64Decoder.fileExists(outputFile.getText())) throw new SshException(107, "OutputFile already exists and Overwrite is False.");
			}
		}

		// A stream opened here is owned, and closeStreams later closes and nulls it, so the next
		// call opens a fresh one.
		outputOwned = false;
		inputOwned = false;
		if (inputStream == null) {
			inputOwned = true;

			if (inputFile.length() > 0) {
				try {
					this.inputStream = new FileInputStream(inputFile.getText());
				} catch (FileNotFoundException ex) {
					throw new SshException(305, "An I/O exception has occurred: " + SshException.messageOf(ex));
				}
			} else {
				// Without an input file, the bytes set through setInput are read.
				this.inputStream = new ByteArrayInputStream(inputBuffer.getBytes());
			}
		} else {
			inputOwned = closeInputAfterProcess; // caller's stream is closed only if the option says so
		}

		if (outputStream == null) {
			outputOwned = true;

			if (outputFile.length() > 0) {
				try {
					this.outputStream = new FileOutputStream(outputFile.getText());
				} catch (FileNotFoundException ex) {
					// Closes the input stream opened above, when owned, before the error
					// propagates.
					closeStreams();
					throw new SshException(306, "An I/O exception has occurred: " + SshException.messageOf(ex));
				}
			} else {
				// Output collected in memory is copied to outputBuffer by closeStreams, which is
				// how getOutput gets its bytes.
				this.outputStream = new ByteArrayOutputStream();
			}
		} else {
			outputOwned = closeOutputAfterProcess;
		}
	}

	/**
	 * Closes only streams this object owns; a stream it does not own is left open and stays in its
	 * field.
	 */
	private void closeStreams() {
		try {
			if (inputOwned) {
				if (this.inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			}
			if (outputOwned) {
				if (this.outputStream != null) {
					// The bytes are copied before close and nulling, or getOutput would have
					// nothing after encrypt or decrypt. Output written to a file is not copied.
					if (this.outputStream instanceof ByteArrayOutputStream) {
						this.outputBuffer.setBytes(((ByteArrayOutputStream) outputStream).toByteArray());
					}

					outputStream.close();
					outputStream = null;
				}
			}
		} catch (IOException ex) {
			throw new SshException (304, "Error writing data.");
		}
	}

	private void doEncrypt() {
		// Each check matches a branch of encryptData, so missing key material fails before any
		// stream is opened.
		if (this.keyOnly) {
			if (key.length() <= 0) throw new SshException(109, "Key must be set.");
		} else {
			if ((context.header.isRsa() || context.header.isEcdhEs()) && !hasCertificate()) throw new SshException(110, "Certificate (or RecipientCert) must be set for the selected algorithm.");
	
			if ((context.header.isDirect() || context.header.isAesGcmKw() || context.header.isAesKw()) && key.length() <= 0) throw new SshException (109, "Key must be set for the selected algorithm.");
	
			if (context.header.isPbes2() && keyPassword.length() <= 0) throw new SshException (108, "KeyPassword must be set for the selected algorithm.");
		}

		// Streams open only after validation, and closeStreams in the finally block still runs
		// when encryption or writing throws.
		this.prepareStreams();
		try {
			this.encryptData(context);
			writeCompactSerialization(context);
			context.secondBuffer.clear();
		} finally {
			this.closeStreams();
		}
	}

	private void doDecrypt() {
		this.prepareStreams();
		try {
			TextBuffer3 buffer = new TextBuffer3();
			// The whole serialized message is read into memory as text before parsing.
			StreamUtils.copyStream(inputStream, buffer);
			this.deserializeCompact(buffer.getText(), context);
			decryptData(context);
		} finally {
			this.closeStreams();
		}
	}

	private void encryptData(ResettableContainer container) {
		TextBuffer3 plaintext = new TextBuffer3();
		// Plaintext is read fully into memory; every branch below works on the whole byte array.
		StreamUtils.copyStream(this.inputStream, plaintext);

		// Caller-added entries go into the header before the key-management branch, so they are
		// part of the header that is written out.
		context.header.setCustomParams(events);

		// The direct test comes first, so a direct header never reaches the other branches. A raw
		// key is decoded according to keyEncoding before it is used.
		if (keyOnly || container.header.isDirect()) {
			TextBuffer4 keyBuffer = new TextBuffer4();
			Base64Decoder.decodeKey(key, this.keyEncoding, keyBuffer);
			encryptDirect(keyBuffer.getBytes(), plaintext.getBytes(), container);
		} else if (container.header.isRsa()) {
			rsaEncryptKey(certificate, plaintext.getBytes(), container);
		} else if (container.header.isAesKw() || container.header.isAesGcmKw()) {
			TextBuffer4 keyBuffer = new TextBuffer4();
			Base64Decoder.decodeKey(key, this.keyEncoding, keyBuffer);
			encryptWithKey(keyBuffer.getBytes(), plaintext.getBytes(), container);
		} else if (container.header.isPbes2()) {
			// The count goes into the header before derivation because encryptPbes2 reads it back
			// from there, and the header also carries it out as p2c.
			container.header.setP2c(this.pbes2Count);
			encryptPbes2(keyPassword.getText(), this.pbes2SaltLength, plaintext.getBytes(), container);
		} else if (container.header.isEcdhEs()) {
			ecdhEncrypt(certificate, plaintext.getBytes(), container);
		} else {
			throw new SshException(104, "Unsupported EncryptionAlgorithm.");
		}
	}

	private void decryptData(ResettableContainer container) {
		byte[] cipherText = null;

		// With strict validation, the parsed header must name the same algorithm ids that were set
		// on this object; otherwise the header alone chooses the path.
		if (this.strictValidation) {
			if (container.header.getAlgorithmId() != this.encryptionAlgorithm) throw new SshException(115, "Error decrypting: Invalid EncryptionAlgorithm.");
			if (container.header.getEncryptionId() != this.contentEncryptionAlgorithm) throw new SshException(115, "Error decrypting: Invalid ContentEncryptionAlgorithm.");
		}

		if (container.header.isRsa()) {
			cipherText = rsaDecryptKey(certificate, container);
		} else if (container.header.isDirect()) {
			TextBuffer4 keyBuffer = new TextBuffer4();
			Base64Decoder.decodeKey(key, this.keyEncoding, keyBuffer);
			cipherText = decryptDirect(keyBuffer.getBytes(), container);
		} else if (container.header.isAesKw() || container.header.isAesGcmKw()) {
			TextBuffer4 keyBuffer = new TextBuffer4();
			Base64Decoder.decodeKey(key, this.keyEncoding, keyBuffer);
			cipherText = decryptWithKey(keyBuffer.getBytes(), container);
		} else if (container.header.isPbes2()) {
			cipherText = decryptPbes2(keyPassword.getText(), container);
			// After PBES2 the header's p2c replaces the configured count, so querying PBES2Count
			// shows the value the message used.
			this.pbes2Count = container.header.getP2c();
		} else if (container.header.isEcdhEs()) {
			cipherText = ecdhDecrypt(certificate, container);
		} else {
			throw new SshException(104, "Unsupported EncryptionAlgorithm.");
		}

		try {
			// A null result from the branch above writes nothing.
			if (cipherText != null) this.outputStream.write(cipherText, 0, cipherText.length);
		} catch (IOException ex) {
			throw new SshException(ex, 112, "Error writing data.");
		}
	}

	private void writeCompactSerialization(ResettableContainer container) {
		TextBuffer3 compactOutput = new TextBuffer3();
		// 0 is compact serialization
		if (this.serializationMethod == 0) {
			// Builds five parts joined by four dots: the header form, then the four container
			// buffers in order, each base64-encoded. An empty buffer leaves its part empty; for
			// example, ECDH mode 7 clears firstBuffer, so the header is followed by two dots.
			container.header.writeTo(compactOutput);
			compactOutput.append('.');

			if (container.firstBuffer.length() > 0) Base64Decoder.encode(container.firstBuffer.getBytes(), 0, container.firstBuffer.length(), compactOutput);
			compactOutput.append('.');

			if (container.secondBuffer.length() > 0) Base64Decoder.encode(container.secondBuffer.getBytes(), 0, container.secondBuffer.length(), compactOutput);
			compactOutput.append('.');

			// Unlike the other three buffers, thirdBuffer is encoded without a length test.
			Base64Decoder.encode(container.thirdBuffer.getBytes(), 0, container.thirdBuffer.length(), compactOutput);
			compactOutput.append('.');

			if (container.fourthBuffer.length() > 0) Base64Decoder.encode(container.fourthBuffer.getBytes(), 0, container.fourthBuffer.length(), compactOutput);
		} else {
			throw new SshException(116, "JSON Serialization is not supported.");
		}

		try {
			this.outputStream.write(compactOutput.getBytes(), 0, compactOutput.length());
		} catch (IOException ex) {
			throw new SshException(ex, 112, "Error writing data.");
		}
	}

	private void deserializeCompact(String compactString, ResettableContainer container) {
		// Empty text fails early with code 116.
		if (textLength(compactString) <= 0) throw new SshException (116, "No data to parse.");
		StringList2 segments = new StringList2();
		StreamUtils.tokenizeInto(compactString, segments);

		// Exactly five tokens mean compact form. Each token after the header is base64-decoded
		// into the matching container buffer, in the same order writeCompactSerialization wrote
		// them.
		if (segments.size() == 5) {
			this.serializationMethod = 0;

			this.parseHeader(segments.get(0), container.header);

			container.firstBuffer.clear();
			Base64Decoder.decode(segments.get(1), container.firstBuffer);

			container.secondBuffer.clear();
			Base64Decoder.decode(segments.get(2), container.secondBuffer);

			container.thirdBuffer.clear();
			Base64Decoder.decode(segments.get(3), container.thirdBuffer);

			container.fourthBuffer.clear();
			Base64Decoder.decode(segments.get(4), container.fourthBuffer);

			// Runs only after the whole header is loaded, so every parsed parameter is available
			// to the check.
			if (!container.header.isChainValid()) throw new SshException(111, "A header parameter defined as critical is not present.");
		} else {
			// Any other token count is tried as JSON: invalid JSON fails with 101, and valid JSON
			// still ends in error 116 after serializationMethod is set to 1.
			DocumentReader root = new DocumentReader(this, this);
			root.setInputText(compactString);
			root.setValidate(true);
			try {
				root.parse();
			} catch (SshException ex) {
				throw new SshException(101, "Invalid JSON serialized JWE value.");
			}

			this.serializationMethod = 1;

			throw new SshException(116, "JSON deserialize is not supported.");
		}
	}

	/**
	 * Decodes the base64 header, parses it as JSON and walks its members by index. The first path
	 * selects member 1 under the root, and each later path steps to the parent and selects member
	 * count, so members 1, 2, 3 and so on are visited until a selection fails. events is cleared
	 * first, so afterwards it holds this header's members.
	 */
	private void parseHeader(String compactHeader, JweHeader output) {
		TextBuffer3 decoded = new TextBuffer3();
		int count = 1;

		events.clear();
		output.reset();
		output.setRawCompact(compactHeader);

		Base64Decoder.decode(compactHeader, decoded);

		TextBuffer3 xpathBuffer = new TextBuffer3();
		TextBuffer3 base64Value = new TextBuffer3();

		DocumentReader root = new DocumentReader(null, new Object());
		root.setInputText(decoded.getText());
		root.setValidate(true);
		root.setBuildMode(1);
		root.setCacheNodes(true);
		root.parse();

		xpathBuffer.setText("/json/[" + 1 + "]");
		boolean hasNode = root.selectPath(xpathBuffer.getText());
		while (hasNode) {
			TextBuffer3 name = new TextBuffer3();
			name.setText(root.getElementName());

			String value = root.getValue();
			int type = root.getValueType();

			// Every member, known or not, is recorded and reported to the listener before it is
			// interpreted.
			JoseHeader.addEntry(events, name.getText(), value, type);

			this.notifyParameterAt(name.getText(), value, type);

			// An unknown alg or enc value stops parsing with an error; the other named parameters
			// are stored as given.
			if (name.equalsText("alg")) {
				output.setAlgorithm(value);
				if (output.isUnknownAlgorithm()) {
					TextBuffer3 message = new TextBuffer3();
					message.append("Unsupported JWE key encryption algorithm ");
					message.append(value);
					throw new SshException(104, message.getText());
				}
			} else if (name.equalsText("enc")) {
				output.setEncryption(value);
				if (output.isUnknownEncryption()) {
					TextBuffer3 message = new TextBuffer3();
					message.append("Unsupported JWE ContentEncryptionAlgorithm.");
					message.append(value);
					throw new SshException(103, message.getText());
				}
			} else if (name.equalsText("zip")) {
				output.setCompression(value);
			} else if (name.equalsText("cty")) {
				output.setContentType(value);
			} else if (name.equalsText("crit")) {
				output.setCritical(value);
			} else if (name.equalsText("jwk")) {
				output.setJwk(value);
			} else if (name.equalsText("jku")) {
				output.setJku(value);
			} else if (name.equalsText("kid")) {
				output.setKid(value);
			} else if (name.equalsText("typ")) {
				output.setType(value);
			} else if (name.equalsText("x5c")) {
				output.setX5c(value);
			} else if (name.equalsText("x5t")) {
				output.setX5t(value);
			} else if (name.equalsText("x5t#S256")) {
				output.setX5tS256(value);
			} else if (name.equalsText("x5u")) {
				output.setX5u(value);
			} else if (name.equalsText("p2s")) {
				// p2s, iv, tag, apu and apv carry base64 text and are stored as decoded bytes;
				// base64Value is shared between them, so it is cleared before each decode.
				base64Value.clear();
				Base64Decoder.decode(value, base64Value);
				output.setP2sSalt(base64Value.getBytes());
			} else if (name.equalsText("p2c")) {
				// Integer.parseInt throws NumberFormatException for a non-numeric p2c.
				output.setP2c(Integer.parseInt(value));
			} else if (name.equalsText("iv")) {
				base64Value.clear();
				Base64Decoder.decode(value, base64Value);
				output.setIv(base64Value.getBytes());
			} else if (name.equalsText("tag")) {
				base64Value.clear();
				Base64Decoder.decode(value, base64Value);
				output.setTag(base64Value.getBytes());
			} else if (name.equalsText("apu")) {
				base64Value.clear();
				Base64Decoder.decode(value, base64Value);
				output.setPartyUBytes(base64Value.getBytes());
			} else if (name.equalsText("apv")) {
				base64Value.clear();
				Base64Decoder.decode(value, base64Value);
				output.setPartyVBytes(base64Value.getBytes());
			} else if (name.equalsText("epk")) {
				// epk is read from the parser's current node rather than from the value string.
				output.setEphemeralKeyJwk(root);
			} else {
				// Unrecognized names are kept as custom parameters along with their JSON value
				// type.
				output.addCustomParam(name.getText(), value, type);
			}

			count++;
			xpathBuffer.setText("../[");
			xpathBuffer.append(count);
			xpathBuffer.append(']');
			hasNode = root.selectPath(xpathBuffer.getText());
		}

		// After the walk, the listener gets the key id and the algorithm name once.
		notifyParameter(output.getKid(), output.getAlgorithmName());
	}

	/**
	 * Maps 0 to no compression (an empty name) and 1 to DEF; any other code throws 102.
	 */
	private String compressionName(int code) {
		if (code == 0) return "";
		else if (code == 1) return "DEF";
		else throw new SshException(102, "Unsupported compression algorithm.");
	}

	/**
	 * Inverse of compressionName: an empty name gives 0, DEF gives 1, and any other name throws
	 * 102.
	 */
	private int compressionCode(String name) {
		TextBuffer3 tb = new TextBuffer3();
		tb.setText(name);

		if (tb.length() <= 0) return 0;
		if (tb.equalsText("DEF")) return 1;

		throw new SshException(102, "Unsupported compression algorithm.");
	}

	private boolean hasCertificate() {
		return this.certificate != null;
	}

	/**
	 * Algorithm 0, the RSA1_5 case, turns OAEP off, while 1 and 2 use OAEP with the SHA1 and
	 * SHA256 hashes; any other id throws 104. setEncodeOutput(false) is applied on every accepted
	 * path, since callers use the result as raw bytes.
	 */
	private static void configureDigest(RsaSigner signer, int algorithm) {
		if (algorithm == 0) {
			signer.setUseOaep(false);
		} else if (algorithm == 1) {
			signer.setUseOaep(true);
			signer.setHashAlgorithm(0);
			signer.setHashName("SHA1");
		} else if (algorithm == 2) {
			signer.setUseOaep(true);
			signer.setHashAlgorithm(2);
			signer.setHashName("SHA256");
		} else {
			throw new SshException(104, "Invalid EncryptionAlgorithm.");
		}
		signer.setEncodeOutput(false);
	}

	/**
	 * Generates a random content key of the header's key size, encrypts it to the recipient
	 * certificate into firstBuffer, then encrypts the plaintext with that content key.
	 */
	private static void rsaEncryptKey(Certificate2 certificate, byte[] plaintext, ResettableContainer container) {
		TextBuffer3 cek = new TextBuffer3();
		int mode = container.header.getKeySize();
		Base64Decoder.randomBytes(cek, mode);

		RsaSigner signer = new RsaSigner(null, new Object());
		signer.setRecipientCert(certificate);
		configureDigest(signer, container.header.getAlgorithmId());
		signer.setInput(cek.getBytes());
		signer.encrypt();

		container.firstBuffer.setBytes(signer.getOutput());

		new JweCipher().encrypt(cek.getBytes(), plaintext, container);
	}

	private static byte[] rsaDecryptKey(Certificate2 certificate, ResettableContainer container) {
		TextBuffer3 cek = new TextBuffer3();
		byte[] ciphertext;

		int algorithm = container.header.getAlgorithmId();

		RsaSigner signer = new RsaSigner(null, new Object());
		signer.setCertificate(certificate);
		configureDigest(signer, algorithm);
		signer.setInput(container.firstBuffer.getBytes());
		try {
			signer.decrypt();
			cek.setBytes(signer.getOutput());
		} catch (SshException ex) {
			// Only algorithm 0 swallows an unwrap failure; for the OAEP ids the exception
			// propagates.
			if (algorithm != 0) throw ex;
		}

		// RSA1_5 goes on with a random content key when unwrapping fails
		if (algorithm == 0 && cek.length() == 0) Base64Decoder.randomBytes(cek, container.header.getKeySize());

		ciphertext = new JweCipher().decrypt(cek.getBytes(), container);

		return ciphertext;
	}

	/**
	 * Builds the Concat KDF inputs, each variable field prefixed with its 4-byte big-endian length
	 * by writeInt. Mode 7 derives the content key itself, so its length and AlgorithmID come from
	 * the enc settings; modes 8, 9 and 10 derive a 16-, 24- or 32-byte wrapping key named by alg.
	 * SuppPubInfo is the key length in bits: 16 bytes gives 128, written as 00 00 00 80.
	 */
	private static void deriveEcdhKey(Certificate3 prv, Certificate3 peer, ResettableContainer container, TextBuffer3 result) {
		TextBuffer3 algorithm = new TextBuffer3();
		int keyLength = 0;
		int mode = container.header.getAlgorithmId();

		if (mode == 7) {
			keyLength = container.header.getKeySize();
			algorithm.setText(container.header.getEncryptionName());
		} else {
			if (mode == 8) keyLength = 16;
			else if (mode == 9) keyLength = 24;
			else if (mode == 10) keyLength = 32;

			algorithm.setText(container.header.getAlgorithmName());
		}

		TextBuffer4 encodedAlgorithm = new TextBuffer4();
		byte[] encodedAlgorithmLen = new byte[4];
		writeInt(algorithm.length(), encodedAlgorithmLen, 0);
		encodedAlgorithm.append(encodedAlgorithmLen);
		encodedAlgorithm.append(algorithm.getBytes(), algorithm.length());

		byte[] partyU = container.header.getPartyUBytes();
		byte[] partyV = container.header.getPartyVBytes();

		TextBuffer4 partyUBuffer = new TextBuffer4();
		byte[] partyULen = new byte[4];
		writeInt(partyU.length, partyULen, 0);
		partyUBuffer.append(partyULen);
		partyUBuffer.append(partyU);

		TextBuffer4 partyVBuffer = new TextBuffer4();
		writeInt(partyV.length, partyULen, 0);
		partyVBuffer.append(partyULen);
		partyVBuffer.append(partyV);

		byte[] keyLen = new byte[4];
		writeInt(keyLength * 8, keyLen, 0);

		ConcatKdf kdf = new ConcatKdf(null, new Object());
		kdf.setAlgorithmId(encodedAlgorithm.getBytes());
		kdf.setPartyUInfo(partyUBuffer.getBytes());
		kdf.setPartyVInfo(partyVBuffer.getBytes());
		kdf.setSuppPubInfo(keyLen);
		kdf.setSuppPrivInfo((byte[]) null);
		kdf.setHashAlgorithm(13);
		kdf.setPrivateKey(prv);
		kdf.setPublicKey(peer);
		kdf.deriveKey();

		// Only the first keyLength bytes of the KDF output are kept.
		result.setBytes(kdf.getDerivedKey(), keyLength);
	}

	/**
	 * Any failure to wrap the certificate is reported as code 110. With publicOnly false, the
	 * certificate must also hold a private key, which decryption needs.
	 */
	private static Certificate3 loadCertificate(Certificate2 certificate, boolean publicOnly) {
		Certificate3 cert = null;

		try {
			cert = StreamUtils.wrapBuffer(certificate);
		} catch (SshException ex) {
			throw new SshException(110, "Missing or invalid certificate.");
		}

		if (!publicOnly && cert.lacksPrivateKey()) throw new SshException(110, "Certificate must have private key.");

		return cert;
	}

	private static void ecdhEncrypt(Certificate2 recipientCert, byte[] plaintext, ResettableContainer container) {
		// Only the recipient's public part is needed; a fresh key pair on the recipient's curve
		// serves as the ephemeral key.
		Certificate3 recipient = loadCertificate(recipientCert, true);

		ConcatKdf ecdh = new ConcatKdf(null, new Object());
		ecdh.setCurve(recipient.getCurve());
		Certificate3 localKey = ecdh.generateKeyPair();

		Certificate3 ephemeralPublickey = new Certificate3();
		// A copy of the generated key goes into the header as epk, so the receiver can repeat the
		// agreement.
		ephemeralPublickey.copyFrom(localKey);

		TextBuffer3 agree = new TextBuffer3();
		deriveEcdhKey(localKey, recipient, container, agree);

		TextBuffer3 cek = new TextBuffer3();

		int keymode = container.header.getAlgorithmId();
		// Mode 7 uses the derived secret as the content key and leaves no encrypted key; the other
		// modes wrap a random content key with the derived secret.
		if (keymode == 7) {
			cek.append(agree);
			container.firstBuffer.clear();
		} else {
			TextBuffer3 input = new TextBuffer3();
			int l = container.header.getKeySize();
			Base64Decoder.randomBytes(cek, l);

			input.append(agree);

			byte[] ciphertext = null;
			AesKeyWrap aes = new AesKeyWrap();
			try {
				ciphertext = aes.wrap(input.getBytes(), cek.getBytes(), 0, cek.length());
			} catch (Exception ex) {
				throw new SshException(ex, 114, "Error encrypting: Failed to wrap AES key");
			}

			container.firstBuffer.setBytes(ciphertext);
		}

		container.header.setEphemeralKey(ephemeralPublickey);

		new JweCipher().encrypt(cek.getBytes(), plaintext, container);
	}

	private static byte[] ecdhDecrypt(Certificate2 recipientCert, ResettableContainer container) {
		Certificate3 localKey = container.header.getEphemeralKey();
		// Decryption cannot run without the sender's ephemeral key from the epk header.
		if (localKey.isEmpty()) throw new SshException(115, "Error decrypting: The \"epk\" header parameter is not present.");

		TextBuffer3 agree = new TextBuffer3();
		Certificate3 recipient = loadCertificate(recipientCert, false);
		// The recipient key must be on the ephemeral key's curve. Derivation then uses the
		// recipient's private key with the epk as the peer, the reverse of the roles in
		// ecdhEncrypt.
		if (recipient.getCurve() != localKey.getCurve()) throw new SshException(110, "Invalid certificate.");

		deriveEcdhKey(recipient, localKey, container, agree);

		TextBuffer3 cek = new TextBuffer3();

		int keymode = container.header.getAlgorithmId();
		if (keymode == 7) {
			cek.append(agree);
		} else {
			AesKeyWrap aes = new AesKeyWrap();
			try {
				cek.setBytes(aes.unwrap(agree.getBytes(), container.firstBuffer.getBytes(), 0, container.firstBuffer.length()));
			} catch (Exception ex) {
				throw new SshException(ex, 115, "Error decrypting: Failed to unwrap AES key.");
			}
		}

		return new JweCipher().decrypt(cek.getBytes(), container);
	}
	
	/**
	 * In direct mode, the given key is the content key and nothing is wrapped.
	 */
	private static void encryptDirect(byte[] cek, byte[] plaintext, ResettableContainer container) {
		new JweCipher().encrypt(cek, plaintext, container);
	}

	private static byte[] decryptDirect(byte[] cek, ResettableContainer container) {
		return new JweCipher().decrypt(cek, container);
	}

	/**
	 * The key must match the alg size before anything is generated. A random content key of the
	 * enc size is then wrapped either with GCM, which stores its fresh 12-byte IV and 128-bit tag
	 * in the header, or with AES key wrap; either way the wrapped key goes to firstBuffer.
	 */
	private static void encryptWithKey(byte[] key, byte[] plaintext, ResettableContainer container) {
		TextBuffer3 cek = new TextBuffer3();

		checkKeySize(key, container);
		Base64Decoder.randomBytes(cek, container.header.getKeySize());

		if (container.header.isAesGcmKw()) {
			TextBuffer3 iv = new TextBuffer3();
			Base64Decoder.randomBytes(iv, 12);

			Pair gcm = new Pair(null, new Object());
			gcm.setCipherMode(6);
			gcm.setKey(key);
			gcm.setIv(iv.getBytes());
			gcm.setAuthData((byte[]) null);
			gcm.setTagLength(128);
			gcm.setInput(cek.getBytes());
			gcm.encrypt();

			container.header.setIv(iv.getBytes());
			container.header.setTag(gcm.getTag());
			container.firstBuffer.setBytes(gcm.getOutput());
		} else {
			AesKeyWrap aes = new AesKeyWrap();
			try {
				container.firstBuffer.setBytes(aes.wrap(key, cek.getBytes(), 0, cek.length()));
			} catch (Exception ex) {
				throw new SshException(ex, 114, "Error encrypting: Failed to wrap AES key");
			}
		}

		new JweCipher().encrypt(cek.getBytes(), plaintext, container);
	}

	private static byte[] decryptWithKey(byte[] key, ResettableContainer container) {
		checkKeySize(key, container);

		TextBuffer3 cek = new TextBuffer3();
		if (container.header.isAesGcmKw()) {
			byte[] iv = container.header.getIv();
			// The header must carry the iv and tag that encryptWithKey stored there; a GCM failure
			// is rethrown as 115 with its message appended.
			if (iv == null || iv.length <= 0) throw new SshException(105, "Error decrypting: The IV header is not present.");

			byte[] tag = container.header.getTag();
			if (tag == null || tag.length <= 0) throw new SshException(105, "Error decrypting: The tag header is not present.");

			Pair gcm = new Pair(null, new Object());
			gcm.setCipherMode(6);
			gcm.setKey(key);
			gcm.setIv(iv);
			gcm.setTag(tag);
			gcm.setAuthData((byte[]) null);
			gcm.setTagLength(128);
			gcm.setInput(container.firstBuffer.getBytes());

			try {
				gcm.decrypt();
				cek.setBytes(gcm.getOutput());
			} catch (SshException ex) {
				TextBuffer3 message = new TextBuffer3();
				message.append("Error decrypting: ");
				message.append(SshException.messageOf(ex));
				throw new SshException(115, message.getText());
			}
		} else {
			AesKeyWrap aes = new AesKeyWrap();
			try {
				cek.setBytes(aes.unwrap(key, container.firstBuffer.getBytes(), 0, container.firstBuffer.length()));
			} catch (Exception ex) {
				throw new SshException(ex, 115, "Error decrypting: Failed to unwrap AES key.");
			}
		}

		return new JweCipher().decrypt(cek.getBytes(), container);
	}

	/**
	 * Ids 3 and 11 need 128-bit keys, ids 4 and 12 need 192, and all other ids need 256. The
	 * length is compared in bytes, so id 4 accepts only a 24-byte key; a null key fails the same
	 * way.
	 */
	private static void checkKeySize(byte[] key, ResettableContainer container) {
		int algorithm = container.header.getAlgorithmId();
		int keyLen;
		if (algorithm == 3 || algorithm == 11) keyLen = 128;
		else if (algorithm == 4 || algorithm == 12) keyLen = 192;
		else keyLen = 256;

		if (key == null || key.length != keyLen / 8) throw new SshException(106, "Invalid key size.");
	}

	/**
	 * Derives a wrapping key from the password and a random salt of saltSize bytes, stores the
	 * salt in the header as p2s so decryption can repeat the derivation, and AES-wraps a random
	 * content key with it.
	 */
	private static void encryptPbes2(String password, int saltSize, byte[] plaintext, ResettableContainer container) {
		TextBuffer3 salt = new TextBuffer3();
		TextBuffer3 key = new TextBuffer3();
		TextBuffer3 cek = new TextBuffer3();

		Base64Decoder.randomBytes(salt, saltSize);
		derivePbes2Key(password, salt.getBytes(), container.header.getP2c(), container, key);
		container.header.setP2sSalt(salt.getBytes());

		Base64Decoder.randomBytes(cek, container.header.getKeySize());

		AesKeyWrap aes = new AesKeyWrap();
		try {
			container.firstBuffer.setBytes(aes.wrap(key.getBytes(), cek.getBytes(), 0, cek.length()));
		} catch (Exception ex) {
			throw new SshException(ex, 114, "Error encrypting: Failed to wrap key with AESKeyWrap.");
		}

		new JweCipher().encrypt(cek.getBytes(), plaintext, container);
	}

	private static byte[] decryptPbes2(String password, ResettableContainer container) {
		byte[] ciphertext;

		int p2c = container.header.getP2c();
		// p2c must lie in 1..1000000, which bounds the PBKDF2 work a message can demand, and p2s
		// must be non-empty.
		if (p2c <= 0) throw new SshException(105, "Error decrypting: The p2c header is not present.");
		if (p2c > 1000000) throw new SshException(105, "Error decrypting: The p2c header exceeds 1000000 iterations.");

		byte[] salt = container.header.getP2sSalt();
		if (salt == null || salt.length <= 0) throw new SshException(105, "Error decrypting: The p2s header is not present.");

		TextBuffer3 key = new TextBuffer3();
		derivePbes2Key(password, salt, p2c, container, key);

		byte[] cek = null;
		AesKeyWrap aes = new AesKeyWrap();
		try {
			cek = aes.unwrap(key.getBytes(), container.firstBuffer.getBytes(), 0, container.firstBuffer.length());
		} catch (Exception ex) {
			throw new SshException(ex, 115, "Error decrypting: Failed to unwrap key with AESKeyWrap");
		}

		ciphertext = new JweCipher().decrypt(cek, container);

		return ciphertext;
	}

	private static void derivePbes2Key(String password, byte[] salt, int p2c, ResettableContainer container, TextBuffer3 result) {
		// PBKDF2 salt input: algorithm name, a zero byte, then the p2s salt
		TextBuffer3 buffer = new TextBuffer3();
		buffer.append(TextEncoding.toBytes(container.header.getAlgorithmName()));
		buffer.append((byte) 0);
		// With the default 16-byte salt, the salt input is the name's bytes plus 17 bytes.
		buffer.append(salt, salt.length);

		String digest = "";
		int keyLen = 0;

		// Mode 14 uses hmacsha256 with a 16-byte key, mode 15 uses hmacsha384 with 24 bytes, and
		// every other id uses hmacsha512 with 32 bytes; keyLen is in bits and is divided by 8 for
		// PBKDF2.
		int mode = container.header.getAlgorithmId();
		if (mode == 14) {
			digest = "hmacsha256";
			keyLen = 128;
		} else if (mode == 15) {
			digest = "hmacsha384";
			keyLen = 192;
		} else {
			digest = "hmacsha512";
			keyLen = 256;
		}

		try {
			byte[] derived = CryptoUtil.pbkdf2(digest, TextEncoding.toBytes(password), buffer.getBytes(), p2c, keyLen / 8);
			result.setBytes(derived);
		} catch (IllegalArgumentException ex) {
			throw new SshException(ex, 114, "Error encrypting: Failed to generate password with PBKDF2");
		}
	}

	/**
	 * Writes value big-endian into four bytes at offset, so 256 becomes 00 00 01 00. The unsigned
	 * shift keeps a negative value's bits unchanged.
	 */
	private static void writeInt(int value, byte[] buffer, int offset) {
		buffer[offset + 0] = (byte) ((value >>> 24) & 0xff);
		buffer[offset + 1] = (byte) ((value >>> 16) & 0xff);
		buffer[offset + 2] = (byte) ((value >>> 8) & 0xff);
		buffer[offset + 3] = (byte) ((value >>> 0) & 0xff);
	}
	
	/**
	 * Listener callbacks are skipped when no Logger3 was supplied to the constructor.
	 */
	@Override
	public void onError(int code, String description) { if (listener != null) listener.log(code, description); }

	public void notifyParameter(String name, String type) { if (listener != null) listener.log(name, type); }

	public void notifyParameterAt(String name, String type, int c) { if (listener != null) listener.log(name, type, c); }
}
