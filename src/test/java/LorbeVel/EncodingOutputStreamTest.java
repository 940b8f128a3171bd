package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

class EncodingOutputStreamTest {

	@Test
	void writesRawDeflateTheJdkInflates() throws Exception {
		// repeats near and beyond the 32 KiB window, random runs, and more than one 16384-symbol block
		Random random = new Random(3);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		for (int i = 0; i < 3000; i++) {
			plain.writeBytes(("id=" + (i % 97) + ";name=item" + (i % 13) + ";").getBytes(StandardCharsets.US_ASCII));
			byte[] noise = new byte[random.nextInt(30)];
			random.nextBytes(noise);
			plain.writeBytes(noise);
		}
		byte[] data = plain.toByteArray();

		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		EncodingOutputStream out = new EncodingOutputStream(packed, 15, null);
		out.write(data, 0, 1000);
		out.write(data, 1000, data.length - 1000);
		out.close();
		assertTrue(packed.size() < data.length * 3 / 4, "compressed to " + packed.size());

		Inflater inflater = new Inflater(true);
		inflater.setInput(packed.toByteArray());
		byte[] inflated = new byte[data.length + 10];
		int n = inflater.inflate(inflated);
		assertTrue(inflater.finished());
		assertArrayEquals(data, Arrays.copyOf(inflated, n));
	}

	@Test
	void aSinkThatFailsToTakeTheCompressedOutputFailsTheWriter() throws Exception {
		OutputStream full = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("No space left on device");
			}
		};
		EncodingOutputStream out = new EncodingOutputStream(full, 15, null);
		byte[] data = "id=1;name=item1;".repeat(500).getBytes(StandardCharsets.US_ASCII);
		assertThrows(Exception.class, () -> {
			out.write(data, 0, data.length);
			out.close();
		});
	}
}
