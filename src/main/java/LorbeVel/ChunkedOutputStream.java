package LorbeVel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects bytes and passes them to the sink in batches of at least 128 KiB, or fewer on flush.
 */
class ChunkedOutputStream extends OutputStream {
  private TextBuffer3 buffer = new TextBuffer3();
  private ChunkSink sink;

  ChunkedOutputStream(ChunkSink sink) {
    this.sink = sink;
  }

  @Override
  public void write(int b) throws IOException {
    this.buffer.append((byte) b);

    if (this.buffer.size() >= 131072) {
      flush();
    }
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // Only len bytes starting at off are appended.
    this.buffer.append(StringUtil.slice(b, off, len), len);

    if (this.buffer.size() >= 131072) {
      flush();
    }
  }

  @Override
  public void flush() throws IOException {
    if (this.buffer.size() > 0) {
      this.sink.accept(this.buffer);

      // The same buffer object is reused after the sink returns, so the sink has to use its
      // contents before then.
      this.buffer.clear();
    }
  }

  @Override
  public void close() throws IOException {
    flush();
    this.buffer.clear();
    // After the last data, the sink gets the empty buffer once more, which marks the end of the
    // stream.
    this.sink.accept(this.buffer);
  }
}
