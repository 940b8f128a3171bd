package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.tukaani.xz.LZMAInputStream;

class LzmaEncoderTest {

	private static final byte[] DATA = "col1,col2,col3\n10,twenty,30.5\n".repeat(2000).getBytes(StandardCharsets.US_ASCII);

	@Test
	void rawLzmaWrittenByTheEncoderDecodesWithItsPropertiesOfKnownSizeOrWithEndMarker() throws Exception {
		for (long inSize : new long[] { DATA.length, -1 }) {
			LzmaEncoder encoder = new LzmaEncoder();
			encoder.setDictionarySize(256 * 1024);
			encoder.setFastBytes(64);
			ByteArrayOutputStream coded = new ByteArrayOutputStream();
			encoder.code(new ByteArrayInputStream(DATA), coded, inSize, -1, null);
			ByteArrayOutputStream props = new ByteArrayOutputStream();
			encoder.writeProperties(props);
			byte[] header = props.toByteArray();

			LzmaDecoder decoder = new LzmaDecoder();
			assertTrue(decoder.setPropertiesFromHeader(header));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertTrue(decoder.decompress(new ByteArrayInputStream(coded.toByteArray()), out, inSize));
			assertArrayEquals(DATA, out.toByteArray());

			int dictSize = (header[1] & 0xFF) | (header[2] & 0xFF) << 8 | (header[3] & 0xFF) << 16 | (header[4] & 0xFF) << 24;
			try (LZMAInputStream xz = new LZMAInputStream(new ByteArrayInputStream(coded.toByteArray()), inSize, header[0], dictSize)) {
				assertArrayEquals(DATA, xz.readAllBytes());
			}
		}
	}
}
