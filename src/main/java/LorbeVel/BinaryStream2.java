package LorbeVel;

/**
 * A stream of bytes that is written to and read back transformed (for example hashed).
 */
interface BinaryStream2 {
    void writeBytes(byte[] input, int offset, int length, boolean eof) throws InvalidInputException;

    void writeString(String str) throws InvalidInputException;

    void flush() throws InvalidInputException;

    byte[] readBytes();

    BinaryStream2 getSubStream() throws SshException;
}
