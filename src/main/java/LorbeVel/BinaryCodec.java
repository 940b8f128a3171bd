package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Helpers for reading and writing strings and little-endian integers in packets.
 */
public class BinaryCodec {

    public static long MAX_24_BIT = 0xFFFFFF;


    public static String readString(MySqlPacketReader packet, Charset charset) throws Exception {

        long nChars = packet.readLength();

        String str = packet.readString(nChars, charset);

        return str;
    }

    public static void writeString(PacketWriter packet, String str, Charset charset) throws Exception {

        // Writes a NUL terminator after the text.
        str += (char)0;

        packet.write(str, charset);
    }

    public static long readUInt32(MySqlPacketReader packet) throws IOException {

        long b0 = (long)packet.readByte();
        long b1 = (long)packet.readByte();
        long b2 = (long)packet.readByte();
        long b3 = (long)packet.readByte();

        // Little-endian: bytes 01 02 03 04 give 0x04030201.
        return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    /**
     * Reads up to a terminator made of length zero bytes, so wide encodings can hold single zero
     * bytes.
     */
    public static String readTerminatedString(MySqlPacketReader packet, Charset charset, int length) throws IOException {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        while (packet.hasMore()) {

            int c = packet.readByte();

            if (c == 0) {

                boolean eof = true;

                // On a false terminator all zero bytes already read are written, followed by the
                // current byte.
                for (int i = 1; i < length; i++) {

                    int c0 = packet.readByte();

                    if (c0 != 0) {
                        eof = false;
                        for (int j = 0; j < i; j++)
                            stream.write(0);
                        c = c0;
                        break;
                    }
                }

                if (eof)
                    break;
            }

            stream.write(c);
        }

        byte[] data = stream.toByteArray();

        return MySqlPacketReader.decode(data, 0, data.length, charset);
    }
}
