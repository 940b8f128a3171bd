package LorbeVel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads profiles from a zip archive at a local path or http(s) URL; a URL is downloaded once to a
 * temp file named by a Murmur3 hash of the location.
 */
public class ProfileArchive implements KeyMaterialProvider {
	/**
	 * canonicalKey maps manifest keys to these spellings, ignoring case, so lookups such as
	 * SensitiveProfileProps match.
	 */
	private static String[] knownKeys = { "AppCfg", "ConnectionDefaults", "RequiredProperties", "SensitiveProfileProps", "TestQuery", "TestTable", "Updated" };
	private String location;
	private String tempFile;
	private List<String> names;
	private Hashtable<String, String> properties;
	
	public ProfileArchive(String location) {
		this.location = location;
	}
	
	@Override
	public List<String> getNames() throws Exception {
		// Cached after the first call; a failure leaves it null so the next call retries.
		if (names == null) {
			JarExtractor reader = new JarExtractor();
			try {
				reader.open(openArchive());
				reader.scanEntries();
				names = reader.getEntryNames();
			}
			finally {
				try { reader.close(); } catch (Exception t) { }
			}
		}
		return names;
	}
	
	@Override
	public Hashtable<String, String> getEntries() throws Exception {
		if (properties == null) {
			JarExtractor reader = new JarExtractor();
			try {
				reader.open(openArchive());
				reader.scanEntries();
				String manifest = reader.getManifestFile();
				if (StringUtils.isEmpty(manifest)) {
					// Properties file is optional.
					properties = new Hashtable();
				}
				else {
					reader.extractTo(manifest);
					properties = parseProperties(reader.getEntry(manifest));
				}
			}
			finally {
				try { reader.close(); } catch (Exception t) { }
			}
		}
		return properties;
	}
	
	@Override
	public String getType() {
		return location;
	}
	
	/**
	 * With verify and a .rsa or .dsa file present, checks run in order: .SF against certificate,
	 * manifest against .SF, the entry's manifest section against .SF, then the entry against its
	 * manifest digest.
	 */
	@Override
	public String getValue(String entryName, boolean verify) throws Exception {
		String profileScript = null;
		if (StringUtils.isEmpty(entryName))
			throw ErrorFactory5.create(ErrorCategory.CORE, "The profile name is empty.");
		
		JarExtractor reader = new JarExtractor();
		try {
			reader.open(openArchive());
			String certificate = null;
			// Without verify, no entries are scanned, certificate stays null, and the entry is
			// read unchecked.
			if (verify) {
				reader.scanEntries();
				certificate  = reader.getCertFile();
			}
			byte[] entry;
			
			if (!StringUtils.isEmpty(certificate)) {
				// Archive has a digital signature, verify the entry
				String signature = reader.getSignatureFile();
				String manifest = reader.getManifestFile();
				if (StringUtils.isEmpty(signature) || StringUtils.isEmpty(manifest))
					throw ErrorFactory5.create(ErrorCategory.CORE, "Unable to find the signature file or manifest in the profile archive.");
				reader.extractTo(StringUtils.format("{0}|{1}|{2}|{3}", new String[] { entryName, certificate, signature, manifest }));
				
				byte[] certificateBytes = reader.getEntry(certificate);
				byte[] signatureBytes = reader.getEntry(signature);
				byte[] manifestBytes = reader.getEntry(manifest);
				if (certificateBytes == null || signatureBytes == null || manifestBytes == null)
					throw ErrorFactory5.create(ErrorCategory.CORE, "Unable to find the signature file, digital signature or manifest file in the profile archive.");
				if (!verifyMessageSignature(signatureBytes, certificateBytes))
					throw ErrorFactory5.create(ErrorCategory.CORE, "Invalid signature digest for .SF file.");
				if (!verifyManifestDigest(manifestBytes, signatureBytes))
					throw ErrorFactory5.create(ErrorCategory.CORE, "Invalid signature digest for .MF file.");
				entry = reader.getEntry(entryName);
				if (entry == null)
					throw ErrorFactory5.create(ErrorCategory.CORE, "Unable to find the '{0}' profile in the profile archive.", new Object[] { entryName });
				if (!verifyEntryDigest(entryName, entry, signatureBytes, manifestBytes))
					throw ErrorFactory5.create(ErrorCategory.CORE, "Invalid signature digest for '{0}' file.", new Object[] { entryName });
				if (this.properties == null) this.properties = parseProperties(manifestBytes);
			}
			else {
				// Extract the file and read it.
				reader.extractTo(entryName);
				entry = reader.getEntry(entryName);
			}
			
			if (entry == null)
				throw ErrorFactory5.create(ErrorCategory.CORE, "Unable to find the '{0}' profile in the profile archive.", new Object[] { entryName });
			profileScript = StringUtils.bytesToString(entry, "utf-8");
		}
		finally {
			try { reader.close(); } catch (Exception t) { }
		}
		return profileScript;
	}
	
