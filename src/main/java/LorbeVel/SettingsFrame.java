package LorbeVel;

import java.io.ByteArrayOutputStream;

/**
 * An HTTP/2 SETTINGS frame (type 4, stream 0) with the settings that were set:
 * SETTINGS_MAX_CONCURRENT_STREAMS (3) and SETTINGS_INITIAL_WINDOW_SIZE (4).
 */
class SettingsFrame {
    private int maxConcurrentStreams = -1;
    private int initialWindowSize = -1;

    public void setMaxConcurrentStreams(int value) {
        maxConcurrentStreams = value;
    }

    public void setInitialWindowSize(int value) {
        initialWindowSize = value;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        if (maxConcurrentStreams >= 0) {
            entry(payload, 3, maxConcurrentStreams);
        }
        if (initialWindowSize >= 0) {
            entry(payload, 4, initialWindowSize);
        }
        byte[] p = payload.toByteArray();
        return FrameWriter.frame(4, 0, 0, p, 0, p.length);
    }

    private static void entry(ByteArrayOutputStream out, int id, int value) {
        out.write(id >> 8);
        out.write(id);
        out.write(value >>> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    public String getSummary() {
        return "MaxConcurrentStreams=" + maxConcurrentStreams + ", InitialWindowSize=" + initialWindowSize;
    }
}
