package LorbeVel;

import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads the inflated bytes of a raw DEFLATE stream (no zlib header or checksum), as the Deflate
 * coder of 7z archives stores them.
 */
class ReadableStream extends InflaterInputStream {
    public ReadableStream(InputStream in) {
        super(in, new Inflater(true), 4096);
    }

    /** Releases the inflater along with the stream. */
    @Override
    public void close() throws java.io.IOException {
        try {
            super.close();
        } finally {
            inf.end();
        }
    }
}