	private static String canonicalKey(String key) {
		for (int i = 0; i < knownKeys.length; ++i) {
			String knownKey = knownKeys[i];
			if (StringUtils.equalsIgnoreCase(knownKey, key))
				return knownKey;
		}
		return key;
	}
	
	/**
	 * Stops at the first Name key, so only main-section attributes are kept; a repeated key keeps
	 * its last value.
	 */
	private Hashtable<String, String> parseProperties(byte[] byteContent) throws Exception {
		ManifestReader reader = new ManifestReader(byteContent);
		Hashtable<String, String> properties = new Hashtable();
		while (reader.nextEntry()) {
			if (StringUtils.equalsIgnoreCase("NAME", reader.getKey()))
				break;
			String key = canonicalKey(reader.getKey());
			properties.put(key, reader.getValue());
		}
		return properties;
	}
	
	private InputStream openArchive() throws Exception {
		String uri = location;
		if (StringUtils.isEmpty(uri))
			throw ErrorFactory5.create(ErrorCategory.CORE, "Unable to open profile package, the 'Location' property is required.");
		
		boolean isUrl = false;
		// Parse failures fall back to a local path; the "http" prefix also covers https.
		try {
			URI myUri = URI.create(uri);
			String scheme = myUri.getScheme();
			isUrl = StringUtils.startsWith(scheme, "http", true);
		}
		catch (Exception e) {
			// Not a URL
		}
		
		if (isUrl) {
			// Double-checked: tempFile is set only after a full copy, so a failed download leaves
			// it empty and is retried by the next call.
			if (StringUtils.isEmpty(tempFile)) {
				synchronized (this) {
					if (StringUtils.isEmpty(tempFile)) {
						Murmur3Hasher hasher = new Murmur3Hasher();
						hasher.putString(location);
						String tempPolicy = StringUtils.combinePath(PathUtils.tempDirectory(), hasher.digest());
						// Drop the file if already exists.
						if (StringUtils.fileExists(tempPolicy))
							StringUtils.deleteFile(tempPolicy);
						
						InputStream inputStream = null;
						OutputStream outputStream = null;
						try {
							HttpStreamAccess webAccess = new HttpStreamAccess();
							inputStream = webAccess.open(uri, "r", false);
							outputStream = CipherStreams.openOutputStream(EncryptionKeyHolder.EMPTY, tempPolicy, 2, true);
							byte[] buffer = new byte[10240];
							int length;
							while ((length = inputStream.read(buffer, 0, buffer.length)) > 0)
								outputStream.write(buffer, 0, length);
							tempFile = tempPolicy;
						}
						catch (Exception e) {
							try { StringUtils.deleteFile(tempPolicy); } catch (Exception t) {}
							throw e;
						}
						finally {
							if (inputStream != null)
								try { inputStream.close(); } catch (Exception t) { }
							if (outputStream != null)
								try { outputStream.close(); } catch (Exception t) { }
						}
					}						
				}
			}
			uri = tempFile;
		}
		
		FileOpener fileAccess = new FileOpener(null);
		return fileAccess.open(uri, "r", false);
	}

