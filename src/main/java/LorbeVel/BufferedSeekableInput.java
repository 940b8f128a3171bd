package LorbeVel;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BufferedSeekableInput implements BinaryStream {
   protected InputStream stream;
   protected long position = 0L;
   protected int markLimit;

   /**
    * Wraps the file in a BufferedInputStream, so mark and reset work up to markLimit bytes.
    */
   public BufferedSeekableInput(String filename, int markLimit) throws FileNotFoundException {
      this.open(new BufferedInputStream(new FileInputStream(filename)), markLimit);
   }

   private void open(InputStream is, int markLimit) {
      this.stream = is;
      this.markLimit = markLimit;
      this.markIfSupported();
   }

   private void markIfSupported() {
      if (this.isOpen()) {
         this.stream.mark(this.markLimit);
      }

   }

   @Override
   public boolean isOpen() {
      // Openness here means only that mark is supported.
      return this.stream.markSupported();
   }

   // Seeks by resetting to the initial mark and skipping forward.
   @Override
   public void writeAt(long pos, SeekOrigin seekFrom) throws IOException {
      if (this.isOpen()) {
         // Every seek resets to the mark set at open, so reading past markLimit makes further
         // seeks fail.
         this.stream.reset();
         switch (seekFrom) {
            case CURRENT:
               this.position += pos;
               this.position = this.skipFully(this.position);
               break;
            case BEGIN:
               this.position = this.skipFully(pos);
               break;
            case END:
               // The offset from the end is counted from the bytes available after the reset to the
               // start.
               this.position = this.available() - pos;
               this.position = this.skipFully(this.position);
         }

      } else {
         throw new IOException("Seek/reset is not supported.");
      }
   }

   @Override
   public int read(byte[] buffer, int offset, int length) throws IOException {
      int bytesRead = this.stream.read(buffer, offset, length);
      // End of stream (-1) leaves the position unchanged.
      this.position += bytesRead == -1 ? 0L : (long)bytesRead;
      return bytesRead;
   }

   @Override
   public void write(byte[] buffer, int offset, int length) throws IOException {
   }

   @Override
   public void close() throws IOException {
      this.stream.close();
   }

   public long available() throws IOException {
      return (long)this.stream.available();
   }

   private long skipFully(long n) throws IOException {
      long remaining = n;
      while (remaining > 0L) {
         long skipped = this.stream.skip(remaining);
         if (skipped <= 0L) {
            break;
         }
         remaining -= skipped;
      }
      return n - remaining;
   }
}
