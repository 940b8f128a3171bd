package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the Snappy framing format: chunks are read from source on demand and their decoded bytes
 * queued in decodeBuffer until read.
 */
public class FramedSnappyInputStream extends InputStream
{
	 public static final byte[] STREAM_IDENTIFIER =
	     { (byte) 0xff, (byte) 0x06, 0x00, 0x00, (byte) 0x73, 0x4e, 0x61, 0x50, 0x70, 0x59 };

	 // the framing format limits the uncompressed data of one chunk to 65536 bytes
	 private static final int MAX_UNCOMPRESSED_CHUNK = 65536;

	 private InputStream source;
	 private boolean closeSource;
	 private ByteBuffer2 decodeBuffer;
	 private boolean eof;

	 public FramedSnappyInputStream(InputStream source, boolean closeSource)
	 {
		 this.source = source;
		 this.closeSource = closeSource;
		 this.decodeBuffer = new ByteBuffer2();
	 }

	 @Override
	 public int read()
	 {
		 throw new ParseException("not implemented read()");
	 }

	 @Override
	 public int read(byte[] b, int off, int len) throws IOException
	 {
		 // Pulls whole chunks until len bytes are queued or source reports nothing available once
		 // some bytes are queued, so a call can return fewer than len bytes; -1 marks the end.
		 while (decodeBuffer.length() < len && !eof && (source.available() > 0 || decodeBuffer.length() == 0))
		 {
			 readChunk();
		 }
		 if (len > 0 && eof && decodeBuffer.length() == 0)
		 {
			 return -1;
		 }

		 byte[] decoded = decodeBuffer.toArray();
		 int n;
		 // When the queue holds no more than asked, all of it is handed out and the queue emptied;
		 // otherwise only the first len bytes leave and the rest stay queued.
		 if (len >= decodeBuffer.length())
		 {
			 n = decodeBuffer.length();
			 System.arraycopy(decoded, 0, b, off, n);
			 decodeBuffer.clear();
		 }
		 else
		 {
			 n = len;
			 System.arraycopy(decoded, 0, b, off, len);
			 decodeBuffer.discard(0, len);
		 }

		 return n;
	 }

	 @Override
	 public void close()
	 {
		 // The source is closed only when this stream owns it.
		 if (closeSource)
		 {
			 try
			 {
				 source.close();
			 }
			 catch (IOException e)
			 {
				 throw new ParseException(e);
			 }
		 }
	 }