	@Override
	public void close() {
		if (tempFile != null) {
			try { StringUtils.deleteFile(tempFile); } catch (Exception e) { }
		}
	}

	/**
	 * A name is sensitive when listed in the comma-separated SensitiveProfileProps, ignoring case.
	 * When entries cannot be read, every name counts as sensitive.
	 */
	@Override
	public boolean isValid(String name) {
		try {
			Hashtable<String, String> p = getEntries();
			if (p.containsKey("SensitiveProfileProps")) {
				String[] s = StringUtils.split(p.get("SensitiveProfileProps"), ",");
				for(int j = 0; j < s.length; j++) {
					if (StringUtils.equalsIgnoreCase(name, s[j])) return true;
				}
				return false;
			}
			else {
				return false;
			}
		}
		catch (java.lang.Exception ex) {
			return true;
		}
	}

	/**
	 * Rebuilds the string with every pair followed by ';' and sensitive values replaced:
	 * "User=a;Pwd=b" with Pwd sensitive and mask "***" gives "User=a;Pwd=***;". A parse failure
	 * returns mask alone.
	 */
	@Override
	public String setProperty(String connectionString, String mask) {
		String masked = "";
		try {
			for (ConnectionProperty property : ConnectionStringParser.parse(connectionString)) {
				if (isValid(property.name)) {
					masked = masked + property.name + "=" + mask + ";";
					continue;
				}
				masked = masked + property.name + "=" + property.getValue() + ";";
			}
		}
		catch (Exception e) {
			masked = mask;
		}
		return masked;
	}

	private boolean verifyMessageSignature(byte[] signatureBytes, byte[] certificateBytes) throws Exception {
		new SignatureVerifier().config("VerifyMessageSignature=" + StringUtils.encodeBase64(signatureBytes) + "," + StringUtils.encodeBase64(certificateBytes));
		return true;
	}

	/**
	 * Hashes the whole manifest and compares it with the first *-DIGEST-MANIFEST attribute of the
	 * .SF file; a missing attribute throws instead of returning false.
	 */
	private boolean verifyManifestDigest(byte[] manifestBytes, byte[] signatureBytes) throws Exception {
		String algorithm = null;
		String digest = null;
		ManifestReader reader = new ManifestReader(signatureBytes);
		while (reader.nextEntry()) {
			if (StringUtils.endsWith(reader.getKey(), "-DIGEST-MANIFEST", true)) {
				algorithm = reader.getKey();
				digest = reader.getValue();
				break;
			}
		}
		if (!StringUtils.isEmpty(algorithm) && !StringUtils.isEmpty(digest)) {
			byte[] digestBytes = StringUtils.decodeBase64(digest);
			DigestEntry entry = new DigestEntry();
			entry.algorithm = algorithm;
			entry.digest = digestBytes;
			return verifyDigest(entry, manifestBytes);
		}
		throw ErrorFactory5.create(ErrorCategory.CORE, "Unable to find the 'DIGEST-MANIFEST' attribute in .SF file.");
	}

	private boolean verifyEntryDigest(String entryName, byte[] entry, byte[] signatureBytes, byte[] manifestBytes) throws Exception {
		DigestEntry digest = findEntryDigest(entryName, manifestBytes, signatureBytes);
		if (digest != null && digest.algorithm != null && digest.digest != null)
			return verifyDigest(digest, entry);
		throw ErrorFactory5.create(ErrorCategory.CORE, "Unable to find the '{0}' digest in the .MF file", new Object[] { entryName });
	}

	private boolean verifyDigest(DigestEntry entry, byte[] data) throws Exception {
		HashCalculator hasher = new HashCalculator();
		// The algorithm comes from the attribute name's prefix, such as "SHA-256-Digest"; names
		// starting with neither SHA1 nor SHA-256 are rejected.
		if (StringUtils.startsWith(entry.algorithm, "SHA1", true)) {
			hasher.setAlgorithm(0);
		}
		else {
			if (!StringUtils.startsWith(entry.algorithm, "SHA-256", true))
				throw ErrorFactory5.create(ErrorCategory.CORE, "Unsupported algorithm '{0}'.", new Object[] { entry.algorithm });
			hasher.setAlgorithm(2);
		}
		hasher.update(data, 0, data.length);
		hasher.setEncodeResult(false);
		hasher.compute();
		byte[] hash = hasher.getResult();
		return bytesEqual(entry.digest, hash);
	}

