package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

class CryptoInputStream extends InputStream {
    private InputStream source;
    protected CipherEngine2 engine;
    private boolean eof;
    private byte[] inputBuffer;
    private byte[] outputBuffer;
    private int inputLength;
    private int outputPos;

    /**
     * The engine is set up once for CBC with PKCS7 padding and the given AAD; the IV is taken from
     * the incoming data.
     */
    public CryptoInputStream(InputStream src, byte[] aad) {
        source = src;
        engine = new CipherEngine2();
        engine.setModeByName("CBC");
        engine.setPaddingByName("PKCS7");
        engine.setAad(aad);
        engine.decryptText("IncludeIV=true");
        inputBuffer = new byte[8192];
    }

    /**
     * Reads until the 8192-byte buffer is full or the source returns zero or less, which marks
     * eof; a short final chunk leaves inputLength below the buffer size.
     */
    private void fillInput() throws IOException {
        inputLength = 0;
        while (inputLength < inputBuffer.length) {
            int read = source.read(inputBuffer, inputLength, inputBuffer.length - inputLength);
            if (read <= 0) {
                eof = true;
                return;
            }
            inputLength += read;
        }
    }

    private void processBlock() {
        // A partial last chunk is trimmed to its exact length so the engine sees no stale bytes
        // from an earlier fill.
        if (inputLength < inputBuffer.length) {
            byte[] buf = new byte[inputLength];
            System.arraycopy(inputBuffer, 0, buf, 0, inputLength);
            // eof is passed through so the engine can treat the last chunk as final.
            outputBuffer = engine.encryptBlock(buf, eof);
        } else {
            outputBuffer = engine.encryptBlock(inputBuffer, eof);
        }
        outputPos = 0;
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        // Once eof is set, each fill runs processBlock, so outputBuffer is non-null whenever this
        // test reads it.
        if (eof && outputPos == outputBuffer.length) {
            return -1;
        }
        int totalRead = 0;
        // Output left over from the last call is handed out first, before any new input is read.
        if (outputBuffer != null && outputPos < outputBuffer.length) {
            totalRead = Math.min(outputBuffer.length - outputPos, length - totalRead);
            System.arraycopy(outputBuffer, outputPos, buf, offset, totalRead);
            outputPos += totalRead;
        }
        while (totalRead < length && !eof) {
            fillInput();
            processBlock();
            int toCopy = Math.min(outputBuffer.length, length - totalRead);
            System.arraycopy(outputBuffer, 0, buf, offset + totalRead, toCopy);
            // Bytes of this block past toCopy stay in outputBuffer and are returned by the next
            // call.
            outputPos = toCopy;
            totalRead += toCopy;
        }
        return totalRead;
    }

    @Override
    public void close() throws IOException {
        source.close();
        super.close();
    }

    @Override
    public int read() throws IOException {
        // Single-byte read goes through the array read; the mask turns the signed byte into 0..255
        // so it is never confused with -1.
        byte[] buf = new byte[1];
        int n = read(buf);
        if (n == -1) {
            return -1;
        }
        return buf[0] & 0xFF;
    }
}
