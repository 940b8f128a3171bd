package LorbeVel;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Where a MySQL protocol packet is written: the body of a packet being built, or the output a
 * session sends whole packets to. Integers are little-endian, as the protocol lays them out.
 * Implementations give the byte sink (write, toByteArray, reset); MemoryOutputStream collects
 * the bytes in memory.
 */
interface PacketWriter {
	void write(int b);

	void write(byte[] data, int offset, int length);

	byte[] toByteArray();

	void reset();

	/** The bytes of text in the charset (UTF-8 when none is given); no bytes for null. */
	static byte[] getBytes(String text, Charset charset) {
		return text == null ? new byte[0] : text.getBytes(charset == null ? StandardCharsets.UTF_8 : charset);
	}

	default void writeByte(int value) {
		write(value & 0xFF);
	}

	default void writeBytes(byte[] data) {
		write(data, 0, data.length);
	}

	/** The low bytes of value, least significant first. */
	private void writeLittleEndian(long value, int bytes) {
		for (int i = 0; i < bytes; i++)
			write((int) (value >>> (8 * i)) & 0xFF);
	}

	default void writeInt16(int value) {
		writeLittleEndian(value, 2);
	}

	default void writeShort(int value) {
		writeInt16(value);
	}

	default void writeInt24(int value) {
		writeLittleEndian(value, 3);
	}

	default void writeInt32(long value) {
		writeLittleEndian(value, 4);
	}

	default void writeInt(int value) {
		writeInt32(value);
	}

	default void writeInt64(long value) {
		writeLittleEndian(value, 8);
	}

	default void writeLong(long value) {
		writeInt64(value);
	}

	default void writeFloat(float value) {
		writeInt32(Float.floatToIntBits(value));
	}

	default void writeDouble(double value) {
		writeInt64(Double.doubleToLongBits(value));
	}

	/** The text in the charset, with no length and no terminator. */
	default void writeString(String text, Charset charset) {
		writeBytes(getBytes(text, charset));
	}

	default void write(String text, Charset charset) {
		writeString(text, charset);
	}
}
