package LorbeVel;

/**
 * Packet 18 body in two layouts: version 1 is a CFB-style stream with a random prefix and a
 * 22-byte trailer checked by verifyTrailer, version 2 is chunked AEAD keyed from a salt.
 */
public class SymmetricEncryptedIntegrityPacket
	extends PgpPacket
{
	private int version;
	private ByteBuffer3 data = new ByteBuffer3();
	private int keyLength;
	private boolean decrypting;
	private CryptoUtil cipher;
	
	
	private ByteBuffer3 decryptBuffer = new ByteBuffer3();
	private ByteBuffer3 outputBuffer = new ByteBuffer3();
	private byte[] chunkBuffer = new byte[1024 * 256];
	private int chunkFill;
	

	private byte cipherAlgorithm;
	private byte aeadAlgorithm;
	private byte chunkSizeExponent;
	private ByteBuffer3 salt = new ByteBuffer3();
	
	private byte[] keyMaterial;
	private byte[] counterBlock;
	private byte[] chunkData;
	private int chunkPos;
	private long bytesProcessed;
	CryptoUtil integrityCipher;
	
	public SymmetricEncryptedIntegrityPacket() 
	{
		setPacketType(18);
		
		version = 1;
		decrypting = false;
		keyLength = 0;
		
		chunkFill = 0;
		chunkSizeExponent = 6;
		chunkPos = 0;
		bytesProcessed = 0;
		cipherAlgorithm = 7;
		aeadAlgorithm = 2;
	}
	
	public int getVersion() 
	{
		ensureParsed();
		return version;
	}

	public byte[] getBuffer() 
	{
		ensureParsed();
		return data.getBytes();
	}

	public int getBufferLength() 
	{
		ensureParsed();
		return data.length();
	}
	
	@Override
	public int getTag() 
	{
		return 1;
	}
	
	public void begin(byte[] inKeyPacket, int inKeyPacketLen, int algorithm)
	throws ParseException
	{
		try
		{
			decrypting = true;
			
			if (getVersion() == 2)
			{
				// chunk size octets above 16 are not defined for AEAD encrypted data
				if (chunkSizeExponent < 0 || chunkSizeExponent > 16)
				{
					throw new ParseException(130,"Invalid chunk size.");
				}
				deriveKeys(inKeyPacket,cipherAlgorithm,aeadAlgorithm);
				// The exponent is stored minus six, so the default of 6 gives 1 << 12 = 4096-byte
				// chunks; each decrypt buffer also holds one tag.
				int chunkSize = 1 << (chunkSizeExponent + 6);
				int aeadTagLen = PgpUtil.getAeadTagLength(aeadAlgorithm);
				chunkData = new byte[chunkSize+aeadTagLen];
				chunkPos = 0;
				bytesProcessed = 0;
				keyLength = PgpUtil.getBlockSize(cipherAlgorithm) / 8;
			}
			else
			{
				keyLength = PgpUtil.getBlockSize(algorithm) / 8;
				cipher = PgpUtil.createCipher(algorithm,inKeyPacket,new byte[keyLength],true,4,1);
				ByteBuffer3 buffer = new ByteBuffer3();
				
				// The prefix is one block of random bytes plus two check bytes, e.g. 16 + 2 = 18
				// for a 128-bit block.
				int dataNeeded = (keyLength + 2);
				// Two blocks are read so the whole prefix, including the check bytes, is decrypted
				// in one call.
				int dataToSkip = (2 * keyLength);
				int i;
				byte[] skippedBytes = new byte[dataToSkip];
				if (isStreaming())
				{
					int j = readBytes(skippedBytes,dataToSkip);
					// A short first read is topped up in a loop until two blocks are gathered or
					// the input ends.
					if ((j < dataToSkip) && (hasMoreInput()))
					{
						int total = j;
						byte[] chunk = new byte[dataToSkip];

						for (;total < dataToSkip && hasMoreInput() && j > 0;total += j)
						{
							j = readBytes(chunk,dataToSkip - total);
							if (j <= 0)
								break;
							PgpUtil.copyBytes(chunk, 0, skippedBytes, total, j);
						}
						j = total;
					}
					
					i = PgpUtil.min(dataToSkip,j);
				}
				else
				{
					i = PgpUtil.min(dataToSkip,getBufferLength());
					PgpUtil.copyBytes(getBuffer(),0,skippedBytes,0,i);
				}

				if (i < dataNeeded)
				{
					throw new ParseException(130,"Not enough data.");
				}
				
				byte[] decryptedBuffer = cipher.decrypt(skippedBytes,0,i,false);
				buffer.setBytes(decryptedBuffer);
				
				// the last two bytes of the prefix repeat the two bytes before them
				if ((buffer.byteAt(dataNeeded - 3) != buffer.byteAt(dataNeeded - 1)) || (buffer.byteAt(dataNeeded - 4) != buffer.byteAt(dataNeeded - 2)))
				{
					throw new ParseException(130,"The key is invalid.");
				}
			
				// Hashing starts with the decrypted prefix, so the digest covers prefix, plaintext
				// and the two trailer bytes in that order.
				integrityCipher = PgpUtil.createHash(2);
				PgpUtil.updateHash(integrityCipher,buffer.getBytes(),dataNeeded);
				decryptBuffer.appendBuffer(buffer);
				
				// Only plaintext after the prefix stays buffered; in streaming mode it moves to
				// outputBuffer so processData can hold back the trailer.
				decryptBuffer.removeFirst(dataNeeded);
		
				if (isStreaming())
				{
					outputBuffer.appendBuffer(decryptBuffer);
					decryptBuffer.clear();
				}
			}
		}
		catch (Exception e)
		{
			throw new ParseException(e,130,PgpUtil.getErrorMessage(130));
		}
	}
	
	
	public void decryptTo(byte[] inKeyPacket, int inKeyPacketLen, int algorithm, ByteBuffer4 output)
	throws ParseException
	{
		try
		{
			begin(inKeyPacket,inKeyPacketLen,algorithm);

			if (version == 1)
			{
				// Ciphertext resumes after the bytes already decrypted in begin, which are the
				// prefix plus any plaintext past it.
				int dataNeeded = (decryptBuffer.length() + keyLength + 2);
				output.appendBuffer(decryptBuffer);
				byte[] out = cipher.decrypt(getBuffer(),dataNeeded,(getBufferLength() - dataNeeded),true);
				output.appendBytes(out);
				// the trailing 22 bytes are kept back for verifyTrailer
				PgpUtil.updateHash(integrityCipher, output.toBytes(), output.length() - 22);
				outputBuffer.copyFrom(output.bytesFrom(output.length() - 22),22);
				output.setLength(output.length() - 22);
			}
			else
			{
				output.setBytes(decryptChunks(getBuffer(), 0, getBufferLength(), true));
			}
		}
		catch (Exception e)
		{
			throw new ParseException(e,130,PgpUtil.getErrorMessage(130));
		}
	}
	
	
	public void setupEncryption(byte[] inKeyPacket, int inKeyPacketLen, int algorithm, int aeadAlgorithm, int chunkExponent) 
	{
		// An AEAD algorithm of zero keeps version 1; any other value switches the packet to
		// version 2.
		if (aeadAlgorithm != 0) {
			this.version = 2;
			this.cipherAlgorithm = (byte)algorithm;
			this.aeadAlgorithm = (byte)aeadAlgorithm;
			this.chunkSizeExponent = (byte)chunkExponent;
		}
		
		decrypting = false;
		this.keyLength = PgpUtil.getBlockSize(algorithm) / 8;
	
		if (version == 2)
		{
			salt.clear();
			// A fresh 32-byte salt must be made before deriveKeys, because the key and nonce come
			// from it.
			PgpUtil.fillRandom(salt, 32);
			try {
				deriveKeys(inKeyPacket,algorithm,aeadAlgorithm);
			} catch (Exception e) {
				throw new ParseException(e,123,PgpUtil.getErrorMessage(123));
			}
			
			
			// Encryption buffers only plaintext, so no room for a tag is added here.
			int chunkSize = 1 << (chunkExponent + 6);
			chunkData = new byte[chunkSize];
			chunkPos = 0;
			bytesProcessed = 0;
		}
		else
		{
			ByteBuffer3 temp = new ByteBuffer3();
			PgpUtil.fillRandom(temp, keyLength + 2);
			// The two check bytes copy the two bytes before them, which begin tests when
			// decrypting.
			temp.setByteAt(temp.length() - 1, temp.byteAt(temp.length() - 3));
			temp.setByteAt(temp.length() - 2, temp.byteAt(temp.length() - 4));
			decryptBuffer.appendBuffer(temp);
			
			
			cipher = PgpUtil.createCipher(algorithm,inKeyPacket,new byte[keyLength],false,4,1);
			
			integrityCipher = PgpUtil.createHash(2);
		}
	}
	
	public void encryptTo(byte[] inKeyPacket, int inKeyPacketLen, int algorithm, int aeadAlgorithm, int chunkExponent, byte[] literal, int literalLen) 
	{
		try
		{
			setupEncryption(inKeyPacket,inKeyPacketLen,algorithm,aeadAlgorithm,chunkExponent);
		
			if (version == 1)
			{
				PgpUtil.updateHash(integrityCipher,decryptBuffer.getBytes(),decryptBuffer.length());
				PgpUtil.updateHash(integrityCipher,literal,literalLen);

				// trailer goes here
				byte[] trailer = new byte[2];
				trailer[0] = (byte)0xD3;
				trailer[1] = (byte)0x14;
				PgpUtil.updateHashTrailer(integrityCipher, trailer, 2);
				
				
				ByteBuffer4 pz = new ByteBuffer4();
				pz.appendBytesLength(decryptBuffer.getBytes(),decryptBuffer.length());
				pz.appendBytesLength(literal,literalLen);
				pz.appendBytesLength(trailer,2);
				PgpUtil.finishHash(integrityCipher, pz);
				
				// Prefix, literal, trailer and digest are encrypted in one piece, so the digest
				// ends up encrypted too.
				byte[] encData = cipher.encrypt(pz.toBytes(), 0, pz.length(), true);
				data.setBytes(encData);
			}
			else
			{
				byte[] res = encryptChunks(literal,0,literalLen,true); 
				data.setBytes(res);
			}
		}
		catch (Exception e)
		{
			throw new ParseException(e,130,PgpUtil.getErrorMessage(130));
		}
	}

	public void verifyTrailer() throws ParseException {
		if (getVersion() == 2) {
			return;
		}
		
		boolean invalid = true;
		// A valid trailer is 22 bytes: 0xD3 0x14 and then a 20-byte digest.
		if (outputBuffer.length() == 22 && outputBuffer.byteAt(0) == 0xD3 && outputBuffer.byteAt(1) == 0x14)
		{
		
			try {
				// Only the two trailer marker bytes are hashed; the 20 digest bytes are compared
				// instead.
				PgpUtil.updateHashTrailer(integrityCipher,outputBuffer.getBytes(),outputBuffer.length() - 20);
			} catch (Exception e) {
				throw new ParseException(e,130,PgpUtil.getErrorMessage(130));
			}
			outputBuffer.removeFirst(2);
			ByteBuffer4 out = new ByteBuffer4(); 
			PgpUtil.finishHash(integrityCipher, out);
			
			if (!out.equalsBytes(outputBuffer.getBytes(), outputBuffer.length()))
			{
				invalid = true;
			}
			else
			{
				invalid = false;
			}
		}
		
		if (invalid) {
			throw new ParseException(123,"The decrypted data was modified.");
		}
		outputBuffer.clear();
	}
	
	@Override
	protected void writeBody(ByteBuffer3 out) throws ParseException 
	{
		// The version octet is always written first; for version 2 the algorithm, AEAD, chunk and
		// salt fields follow.
		writeValue(out, version, 1);

		if (!isDynamic() && data.length() <= 0) {
			throw new ParseException(113,PgpUtil.getErrorMessage(113));
		}
		
		if (version == 1) {
			out.appendBytes(data.getBytes(), data.length());
		} else if (version == 2)
		{
			writeValue(out, cipherAlgorithm, 1);
			writeValue(out, aeadAlgorithm, 1);
			writeValue(out, chunkSizeExponent, 1);
			
			out.appendBytes(salt.getBytes(), salt.length());
			out.appendBytes(data.getBytes(), data.length());
		}
	}

	@Override
	protected void readBody()
	throws ParseException
	{
		version = readInt(1);
		
		if (version == 1)
		{
			data.clear();
			readInto(data, -1);
		}
		else if (version == 2)
		{
			if (isStreaming())
			{
				// In streaming mode only the 35 header bytes are read here; the chunks come
				// through processData.
				byte[] buffer = new byte[3 + 32];
				
				int i = readBytes(buffer,buffer.length);
				if (i < buffer.length)
				{
					throw new ParseException(130,"Not enough data.");
				}
				
				cipherAlgorithm = buffer[0];
				aeadAlgorithm = buffer[1]; 
				chunkSizeExponent = buffer[2];
				salt.setBytes(ByteArrayUtil.subArray(buffer,3,32));
				data.clear();
			}
			else
			{
				cipherAlgorithm = (byte)readInt(1);
				aeadAlgorithm = (byte)readInt(1); 
				chunkSizeExponent = (byte)readInt(1);
				salt.clear();
				readInto(salt, 32);
				data.clear();
				readInto(data, -1);
			}
		}
		else
		{
			ByteBuffer3 buffer = new ByteBuffer3();
			buffer.setString("Do not support version ");
			buffer.appendInt(version);
			buffer.appendString(" symmetrically encrypted integrity protected data packet.");
			throw new ParseException(108,buffer.toText());
		}
	}
	
	
	private void deriveKeys(byte[] inKeyPacket, int algorithm, int aeadAlgorithm) throws Exception
	{
		int saltlen = PgpUtil.getAeadNonceLength(aeadAlgorithm);
		
		byte[] modifier = buildHeader();
		int keylength = PgpUtil.getKeySize(algorithm) / 8;
		// One derivation gives the key followed by the nonce minus its last 8 bytes, hence the
		// length keylength + noncelen - 8.
		byte[] derivedKeyIV = PgpUtil.deriveKey(3, modifier, salt.getBytes(), inKeyPacket, keylength + saltlen - 8);
		
		keyMaterial = new byte[keylength];
		System.arraycopy(derivedKeyIV, 0, keyMaterial, 0, keylength);
		
		// the last 8 bytes of the nonce are left as the chunk counter
		counterBlock = new byte[saltlen];
		System.arraycopy(derivedKeyIV, keylength, counterBlock, 0, saltlen - 8);
	}
	
	private byte[] encryptChunks(byte[] input, int inOff, int count, boolean parse) throws Exception
	{
		int chunksize = 1 << (chunkSizeExponent + 6);
		int aeadtaglen = PgpUtil.getAeadTagLength(aeadAlgorithm);
		ByteBuffer2 result = new ByteBuffer2();
		
		int index = 0;
		while (index < count) {
			// Each chunk gets a new cipher built from the current counter, so the counter must be
			// incremented after each chunk is sealed.
			if (chunkPos == 0) {
				byte[] modifier = buildHeader();
				cipher = PgpUtil.createAeadCipher(cipherAlgorithm, aeadAlgorithm, keyMaterial, counterBlock, modifier, aeadtaglen, false);
			}
			
			int copyNum = count - index;
			if (chunkPos < chunksize) {
				int toCopy = (chunksize - chunkPos <= copyNum) ? (chunksize - chunkPos) : copyNum;
				System.arraycopy(input, inOff + index, chunkData, chunkPos, toCopy);
				chunkPos += toCopy;
				index += toCopy;
				copyNum -= toCopy;
			}
			
			// With parse set, the chunk is sealed as soon as the rest of the input cannot fill
			// another chunk.
			boolean finalChunk = (parse && copyNum < chunksize);
			if (chunkPos == chunksize || finalChunk) {
				byte[] newChunk = cipher.aeadEncrypt(chunkData,0,chunkPos,true);
				result.append(newChunk);
				bytesProcessed += chunkPos;
				chunkPos = 0;
				
				incrementCounter();
			}
		}
		
		if (parse) {
			if (chunkPos > 0) {
				byte[] newChunk = cipher.aeadEncrypt(chunkData,0,chunkPos,true);
				result.append(newChunk);
				bytesProcessed += chunkPos;
				chunkPos = 0;
				incrementCounter();
			}
			
			// The final tag covers an empty message and authenticates the total plaintext length.
			byte[] expectedMac = computeFinalTag();
			result.append(expectedMac);
		}
		
		return result.toByteArray();
	}
	
	private byte[] decryptChunks(byte[] input, int inOff, int count, boolean parse) throws Exception
	{
		ByteBuffer2 result = new ByteBuffer2();
		int bufLength = chunkData.length;
		int aeadtaglen = PgpUtil.getAeadTagLength(aeadAlgorithm);
		
		int index = 0;
		while (index < count) {
			if (chunkPos == 0) {
				byte[] modifier = buildHeader();
				cipher = PgpUtil.createAeadCipher(cipherAlgorithm, aeadAlgorithm, keyMaterial, counterBlock, modifier, aeadtaglen, true);
			}
			
			int copyNum = count - index;
			if (chunkPos < bufLength) {
				int toCopy = (bufLength - chunkPos <= copyNum) ? (bufLength - chunkPos) : copyNum;
				System.arraycopy(input, inOff + index, chunkData, chunkPos, toCopy);
				chunkPos += toCopy;
				index += toCopy;
				copyNum -= toCopy;
			}
			
			// at the end of the input the final tag is split off the buffered data
			boolean finalChunk = (parse && chunkPos <= bufLength && copyNum < aeadtaglen);
			byte[] finalTag = null;
			if (chunkPos == bufLength || finalChunk) {
				finalTag = new byte[aeadtaglen];
				if (finalChunk) {
					int toCopyFromBuf = aeadtaglen - copyNum;
					chunkPos -= toCopyFromBuf;
					System.arraycopy(chunkData, chunkPos, finalTag, 0, toCopyFromBuf);
					System.arraycopy(input, inOff + index, finalTag, toCopyFromBuf, copyNum);
				}
				
				if (chunkPos > 0) {
					byte[] newChunk = cipher.aeadDecrypt(chunkData,0,chunkPos,true);
					bytesProcessed += newChunk.length;
					result.append(newChunk);
					chunkPos = 0;
					incrementCounter();
				}
			
				if (finalChunk) {
					byte[] expectedMac = computeFinalTag();
					if (!ByteArrayUtil.bytesEqual(expectedMac, finalTag)) {
						throw new ParseException(130,"Invalid final AEAD authentication tag.");
					}
					break;
				}
			}
		}
		return result.toByteArray();
	}
	
	private byte[] computeFinalTag() throws Exception 
	{
		int aeadtaglen = PgpUtil.getAeadTagLength(aeadAlgorithm);
		byte[] modifier = buildHeader();
		// Associated data for the final tag is the 5-byte header followed by an 8-byte total
		// plaintext length.
		byte[] finalModifier = new byte[5+8];
		System.arraycopy(modifier, 0, finalModifier, 0, modifier.length);
		ByteArrayUtil.putLong(bytesProcessed, finalModifier, 5, 8);
		
		cipher = PgpUtil.createAeadCipher(cipherAlgorithm, aeadAlgorithm, keyMaterial, counterBlock, finalModifier, aeadtaglen, false);
		return cipher.aeadEncrypt(ByteConstants.EMPTY_BYTES,0,0,true);
	}
	
	private void incrementCounter() {
		// Only the last 8 bytes of the nonce change; the rest stays as derived.
		int offset = counterBlock.length-8;
		long ctr = ByteArrayUtil.getLong(counterBlock,offset,8) + 1;
		ByteArrayUtil.putLong(ctr, counterBlock, offset, 8);
	}
	
	private byte[] buildHeader() {
		byte[] data = new byte[5];
		// 0xC0 | type is the new-format packet tag byte, which goes into the associated data.
		data[0] = (byte)(0xC0 | getPacketType());
		data[1] = (byte)version;
		data[2] = cipherAlgorithm;
		data[3] = aeadAlgorithm;
		data[4] = chunkSizeExponent;
		return data;
	}
	
	@Override
	protected void processData() throws ParseException 
	{
		readOffset = 0;
		dataLength = 0;

		byte[] tempBuffer = new byte[1024 * 128];
		// Input that is already finished on entry is handled at once as the last piece.
		boolean trailer = !hasMoreInput();
		int read;
		
		do
		{
			read = readBytes(tempBuffer,tempBuffer.length);
			if (!trailer && getRemainingLength() == 0)
			{
				trailer = true;
			}
			if (read > 0)
			{
				PgpUtil.copyBytes(tempBuffer,0,chunkBuffer,chunkFill,read);
				chunkFill += read;
			}
			
			if (chunkFill > 0) 
			{
				try 
				{
					if (version == 1) {
						// Except for the last piece, only whole blocks are processed, so the block
						// state stays aligned and the remainder is moved to the front.
						int outNum = (chunkFill / keyLength) * keyLength;
						if (trailer && (outNum + dataLength) < (1024 * 128)) 
						{
							if (decrypting) 
							{
								outputBuffer.appendArray(cipher.decrypt(chunkBuffer, 0, chunkFill, true));
							} 
							else 
							{
								outputBuffer.appendArray(cipher.encrypt(chunkBuffer, 0, chunkFill, true));
							}
							chunkFill = 0;
						} 
						else 
						{
							if (decrypting) 
							{
								outputBuffer.appendArray(cipher.decrypt(chunkBuffer, 0, outNum, false));
							} 
							else 
							{
								outputBuffer.appendArray(cipher.encrypt(chunkBuffer, 0, outNum, false));
							}
							if (outNum < chunkFill) {
								PgpUtil.copyBytes(chunkBuffer, outNum, chunkBuffer, 0, chunkFill - outNum);
								chunkFill -= outNum;
							} 
							else 
							{
								chunkFill = 0;
							}
						}
						
					} 
					else 
					{
						byte[] out;
						if (decrypting) 
						{
							out = decryptChunks(chunkBuffer, 0, chunkFill, trailer);
						} 
						else 
						{
							out = encryptChunks(chunkBuffer, 0, chunkFill, trailer);
						}
						chunkFill = 0;
						if (out != null && out.length > 0) {
							if ((out.length + dataLength) > dataBuffer.length) 
							{
								byte[] temp = new byte[out.length + dataLength];
								System.arraycopy(dataBuffer, 0, temp, 0, dataLength);
								dataBuffer = temp;
							}
							System.arraycopy(out, 0, dataBuffer, dataLength, out.length);
							dataLength += out.length;
							// Version 2 returns after the first non-empty output so dataBuffer
							// does not keep growing in this call.
							break;
						}
					}
				}
				catch (Exception e)
				{
					throw new ParseException(e,130,PgpUtil.getErrorMessage(130));
				}
			}

		} while ((trailer == false && outputBuffer.length() <= 22) && read > 0);
		

		// the last 22 bytes are held back for the integrity check
		if (outputBuffer.length() > 22)
		{
			// Everything except the last 22 bytes is released and hashed, because those 22 bytes
			// may be the trailer.
			PgpUtil.copyBytes(outputBuffer.getBytes(),0,dataBuffer,dataLength,outputBuffer.length() - 22);
			dataLength += (outputBuffer.length() - 22);
			try
			{
				PgpUtil.updateHash(integrityCipher, outputBuffer.getBytes(),outputBuffer.length() - 22);
			}
			catch (InvalidPaddingException ipe)
			{
				throw new ParseException(ipe,130,PgpUtil.getErrorMessage(130));
			}
			outputBuffer.removeFirst(outputBuffer.length() - 22);
		}
	}
	
	@Override
	protected void finishData() throws ParseException 
	{
		ByteBuffer3 buffer = new ByteBuffer3();

		if (version == 2) {
			try {
				if (dataLength > 0) {
					byte[] out;
					if (decrypting) {
						out = decryptChunks(dataBuffer,0,dataLength,false);
					} else {
						out = encryptChunks(dataBuffer,0,dataLength,false);
					}
					writeOutput(out,out.length);
					dataLength = 0;
				}
			} catch (Exception e) {
				throw new ParseException(e,123,PgpUtil.getErrorMessage(123));	
			}
			return;
		}
		
		byte[] tToInput = dataBuffer;
		int tToInLen = dataLength;
		
		if (decryptBuffer.length() > 0)
		{
			buffer.appendBytes(decryptBuffer.getBytes(),decryptBuffer.length());
			decryptBuffer.clear();
			buffer.appendBytes(dataBuffer,dataLength);
	
			tToInput = buffer.getBytes();
			tToInLen = buffer.length();
		}
		
		// Only whole blocks are processed; the remainder is kept at the front of dataBuffer for
		// the next call.
		int bytesOut = (tToInLen / keyLength) * keyLength;
	
		
		if (bytesOut > 0)
		{
			byte[] out;
			try
			{
				PgpUtil.updateHash(integrityCipher,tToInput,bytesOut);
				if (decrypting)
				{
					out = cipher.decrypt(tToInput,0,bytesOut,false);
				}
				else
				{
					out = cipher.encrypt(tToInput,0,bytesOut,false);
				}
			}
			catch (Exception e)
			{
				throw new ParseException(e,123,PgpUtil.getErrorMessage(123));
			}
	
			writeOutput(out,bytesOut);
		}
		
		dataLength = tToInLen - bytesOut;
		PgpUtil.copyBytes(tToInput,bytesOut,dataBuffer,0,dataLength);
	}
	
	@Override
	protected void flushFinal() throws ParseException 
	{
		ByteBuffer3 buffer = new ByteBuffer3();
		try
		{
			if (version == 2)
			{
				byte[] out;
				
				if (decrypting)
				{
					out = decryptChunks(dataBuffer,0,dataLength,true);
				}
				else
				{
					out = encryptChunks(dataBuffer,0,dataLength,true);
				}
				writeOutput(out,out.length);
				dataLength = 0;
				return;
			} 
			else
			{
				ByteBuffer4 pz = new ByteBuffer4();
				if (dataLength > 0) {
					pz.appendBytesLength(dataBuffer,dataLength);
					PgpUtil.updateHash(integrityCipher, dataBuffer, dataLength);
				}
				
				// trailer goes here
				byte[] trailer = new byte[2];
				trailer[0] = (byte)0xD3;
				trailer[1] = (byte)0x14;
				PgpUtil.updateHashTrailer(integrityCipher, trailer, 2);
				
				pz.appendBytesLength(trailer,2);
				PgpUtil.finishHash(integrityCipher, pz);
		
				if (decrypting) {
					buffer.setBytes(cipher.decrypt(pz.toBytes(),0,pz.length(),true));
				} else {
					buffer.setBytes(cipher.encrypt(pz.toBytes(),0,pz.length(),true));
				}
			}
		}
		catch (Exception e)
		{
			throw new ParseException(e,123,PgpUtil.getErrorMessage(123));
		}
			

		writeOutput(buffer.getBytes(),buffer.length());
	}
	
	@Override
	public String toString() 
	{
		super.toString();

		text.appendString("\r\n\tVersion: ");
		text.appendInt(getVersion());
		text.appendString("\r\n\tEncrypted Data: ");
		if (isStreaming() || isDynamic())
		{
			text.appendString("[Dynamic Data]");
			if (isStreaming())
			{
				text.appendString(", len = ");
				text.appendLong(getRemainingLength());
			}
		}	
		else
		{
			PgpUtil.appendHex(getBuffer(),getBufferLength(),text);
			if (version == 2)
			{
				text.appendString("\r\n\tCipher Algorithm: ");
				text.appendString(PgpUtil.getCipherName(cipherAlgorithm));
				text.appendString("\r\n\tAEAD Algorithm: ");
				text.appendString(PgpUtil.getAeadName(aeadAlgorithm));
				text.appendString("\r\n\tChunk Size: ");
				text.appendInt((int)chunkSizeExponent);
				text.appendString("\r\n\tSalt: ");
				PgpUtil.appendHex(salt.getBytes(),salt.length(),text);
			}
		}
			
		return text.toText();
	}
	
}
