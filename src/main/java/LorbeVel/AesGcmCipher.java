package LorbeVel;

/**
 * Base of GcmEngine, whose static functions run the authenticated AES mode over a GcmState: the key
 * schedules, the offsets and the checksum of one message.
 */
public class AesGcmCipher {
    public AesGcmCipher() throws InvalidPaddingException {
    }

    /** The state of one message; the working blocks are 16 bytes, the stretched nonce 24. */
    static class GcmState {
        /** True when encrypting. */
        boolean initialized;
        /** The tag length in bytes. */
        int tagLength;
        int[] aadBlocks;
        int[] cipherBlocks;
        /** The AES rounds of the key schedules. */
        int blockIndex;
        byte[] mac;
        byte[] hashKey = new byte[16];
        byte[] lengthBlock = new byte[16];
        /** The doubled keys, 16 bytes each. */
        ByteBuffer2 engine;
        byte[] aad;
        byte[] buffer;
        byte[] preCounter;
        byte[] tagBuffer;
        int bufferPos;
        long aadLength;
        long cipherLength;
        byte[] keyStream = new byte[16];
        byte[] nonce = new byte[24];
        byte[] counter = new byte[16];
    }
}