	// Checks the manifest section of the entry against the .SF file, then returns the entry digest from the manifest.
	private DigestEntry findEntryDigest(String entryName, byte[] manifestBytes, byte[] signatureBytes) throws Exception {
		// The section is located by the first case-insensitive match of the name anywhere in the
		// manifest.
		byte[] section = extractSection(manifestBytes, entryName);
		if (section == null)
			throw ErrorFactory5.create(ErrorCategory.CORE, "Unable to find the '{0}' digest in the .MF file", new Object[] { entryName });
		DigestEntry sectionDigest = findSignatureDigest(entryName, signatureBytes);
		if (sectionDigest != null && sectionDigest.algorithm != null && sectionDigest.digest != null) {
			if (!verifyDigest(sectionDigest, section))
				throw ErrorFactory5.create(ErrorCategory.CORE, "Invalid signature file digest.");
			return findManifestDigest(entryName, manifestBytes);
		}
		throw ErrorFactory5.create(ErrorCategory.CORE, "Unable find the '{0}' digest in the .SF file.", new Object[] { entryName });
	}

	/**
	 * Finds the first attribute whose value equals the name, ignoring case, and takes the
	 * attribute after it as the digest; null if none follows.
	 */
	private DigestEntry findSignatureDigest(String entryName, byte[] signatureBytes) throws Exception {
		ManifestReader reader = new ManifestReader(signatureBytes);
		while (reader.nextEntry()) {
			if (!StringUtils.equalsIgnoreCase(reader.getValue(), entryName))
				continue;
			// The digest follows the entry name.
			if (reader.nextEntry()) {
				DigestEntry entry = new DigestEntry();
				entry.algorithm = reader.getKey();
				entry.digest = StringUtils.decodeBase64(reader.getValue());
				return entry;
			}
			break;
		}
		return null;
	}

	private DigestEntry findManifestDigest(String entryName, byte[] manifestBytes) throws Exception {
		ManifestReader reader = new ManifestReader(manifestBytes);
		while (reader.nextEntry()) {
			if (!StringUtils.equalsIgnoreCase(reader.getValue(), entryName))
				continue;
			if (reader.nextEntry()) {
				DigestEntry entry = new DigestEntry();
				entry.algorithm = reader.getKey();
				entry.digest = StringUtils.decodeBase64(reader.getValue());
				return entry;
			}
			break;
		}
		return null;
	}

	// Returns the raw bytes of the manifest section that mentions the given name.
	private byte[] extractSection(byte[] data, String entryName) throws Exception {
		int position = indexOfIgnoreCase(data, StringUtils.stringToBytes(entryName, "utf-8"));
		if (position > -1) {
			int start = lineStart(data, position);
			int end = sectionEnd(data, position);
			if (end <= -1)
				return null;
			// The section runs from the start of the name's line through the blank line's
			// terminator, so "Name: a\r\nSHA-256-Digest: x\r\n\r\n" is taken whole. A section
			// reaching end of data without a final line break gives null.
			byte[] section = new byte[end + 1 - start];
			System.arraycopy(data, start, section, 0, section.length);
			return section;
		}
		return null;
	}

	private static int lineStart(byte[] data, int index) {
		for (int i = index; i > -1; i--) {
			byte b = data[i];
			if (b == 13 || b == 10)
				return i + 1;
		}
		return 0;
	}

	// A section ends at the first empty line.
	private static int sectionEnd(byte[] data, int index) {
		int end = lineEnd(data, index);
		// Ends at end of data when no blank line follows; -1 propagates if a line has no
		// terminator.
		while (end != -1 && end + 1 < data.length) {
			byte next = data[end + 1];
			end = lineEnd(data, end + 1);
			if (next == 13 || next == 10)
				break;
		}
		return end;
	}

