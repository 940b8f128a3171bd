package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reads blocks of up to 128 KiB from a BlockReader.
 */
class BufferedSourceStream
	extends InputStream
{
	private BlockReader source = null;
	protected byte[] buffer = new byte[8192 * 16];
	protected int position;
	protected int limit;
	
	BufferedSourceStream(BlockReader source)
	{
		this.source = source;
	}
	
	
	@Override
	public int read() throws IOException
	{
		if (position >= limit)
		{
			fillBuffer();
			// An empty refill means end of stream.
			if (limit == 0)
				return -1;
		}
		return buffer[position++] & 0xff;
	}
	
	@Override
	public int read(byte[] data) throws IOException
	{
		return read(data, 0, data.length);
	}
	
	@Override
	public int read(byte[] data, int offset, int count) throws IOException
	{
		if (data == null)
			throw new NullPointerException();
		
		if (offset < 0 || count < 0 || count > data.length - offset)
			throw new IndexOutOfBoundsException();
		
		if (count == 0)
			return 0;
		
		// The first byte is read outside the try, so an error before any data propagates to the
		// caller.
		int nextByte = read();
		if (nextByte == -1)
			return -1;
		
		data[offset] = (byte)nextByte;
		int i = 1;
		
		try
		{
			for (; i < count; i++)
			{
				nextByte = read();
				if (nextByte == -1)
					return i;
				
				data[offset + i] = (byte)nextByte;
			}
		}
		catch (IOException e)
		{
		}
		return i;
	}
	
	
	protected void fillBuffer() throws SshException
	{
		if( source == null )
		{
			throw new SshException( 105, ErrorMessages.get( 105 ) );
		}
		
		position = 0;
		limit = 0;
		
		// A zero or negative count leaves limit at 0, which read treats as end of stream.
		int bytesRead = source.readBlock( buffer, 8192 * 16 );
		if( bytesRead > 0 )
			limit = bytesRead;
	}
}
