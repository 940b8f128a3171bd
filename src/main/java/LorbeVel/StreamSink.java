package LorbeVel;

import java.io.OutputStream;

interface StreamSink extends BinaryStore {

    /**
     * append selects whether writes add to the end of the stream instead of starting at its
     * beginning.
     */
    OutputStream openStream(int streamId, boolean append);

    void write(int streamId, byte[] data, int offset, int length);

    void closeEntry(int streamId, int crc);

    boolean isAvailable(int streamId);

}
