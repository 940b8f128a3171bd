package LorbeVel;

public class GcmEngine extends AesGcmCipher {
    public GcmEngine() throws InvalidPaddingException {
        super();
    }

    /**
     * Sets up cipher state: the flag chooses the encrypt or decrypt path, the bit tag length is
     * stored in bytes (128 gives 16), and the nonce seeds the counter.
     */
    static void initContext(AesGcmCipher.GcmState gcmState, boolean encrypt, byte[] key, byte[] nonce, byte[] associatedData, int tagBits) throws java.security.GeneralSecurityException {
        gcmState.initialized = encrypt;
        gcmState.tagLength = tagBits / 8;
        gcmState.aadBlocks = new int[64];
        gcmState.cipherBlocks = new int[64];
        gcmState.blockIndex = BlockCipherCore.expandKey(key, 0, key.length, gcmState.aadBlocks, gcmState.cipherBlocks);
        // Encryption runs both schedules forward, so the second schedule is replaced by the first;
        // decryption keeps the inverse schedule.
        if (gcmState.initialized) {
            System.arraycopy(gcmState.aadBlocks, 0, gcmState.cipherBlocks, 0, 64);
        }
        gcmState.mac = new byte[16];
        BlockCipherCore.encryptBlock(gcmState.mac, gcmState.aadBlocks, gcmState.blockIndex);
        gfMultiplyX(gcmState.mac, 0, gcmState.hashKey);
        gcmState.engine = new ByteBuffer2();
        gfMultiplyX(gcmState.hashKey, 0, gcmState.lengthBlock);
        gcmState.engine.append(gcmState.lengthBlock);
        initCounter(nonce, gcmState);
        // The low six bits of the last nonce byte pick a bit offset (0 to 63) into the 24-byte
        // nonce window for the starting key stream.
        shiftKey(nonce[nonce.length - 1] & 63, gcmState);
        gcmState.aad = new byte[16];
        gcmState.buffer = new byte[16];
        gcmState.preCounter = new byte[16];
        gcmState.tagBuffer = new byte[16];
        gcmState.bufferPos = 0;
        gcmState.aadLength = 0L;
        gcmState.cipherLength = 0L;
        if (associatedData != null) {
            updateBuffer(associatedData, gcmState);
        }
    }

    /**
     * Associated data is gathered 16 bytes at a time; each full block is hashed at once and a
     * partial tail waits for doFinal.
     */
    static void updateBuffer(byte[] data, AesGcmCipher.GcmState gcmState) throws java.security.GeneralSecurityException {
        for (int i = 0; i < data.length; i++) {
            gcmState.tagBuffer[gcmState.bufferPos] = data[i];
            gcmState.bufferPos++;
            if (gcmState.bufferPos == 16) {
                flushBlock(gcmState);
            }
        }
    }

    /**
     * Handles only whole 16-byte blocks of the length given; any remainder is ignored here.
     */
    static void processBlocks(AesGcmCipher.GcmState gcmState, byte[] input, int inOff, int len, byte[] output, int outOff) throws java.security.GeneralSecurityException {
        int blocks = len / 16;
        for (int block = 0; block < blocks; block++) {
            System.arraycopy(input, inOff + (block * 16), gcmState.lengthBlock, 0, 16);
            processBlock(gcmState, gcmState.lengthBlock);
            System.arraycopy(gcmState.lengthBlock, 0, output, outOff + (block * 16), 16);
        }
    }

