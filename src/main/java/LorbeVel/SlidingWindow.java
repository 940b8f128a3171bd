package LorbeVel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Circular output buffer for back-reference copying; bytes are written to the output each time the
 * buffer fills and on close.
 */
public class SlidingWindow
{

    /**
     * Reuses the existing array when the size is unchanged; the contents are not cleared.
     */
    public void reset(int pSize)
    {
        if(buffer == null || bufferSize != pSize)
            buffer = new byte[pSize];
        bufferSize = pSize;
        writePos = 0;
        flushPos = 0;
    }

    public void setOutput(OutputStream pOutput)
        throws IOException
    {
        // Flushes pending bytes to the previous output before switching.
        close();
        output = pOutput;
    }

    public void close()
        throws IOException
    {
        flushBuffer();
        output = null;
    }

    public void discard(boolean pKeep)
    {
        if(!pKeep)
        {
            flushPos = 0;
            writePos = 0;
        }
    }

    public void flushBuffer()
        throws IOException
    {
        int count = writePos - flushPos;
        if(count == 0)
        {
            return;
        } else
        {
            // Requires an output once bytes are pending; wraps the write position to 0 at the end
            // of the buffer.
            output.write(buffer, flushPos, count);
            if(writePos >= bufferSize)
                writePos = 0;
            flushPos = writePos;
            return;
        }
    }

    public void copyMatch(int pOffset, int pSize)
        throws IOException
    {
        // Offset 0 means the byte just written; the index wraps around the buffer start.
        pOffset = writePos - pOffset - 1;
        if(pOffset < 0)
            pOffset += bufferSize;
        // Source and target may overlap, so a short distance repeats bytes, e.g. offset 0 and size
        // 3 writes the last byte three times.
        for(; pSize != 0; pSize--)
        {
            if(pOffset >= bufferSize)
                pOffset = 0;
            buffer[writePos++] = buffer[pOffset++];
            if(writePos >= bufferSize)
                flushBuffer();
        }

    }

    public void writeByte(byte pBuffer)
        throws IOException
    {
        buffer[writePos++] = pBuffer;
        if(writePos >= bufferSize)
            flushBuffer();
    }

    public byte peekByte(int pOffset)
    {
        // Same distance rule as copyMatch: offset 0 reads the most recently written byte.
        pOffset = (writePos - pOffset) - 1;
        if(pOffset < 0)
            pOffset += bufferSize;
        return buffer[pOffset];
    }

    int bufferSize;
    byte buffer[];
    int writePos;
    int flushPos;
    OutputStream output;
}
