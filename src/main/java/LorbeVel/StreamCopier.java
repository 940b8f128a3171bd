package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class StreamCopier extends CoderBase
{
    private InputStream input;
    private OutputStream output;
    private byte[] header;

    public StreamCopier()
    {
        // The id passed here identifies this coder to its base class.
        super( 0x30101L );
    }

    @Override
    public void initialize() throws SshException
    {
        // The result is discarded.
        getInput( 0 ).getLength();
        // The stream size bounds the amount that is decompressed.
        long s = getOutput( 0 ).getExpectedSize();

        try
        {
            LzmaDecoder decoder = new LzmaDecoder();
            // Header properties are applied only when a non-empty header was set; otherwise the
            // decoder keeps its defaults.
            if ( null != this.header && this.header.length > 0 )
            {
                decoder.setPropertiesFromHeader( this.header );
            }
            decoder.decompress( this.input, this.output, s );
        }
        catch ( IOException ex )
        {
            throw new SshException( ex );
        }
    }

    @Override
    public void setHeader( final byte[] header )
    {
        this.header = header;
    }

    @Override
    public void setInput( int index, StreamSource streamSource ) throws SshException
    {
        super.setInput( index, streamSource );

        // The stream is opened straight away and kept for execute. It is never closed here.
        this.input = streamSource.openStream();
    }

    @Override
    public void setOutput( int index, StreamTarget outIface ) throws SshException
    {
        super.setOutput( index, outIface );

        this.output = outIface.openStream();
    }

}
