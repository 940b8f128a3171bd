package LorbeVel;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A byte buffer in SSH wire format: integers are big-endian, booleans one byte, and strings and
 * byte blocks are written with a 4-byte length before them. Values are written at the end and
 * read from the current position.
 */
public class ItemRef {
	protected byte[] data;
	protected int length;
	protected int position;

	/** An empty buffer to write to. */
	public ItemRef() {
		this.data = new byte[64];
	}

	/** A buffer that reads the given bytes from the start. */
	public ItemRef(byte[] bytes) {
		this.data = bytes == null ? new byte[0] : bytes.clone();
		this.length = this.data.length;
	}

	protected void ensure(int more) {
		if (length + more > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, length + more));
	}

	protected void need(int count) {
		if (count < 0 || position + count > length)
			throw new IndexOutOfBoundsException("Not enough data: " + count + " bytes needed at position " + position
					+ " of " + length + ".");
	}

	public int getPosition() {
		return position;
	}

	public int getLength() {
		return length;
	}

	/** A copy of the bytes between offset and offset + count. */
	public byte[] getBytes(int offset, int count) {
		if (offset < 0 || count < 0 || offset + count > length)
			throw new IndexOutOfBoundsException();
		return Arrays.copyOfRange(data, offset, offset + count);
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(data, length);
	}

	/** Writes the bytes as they are, with no length before them. */
	public void writeRaw(byte[] bytes) {
		ensure(bytes.length);
		System.arraycopy(bytes, 0, data, length, bytes.length);
		length += bytes.length;
	}

	public void writeBoolean(boolean value) {
		ensure(1);
		data[length++] = (byte) (value ? 1 : 0);
	}

	public void writeShort(int value) {
		ensure(2);
		data[length++] = (byte) (value >>> 8);
		data[length++] = (byte) value;
	}

	public void writeInt(int value) {
		ensure(4);
		for (int shift = 24; shift >= 0; shift -= 8)
			data[length++] = (byte) (value >>> shift);
	}

	public void writeLong(long value) {
		ensure(8);
		for (int shift = 56; shift >= 0; shift -= 8)
			data[length++] = (byte) (value >>> shift);
	}

	/** Writes the length of the block and then its bytes. */
	public void writeBytes(byte[] bytes) {
		writeInt(bytes.length);
		writeRaw(bytes);
	}

	/** Writes the string as a UTF-8 byte block. */
	public void writeString(String value) {
		writeBytes(value.getBytes(StandardCharsets.UTF_8));
	}

	public boolean readBoolean() {
		need(1);
		return data[position++] != 0;
	}

	public int readShort() {
		need(2);
		int value = ((data[position] & 0xff) << 8) | (data[position + 1] & 0xff);
		position += 2;
		return value;
	}

	public int readInt() {
		need(4);
		int value = 0;
		for (int i = 0; i < 4; i++)
			value = (value << 8) | (data[position++] & 0xff);
		return value;
	}

	public long readLong() {
		need(8);
		long value = 0;
		for (int i = 0; i < 8; i++)
			value = (value << 8) | (data[position++] & 0xff);
		return value;
	}

	/** Reads a byte block written with its length. */
	public byte[] readBytes() {
		int count = readInt();
		need(count);
		byte[] bytes = Arrays.copyOfRange(data, position, position + count);
		position += count;
		return bytes;
	}

	/** Reads a string written as a UTF-8 byte block. */
	public String readString() {
		return new String(readBytes(), StandardCharsets.UTF_8);
	}

	/** Reads a string written as a byte block in the named character set. */
	public String readString(String charsetName) {
		return new String(readBytes(), Charset.forName(charsetName));
	}
}
