package LorbeVel;

import java.io.IOException;

public class HeaderReader {

    private int payloadLength = 0;
    private byte flags = 0;

    public HeaderReader() {
    }

    public byte getFlags() {
        return flags;
    }

    /**
     * Reads a 4-byte length and a 1-byte flags value. The returned header size is always 0.
     */
    public int readHeader(java.io.DataInput stream) throws IOException {
        //read payload length and flags
        int headerSize = 0;
        payloadLength = stream.readInt();
        flags = stream.readByte();

        return headerSize;
    }

}
