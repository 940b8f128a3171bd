package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Read-only Blob over a byte array; positions are 1-based as in JDBC, and all write and search
 * methods throw.
 */
class ByteArrayBlob implements Blob
{

	public ByteArrayBlob(byte[] data)
	{
		this.data = data;
	}

	public long length() throws SQLException
	{
		return (long)data.length;
	}

	public byte[] getBytes(long pos, int length) throws SQLException
	{
		checkRange(pos, length);

		byte[] result = new byte[length];
		// pos is 1-based, so pos 1 copies from data[0].
		System.arraycopy(data, (int)pos - 1, result, 0, length);
		return result;
	}

	public InputStream getBinaryStream() throws SQLException
	{
		return new ByteArrayInputStream(data);
	}

	public long position(byte pattern[], long start) throws SQLException
	{
		throw SqlErrors.create("position() is not supported.");
	}

	public long position(Blob pattern, long start) throws SQLException
	{
		throw SqlErrors.create("position() is not supported.");
	}

	public int setBytes(long pos, byte[] bytes) throws SQLException
	{
		throw SqlErrors.create("setBytes() is not supported.");
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
	{
		throw SqlErrors.create("setBytes() is not supported.");
	}

	public OutputStream setBinaryStream(long pos) throws SQLException
	{
		throw SqlErrors.create("setBinaryStream() is not supported.");
	}

	public void truncate(long len) throws SQLException
	{
		throw SqlErrors.create("truncate() is not supported.");
	}

	/**
	 * Nothing to release; the array stays referenced.
	 */
	public void free() throws SQLException
	{
	}

	public InputStream getBinaryStream(long pos, long length) throws SQLException
	{
		checkRange(pos, length);

		return new ByteArrayInputStream(data, (int)pos - 1, (int)length);
	}

	private void checkRange(long pos, long length) throws SQLException
	{
		// Index equal to data.length is allowed, so pos = length + 1 with length 0 yields an empty
		// result.
		int index = (int)pos - 1;
		if (index < 0 || index > data.length)
			throw SqlErrors.create(Messages.format("{0} out of range: The '{1}' must be between {2} and {3}.", "Index", "pos", 1, length()));
		// For 10 bytes, pos 3 and length 8 gives 2 + 8 = 10, which passes; length 9 fails.
		if (index + length > data.length)
			throw SqlErrors.create(Messages.format("{0} out of range: The '{1}' must be less than {2}.", "Length", "length", data.length));
	}

	private byte data[];
}
