package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

class LzmaDecoderTest {

	/** Text with repeats far apart and random runs, longer than the 4 KiB dictionary so the window wraps. */
	private static byte[] sample() {
		Random random = new Random(11);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 400; i++) {
			out.writeBytes(("row " + (i % 37) + ",alpha,beta,gamma\n").getBytes(StandardCharsets.US_ASCII));
			byte[] noise = new byte[random.nextInt(40)];
			random.nextBytes(noise);
			out.writeBytes(noise);
		}
		return out.toByteArray();
	}

	/** The .lzma stream of the xz library: 5 property bytes, 8 size bytes, then the raw LZMA data. */
	private static byte[] lzma(byte[] data, long declaredSize) throws Exception {
		LZMA2Options options = new LZMA2Options(6);
		options.setDictSize(LZMA2Options.DICT_SIZE_MIN);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (LZMAOutputStream lz = new LZMAOutputStream(out, options, declaredSize)) {
			lz.write(data);
		}
		return out.toByteArray();
	}

	private static byte[] decode(byte[] stream, long outSize) throws Exception {
		LzmaDecoder decoder = new LzmaDecoder();
		assertTrue(decoder.setPropertiesFromHeader(Arrays.copyOf(stream, 5)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(decoder.decompress(new ByteArrayInputStream(stream, 13, stream.length - 13), out, outSize));
		return out.toByteArray();
	}

	@Test
	void decodesXzLibraryStreamsOfKnownSizeAndWithAnEndMarker() throws Exception {
		byte[] data = sample();
		assertTrue(data.length > 3 * LZMA2Options.DICT_SIZE_MIN);
		assertArrayEquals(data, decode(lzma(data, data.length), data.length));
		assertArrayEquals(data, decode(lzma(data, -1), -1));
	}
}
