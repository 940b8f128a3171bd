package LorbeVel;

/**
 * Shared state and dispatch for block-cipher modes; subclasses implement each mode's transform.
 */
abstract class CipherModeBase implements ByteTransform {
    protected boolean ready = false;
    protected boolean forEncryption = false;
    protected int blockSize = 0;
    protected int keySize = 0;
    protected int segmentSize = 0;
    protected byte[] iv = null;
    protected byte[] key = null;
    protected int mode;
    protected int padding;
    protected boolean finished;
    protected byte[] buffer;
    protected int bufferCount;
    protected int bufferOffset;

    protected CipherModeBase(byte[] key, int blockSize, int keySize, int mode, int padding, int segmentSize) {
        // These assignments are overwritten below by the constructor arguments.
        this.mode = 2;
        this.padding = 1;
        this.finished = false;
        this.buffer = null;
        this.bufferCount = 0;
        this.bufferOffset = 0;
        this.blockSize = blockSize;
        this.keySize = keySize;
        this.segmentSize = segmentSize;
        this.mode = mode;
        this.padding = padding;
        // The key is cloned so later changes to the caller's array do not affect this cipher.
        this.key = key != null ? key.clone() : null;
        this.iv = new byte[this.blockSize];
        // Holds up to two blocks for the buffered mode.
        this.buffer = new byte[this.blockSize * 2];
        this.bufferCount = 0;
        this.bufferOffset = 0;
    }

    @Override
    public boolean isFinished() {
        return this.ready;
    }

    @Override
    public int getBlockSize() {
        return this.blockSize;
    }

    @Override
    public int getOutputSize() {
        // Returns keySize, not the block size.
        return this.keySize;
    }

    @Override
    public int transformBlock(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception {
        // Both bounds checks use len, so output needs at least as much room as input.
        if (inOff + len > input.length) {
            throw new Exception("Input offset and length combination goes beyond bounds of array.");
        } else if (outOff + len > output.length) {
            throw new Exception("Output offset and length combination goes beyond bounds of array.");
        } else {
            // Once finished is set, input goes to processStream whole, without block trimming.
            if (this.finished) {
                this.processStream(input, inOff, len, output, outOff);
            } else {
                // Modes other than 3, 4, and 6 with padding 1 process whole blocks only: with a
                // block size of 16, a length of 37 becomes 32 and the trailing 5 bytes are not
                // consumed.
                if (this.mode != 4 && this.mode != 3 && (this.mode != 6 || this.padding != 1)) {
                    len = len / this.blockSize * this.blockSize;
                }

                return this.processBlocks(input, inOff, len, output, outOff);
            }

            return len;
        }
    }

    public int processBlocks(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception {
        // Mode numbers: 1 CBC, 2 ECB, 3 CFB, 4 OFB, 5 buffered CBC, 6 CTS; any other value
        // transforms nothing but still reports len.
        if (this.mode == 2) {
            this.processEcb(input, inOff, len, output, outOff);
        } else if (this.mode == 1) {
            this.processCbc(input, inOff, len, output, outOff);
        } else if (this.mode == 3) {
            // A segment size of 8 selects the byte-wise variants of CFB and OFB.
            if (this.segmentSize == 8) {
                this.processCfb8(input, inOff, len, output, outOff);
            } else {
                this.processCfb(input, inOff, len, output, outOff);
            }
        } else if (this.mode == 4) {
            if (this.segmentSize == 8) {
                this.processOfb8(input, inOff, len, output, outOff);
            } else {
                this.processOfb(input, inOff, len, output, outOff);
            }
        } else if (this.mode == 5) {
            // The buffered mode reports only the bytes it actually wrote, which can be 0.
            return this.processBuffered(input, inOff, len, output, outOff);
        } else if (this.mode == 6) {
            this.processCts(input, inOff, len, output, outOff);
        }

        return len;
    }

    // Processes whole blocks but always keeps more than one block back in the buffer.
    protected int processBuffered(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception {
        int canWrite;
        int bsize;
        // canWrite grows one block at a time while more than two blocks would remain. With a block
        // size of 16, 10 buffered bytes and 40 new bytes, 50 total, canWrite becomes 32 and 18
        // bytes stay buffered.
        for (canWrite = 0; this.bufferCount + len - canWrite > 2 * this.blockSize; canWrite += bsize) {
            bsize = this.blockSize;
        }

        if (canWrite > 0) {
            byte[] inBuffer = new byte[this.bufferCount + len];
            System.arraycopy(this.buffer, 0, inBuffer, 0, this.bufferCount);
            System.arraycopy(input, inOff, inBuffer, this.bufferCount, len);
            this.processCbc(inBuffer, 0, canWrite, output, outOff);
            this.bufferCount = inBuffer.length - canWrite;
            // The carried-over tail is always at most 2 * blockSize, so it fits in buffer.
            System.arraycopy(inBuffer, canWrite, this.buffer, 0, this.bufferCount);
        } else {
            // This assumes bufferCount + len fits in buffer, which holds because canWrite is 0
            // only when the total is at most two blocks.
            System.arraycopy(input, inOff, this.buffer, this.bufferCount, len);
            this.bufferCount += len;
        }

        return canWrite;
    }

    protected void incrementCounter(byte[] counter) {
        // Big-endian increment with carry, so {0x00, 0xFF} becomes {0x01, 0x00}, and all 0xFF
        // wraps to all zeros.
        for (int i = counter.length - 1; i >= 0; --i) {
            counter[i] = (byte) (counter[i] + 1 & 255);
            if (counter[i] != 0) {
                break;
            }
        }

    }

    protected abstract void processEcb(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

    protected abstract void processCbc(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

    protected abstract void processCfb(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

    protected abstract void processCfb8(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

    protected abstract void processOfb(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

    protected abstract void processOfb8(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

    protected abstract void processStream(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

    protected abstract byte[] processLast(byte[] input, int inOff, int len) throws Exception;

    protected abstract void processCts(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;
}
