package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BitReaderTest {

	@Test
	void readsBitFieldsLeastSignificantBitFirstAcrossBytes() throws Exception {
		BitReader reader = new BitReader();
		reader.setInput(new byte[] { (byte) 0xB5, 0x3C, (byte) 0xF0 }, 0, 3);

		// 0xB5 = 1011 0101: low 3 bits 101, then 10110
		assertEquals(5, reader.readBits(3));
		assertEquals(22, reader.readBits(5));
		assertEquals(0xC, reader.readBits(4));
		assertEquals(0xF03, reader.readBits(12));
		assertEquals(-1, reader.readBits(1));
	}

	@Test
	void alignToByteDropsTheRestOfTheCurrentByte() throws Exception {
		BitReader reader = new BitReader();
		reader.setInput(new byte[] { (byte) 0xB5, 0x3C, (byte) 0xF0, 0x11 }, 0, 4);

		assertEquals(5, reader.readBits(3));
		reader.alignToByte();
		assertEquals(0x3C, reader.readBits(8));
		assertEquals(0x11F0, reader.readBits(16));
	}
}