	/**
	 * Returns the index of the line's last terminator byte, treating CRLF as one, or -1 when no
	 * terminator follows.
	 */
	private static int lineEnd(byte[] data, int index) {
		for (int i = index; i < data.length; i++) {
			byte b = data[i];
			if (b == 10)
				return i;
			if (b == 13) {
				if (i + 1 < data.length && data[i + 1] == 10)
					return i + 1;
				return i;
			}
		}
		return -1;
	}

	// ASCII case-insensitive search of pattern in data.
	private static int indexOfIgnoreCase(byte[] data, byte[] pattern) {
		if (data != null && pattern != null) {
			// An empty pattern matches at 0 when data is non-empty.
			if (data.length < pattern.length)
				return -1;
			for (int i = 0; i < data.length; i++) {
				int j;
				for (j = 0; j < pattern.length; j++) {
					if (i + j >= data.length)
						return -1;
					if (data[i + j] != pattern[j]) {
						byte b = data[i + j];
						// Only data bytes are case-folded: a data letter matches the pattern byte
						// of opposite case, so data "a" matches pattern "A"; other bytes need
						// equality.
						if (97 <= b && b <= 122 ? b - 32 != pattern[j] : 65 > b || b > 90 || b + 32 != pattern[j])
							break;
					}
				}
				if (j == pattern.length)
					return i;
			}
			return -1;
		}
		return -1;
	}

	private static boolean bytesEqual(byte[] first, byte[] second) {
		if (first == null && second == null)
			return true;
		if (first != null && second != null) {
			if (first.length != second.length)
				return false;
			for (int i = 0; i < first.length; i++) {
				if (first[i] != second[i])
					return false;
			}
			return true;
		}
		return false;
	}

	class DigestEntry {
		public String algorithm;
		public byte[] digest;
	}
	
	/**
	 * Reads "Key: value" lines; a line starting with a space continues the value without that
	 * space, and blank lines are skipped: "A: x\r\n yz\r\n" gives key A, value "xyz".
	 */
	class ManifestReader {
		private byte[] data;
		private int offset;
		private String key;
		private String value;
		private ByteBuilder buffer;
		
		public ManifestReader(byte[] byteContent) {
			data = byteContent;
			offset = 0;
			buffer = new ByteBuilder();
		}
		
		public String getKey() {
			return key;
		}
		
		public String getValue() {
			return value;
		}
		
		public boolean nextEntry() throws Exception {
			key = readToken(':');
			if (key == null) return false;
			value = readToken((char)0);
			return true;
		}
		
		private String readToken(char stopAt) throws Exception {
			if (offset >= data.length) return null;
			int lastIndex = -1;
			boolean eol = false;
			buffer.clear();
			for(int i = offset;i < data.length;++i) {
				byte b = data[i];
				if (b == 32 && buffer.size() == 0) continue;
				// Keys stop at ':'; values pass 0, so they end only at a zero byte or a line not
				// starting with a space.
				if (b == (byte) stopAt) {
					lastIndex = i + 1;
					break;
				}
				if (b == 13 || b == 10) {
					eol = true;
					continue;
				}
				if (eol) {
					// EOL is not followed by space.
					if (b != 32) {
						lastIndex = i;
						break;
					}
					eol = false;
					continue;
				}
				buffer.append(b);
			}
			if (lastIndex == -1) lastIndex = data.length;
			offset = lastIndex;
			return StringUtils.bytesToString(buffer.toByteArray(), "utf-8");
		}		
	}
	
	/**
	 * Collects top-level .rsd and .rsb names plus META-INF .sf, .rsa or .dsa, and .mf files; a
	 * later file of the same kind replaces an earlier one. Contents are keyed in upper case so
	 * getEntry ignores case.
	 */
	class JarExtractor implements ResponseEventHandler {
		private ZipReader zipReader;
		private InputStream stream;
		private String signatureFile;
		private String certFile;
		private String manifestFile;
		private List<String> entryNames;
		private Hashtable<String, byte[]> contents = new Hashtable();
		private ByteBuilder buffer;
		private String currentName;
		private Exception error;
		
