package LorbeVel;

public class Adler32Checksum implements Checksum {

    /**
     * 65521 is the modulus of the Adler-32 checksum; s1 starts at 1 and s2 at 0.
     */
    int modulus = 65521, s1 = 1, s2 = 0;

    @Override
    public void update(byte[] buf, int offset, int len) {
        for (int n = offset; n < offset + len; n++) {
            // Masking treats each byte as unsigned, 0 to 255.
            s1 = (s1 + (buf[n] & 0xFF)) % modulus;
            s2 = (s2 + s1) % modulus;
        }
    }

    @Override
    public long getValue() {
        return (((long) s2) << 16) + (long) s1;
    }

    public byte[] toBytes() {
        long adler = getValue();
        byte[] buffer = new byte[4];
        for (int i=0; i<4; i++) {
            // Writes the value big-endian, high byte first.
            buffer[i] = (byte) ((adler >> (8 * (3 - i))) & 0xFF);
        }
        return buffer;
    }

}
