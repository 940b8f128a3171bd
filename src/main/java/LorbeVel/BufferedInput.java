package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reads ahead, so that it can determine whether or not
 * there is more data.
 */
class BufferedInput extends InputStream
{

    /**
     * The raw input stream.
     */
    private InputStream source = null;

    /**
     * Buffered info.
     */
    private byte[] buffer = new byte[64 * 1024];

    /**
     * The number of entries in the buffer (or the last read result when it is not positive).
     */
    private int bufferLength = 0;

    /**
     * Our place in the buffer.
     */
    private int bufferPos = 0;

    /**
     * Buffered input with 64K buffer.
     *
     * @param inStream The input stream to buffer.
     */
    public BufferedInput(InputStream inStream)
    {
        // The source is read only on demand, in blocks of up to 64 KB.
        source = inStream;
    }

    /**
     * @return Whether the stream has more data.
     */
    public boolean hasMoreData() throws IOException
    {
        //If there is no more data in the buffer, does the stream have a new block?
        if (bufferPos >= bufferLength)
        {
            // This reads ahead and can block. The block is kept, so later reads return it and no
            // data is lost.
            bufferLength = source.read(buffer);
            bufferPos = 0;
        }

        //Does the in-memory view of the stream have any more data?
        return (bufferPos < bufferLength);
    }

    /**
     * Returns the number of bytes available for reading.
     */
    @Override
    public int available() throws IOException
    {
        // Bytes already buffered are not counted, so this can be lower than what read returns
        // without blocking.
        return source.available();
    }

    /**
     * Get one more character from the input stream.
     */
    @Override
    public int read() throws IOException
    {
        //Try to get the next character from the buffer.
        if (bufferPos >= bufferLength)
        {
            bufferLength = source.read(buffer);
            bufferPos = 0;
        }

        //Get the next character from the buffer.
        return (bufferLength > 0)
                ? buffer[bufferPos++] & 0xff
                : bufferLength;
    }

    /**
     * Read as many bytes as possible and return the number that were read.
     */
    @Override
    public int read(byte[] dest) throws IOException
    {
        return read(dest, 0, dest.length);
    }

    /**
     * Read as many bytes as possible into a buffer and return the number that were read.
     */
    @Override
    public int read(byte[] dest, int offset, int len) throws IOException
    {
        //Fill up the buffer.
        for (int i = 0; i < len; )
        {
            //Try to get the next block from the buffer.
            if (bufferPos >= bufferLength)
            {
                bufferLength = source.read(buffer);
                bufferPos = 0;
            }

            //Did we reach the end of the stream?
            if (bufferLength <= 0)
                return (i == 0)
                        ? -1
                        : i;

            //Copy as much as we can from the buffer to the destination block.
            int copyCount = Math.min(bufferLength - bufferPos,
                    len - i);
            System.arraycopy(buffer, bufferPos,
                    dest, offset, copyCount);

            //Advance our view of the stream.
            bufferPos += copyCount;
            offset += copyCount;
            i += copyCount;
        }

        // Reached only when the whole len was filled.
        return len;
    }

    /**
     * Close the input stream.
     */
    @Override
    public void close() throws IOException
    {
        source.close();
    }

}
