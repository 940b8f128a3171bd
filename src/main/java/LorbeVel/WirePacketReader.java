package LorbeVel;

import java.util.Arrays;

/**
 * Gathers the bytes a MySQL-protocol client sends, in whatever pieces they arrive, and gives them
 * back packet by packet.
 */
final class WirePacketReader
{
    private byte[] buffer = new byte[0];

    private int count;

    private long capabilities;

    /** The capabilities the packets are framed under (see WirePacket.parse). */
    void setSeed(long capabilities)
    {
        this.capabilities = capabilities;
    }

    void append(byte[] data, int offset, int length)
    {
        if (count + length > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(count + length, 2 * buffer.length));
        System.arraycopy(data, offset, buffer, count, length);
        count += length;
    }

    /** The next whole packet received, or null when none is buffered. */
    WirePacket next()
    {
        WirePacket packet = WirePacket.parse(Arrays.copyOf(buffer, count), capabilities);
        if (packet == null)
            return null;
        count -= packet.length;
        System.arraycopy(buffer, packet.length, buffer, 0, count);
        return packet;
    }
}
