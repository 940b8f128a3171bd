package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a CMS envelope from a stream until its recipient list is complete, then passes each
 * recipient to the listener.
 */
class CmsEnvelopeDecryptor {

	private LogListener2 decryptor = null;
	private ContentInfoParser parser = null;
	private byte[] pending = new byte[0];
	protected Hashtable oidNames = new Hashtable();
	private StreamSniffer sniffer = new StreamSniffer(); 
	private boolean fullNames = false;
	
	CmsEnvelopeDecryptor(LogListener2 decryptor) {
		this.decryptor = decryptor;
		this.parser = new ContentInfoParser();

		// X500 OID mappings used in subject names of certificates
		CommonUtil.mapPut(oidNames, "1.2.840.113549.1.9.1", "E");	   // Email
		CommonUtil.mapPut(oidNames, "2.5.4.3", "CN");                  // CommonName
		CommonUtil.mapPut(oidNames, "2.5.4.6", "C");                   // Country
		CommonUtil.mapPut(oidNames, "2.5.4.7", "L");                   // Locality
		CommonUtil.mapPut(oidNames, "2.5.4.8", "S");                   // State or Province
		CommonUtil.mapPut(oidNames, "2.5.4.9", "STREET");              // StreetAddress
		CommonUtil.mapPut(oidNames, "2.5.4.10", "O");                  // Organization
		CommonUtil.mapPut(oidNames, "2.5.4.11", "OU");                 // OrganizationalUnit
		CommonUtil.mapPut(oidNames, "2.5.4.12", "T");                  // Title
		CommonUtil.mapPut(oidNames, "2.5.4.17", "PostalCode");         // PostalCode
	}

	
	public void setFullNames(boolean value) {
		this.fullNames = value;
	}
	
	public void decrypt(String data, InputStream in) {

		ContentDecoder decrypter = null;
		boolean isFirst = true;
		int offset = 0;
		// Reads in 4 KB blocks; consume keeps any unused part of a record for the next read.
		byte[] chunk = new byte[4096];

		try {
			while (true) {
				int count = in.read(chunk);
				// End of stream before the recipient info was complete
				if (count <= 0)
					return;
				offset = 0;

				// A sniffer match replaces the buffer and its bounds; if it needs decoding, the
				// header check below is skipped.
				if (this.sniffer.detect(chunk, 0, count)) {
					chunk = this.sniffer.getBuffer();
					offset = this.sniffer.getOffset();
					count = this.sniffer.getLength();
					if ((decrypter == null) && this.sniffer.needsDecoding()) {
						isFirst = false;
						decrypter = new ContentDecoder();
					}
				}

				// Detect the type of data based on the stream header
				if (isFirst) {
					// Only the first block is checked for an encoded header; the decision then
					// holds for the whole stream.
					if (CmsUtil.isEncoded(chunk, offset, count)) {
						decrypter = new ContentDecoder();
					}
					isFirst = false;
				}
				
				byte[] block = chunk;
				if (decrypter != null) {
					block = decrypter.decode(chunk, offset, count);
					// The decoded block starts at zero.
					offset = 0;
					count = block.length;
				}
				
				this.consume(block, offset, count);
				
				// Check if complete
				if (this.parser.content.value instanceof RecordBase) {
					if (((RecordBase)this.parser.content.value).recipients.complete)
						break;
				}
			}

			this.processRecipients();
		} 
		catch (IOException e) {
			throw new SshException(e);
		}
	}


	private void processRecipients()
	{
		try {
			RecordBase eci = (RecordBase) this.parser.content.value;

			// Only plain data content is accepted; other content types stop with code 10193.
			if (!eci.encryptedContent.contentType.id.equals("1.2.840.113549.1.7.1"))
				throw new SshException(10193, "Unrecognized encrypted content type.");
	
			// Process recipient info			
			if (eci.recipients.size() == 0)
				throw new SshException(10192, "No RecipientInfos specified.");

			for (int i = 0; i < eci.recipients.size(); i++) {
			  byte[] encryptedKey = ((KeyTransRecipient)eci.recipients.get(i)).encryptedKey.bytes;
	
			  String issuingSerial = StringUtil.toHex(((KeyTransRecipient)eci.recipients.get(i)).issuerAndSerial.serialNumber.bytes).toUpperCase();
	
			  String issuingDN = NameFormatter.format(((KeyTransRecipient)eci.recipients.get(i)).issuerAndSerial.issuer.encoded);
	
			  String algorithm = eci.encryptedContent.algorithm.algorithmId.id;
			  // Without full names, an RC2 version found in the parameters is added to the short
			  // algorithm name; with none it is 0.
			  if(!this.fullNames) {
				  AsnObject rc2Version = eci.encryptedContent.algorithm.parameters;
				  int version = 0;
				  if(rc2Version.hasValue() && rc2Version instanceof AsnInteger)
					  version = ((AsnInteger)rc2Version).intValue();
				  algorithm = CmsUtil.algorithmName(eci.encryptedContent.algorithm.algorithmId.id, version);
			  }
			  this.decryptor.addRecipient(issuingDN, issuingSerial, StringUtil.toHex(encryptedKey).toUpperCase(), algorithm);
			}

	  } 
	  catch (Exception e) {
			// Every failure is reported as code 10192, with the inner code added when there is
			// one.
			String errMsg = "Unable to decrypt message: get recipient info - " + SshException.describe(e);
			if (e instanceof SshException)
			    errMsg += " (Code " + ((SshException) e).getCode() + ")";
			throw new SoapException(10192, errMsg);
	  }
	}

	/**
	 * Feeds the bytes to the parser.  Bytes the parser did not use are kept
	 * and put in front of the buffer on the next call, so a record may span
	 * stream boundaries.
	 * 
	 * @param buffer The buffer containing item to decode
	 * @param offset Start of the data in the buffer
	 * @param length Number of bytes to decode
	 * @return number of bytes used
	 */
	private int consume(byte[] buffer, int offset, int length)
	{
		// Example: 10 pending bytes and 4096 new ones give 4106; if the parser uses 4000, 106 are
		// kept.
		byte[] merged = new byte[pending.length + length];
		System.arraycopy(pending, 0, merged, 0, pending.length);
		System.arraycopy(buffer, offset, merged, pending.length, length);

		int bytesUsed = parser.parse(merged, 0);

		pending = new byte[merged.length - bytesUsed];
		System.arraycopy(merged, bytesUsed, pending, 0, merged.length - bytesUsed);

		return bytesUsed;
	}
}
