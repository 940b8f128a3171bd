package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorOutputStream;
import org.junit.jupiter.api.Test;

class FramedSnappyInputStreamTest {

	/** Over one 64 KiB chunk: repeated text (copies) and random bytes (literals). */
	private static byte[] sample() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Random random = new Random(5);
		for (int i = 0; i < 3000; i++) {
			out.writeBytes(("event " + (i % 50) + ";status=ok;").getBytes(StandardCharsets.US_ASCII));
			byte[] noise = new byte[random.nextInt(12)];
			random.nextBytes(noise);
			out.writeBytes(noise);
		}
		return out.toByteArray();
	}

	private static byte[] frame(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (FramedSnappyCompressorOutputStream snappy = new FramedSnappyCompressorOutputStream(out)) {
			snappy.write(data);
		}
		return out.toByteArray();
	}

	private static byte[] decode(byte[] framed, int size) throws IOException {
		FramedSnappyInputStream in = new FramedSnappyInputStream(new ByteArrayInputStream(framed), true);
		byte[] result = new byte[size];
		int done = 0;
		int n;
		while (done < size && (n = in.read(result, done, Math.min(5000, size - done))) > 0)
			done += n;
		assertEquals(size, done);
		return result;
	}

	@Test
	void decodesFramedSnappyDataOfCommonsCompressAndRefusesABadChecksum() throws IOException {
		byte[] data = sample();
		byte[] framed = frame(data);
		assertArrayEquals(data, decode(framed, data.length));

		framed[framed.length - 3] ^= 0x20; // a byte of the last chunk's data
		ParseException e = assertThrows(ParseException.class, () -> decode(framed, data.length));
		assertEquals("CRC failed.", e.getMessage());
	}

	@Test
	void skipsAPaddingChunkAndReportsTheEndOfTheStreamWithMinusOne() throws IOException {
		byte[] data = "id,name\n1,alpha\n2,beta\n".getBytes(StandardCharsets.US_ASCII);
		byte[] framed = frame(data);
		int head = FramedSnappyInputStream.STREAM_IDENTIFIER.length;
		ByteArrayOutputStream padded = new ByteArrayOutputStream();
		padded.write(framed, 0, head);
		padded.write(new byte[] { (byte) 0xfe, 3, 0, 0, 0, 0, 0 }); // a padding chunk of 3 bytes
		padded.write(framed, head, framed.length - head);

		FramedSnappyInputStream in = new FramedSnappyInputStream(new ByteArrayInputStream(padded.toByteArray()), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8];
		int n;
		for (int calls = 0; (n = in.read(buf, 0, buf.length)) != -1; calls++) {
			assertTrue(calls < 100, "the end of the stream is never reported");
			out.write(buf, 0, n);
		}
		assertArrayEquals(data, out.toByteArray());
	}
}
