package LorbeVel;

public class GcmEngine extends AesGcmCipher {
    public GcmEngine() throws InvalidPaddingException {
        super();
    }

    /**
     * Sets up cipher state: the flag chooses the encrypt or decrypt path, the bit tag length is
     * stored in bytes (128 gives 16), and the nonce seeds the counter.
     */
    static void initContext(AesGcmCipher.GcmState gcmState, boolean z, byte[] bArr, byte[] bArr2, byte[] bArr3, int i) throws java.security.GeneralSecurityException {
        gcmState.initialized = z;
        gcmState.tagLength = i / 8;
        gcmState.aadBlocks = new int[64];
        gcmState.cipherBlocks = new int[64];
        gcmState.blockIndex = BlockCipherCore.expandKey(bArr, 0, bArr.length, gcmState.aadBlocks, gcmState.cipherBlocks);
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
        initCounter(bArr2, gcmState);
        // The low six bits of the last nonce byte pick a bit offset (0 to 63) into the 24-byte
        // nonce window for the starting key stream.
        shiftKey(bArr2[bArr2.length - 1] & 63, gcmState);
        gcmState.aad = new byte[16];
        gcmState.buffer = new byte[16];
        gcmState.preCounter = new byte[16];
        gcmState.tagBuffer = new byte[16];
        gcmState.bufferPos = 0;
        gcmState.aadLength = 0L;
        gcmState.cipherLength = 0L;
        if (bArr3 != null) {
            updateBuffer(bArr3, gcmState);
        }
    }

    /**
     * Associated data is gathered 16 bytes at a time; each full block is hashed at once and a
     * partial tail waits for doFinal.
     */
    static void updateBuffer(byte[] bArr, AesGcmCipher.GcmState gcmState) throws java.security.GeneralSecurityException {
        for (int i = 0; i < bArr.length; i++) {
            gcmState.tagBuffer[gcmState.bufferPos] = bArr[i];
            gcmState.bufferPos++;
            if (gcmState.bufferPos == 16) {
                flushBlock(gcmState);
            }
        }
    }

    /**
     * Handles only whole 16-byte blocks of the length given; any remainder is ignored here.
     */
    static void processBlocks(AesGcmCipher.GcmState gcmState, byte[] bArr, int i, int i2, byte[] bArr2, int i3) throws java.security.GeneralSecurityException {
        int i4 = i2 / 16;
        for (int i5 = 0; i5 < i4; i5++) {
            System.arraycopy(bArr, i + (i5 * 16), gcmState.lengthBlock, 0, 16);
            processBlock(gcmState, gcmState.lengthBlock);
            System.arraycopy(gcmState.lengthBlock, 0, bArr2, i3 + (i5 * 16), 16);
        }
    }

    static void processBlock(AesGcmCipher.GcmState gcmState, byte[] bArr) throws java.security.GeneralSecurityException {
        if (gcmState.initialized) {
            xorBlock(gcmState.aad, bArr, 0);
        }
        gcmState.cipherLength++;
        // The trailing-zero count of the block number picks which doubled key is folded into the
        // key stream, so each step changes it by one table entry.
        int catchUpKeys = catchUpKeys(trailingZeros(gcmState.cipherLength), gcmState);
        xorBlock(gcmState.keyStream, gcmState.engine.getBytes(), catchUpKeys);
        xorBlock(bArr, gcmState.keyStream, 0);
        if (gcmState.initialized) {
            BlockCipherCore.encryptBlock(bArr, gcmState.cipherBlocks, gcmState.blockIndex);
            xorBlock(bArr, gcmState.keyStream, 0);
        } else {
            BlockCipherCore.decryptBlock(bArr, gcmState.cipherBlocks, gcmState.blockIndex);
            xorBlock(bArr, gcmState.keyStream, 0);
            xorBlock(gcmState.aad, bArr, 0);
        }
    }

    static void doFinal(AesGcmCipher.GcmState gcmState, byte[] bArr, byte[] bArr2) throws java.security.GeneralSecurityException {
        // Whole blocks are handled first, then the under-16-byte tail recurses and is copied back
        // into place.
        if (bArr.length >= 16) {
            int length = bArr.length % 16;
            int length2 = bArr.length - length;
            processBlocks(gcmState, bArr, 0, length2, bArr, 0);
            byte[] bArr3 = new byte[length];
            System.arraycopy(bArr, length2, bArr3, 0, length);
            doFinal(gcmState, bArr3, bArr2);
            System.arraycopy(bArr3, 0, bArr, length2, length);
            return;
        }
        if (gcmState.bufferPos > 0) {
            // Pending associated data is padded with 0x80 then zeros before its last hash step.
            padBlock(gcmState.tagBuffer, gcmState.bufferPos);
            ghashBlock(gcmState.mac, 0, gcmState);
        }
        int length3 = bArr.length;
        if (length3 > 0) {
            byte[] bArr4 = new byte[16];
            // Unreachable after the split above; the check keeps the 16-byte buffer from
            // overflowing.
            if (length3 >= 16) {
                throw new InvalidPaddingException("Invalid arg: data");
            }
            System.arraycopy(bArr, 0, bArr4, 0, length3);
            // The tail checksum is taken over plaintext: before encryption when encrypting, after
            // decryption otherwise.
            if (gcmState.initialized) {
                padBlock(bArr4, length3);
                xorBlock(gcmState.aad, bArr4, 0);
            }
            xorBlock(gcmState.keyStream, gcmState.mac, 0);
            byte[] bArr5 = new byte[16];
            System.arraycopy(gcmState.keyStream, 0, bArr5, 0, bArr5.length);
            BlockCipherCore.encryptBlock(bArr5, gcmState.aadBlocks, gcmState.blockIndex);
            xorBlock(bArr4, bArr5, 0);
            System.arraycopy(bArr4, 0, bArr, 0, length3);
            if (!gcmState.initialized) {
                padBlock(bArr4, length3);
                xorBlock(gcmState.aad, bArr4, 0);
            }
        }
        xorBlock(gcmState.aad, gcmState.keyStream, 0);
        xorBlock(gcmState.aad, gcmState.hashKey, 0);
        BlockCipherCore.encryptBlock(gcmState.aad, gcmState.aadBlocks, gcmState.blockIndex);
        xorBlock(gcmState.aad, gcmState.buffer, 0);
        // Only the first tagLength bytes of the 16-byte result are written to the tag array.
        System.arraycopy(gcmState.aad, 0, bArr2, 0, gcmState.tagLength);
    }

