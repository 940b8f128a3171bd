/*
 * Decrypts an encrypted record read from an underlying stream. The constructor reads a
 * little-endian header, derives an AES decryptor from the password in two rounds, and rejects the
 * password unless a CRC32 over the decrypted verifier matches. After that, read() serves bytes
 * from a buffer that fillBuffer refills by decrypting chunks of up to 65536 bytes. The chunk that
 * brings the byte count exactly to totalLength is decrypted as the final block. totalLength starts
 * as recSize, and header bytes are subtracted from it so that it counts only the encrypted data.
 */
package LorbeVel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedInputStream extends InputStream {

  private InputStream input;
  private CipherParameters cipher = null;
  /**
   * Replaced in the constructor by the decryptor built from the second key; fillBuffer uses that
   * one.
   */
  private ByteTransform transform = null;
  private long totalLength = 0L;
  private int bufferLength = 0;
  private int bufferPos = 0;
  private int bytesRead = 0;
  private byte[] buffer = null;

  public EncryptedInputStream(InputStream input, byte[] password, long recSize, long archiveIndex, long fileIndex) throws IOException, ParseException {
    try {
      this.input = input; this.totalLength = recSize;
  
      int keySize = readShort();
  
      byte[] salt;
      byte[] iv;
      if (keySize == 0) {
        // Without a stored IV, bytes 0-3 take the low 32 bits of archiveIndex and bytes 4-11 take
        // all of fileIndex, both least significant first; bytes 12-15 stay zero, and only the
        // first 12 bytes are hashed later.
        keySize = 12;
        iv = new byte[16];
        iv[0] = ((byte)(int) (archiveIndex & 0xFF));
        iv[1] = ((byte)(int) (archiveIndex >> 8 & 0xFF));
        iv[2] = ((byte)(int) (archiveIndex >> 16 & 0xFF));
        iv[3] = ((byte)(int) (archiveIndex >> 24 & 0xFF));
        iv[4] = ((byte)(int) (fileIndex & 0xFF));
        iv[5] = ((byte)(int) (fileIndex >> 8 & 0xFF));
        iv[6] = ((byte)(int) (fileIndex >> 16 & 0xFF));
        iv[7] = ((byte)(int) (fileIndex >> 24 & 0xFF));
        iv[8] = ((byte)(int) (fileIndex >> 32 & 0xFF));
        iv[9] = ((byte)(int) (fileIndex >> 40 & 0xFF));
        iv[10] = ((byte)(int) (fileIndex >> 48 & 0xFF));
        iv[11] = ((byte)(int) (fileIndex >> 56 & 0xFF));
      } else {
        iv = new byte[keySize];
        new DataInputStream(input).readFully(iv, 0, iv.length);
        totalLength -= keySize;
      }
  
      int testSize = readInt();
      // Removes the test block plus 6 more header bytes from the remaining length.
      totalLength -= (6 + testSize);
  
      readShort();
      readShort();
      int bits = readShort();
      int flags = readShort();
      // Only headers with flag bit 0 set are handled.
      if ((flags & 0x1) != 0x1) {
        throw new ParseException(702, "Not implemented.");
      }
      salt = new byte[readShort()];
      new DataInputStream(input).readFully(salt, 0, salt.length);
      byte[] verifier = new byte[4];
      new DataInputStream(input).readFully(verifier, 0, verifier.length);
      byte[] hashedVerifier = new byte[readShort()];
      new DataInputStream(input).readFully(hashedVerifier, 0, hashedVerifier.length);
      cipher = CryptoFactory.createCipher("aes");
      CryptoFactory.configure(cipher, 1);
      CryptoFactory.setPaddingMode(cipher, 1);
      BlockTransform hash = CryptoFactory.createHash("SHA1");
      hash.reset(); hash.transformFinalBlock(password, 0, password.length);
      byte[] hmac = hmac(hash.getData());
      // The key is the first bits/8 bytes of hmac(SHA1(password)); hmac returns 40 bytes for a
      // 20-byte digest, so bits 256 gives a 32-byte key.
      byte[] secretKey = ByteUtil.subBytes(hmac, 0, bits / 8);
      transform = cipher.newDecryptor(secretKey, iv);
      // The salt decrypted with the first key is hashed, minus its last 16 bytes, after the first
      // keySize IV bytes to give the second key.
      byte[] testData = transform.transform(salt, 0, salt.length);
      hash.reset(); hash.updateInto(iv, 0, keySize, iv, 0); hash.transformFinalBlock(testData, 0, testData.length - 16);
      hmac = hmac(hash.getData());
      secretKey = ByteUtil.subBytes(hmac, 0, bits / 8);
      transform = cipher.newDecryptor(secretKey, iv);
      // Decrypts the verifier in place; its last 4 bytes must equal the CRC32 of the rest.
      transform.transformBlock(hashedVerifier, 0, hashedVerifier.length, hashedVerifier, 0);
      java.util.zip.CRC32 crc = new java.util.zip.CRC32();
      crc.update(hashedVerifier, 0, hashedVerifier.length - 4);
      if ((int) crc.getValue() != decodeLittleEndian(hashedVerifier, hashedVerifier.length - 4, 4)) {
        throw new ParseException(199, "Invalid password.");
      }
    } catch (Exception ex) {
      // Any failure above, including the password check, reaches callers as this one message.
      throw new ParseException(199, "Error creating keys.");
    }
  }

  private byte[] hmac(byte[] data) {
    // The result holds the inner digest followed by the outer digest, 40 bytes for SHA1.
    byte[] hash = new byte[data.length * 2];
    try {
      byte[] iPad = new byte[64];
      for (int i = 0; i < iPad.length; i++) {
        // Data bytes beyond 64 are ignored; shorter data leaves the rest of the pad at its plain
        // value.
        iPad[i] = ((byte)54);
        if (i < data.length)
          iPad[i] = ((byte)(iPad[i] ^ data[i]));
      }
      BlockTransform hSha = CryptoFactory.createHash("SHA1");
      byte[] iHash = hSha.digest(iPad);
      System.arraycopy(iHash, 0, hash, 0, iHash.length);
      byte[] oPad = new byte[64];
      for (int i = 0; i < oPad.length; i++) {
        oPad[i] = ((byte)92);
        if (i < data.length)
          oPad[i] = ((byte)(oPad[i] ^ data[i]));
      }
      byte[] oHash = hSha.digest(oPad);
      System.arraycopy(oHash, 0, hash, iHash.length, oHash.length);
    } catch (Exception ex) {
      throw new ParseException(199, "Error creating keys.");
    }
    return hash;
  }

  private int readShort() throws IOException {
    return readUnsigned(2);
  }

  private int readInt() throws IOException {
    return readUnsigned(4);
  }

  private int readUnsigned(int count) throws IOException { int ch;
    byte[] bs = new byte[count];
    for (int i = 0; i < count; i++) {
      // Running out of input mid-field throws rather than returning a partial value.
      if ((ch = input.read()) != -1) {
        bs[i] = ((byte)ch);
      } else {
        throw new IOException("Could not read from underlying input stream.");
      }
    }
    return decodeLittleEndian(bs, 0, count);
  }

  private int decodeLittleEndian(byte[] buffer, int start, int len) throws IOException {
    int i;
    int value = 0;
    // The highest byte is read first, so {0x34, 0x12} gives 0x12 and then 0x1234.
    for (int j = len - 1; j >= 0; j--) {
      value <<= 8;
      i = buffer[(start + j)];
      value += (i & 0xFF);
    }
    return value;
  }

  @Override
  public int read(byte[] buffer, int start, int len) throws IOException {
    // len 0 skips the loop and returns 0.
    for (int count = 0; count < len; ) {
      int i;
      if ((i = read()) != -1) {
        buffer[(start + count)] = ((byte)i);
        count++;
      } else {
        // end of stream with nothing read is reported as -1
        return count == 0 ? -1 : count;
      }
    }
    return len;
  }

  @Override
  public int read() throws IOException {
    if (this.bufferPos >= this.bufferLength) {
      // If the refill fails, bufferLength is 0, so later calls try to refill again.
      this.bufferPos = 0;
      if (!fillBuffer()) {
        return -1;
      }
    }
    return this.buffer[(this.bufferPos++)] & 0xFF;
  }

  private boolean fillBuffer() throws IOException {
    byte[] data = new byte[65536];
    int bytesRead = input.read(data, 0, data.length);
    if (bytesRead < 0) {
      this.bufferLength = 0;
      return false;
    }
    this.bytesRead += bytesRead;
    // The final transform runs only when the running total hits totalLength exactly.
    if (this.bytesRead == totalLength) {
      try {
        buffer = transform.transform(data, 0, bytesRead);
      } catch (Exception ce) {
        throw new ParseException(199, "Error decrypting data.");
      }
      this.bufferLength = buffer.length;
    } else {
      // Leaves 16 bytes of room beyond the largest input chunk.
      buffer = new byte[65552];
      try {
        bufferLength = transform.transformBlock(data, 0, bytesRead, buffer, 0);
      } catch (Exception ce) {
        throw new ParseException(199, "Error decrypting data.");
      }
    }
    return true;
  }
}
