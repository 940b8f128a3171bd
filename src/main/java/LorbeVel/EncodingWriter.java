package LorbeVel;

/**
 * Collects written text and, on flush, hands it encoded in a charset to a ByteBlockHandler.
 */
class EncodingWriter {
    private final String charset;
    private final ByteBlockHandler handler;
    private final StringBuilder pending = new StringBuilder();

    EncodingWriter(String charset, ByteBlockHandler handler) {
        this.charset = charset;
        this.handler = handler;
    }

    void write(String text) {
        if (text != null) this.pending.append(text);
    }

    /** Encodes the text written since the last flush and passes it on. */
    void flush() throws Exception {
        if (this.pending.length() == 0) return;
        byte[] data = this.pending.toString().getBytes(this.charset);
        this.pending.setLength(0);
        this.handler.handleBlock(data, 0, data.length);
    }
}
