package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adapts a ByteSource to InputStream by forwarding both read methods to it.
 */
class StreamAdapter
    extends InputStream
{
    private ByteSource source = null;

    StreamAdapter(ByteSource source)
    {
        this.source = source;
    }

    @Override
    public int read()
        throws IOException
    {
        return this.source.readByte();
    }

    @Override
    public int read(byte b[], int off, int len)
    {
        // Unlike the single-byte read, this form declares no IOException.
        return this.source.read(b, off, len);
    }
}
