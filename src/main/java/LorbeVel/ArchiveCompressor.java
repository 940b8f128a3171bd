package LorbeVel;

/**
 * Receives the output of an encoder (e.g. the bytes DeflateEncoder produces) piece by piece.
 */
interface ArchiveCompressor {
    /**
     * Takes length bytes of data from offset.
     */
    void onData(byte[] data, int offset, int length);
}
