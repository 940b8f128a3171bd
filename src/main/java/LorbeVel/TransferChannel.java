package LorbeVel;

/**
 * Byte channel whose read and write report failures as SshException.
 */
interface TransferChannel {
    int read(byte[] buffer, int offset, int length) throws SshException;

    void write(byte[] buffer, int offset, int length, int channel, int flags) throws SshException;

    void sendBytes(byte[] data);

    void fail(SshException error);

    void flush();

    void setBlocking(boolean blocking);

    void close();
}