    static void processBlock(AesGcmCipher.GcmState gcmState, byte[] block) throws java.security.GeneralSecurityException {
        if (gcmState.initialized) {
            xorBlock(gcmState.aad, block, 0);
        }
        gcmState.cipherLength++;
        // The trailing-zero count of the block number picks which doubled key is folded into the
        // key stream, so each step changes it by one table entry.
        int catchUpKeys = catchUpKeys(trailingZeros(gcmState.cipherLength), gcmState);
        xorBlock(gcmState.keyStream, gcmState.engine.getBytes(), catchUpKeys);
        xorBlock(block, gcmState.keyStream, 0);
        if (gcmState.initialized) {
            BlockCipherCore.encryptBlock(block, gcmState.cipherBlocks, gcmState.blockIndex);
            xorBlock(block, gcmState.keyStream, 0);
        } else {
            BlockCipherCore.decryptBlock(block, gcmState.cipherBlocks, gcmState.blockIndex);
            xorBlock(block, gcmState.keyStream, 0);
            xorBlock(gcmState.aad, block, 0);
        }
    }

    static void doFinal(AesGcmCipher.GcmState gcmState, byte[] data, byte[] tag) throws java.security.GeneralSecurityException {
        // Whole blocks are handled first, then the under-16-byte tail recurses and is copied back
        // into place.
        if (data.length >= 16) {
            int tailLength = data.length % 16;
            int wholeLength = data.length - tailLength;
            processBlocks(gcmState, data, 0, wholeLength, data, 0);
            byte[] tail = new byte[tailLength];
            System.arraycopy(data, wholeLength, tail, 0, tailLength);
            doFinal(gcmState, tail, tag);
            System.arraycopy(tail, 0, data, wholeLength, tailLength);
            return;
        }
        if (gcmState.bufferPos > 0) {
            // Pending associated data is padded with 0x80 then zeros before its last hash step.
            padBlock(gcmState.tagBuffer, gcmState.bufferPos);
            ghashBlock(gcmState.mac, 0, gcmState);
        }
        int length = data.length;
        if (length > 0) {
            byte[] block = new byte[16];
            // Unreachable after the split above; the check keeps the 16-byte buffer from
            // overflowing.
            if (length >= 16) {
                throw new InvalidPaddingException("Invalid arg: data");
            }
            System.arraycopy(data, 0, block, 0, length);
            // The tail checksum is taken over plaintext: before encryption when encrypting, after
            // decryption otherwise.
            if (gcmState.initialized) {
                padBlock(block, length);
                xorBlock(gcmState.aad, block, 0);
            }
            xorBlock(gcmState.keyStream, gcmState.mac, 0);
            byte[] pad = new byte[16];
            System.arraycopy(gcmState.keyStream, 0, pad, 0, pad.length);
            BlockCipherCore.encryptBlock(pad, gcmState.aadBlocks, gcmState.blockIndex);
            xorBlock(block, pad, 0);
            System.arraycopy(block, 0, data, 0, length);
            if (!gcmState.initialized) {
                padBlock(block, length);
                xorBlock(gcmState.aad, block, 0);
            }
        }
        xorBlock(gcmState.aad, gcmState.keyStream, 0);
        xorBlock(gcmState.aad, gcmState.hashKey, 0);
        BlockCipherCore.encryptBlock(gcmState.aad, gcmState.aadBlocks, gcmState.blockIndex);
        xorBlock(gcmState.aad, gcmState.buffer, 0);
        // Only the first tagLength bytes of the 16-byte result are written to the tag array.
        System.arraycopy(gcmState.aad, 0, tag, 0, gcmState.tagLength);
    }

    private static void flushBlock(AesGcmCipher.GcmState gcmState) throws java.security.GeneralSecurityException {
        gcmState.aadLength++;
        mixCounter(catchUpKeys(trailingZeros(gcmState.aadLength), gcmState), gcmState);
        gcmState.bufferPos = 0;
    }

    private static void mixCounter(int offset, AesGcmCipher.GcmState gcmState) throws java.security.GeneralSecurityException {
        ghashBlock(gcmState.engine.getBytes(), offset, gcmState);
    }

    private static void ghashBlock(byte[] source, int offset, AesGcmCipher.GcmState gcmState) throws java.security.GeneralSecurityException {
        xorBlock(gcmState.preCounter, source, offset);
        xorBlock(gcmState.tagBuffer, gcmState.preCounter, 0);
        BlockCipherCore.encryptBlock(gcmState.tagBuffer, gcmState.aadBlocks, gcmState.blockIndex);
        xorBlock(gcmState.buffer, gcmState.tagBuffer, 0);
    }

