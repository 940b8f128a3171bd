package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream as a CMS CompressedData encoding whose content is zlib-compressed in chunks as it
 * is read.
 */
public class CompressedContentStream extends InputStream {
    private InputStream _stream = null;
    private byte[] buff = new byte[0];
    private int blen;
    private int boff = 0;
    private byte[] hdr = null;
    private byte[] trl = null;
    private int state = 0;
    private String headers = "";
    private ZlibCompressor comp = null;
    private MessageLogger trace = null;

    CompressedContentStream(InputStream in, String headers, MessageLogger logger) {
        this._stream = in;
        this.headers = headers;
        this.trace = logger;
        CompressedData crs = new CompressedData();
        // Encoding a placeholder as the content gives the fixed bytes that go before and after the
        // streamed data.
        crs.compressionAlgorithm.algorithm.oid = "1.2.840.113549.1.9.16.3.8";
        crs.compressionAlgorithm.parameters.setIncluded(false);
        crs.encapContentInfo.content.inner = new ContentPlaceholder();
        crs.encapContentInfo.contentType.oid = "1.2.840.113549.1.7.1";
        ContentInfo cs = new ContentInfo();
        cs.content.inner = crs;
        cs.contentType.oid = "1.2.840.113549.1.9.16.1.9";
        EncodedData content = cs.encode();
        // The encoding is split around the content placeholder into header and trailer.
        this.hdr = ByteUtil.copyRange(content.bytes, 0, content.contentOffset);
        this.trl = ByteUtil.copyRange(content.bytes, content.contentOffset, content.bytes.length - content.contentOffset);
        this.comp = new ZlibCompressor();
    }

    @Override
    public int read() throws IOException {
        // fillBuffer can yield an empty chunk, so it loops until there is data or the stream ends.
        while (this.boff >= this.blen) {
            fillBuffer();
            if (this.blen < 0) {
                return -1;
            }
        }
        int i = this.boff;
        this.boff = i + 1;
        return this.buff[i] & 255;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            if (this.boff >= this.blen) {
                fillBuffer();
            }
            // A negative blen marks the end; the bytes copied so far are still returned.
            if (this.blen < 0) {
                break;
            }
            int i = Math.min(len - total, this.blen - this.boff);
            System.arraycopy(this.buff, this.boff, b, off + total, i);
            total += i;
            this.boff += i;
        }
        // Returns -1 only when nothing was copied; a request for zero bytes returns 0.
        if (total == 0 && len > 0 && this.blen < 0) {
            return -1;
        }
        return total;
    }

    @Override
    public int available() throws IOException {
        // Counts the buffered bytes plus the raw input still waiting, not the compressed size.
        int i = (this.blen - this.boff) + this._stream.available();
        return i > 0 ? i : 0;
    }

    @Override
    public void close() throws IOException {
        this._stream.close();
    }

    // Produces the next chunk: header, compressed prefix text, compressed stream data, trailer, then end.
    private void fillBuffer() throws IOException {
        this.boff = 0;
        this.blen = 0;
        switch (this.state) {
            case 0:
                this.buff = ByteUtil.copy(this.hdr);
                this.blen = this.buff.length;
                // With an empty prefix string the compressed-prefix step is skipped.
                if (this.headers.length() > 0) {
                    this.state = 1;
                    break;
                } else {
                    this.state = 2;
                    break;
                }
            case 1:
                this.state = 2;
                byte[] data = ByteUtil.toBytes(this.headers);
                byte[] input = this.comp.compress(data);
                if (input.length > 0) {
                    // Six extra bytes leave room for the tag and a length of up to four bytes.
                    this.buff = new byte[input.length + 6];
                    int i = writeDerLength(this.buff, input.length);
                    System.arraycopy(input, 0, this.buff, i, input.length);
                    this.blen += input.length + i;
                    break;
                }
                break;
            case 2:
                byte[] chunk = new byte[65536];
                int count = this._stream.read(chunk);
                byte[] compressed = null;
                int chunkLength = 0;
                if (count > 0) {
                    chunkLength = count;
                    compressed = this.comp.compress(chunk, 0, chunkLength);
                } else {
                    compressed = this.comp.finish();
                    this.state = 3;
                }
                if (compressed.length > 0) {
                    this.buff = new byte[compressed.length + 6];
                    int j = writeDerLength(this.buff, compressed.length);
                    System.arraycopy(compressed, 0, this.buff, j, compressed.length);
                    this.blen += compressed.length + j;
                    break;
                }
                break;
            case 3:
                this.buff = ByteUtil.copy(this.trl);
                this.blen = this.buff.length;
                this.state = 4;
                break;
            case 4:
                this.buff = new byte[0];
                this.blen = -1;
                logMessage(this.trace, 1, "Compression complete", "INFO");
                break;
        }
    }

    // Writes an OCTET STRING tag and the DER length; returns the number of bytes written.
    private static int writeDerLength(byte[] buff, int blen) {
        int offi = 0;
        buff[offi++] = 4;
        // Short form for lengths under 128; otherwise long form with the byte count. Example: 300
        // gives 04 82 01 2C.
        if (blen < 128) {
            buff[offi++] = (byte) blen;
        } else {
            int n = 0;
            for (int k = 0; k < 4; k++) {
                if ((blen >>> (8 * k)) != 0) {
                    n = k + 1;
                }
            }
            buff[offi++] = (byte) (n | 128);
            for (int k2 = n; k2 > 0; k2--) {
                buff[offi++] = (byte) ((blen >>> ((8 * k2) - 8)) & 255);
            }
        }
        return offi;
    }

    private static void logMessage(MessageLogger logger, int level, String msg, String type) {
        if (logger != null && logger.getLevel() >= level && logger.isEnabled()) {
            logger.logMessage(level, type, msg);
        }
    }

}
