package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * One HTTP/2 stream of an Http2Session: sends its HEADERS (and CONTINUATION) frames, with the
 * fields (HeaderField) HPACK-coded as indexed where the session's send table holds them and as
 * literals without indexing otherwise; sends its DATA frames as far as the peer's window allows
 * (flush sends the rest once the window has grown); and returns what is received to the peer's
 * window with WINDOW_UPDATE frames. The stream is open from writeHeaders until the response ends
 * or times out.
 */
class FrameWriter {
    private final Http2Session session;
    private int streamId;
    /** The data waiting for the peer's window; null while the stream is not open. */
    private ByteArrayOutputStream stream;
    private int sent;
    private boolean endStream;
    private boolean ended;

    FrameWriter(Http2Session session) {
        this.session = session;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public Object getStream() {
        return stream;
    }

    /** A frame: 24-bit payload length, type, flags, 31-bit stream id, payload. */
    static byte[] frame(int type, int flags, int streamId, byte[] payload, int off, int len) {
        byte[] f = new byte[9 + len];
        f[0] = (byte) (len >> 16);
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        f[3] = (byte) type;
        f[4] = (byte) flags;
        f[5] = (byte) ((streamId >>> 24) & 0x7F);
        f[6] = (byte) (streamId >> 16);
        f[7] = (byte) (streamId >> 8);
        f[8] = (byte) streamId;
        System.arraycopy(payload, off, f, 9, len);
        return f;
    }

    public void writeHeaders(Vector fields, boolean endStream) {
        stream = new ByteArrayOutputStream();
        sent = 0;
        this.endStream = false;
        ended = endStream;
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (Object o : fields) {
            HeaderField field = (HeaderField) o;
            int index = session.getSendHeaders().indexOfPair(field);
            if (index > 0) {
                writeInt(block, index, 7, 0x80);
            } else {
                int nameIndex = session.getSendHeaders().indexOfName(field.getName());
                writeInt(block, Math.max(nameIndex, 0), 4, 0x00);
                if (nameIndex <= 0) {
                    writeText(block, field.getName());
                }
                writeText(block, field.getValue());
            }
        }
        byte[] b = block.toByteArray();
        int max = session.getMaxFrameLimit();
        int off = 0;
        do {
            int len = Math.min(max, b.length - off);
            boolean last = off + len == b.length;
            int flags = (last ? 0x4 : 0) | (off == 0 && endStream ? 0x1 : 0);
            session.writeFrame(frame(off == 0 ? 1 : 9, flags, streamId, b, off, len));
            off += len;
        } while (off < b.length);
        session.logFrame("Send HTTP/2 Frame type is HeadersFrame(StreamId=" + streamId + ", Length=" + b.length + ").", "HTTP2");
    }

    /** HPACK integer with an n-bit prefix after the pattern bits. */
    private static void writeInt(ByteArrayOutputStream out, int value, int n, int pattern) {
        int max = (1 << n) - 1;
        if (value < max) {
            out.write(pattern | value);
            return;
        }
        out.write(pattern | max);
        for (value -= max; value >= 0x80; value >>>= 7) {
            out.write((value & 0x7F) | 0x80);
        }
        out.write(value);
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        writeInt(out, b.length, 7, 0x00);
        out.write(b, 0, b.length);
    }

    public void writeData(byte[] buf, int offset, int length, boolean endStream) {
        stream.write(buf, offset, length);
        this.endStream |= endStream;
        flush();
    }

    /** Sends the waiting data as far as the peer's window allows. */
    public void flush() {
        if (stream == null || ended) {
            return;
        }
        byte[] data = stream.toByteArray();
        while (sent < data.length && session.outboundWindow > 0) {
            int len = Math.min(Math.min(data.length - sent, session.getMaxFrameLimit()), session.outboundWindow);
            boolean last = sent + len == data.length && endStream;
            session.writeFrame(frame(0, last ? 0x1 : 0, streamId, data, sent, len));
            sent += len;
            session.outboundWindow -= len;
            ended = last;
        }
        if (sent == data.length && endStream && !ended) {
            session.writeFrame(frame(0, 0x1, streamId, data, 0, 0));
            ended = true;
        }
    }

    /** Data received on the stream, from offset: given back to the peer's windows. */
    public void processData(byte[] buf, int offset, boolean endStream) {
        int n = buf.length - offset;
        if (n > 0) {
            for (int id : new int[] { 0, streamId }) {
                WindowUpdateFrame update = new WindowUpdateFrame();
                update.setStreamId(id);
                update.setIncrement(n);
                session.writeFrame(update.toBytes());
            }
        }
        if (endStream) {
            stream = null;
        }
    }

    /** The stream is cancelled (RST_STREAM, CANCEL) and the reason kept on the session. */
    public void onTimeout() {
        session.setTimeoutReason("HTTP/2 stream " + streamId + " received nothing for " + session.getTimeoutSeconds() + " seconds.");
        byte[] cancel = { 0, 0, 0, 0x8 };
        session.writeFrame(frame(3, 0, streamId, cancel, 0, cancel.length));
        stream = null;
    }
}
