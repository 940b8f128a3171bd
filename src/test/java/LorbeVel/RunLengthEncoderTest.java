package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RunLengthEncoderTest {

	@Test
	void codeLengthsUseDeflateRepeatCodes16To18AndDropTrailingZeros() {
		RunLengthEncoder rle = new RunLengthEncoder(19, 7);
		rle.input = new byte[] { 5, 5, 5, 5, 5, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0 };
		rle.encode();

		// RFC 1951 3.2.7: 16 = copy previous 3-6 times (2 bits), 17 = 3-10 zeros (3 bits), 18 = 11-138 zeros (7 bits)
		assertEquals(6, rle.count);
		assertArrayEquals(new byte[] { 5, 16, 17, 3, 18, 7 }, Arrays.copyOf(rle.encoded, 6));
		assertArrayEquals(new int[] { 0, 1, 1, 0, 1, 0 }, Arrays.copyOf(rle.offsets, 6));
		assertArrayEquals(new int[] { 0, 2, 3, 0, 7, 0 }, Arrays.copyOf(rle.lengths, 6));
	}
}