		public JarExtractor() {
		}
		
		public void open(InputStream archive) {
			if (zipReader == null) {
				zipReader = new ZipReader(this, this);
				zipReader.setInput(archive);
				this.stream = archive;
			}
		}
		
		public void close() throws Exception {
			if (zipReader != null) zipReader.close();
			if (stream != null) stream.close();
		}
		
		public void scanEntries() {
			// Runs once per extractor and needs open to have been called.
			if (entryNames == null) {
				// Set the archive for reading.
				entryNames = new ArrayList();
				zipReader.open();
				int count = zipReader.getEntryCount();
				for(int i = 0; i < count; ++i) {
					String path = zipReader.getEntryName(i);
					String name = StringUtils.getDirectoryName(path);
					if (StringUtils.isEmpty(name) || StringUtils.equalsIgnoreCase("\\", name) || StringUtils.equalsIgnoreCase("/", name)) {
						if (StringUtils.endsWith(path, ".rsd", true) || StringUtils.endsWith(path, ".rsb", true))
							entryNames.add(zipReader.getEntryName(i));
					}
					else if (StringUtils.equalsIgnoreCase("META-INF", name)) {
						// This is a meta file.
						if (StringUtils.endsWith(path, ".sf", true))
							this.signatureFile = zipReader.getEntryName(i);
						else if (StringUtils.endsWith(path, ".rsa", true))
							this.certFile = zipReader.getEntryName(i);
						else if (StringUtils.endsWith(path, ".dsa", true))
							this.certFile = zipReader.getEntryName(i);
						else if (StringUtils.endsWith(path, ".mf", true))
							this.manifestFile = zipReader.getEntryName(i);
					}
				}
			}
		}
		
		/**
		 * Extracts in memory through the progress events; an error recorded by them is thrown
		 * here. An empty name list extracts nothing.
		 */
		public void extractTo(String requiredNames) throws Exception {
			if (!StringUtils.isEmpty(requiredNames)) {
				zipReader.config("writetoprogressevent=true");
				zipReader.config("WriteToFile=false");
				zipReader.config("FilenamesCaseSensitive=false");
				zipReader.extract(requiredNames);
				if (error != null)
					throw ErrorFactory5.create(ErrorCategory.CORE, "Unable to extract the files", error);
			}
		}
		
		public List<String> getEntryNames() {
			return entryNames;
		}
		
		public String getCertFile() {
			return certFile;
		}
		
		public String getSignatureFile() {
			return this.signatureFile;
		}
		
		public String getManifestFile() {
			return this.manifestFile;
		}
		
		public byte[] getEntry(String name) {
			if (!StringUtils.isEmpty(name)) {
				String key = name.toUpperCase();
				if (contents.containsKey(key)) {
					return contents.get(key);
				}
			}
			return null;
		}

		@Override
		public void onDataChunk(byte[] data, String name, long totalSize, int partSize) {
			// Chunks accumulate in the buffer made by onFlagsChanged until onCodeReceived stores
			// them; a missing buffer is recorded as the error.
			currentName = name;
			try {
				buffer.append(data);
			} catch (Exception e) {
				this.error = e;
			}
		}

		@Override
		public void onNamesReceived(String[] names, boolean[] success) {
		}

		@Override
		public void onRowEvent(String source, int code, int binaryRowEventCode, String errorMessage, boolean[] success) {
			if (error == null)
				error = new Exception(StringUtils.format("Unable to extract '{0}' file. Error[{1}]: {2}.", new String[] { errorMessage, "" + code, source }));
		}
		
	    @Override
	    public void onFlagsChanged(int newFlags, boolean[] success) {
	    	currentName = null;
	    	buffer = new ByteBuilder();
	    }

	    @Override
		public void onCodeReceived(int code) {
	    	if (!StringUtils.isEmpty(currentName)) {
	    		contents.put(currentName.toUpperCase(), buffer.toByteArray());
	    	}
	    	currentName = null;
	    	buffer = null;
		}
	}
}
