package LorbeVel;

/**
 * Receiver of recorded entries, raw byte writes and severity-tagged log messages.
 */
public interface DataSink3 {
    void record(String data, String label, String status, String action, String category, String type, String duration, boolean ok);

    void write(byte[] data, String bestBufferSize, String audioCapabilities, String audioFormats, boolean[] localeCapabilities);

    void log(int severity, String message, String source);
}
