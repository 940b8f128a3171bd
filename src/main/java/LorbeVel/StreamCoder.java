package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class StreamCoder extends CoderBase {
    public InputStream input;
    public OutputStream output;
    private byte[] props;
    private int level;

    public StreamCoder() {
        super(33L);
        this.props = null;
        this.level = 1;
    }

    @Override
    public void setInput(final int index, final StreamSource stream) {
        super.setInput(index, stream);
        // The stream is opened when it is assigned, and initialize later reads from it.
        this.input = stream.openStream();
    }

    @Override
    public void setOutput(final int index, final StreamTarget stream) {
        super.setOutput(index, stream);
        this.output = stream.openStream();
    }

    @Override
    public void initialize() throws ParseException {
        try {
            final CompressionEncoder encoder = new CompressionEncoder();
            this.configureDictionary(encoder);
            final EncoderStream encoderStream = new EncoderStream(new OutputSink(), encoder);
            final int BUFFER_SIZE = 1048576;
            final byte[] data = new byte[BUFFER_SIZE];
            int count = 0;
            while (true) {
                ++count;
                // Reads in 1 MiB chunks. A read of 0 stops the loop just like end of stream (-1).
                final int rc = this.input.read(data, 0, BUFFER_SIZE);
                if (rc <= 0) {
                    break;
                }
                encoderStream.write(data, 0, rc);
            }
            encoderStream.finish();
            ++count;
            this.props = new byte[1];
            // Empty input gets property 0.
            if (encoder.getProcessedSize() == 0) {
                this.props[0] = 0;
            }
            else {
                // Dictionary sizes below 4096 are raised to 4096 before the property is computed.
                final int dictionarySize = Math.max(encoder.getDictionarySize(), 4096);
                this.props[0] = (byte) (BitUtil.bitLength(dictionarySize - 1) - 23);
            }
        }
        catch (IOException e) {
            throw new ParseException(e);
        }
    }

    private void configureDictionary(final CompressionEncoder encoder) {
        // Level is set to 1 in the constructor and never changed here, so this selects 262144.
        int size = 131072;
        if (this.level <= 1) {
            size = 262144;
        }
        else if (this.level == 2) {
            size = 1048576;
        }
        else if (this.level == 3) {
            size = 16777216;
        }
        else if (this.level == 4) {
            size = 33554432;
        }
        else {
            size = 67108864;
        }
        try {
            encoder.setDictionarySize(size);
        }
        catch (EncoderException ex) {}
    }

    /**
     * Forwards every compressed byte to the output, one write call per byte.
     */
    class OutputSink extends OutputStream {
        @Override
        public void write(final int b) throws IOException {
            StreamCoder.this.output.write(b);
        }
    }
}