    // Extends the table of doubled keys up to the given index and returns that entry's offset
    private static int catchUpKeys(int index, AesGcmCipher.GcmState gcmState) {
        int d = gcmState.engine.length() >> 4;
        byte[] doubled = new byte[16];
        for (int i2 = d; i2 <= index; i2++) {
            gfMultiplyX(gcmState.engine.getBytes(), (i2 << 4) - 16, doubled);
            gcmState.engine.append(doubled);
        }
        return index << 4;
    }

    private static void shiftKey(int bitOffset, AesGcmCipher.GcmState gcmState) {
        int shift = bitOffset % 8;
        int pos = bitOffset / 8;
        if (shift == 0) {
            System.arraycopy(gcmState.nonce, pos, gcmState.counter, 0, 16);
        } else {
            for (int i = 0; i < 16; i++) {
                // Reads one byte past the 16-byte window, so the nonce buffer needs at least 17 +
                // offset/8 bytes.
                int b = gcmState.nonce[pos] & 255;
                pos++;
                gcmState.counter[i] = (byte) ((b << shift) | (gcmState.nonce[pos] & 255) >>> (8 - shift));
            }
        }
        System.arraycopy(gcmState.counter, 0, gcmState.keyStream, 0, 16);
    }

    private static void initCounter(byte[] nonce, AesGcmCipher.GcmState gcmState) throws java.security.GeneralSecurityException {
        byte[] block = new byte[16];
        System.arraycopy(nonce, 0, block, block.length - nonce.length, nonce.length);
        // The top nibble of byte 0 holds the tag length in bytes, and a 1 marks where the nonce
        // begins; the nonce must be 15 bytes or fewer.
        block[0] = (byte) (gcmState.tagLength << 4);
        block[15 - nonce.length] = (byte) (block[15 - nonce.length] | 1);
        // Clears the low six bits of the last byte; those bits were already read as the shift
        // offset.
        block[15] = (byte) (block[15] & 192);
        BlockCipherCore.encryptBlock(block, gcmState.aadBlocks, gcmState.blockIndex);
        System.arraycopy(block, 0, gcmState.nonce, 0, 16);
        for (int i = 0; i < 8; i++) {
            gcmState.nonce[16 + i] = (byte) (block[i] ^ block[i + 1]);
        }
    }

    private static void padBlock(byte[] block, int pos) {
        block[pos] = Byte.MIN_VALUE;
        for (int i = pos + 1; i < 16; i++) {
            block[i] = 0;
        }
    }

    // Doubles the block in GF(2^128)
    private static void gfMultiplyX(byte[] src, int offset, byte[] dst) {
        int carry = shiftLeftOne(src, offset, dst);
        // The reduction constant 0x87 is applied only when a bit was shifted out; otherwise the
        // shift of 8 clears it to zero.
        dst[15] = (byte) (dst[15] ^ ((byte) (135 >>> ((1 - carry) << 3))));
    }

    private static int shiftLeftOne(byte[] src, int offset, byte[] dst) {
        int carry = 0;
        for (int i = 15; i >= 0; i--) {
            int b = src[offset + i] & 255;
            dst[i] = (byte) (b << 1 | carry);
            carry = (b >>> 7) & 1;
        }
        return carry;
    }

    private static void xorBlock(byte[] target, byte[] source, int offset) {
        for (int i = 15; i >= 0; i--) {
            target[i] = (byte) (target[i] ^ source[offset + i]);
        }
    }

    private static int trailingZeros(long j) {
        // Zero is given 64 so the loop below cannot run forever.
        if (j == 0) {
            return 64;
        }
        int i = 0;
        while ((j & 1) == 0) {
            i++;
            j >>>= 1;
        }
        return i;
    }
}
