package LorbeVel;

/**
 * A running checksum over bytes.
 */
interface Checksum {
    void update(byte[] buf, int offset, int len);

    long getValue();
}
