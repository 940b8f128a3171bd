package LorbeVel;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A packet buffer in SSH wire format (RFC 4251): big-endian integers, one-byte booleans, and
 * strings and byte blocks with a 4-byte length before them. Adds to ItemRef the single bytes,
 * 16-bit words, raw blocks, strings in a named charset and the position controls that packet
 * builders and parsers use.
 */
public class SshPacket extends ItemRef
{
	/** An empty packet to write to. */
	public SshPacket()
	{
		super();
	}

	/** A packet that reads the given bytes from the start. */
	public SshPacket(byte[] bytes)
	{
		super(bytes);
	}

	/** A packet that reads count bytes of the buffer from offset on. */
	public SshPacket(byte[] buffer, int offset, int count)
	{
		super(Arrays.copyOfRange(buffer, offset, offset + count));
	}

	public int length()
	{
		return getLength();
	}

	public int position()
	{
		return getPosition();
	}

	/** The bytes left to read. */
	public int remaining()
	{
		return length - position;
	}

	public int available()
	{
		return remaining();
	}

	/** Reads again from the start. */
	public void rewind()
	{
		position = 0;
	}

	/** Empties the packet. */
	public void reset()
	{
		position = 0;
		length = 0;
	}

	/** Goes on reading at the position. */
	public void seek(int position)
	{
		if (position < 0 || position > length)
			throw new IndexOutOfBoundsException("Position " + position + " out of " + length + ".");
		this.position = position;
	}

	/** Drops the bytes already read, so the packet holds only what is left to read. */
	public void compact()
	{
		System.arraycopy(data, position, data, 0, length - position);
		length -= position;
		position = 0;
	}

	public byte byteAt(int index)
	{
		if (index < 0 || index >= length)
			throw new IndexOutOfBoundsException("Index " + index + " out of " + length + ".");
		return data[index];
	}

	public byte getByte(int index)
	{
		return byteAt(index);
	}

	public void setByte(int index, byte value)
	{
		byteAt(index);
		data[index] = value;
	}

	/** The big-endian int at offset, leaving the read position as it is. */
	public int getInt(int offset)
	{
		if (offset < 0 || offset + 4 > length)
			throw new IndexOutOfBoundsException("Offset " + offset + " out of " + length + ".");
		int value = 0;
		for (int i = 0; i < 4; i++)
			value = (value << 8) | (data[offset + i] & 0xff);
		return value;
	}

	/** Overwrites the 4 bytes at offset with the big-endian value. */
	public void setIntAt(int offset, int value)
	{
		if (offset < 0 || offset + 4 > length)
			throw new IndexOutOfBoundsException("Offset " + offset + " out of " + length + ".");
		for (int i = 0; i < 4; i++)
			data[offset + i] = (byte) (value >>> (24 - 8 * i));
	}

	public byte[] toBytes()
	{
		return toByteArray();
	}

	/** A copy of the bytes from offset to the end. */
	public byte[] toByteArrayFrom(int offset)
	{
		return getBytes(offset, length - offset);
	}

	public byte readByte()
	{
		need(1);
		return data[position++];
	}

	public void writeByte(int value)
	{
		ensure(1);
		data[length++] = (byte) value;
	}

	public void writeUnsignedByte(int value)
	{
		writeByte(value);
	}

	public void writeUInt8(int value)
	{
		writeByte(value);
	}

	public int readUInt16()
	{
		return readShort();
	}

	public void writeUInt16(int value)
	{
		writeShort(value);
	}

	public int readUInt24()
	{
		need(3);
		int value = ((data[position] & 0xff) << 16) | ((data[position + 1] & 0xff) << 8) | (data[position + 2] & 0xff);
		position += 3;
		return value;
	}

	public int readInt24()
	{
		return readUInt24();
	}

	public void writeInt24(int value)
	{
		writeUInt16(value >>> 8);
		writeUInt8(value);
	}

	/** Reads a big-endian unsigned 32-bit number. */
	public long readInt32()
	{
		return readLong(4);
	}

	public void writeInt32(long value)
	{
		writeInt((int) value);
	}

	/** Reads a big-endian unsigned number of count bytes (at most 8). */
	public long readLong(int count)
	{
		need(count);
		long value = 0;
		for (int i = 0; i < count; i++)
			value = (value << 8) | (data[position++] & 0xff);
		return value;
	}

	public int readWord()
	{
		return readUInt16();
	}

	public void writeWord(int value)
	{
		writeUInt16(value);
	}

	/** Reads count bytes that have no length before them. */
	public byte[] readBytes(int count)
	{
		need(count);
		byte[] bytes = Arrays.copyOfRange(data, position, position + count);
		position += count;
		return bytes;
	}

	public byte[] readRaw(int count)
	{
		return readBytes(count);
	}

	/** Writes a byte block as an SSH string. */
	public void writeString(byte[] bytes)
	{
		writeBytes(bytes);
	}

	/** Reads an SSH string in the named charset. */
	public String readEncodedString(String charsetName)
	{
		return readString(charsetName);
	}

	/** Writes the string as an SSH string in the named charset. */
	public void writeEncodedString(String value, String charsetName)
	{
		writeBytes(value.getBytes(Charset.forName(charsetName)));
	}

	/** Writes a uint32 count (of names, prompts, ...). */
	public void writeCount(int count)
	{
		writeInt(count);
	}

	/** Writes a one-byte length, read back with readByte(). */
	public void writeLength(int length)
	{
		writeUInt8(length);
	}
}
