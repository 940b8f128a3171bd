package LorbeVel;

import java.io.IOException;

/**
 * Copies stream 0 to output 0, either through a compressing writer or through a reading wrapper,
 * chosen by copyForward.
 */
class StreamCopyTask extends CoderBase {
    private boolean copyForward;

    public StreamCopyTask(boolean copyForward) {
        super(262408L);
        // Overwritten by the next line; the argument is the value actually used.
        this.copyForward = true;
        this.copyForward = copyForward;
    }

    @Override
    public void initialize() throws SshException {
        StreamSource input = this.getInput(0);
        StreamTarget output = this.getOutput(0);
        try {
            if (copyForward) {
                this.copyStream(input, output);
            } else {
                this.copyReverse(input, output);
            }

        } catch (IOException ioe) {
            // IOExceptions are wrapped so run keeps its SshException contract.
            throw new SshException(ioe);
        }
    }

    private void copyStream(StreamSource input, StreamTarget output) throws IOException {
        CompressedOutputStream out = new CompressedOutputStream(output.getStream());

        try {
            byte[] buf = new byte[4096];

            int count;
            // Copying stops on a read of 0 bytes as well as on -1.
            while ((count = input.read(buf, 0, 4096)) > 0) {
                out.write(buf, 0, count);
            }
        } finally {
            // Closing in finally flushes the compressed output even when a read fails.
            out.close();
        }

    }

    private void copyReverse(StreamSource input, StreamTarget output) throws IOException {
        ReadableStream in = new ReadableStream(input.openStream());

        try {
            byte[] buf = new byte[4096];

            int count;
            while ((count = in.read(buf, 0, buf.length)) > 0) {
                output.write(buf, 0, count);
            }
        } finally {
            in.close();
        }

    }
}
