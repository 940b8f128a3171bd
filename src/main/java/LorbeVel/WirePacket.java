package LorbeVel;

import java.util.Arrays;

/**
 * One packet of the MySQL client/server protocol as it travels: a 3-byte little-endian payload
 * length, the sequence id and the payload.
 */
final class WirePacket
{
    static final int HEADER_LENGTH = 4;

    final byte[] payload;

    final byte sequenceId;

    /** The bytes the packet takes, its header included. */
    final int length;

    private WirePacket(byte[] payload, byte sequenceId)
    {
        this.payload = payload;
        this.sequenceId = sequenceId;
        this.length = HEADER_LENGTH + payload.length;
    }

    /**
     * The packet at the start of data, or null while data holds less than a whole packet. The
     * capabilities are those the server offers (PacketCodec.DEFAULT_FLAGS unless set otherwise);
     * none of them (it offers no compression) changes how a packet is framed.
     */
    static WirePacket parse(byte[] data, long capabilities)
    {
        return parse(data, 0, data.length);
    }

    static WirePacket parse(byte[] data, int offset, int count)
    {
        if (count < HEADER_LENGTH)
            return null;
        int size = (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16;
        if (count < HEADER_LENGTH + size)
            return null;
        int start = offset + HEADER_LENGTH;
        return new WirePacket(Arrays.copyOfRange(data, start, start + size), data[offset + 3]);
    }

    /** The sequence id of the packet that answers one with the given id. */
    static byte forSequence(byte sequenceId)
    {
        return (byte) (sequenceId + 1);
    }
}
