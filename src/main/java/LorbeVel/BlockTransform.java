package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for digest-style transforms: input passes through unchanged while the subclass accumulates
 * a result in data.
 */
abstract class BlockTransform implements ByteTransform {

    BlockTransform() {
        position = 0;
        data = new byte[0];
    }

    public abstract void init()
            throws InvalidInputException;

    @Override
    public int transformBlock(byte input[], int inOff, int inLen, byte out[], int outOff)
            throws InvalidInputException {
        // With a null out array only the update happens; the input length is always returned.
        update(input, inOff, inLen);
        if (out != null)
            System.arraycopy(input, inOff, out, outOff, inLen);
        return inLen;
    }

    @Override
    public byte[] transform(byte pData[], int pStart, int pLength)
            throws InvalidInputException {
        // Returns a copy of the input; the computed result is kept in data without a fresh init.
        update(pData, pStart, pLength);
        data = finishBlock();
        byte result[] = new byte[pLength];
        System.arraycopy(pData, pStart, result, 0, pLength);
        return result;
    }

    /** Restarts the state. */
    public void reset()
            throws InvalidInputException {
        init();
    }

    /** Adds the last piece of input and computes the result (read with getData). */
    public byte[] transformFinalBlock(byte pData[], int pStart, int pLength)
            throws InvalidInputException {
        return transform(pData, pStart, pLength);
    }

    /** Adds input, copying it to out like transformBlock. */
    public int updateInto(byte input[], int inOff, int inLen, byte out[], int outOff)
            throws InvalidInputException {
        return transformBlock(input, inOff, inLen, out, outOff);
    }

    /** The result over pData alone. */
    public byte[] digest(byte pData[])
            throws InvalidInputException {
        return transformAll(pData);
    }

    public byte[] transformAll(byte pData[])
            throws InvalidInputException {
        return transformRange(pData, 0, pData.length);
    }

    public byte[] transformRange(byte pData[], int pStart, int pLength)
            throws InvalidInputException {
        // Restarts the state first, and returns a copy so callers cannot change data.
        init();
        update(pData, pStart, pLength);
        data = finishBlock();
        return data.clone();
    }

    public byte[] transformStream(InputStream pInput)
            throws InvalidInputException, IOException {
        init();
        byte buf[] = new byte[32768];
        int count = 0;
        // Stops when read returns 0 or -1.
        while ((count = pInput.read(buf, 0, buf.length)) > 0)
            update(buf, 0, count);
        data = finishBlock();
        return data.clone();
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public int getBlockSize() {
        return 0;
    }

    @Override
    public int getOutputSize() {
        return 0;
    }

    public int getPosition() {
        return position;
    }

    public byte[] getData() {
        return data;
    }

    protected abstract void update(byte pData[], int pStart, int pLength)
            throws InvalidInputException;

    protected abstract byte[] finishBlock()
            throws InvalidInputException;

    protected int position;
    protected byte data[];
}