    private static void flushBlock(AesGcmCipher.GcmState gcmState) throws java.security.GeneralSecurityException {
        gcmState.aadLength++;
        mixCounter(catchUpKeys(trailingZeros(gcmState.aadLength), gcmState), gcmState);
        gcmState.bufferPos = 0;
    }

    private static void mixCounter(int i, AesGcmCipher.GcmState gcmState) throws java.security.GeneralSecurityException {
        ghashBlock(gcmState.engine.getBytes(), i, gcmState);
    }

    private static void ghashBlock(byte[] bArr, int i, AesGcmCipher.GcmState gcmState) throws java.security.GeneralSecurityException {
        xorBlock(gcmState.preCounter, bArr, i);
        xorBlock(gcmState.tagBuffer, gcmState.preCounter, 0);
        BlockCipherCore.encryptBlock(gcmState.tagBuffer, gcmState.aadBlocks, gcmState.blockIndex);
        xorBlock(gcmState.buffer, gcmState.tagBuffer, 0);
    }

    // Extends the table of doubled keys up to the given index and returns that entry's offset
    private static int catchUpKeys(int i, AesGcmCipher.GcmState gcmState) {
        int d = gcmState.engine.length() >> 4;
        byte[] bArr = new byte[16];
        for (int i2 = d; i2 <= i; i2++) {
            gfMultiplyX(gcmState.engine.getBytes(), (i2 << 4) - 16, bArr);
            gcmState.engine.append(bArr);
        }
        return i << 4;
    }

    private static void shiftKey(int i, AesGcmCipher.GcmState gcmState) {
        int i2 = i % 8;
        int i3 = i / 8;
        if (i2 == 0) {
            System.arraycopy(gcmState.nonce, i3, gcmState.counter, 0, 16);
        } else {
            for (int i4 = 0; i4 < 16; i4++) {
                // Reads one byte past the 16-byte window, so the nonce buffer needs at least 17 +
                // offset/8 bytes.
                int i5 = gcmState.nonce[i3] & 255;
                i3++;
                gcmState.counter[i4] = (byte) ((i5 << i2) | (gcmState.nonce[i3] & 255) >>> (8 - i2));
            }
        }
        System.arraycopy(gcmState.counter, 0, gcmState.keyStream, 0, 16);
    }

    private static void initCounter(byte[] bArr, AesGcmCipher.GcmState gcmState) throws java.security.GeneralSecurityException {
        byte[] bArr2 = new byte[16];
        System.arraycopy(bArr, 0, bArr2, bArr2.length - bArr.length, bArr.length);
        // The top nibble of byte 0 holds the tag length in bytes, and a 1 marks where the nonce
        // begins; the nonce must be 15 bytes or fewer.
        bArr2[0] = (byte) (gcmState.tagLength << 4);
        bArr2[15 - bArr.length] = (byte) (bArr2[15 - bArr.length] | 1);
        // Clears the low six bits of the last byte; those bits were already read as the shift
        // offset.
        bArr2[15] = (byte) (bArr2[15] & 192);
        BlockCipherCore.encryptBlock(bArr2, gcmState.aadBlocks, gcmState.blockIndex);
        System.arraycopy(bArr2, 0, gcmState.nonce, 0, 16);
        for (int i = 0; i < 8; i++) {
            gcmState.nonce[16 + i] = (byte) (bArr2[i] ^ bArr2[i + 1]);
        }
    }

    private static void padBlock(byte[] bArr, int i) {
        bArr[i] = Byte.MIN_VALUE;
        for (int i2 = i + 1; i2 < 16; i2++) {
            bArr[i2] = 0;
        }
    }

    // Doubles the block in GF(2^128)
    private static void gfMultiplyX(byte[] bArr, int i, byte[] bArr2) {
        int shiftLeftOne = shiftLeftOne(bArr, i, bArr2);
        // The reduction constant 0x87 is applied only when a bit was shifted out; otherwise the
        // shift of 8 clears it to zero.
        bArr2[15] = (byte) (bArr2[15] ^ ((byte) (135 >>> ((1 - shiftLeftOne) << 3))));
    }

    private static int shiftLeftOne(byte[] bArr, int i, byte[] bArr2) {
        int i2 = 0;
        for (int i3 = 15; i3 >= 0; i3--) {
            int i4 = bArr[i + i3] & 255;
            bArr2[i3] = (byte) (i4 << 1 | i2);
            i2 = (i4 >>> 7) & 1;
        }
        return i2;
    }

    private static void xorBlock(byte[] bArr, byte[] bArr2, int i) {
        for (int i2 = 15; i2 >= 0; i2--) {
            bArr[i2] = (byte) (bArr[i2] ^ bArr2[i + i2]);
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
