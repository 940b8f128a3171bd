package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods for tokens, streams and buffers.
 *
 *
 */

class StreamUtils {

    /**
     * Splits the path at '.' and adds each token to the list.
     *
     * @param path the value to split.
     * @param list receives the tokens.
     *
     */
    public static void tokenizeInto(String path, StringList2 list) {
        DelimitedTokenizer tokenizer = new DelimitedTokenizer();
        tokenizer.setInput(path, ".");
        // Delimiters are returned as tokens, so "a.b" yields "a", ".", "b".
        tokenizer.setSkipDelimiters(false);

        while (tokenizer.hasMoreTokens())
            list.add(tokenizer.extractToken());
    }

    /**
     * Copies the whole stream into the buffer.
     *
     * @param in the stream to read.
     * @param outbuf receives the data.
     *
     */
    public static void copyStream(InputStream in, TextBuffer3 outbuf) throws SshException {
        // Reads in 128 KiB chunks until read returns 0 or less, so a 0-byte read also ends the
        // copy.
        byte[] buf = new byte[128 * 1024];
        int n = 0;
        try {
            while ((n = in.read(buf)) > 0)
                outbuf.append(buf, n);
        } catch (IOException e) {
            // I/O errors are rethrown as an SshException with code 113.
            throw new SshException(113, "An I/O exception has occurred: " + SshException.describe(e));
        }
    }

    /**
     * Copies the whole stream to out, reporting the bytes copied (and the percent of total, when
     * total is known) through the callback's onBlob after each chunk.
     */
    public static void copyStream(InputStream in, java.io.OutputStream out, ParserCallback callback, long total) throws IOException {
        byte[] buf = new byte[128 * 1024];
        long done = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            done += n;
            if (callback != null)
                callback.onBlob(null, "", done, total > 0 ? (int) Math.min(100L, done * 100L / total) : 0);
        }
    }

    /**
     * Creates a Certificate3 from the encoded form of the given certificate.
     *
     * @param cert the certificate to wrap.
     *
     */
    public static Certificate3 wrapBuffer(Certificate2 cert) {
        Certificate3 ret = new Certificate3();
        ret.load(ConcatKdf.toBytes(cert), true);
        return ret;
    }
}