	 /**
	  * A chunk header is one type byte followed by a 3-byte little-endian length; bytes 0x10 0x00
	  * 0x01 give 0x010010 = 65552.
	  */
	 private void readChunk() throws IOException
	 {
		 int id = source.read();
		 if (id < 0)
		 {
			 eof = true;
			 return;
		 }
		 byte[] buf = new byte[3];
		 readFully(buf);
		 int size = (buf[0] & 0xff) | (buf[1] & 0xff) << 8 | (buf[2] & 0xff) << 16;

		 // chunk ids: 0xff stream identifier, 0x00 compressed, 0x01 uncompressed,
		 // 0x80-0xfd skippable, 0x02-0x7f unskippable
		 if (id == 0xff)
		 {
			 // The stream identifier chunk carries no data, so its body is skipped.
			 skipFully(size);
		 }
		 else if (id == 0x00)
		 {
			 byte[] checkSumBytes = new byte[4];
			 // The body starts with a 4-byte checksum, so a shorter length cannot be a valid
			 // chunk.
			 if (size < checkSumBytes.length)
			 {
				 throw new ParseException("Snappy format error, invalid chunk length");
			 }
			 readFully(checkSumBytes);
			 // The checksum is stored little-endian and assembled as an unsigned 32-bit value to
			 // compare with the masked CRC.
			 long expectedChecksum = (checkSumBytes[0] & 0xffL) | (checkSumBytes[1] & 0xffL) << 8
					 | (checkSumBytes[2] & 0xffL) << 16 | (checkSumBytes[3] & 0xffL) << 24;
			 byte[] compressed = new byte[size - checkSumBytes.length];
			 readFully(compressed);

			 ByteArrayInputStream cmpss = new ByteArrayInputStream(compressed);
			 InflaterStream iss = new InflaterStream(cmpss);
			 iss.readHeader();
			 long declaredLength = iss.getUncompressedLength() & 0xffffffffL;
			 // The declared length is checked before allocation so a corrupt header cannot request
			 // a huge array.
			 if (declaredLength > MAX_UNCOMPRESSED_CHUNK)
			 {
				 throw new ParseException("Snappy format error, invalid uncompressed length");
			 }
			 int uncompLength = (int) declaredLength;
			 byte[] uncompressed = new byte[uncompLength];
			 // The bytes actually produced replace the declared length, so the checksum and append
			 // cover only those.
			 uncompLength = iss.read(uncompressed);

			 java.util.zip.CRC32C crc = new java.util.zip.CRC32C();
			 crc.update(uncompressed, 0, uncompLength);

			 // The stored checksum is the masked CRC of the uncompressed data, not of the
			 // compressed bytes.
			 if (maskChecksum(crc.getValue()) != expectedChecksum)
			 {
				 throw new ParseException("CRC failed.");
			 }
			 decodeBuffer.append(uncompressed, 0, uncompLength);
		 }
		 else if (id == 0x01)
		 {
			 byte[] expectedChecksumBytes = new byte[4];
			 if (size < expectedChecksumBytes.length)
			 {
				 throw new ParseException("Snappy format error, invalid chunk length");
			 }
			 readFully(expectedChecksumBytes);
			 long expectedChecksum = (expectedChecksumBytes[0] & 0xffL) | (expectedChecksumBytes[1] & 0xffL) << 8
					 | (expectedChecksumBytes[2] & 0xffL) << 16 | (expectedChecksumBytes[3] & 0xffL) << 24;
			 byte[] uncompressed = new byte[size - expectedChecksumBytes.length];
			 readFully(uncompressed);

			 java.util.zip.CRC32C crc = new java.util.zip.CRC32C();
			 crc.update(uncompressed, 0, uncompressed.length);

			 if (maskChecksum(crc.getValue()) != expectedChecksum)
			 {
				 throw new ParseException("CRC failed.");
			 }
			 decodeBuffer.appendAll(uncompressed);
		 }
		 else if (id >= 0x80 && id <= 0xfe)
		 {
			 // Skippable and padding chunks are ignored; their bodies are skipped.
			 skipFully(size);
		 }
		 else if (id >= 0x02 && id <= 0x7f)
		 {
			 throw new ParseException("Snappy format error, unskippable block");
		 }
	 }

	 // rotates the 32-bit checksum right by 15 bits and adds a constant
	 public long maskChecksum(long checksum)
	 {
		 checksum &= 0xffffffffL;
		 // Right-rotate by 15 within 32 bits, add the constant, and truncate back to 32 bits so
		 // the sum cannot exceed an unsigned int.
		 return (((checksum >> 15) | (checksum << 17)) & 0xffffffffL) + 0xa282ead8L & 0xffffffffL;
	 }

	 private void skipFully(long n) throws IOException
	 {
		 while (n > 0)
		 {
			 long skipped = source.skip(n);
			 if (skipped <= 0)
			 {
				 if (source.read() < 0)
				 {
					 throw new ParseException("stream end");
				 }
				 skipped = 1;
			 }
			 n -= skipped;
		 }
	 }

	 private void readFully(byte[] buffer) throws IOException
	 {
		 int offset = 0;
		 int length = buffer.length;
		 while (length > 0)
		 {
			 int n = source.read(buffer, offset, length);
			 // A read of 0 or -1 before the buffer is full means the chunk was truncated.
			 if (n <= 0)
			 {
				 throw new ParseException("stream end");
			 }
			 offset += n;
			 length -= n;
		 }
	 }
}
