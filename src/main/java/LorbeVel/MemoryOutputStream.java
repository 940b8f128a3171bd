package LorbeVel;

import java.io.ByteArrayOutputStream;

/**
 * A MySQL protocol packet body built in memory: the PacketWriter over a growing byte array, read
 * back with toByteArray and emptied with reset.
 */
class MemoryOutputStream extends ByteArrayOutputStream implements PacketWriter {
}
