package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Support for Blob on top of byte array
 */
class ByteArrayBlob2 implements Blob
{
	private byte[] data;

	public ByteArrayBlob2(byte[] bytes)
	{
		this.data = bytes;
	}

	@Override
	public long length() throws SQLException
	{
		// The array is never copied, so later changes to the caller's array show through this
		// blob.
		return data.length;
	}

	@Override
	public byte[] getBytes(long index, int count) throws SQLException
	{
		checkRange(index, count);

		byte[] array = new byte[count];
        // Blob positions start at 1, so position 1 maps to array index 0.
        System.arraycopy(data, (int)index - 1, array, 0, count);
        return array;
	}

	@Override
	public InputStream getBinaryStream() throws SQLException
	{
		return new ByteArrayInputStream(data);
	}

	@Override
	public long position(byte[] pattern, long start) throws SQLException
	{
		throw SqlErrors.create("position() is not supported.");
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException
	{
		throw SqlErrors.create("position() is not supported.");
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException
	{
		throw SqlErrors.create("setBytes() is not supported.");
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
	{
		throw SqlErrors.create("setBytes() is not supported.");
	}

	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException
	{
		throw SqlErrors.create("setBinaryStream() is not supported.");
	}

	@Override
	public void truncate(long len) throws SQLException
	{
		throw SqlErrors.create("truncate() is not supported.");
	}

	@Override
	public void free() throws SQLException
	{
		// do nothing
	}

	@Override
	public InputStream getBinaryStream(long index, long length) throws SQLException
	{
		checkRange(index, length);

		// Example: index 2 with length 3 reads bytes 1 to 3 of the array.
		return new ByteArrayInputStream(data, (int)index - 1, (int)length);
	}

	private void checkRange(long index, long length) throws SQLException
	{
		// The long index is cast to int before the check, so very large positions wrap around.
		int newIndex = (int)index - 1;
		if ((newIndex < 0) || (newIndex > data.length))
			throw SqlErrors.create(ErrorMessage.format("{0} out of range: The '{1}' must be between {2} and {3}.", "Index","pos",1,length()));
		// Example: a 10-byte blob accepts index 8 with length 3 (7+3=10) but rejects length 4.
		if ( newIndex + length > data.length )
			throw SqlErrors.create(ErrorMessage.format("{0} out of range: The '{1}' must be less than {2}.", "Length","length",data.length));
	}
}
