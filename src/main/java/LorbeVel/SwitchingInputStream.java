package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Delegates reads to one of two decoders picked by mode: 0 uses the inflater stream, any other
 * value the framed Snappy stream.
 */
public class SwitchingInputStream extends InputStream
{
    private InputStream source;
    private int mode;
    private InflaterStream firstStream;
    private FramedSnappyInputStream secondStream;
    private boolean closeSource;

    public SwitchingInputStream(final InputStream source, final int mode, final boolean closeSource) {
        this.source = source;
        this.mode = mode;
        this.closeSource = closeSource;
        if (mode == 0) {
            this.firstStream = new InflaterStream(source);
        } else {
            this.secondStream = new FramedSnappyInputStream(source, false);
        }
    }
    
    @Override
    public int read() throws IOException {
        if (this.mode == 0) {
            return this.firstStream.read();
        }
        return this.secondStream.read();
    }
    
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (this.mode == 0) {
            return this.firstStream.read(b, off, len);
        }
        return this.secondStream.read(b, off, len);
    }
    
    @Override
    public void close() {
        if (this.closeSource) {
            try {
                this.source.close();
            }
            catch (IOException ex) {
                throw new SshException(ex);
            }
        }
    }
}
