package LorbeVel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Transfer state. ownsStream decides whether close() closes the streams or only drops them.
 */
class FileTransfer {
   private byte[] data = null;
   private long bytesTotal = 0L;
   private long bytesDone = 0L;
   private long bytesLimit = 0L;
   private long bytesRead = 0L;
   private long bytesWritten = 0L;
   private long offset = 0L;
   private long chunkSize = 0L;
   private long maxChunk = 0L;
   private boolean closed = true;
   private OutputStream out = null;
   private InputStream in = null;
   private boolean ownsStream = true;
   private DateFormatter formatter = null;
   private String name = "";
   private String localFile = "";
   public IntQueue stats = new IntQueue();
   public long position = 0L;

   public void setData(byte[] aData) {
      this.data = aData;
   }

   public byte[] getData() {
      return this.data;
   }

   public long getBytesTotal() {
      return this.bytesTotal;
   }

   public void setBytesTotal(long aBytesTotal) {
      this.bytesTotal = aBytesTotal;
   }

   public long getBytesDone() {
      return this.bytesDone;
   }

   public void setBytesDone(long aBytesDone) {
      this.bytesDone = aBytesDone;
   }

   public long getBytesLimit() {
      return this.bytesLimit;
   }

   public void setBytesLimit(long aBytesLimit) {
      this.bytesLimit = aBytesLimit;
   }

   public long getChunkSize() {
      return this.chunkSize;
   }

   public void setChunkSize(long aChunkSize) {
      this.chunkSize = aChunkSize;
   }

   public long getMaxChunk() {
      return this.maxChunk;
   }

   public void setMaxChunk(long aMaxChunk) {
      this.maxChunk = aMaxChunk;
   }

   public long getOffset() {
      return this.offset;
   }

   public void setOffset(long aOffset) {
      this.offset = aOffset;
   }

   public OutputStream getOutputStream() {
      return this.out;
   }

   public InputStream getInputStream() {
      return this.in;
   }

   public boolean isClosed() {
      return this.closed;
   }

   public DateFormatter getFormatter() {
      return this.formatter;
   }

   public void setFormatter(DateFormatter aFormatter) {
      this.formatter = aFormatter;
   }

   public long getBytesRead() {
      return this.bytesRead;
   }

   public void addBytesRead(long aBytesRead) {
      this.bytesRead += aBytesRead;
   }

   public long getBytesWritten() {
      return this.bytesWritten;
   }

   public void addBytesWritten(long aBytesWritten) {
      this.bytesWritten += aBytesWritten;
   }

   public void setName(String aName) {
      this.name = aName;
   }

   public String getName() {
      return this.name;
   }

   public void setLocalFile(String aLocalFile) {
      this.localFile = aLocalFile;
   }

   public String getLocalFile() {
      return this.localFile;
   }

   FileTransfer(String aName, byte[] aData) {
      this.name = aName;
      this.data = aData;
   }

   /**
    * Output is always flushed, but borrowed streams are never closed. Close errors are ignored so
    * both streams are always released.
    */
   public void close() {
      IOException flushError = null;
      if (this.out != null) {
         try {
            this.out.flush();
         } catch (IOException e) {
            flushError = e;
         }

         if (this.ownsStream) {
            try {
               this.out.close();
            } catch (IOException ignored) {
            }
         }

         this.out = null;
      }

      if (this.in != null) {
         if (this.ownsStream) {
            try {
               this.in.close();
            } catch (IOException ignored) {
            }
         }

         this.in = null;
      }

      this.closed = true;
      if (flushError != null) {
         throw new UncheckedIOException(flushError);
      }
   }

   /**
    * bytesTotal acts as the resume start offset here. When it is greater than 0, the local file
    * must exist and is opened for appending.
    */
   public void open(String localFile, boolean overwrite) throws SshException {
      // An empty localFile opens no stream but still marks the transfer as open.
      if (localFile.length() > 0) {
         File f = new File(localFile);
         if (!overwrite && f.exists() && this.bytesTotal == 0L) {
            throw new SshException(1108, "Cannot download file: LocalFile exists and Overwrite is set to false.");
         }

         if (this.bytesTotal > 0L && !f.exists()) {
            throw new SshException(1107, "Cannot download file: LocalFile does not exist and StartByte > 0");
         }

         try {
            // Appends unless overwriting from offset 0; overwrite=true with bytesTotal>0 still
            // appends.
            this.out = new BufferedOutputStream(new FileOutputStream(localFile, !overwrite || this.bytesTotal > 0L));
         } catch (IOException e) {
            String details = "Cannot create file: " + SshException.describe(e);
            throw new SshException(306, details);
         }
      }

      this.localFile = localFile;
      this.ownsStream = true;
      this.closed = false;
   }

   /**
    * Returns the opened stream, with totalBytes[0] set to the full file length rather than the
    * remaining length.
    */
   public static InputStream openUpload(String localFile, long[] totalBytes, long startAt) throws SshException {
      Object in = null;
      if (localFile.length() == 0) {
         throw new SshException(1107, "You must set LocalFile or UploadStream before attempting to upload.");
      } else {
         File f = new File(localFile);
         if (!f.exists()) {
            throw new SshException(1107, "Cannot upload file: LocalFile does not exist.");
         } else {
            totalBytes[0] = f.length();

            try {
               in = new FileInputStream(localFile);
            } catch (IOException e) {
               String details = "Cannot open LocalFile: " + SshException.describe(e);
               throw new SshException(303, details);
            }

            if (startAt > 0L) {
               try {
                  ((InputStream)in).skip(startAt);
               } catch (IOException e) {
                  String details = "Cannot seek into LocalFile: " + SshException.describe(e);
                  throw new SshException(303, details);
               }
            }

            return (InputStream)in;
         }
      }
   }

   public void setOutputStream(OutputStream os, boolean takeOwnership) {
      this.closed = false;
      this.out = os;
      this.ownsStream = takeOwnership;
   }

   public void setInputStream(String localFile, InputStream is, boolean takeOwnership) {
      this.localFile = localFile;
      this.closed = false;
      this.in = is;
      this.ownsStream = takeOwnership;
      // A new input stream resets progress to 0.
      this.bytesDone = 0L;
   }
}
