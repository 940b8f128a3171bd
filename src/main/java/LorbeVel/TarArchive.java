/*
 * Reads, lists, extracts and writes tar archives of 512-byte header blocks, either plain or inside
 * an outer compressed layer selected by useTar or useBzip2. Listing runs listArchive, readHeaders
 * and readEntry, which step through the blocks with nextEntryOffset and fill the index-aligned
 * entries and items vectors. Compressed input is first expanded into a temporary plain tar, and
 * the reader then works on that file. openInput, prepareOutput and finishInput share the reader
 * and the skipOpen, timestampSaved and savedModTime flags to decide when to reopen it or re-read
 * headers. create writes each selected item through writeEntry and buildHeader, pads data to whole
 * blocks and ends with extraNullBytes zeros.
 */
package LorbeVel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.Vector;

/**
 * Passes itself as the progress listener to the compressing streams and decompressors it creates,
 * which is why it implements the listener interfaces.
 */
public class TarArchive extends ArchiveBase implements ArchiveCompressor, CounterListener, ProgressSink {
   /**
    * Random-access view over the plain tar data: the archive file, the caller's input stream, or
    * the decompressed temp file. The helpers seek before they read, so a position left over from
    * one entry is never relied on for the next.
    */
   DataSource2 reader;
   /**
    * One TarHeader per listed entry, in the same order as items. extractEntry looks an entry up by
    * the item's index, so the two vectors must stay aligned.
    */
   Vector entries;
   /**
    * The two flags select the outer layer for both reading and writing. useTar is tested first
    * everywhere, so when both are set the TarOutputStream and ArchiveComponent path is taken.
    */
   private boolean useTar = false;
   private boolean useBzip2 = false;
   /**
    * Passed unchanged to EncodingOutputStream when bzip2 output is written.
    */
   private int blockSize = 9;
   /**
    * Set by prepareOutput for compressed archives so that openInput keeps the current reader and
    * finishInput closes it.
    */
   private boolean skipOpen = false;
   private boolean setPermissions = false;
   /**
    * Text that sanitizeName puts in place of characters it strips from names read from the
    * archive; empty leaves names as stored.
    */
   private String invalidCharReplacement = "";
   /**
    * Canonical path of the plain tar written by prepareTempArchive; when compression is on,
    * readHeaders and openInput open the reader on this file.
    */
   String tempArchivePath = "";
   private String tempPath = "";
   /**
    * timestampSaved marks that prepareOutput closed the reader and stored the archive's
    * last-modified time in savedModTime; openInput compares that time with the file to decide
    * whether headers must be re-read.
    */
   private boolean timestampSaved = false;
   private long savedModTime = 0L;
   /**
    * The default of 1024 equals two 512-byte zero blocks after the last entry; the extranullbytes
    * attribute can change it, and 0 or less writes none.
    */
   private int extraNullBytes = 1024;
   /**
    * Compared with 0 when a symlink entry is extracted, and the result is passed as reportError's
    * final flag.
    */
   private int symlinkAction;
   /**
    * Set by the progress callbacks, which cannot throw; prepareTempArchive clears it before
    * decompressing and rethrows it afterwards.
    */
   SshException lastError = null;
   /**
    * Both hold the active decompressor only while prepareTempArchive runs and are cleared when it
    * finishes.
    */
   ArchiveComponent tarWriter = null;
   BzipWriter bzipWriter = null;

   /**
    * Only an ExtendedResource listener is stored as resource, which onCount and onChunk then
    * notify. The archive is marked streamable and symlinkAction starts at 0.
    */
   public TarArchive(Object listener, Object owner) {
      super(owner);
      if (listener instanceof ExtendedResource) {
         this.resource = (ExtendedResource)listener;
      }

      this.streamable = true;
      this.symlinkAction = 0;
   }

   /**
    * Forwards each chunk to writeChunk together with archivePath and the running bytesWritten
    * total.
    */
   @Override
   public void onData(byte[] data, int offset, int length) {
      this.writeChunk(data, length, this.archivePath, this.bytesWritten);
   }

   /**
    * Reads bytes from the current reader position up to the first zero byte and decodes them with
    * the configured encoding. readEntry uses it for the entry name right after seeking to the
    * block start. End of data before a zero byte raises an IOException.
    */
   private String readNullTerminatedString() throws IOException {
      ByteBuilder buffer = new ByteBuilder();

      int value;
      // A result of 0 is the terminator and -1 is end of data; either one stops the loop.
      while((value = this.reader.read()) > 0) {
         buffer.append((byte)(value & 255));
      }

      if (value == -1) {
         throw new IOException("Expected null character not found.");
      } else {
         return this.decodeString(buffer.toByteArray());
      }
   }

   /**
    * Parses a space- or NUL-padded octal field of length bytes at entryStart + fieldOffset. Spaces
    * and zero bytes are skipped wherever they appear, and any other non-octal byte raises error
    * 103 naming the entry position. Example: "00000001750" followed by a zero byte gives 1*512 +
    * 7*64 + 5*8 + 0 = 1000.
    */
   private long parseOctalField(long entryStart, long fieldOffset, int length) throws IOException {
      long result = 0L;
      this.reader.seek(entryStart + fieldOffset);

      for(int i = 0; i < length; ++i) {
         byte digit = (byte)this.reader.read();
         // ASCII '0' to '7'.
         if (digit >= 48 && digit <= 55) {
            result = result * 8L + (long)(digit - 48);
         } else if (digit != 32 && digit != 0) {
            throw new SshException(103, "A numeric field in the header contains non-numeric data. The file entry starts at pos:" + entryStart + ", off=" + fieldOffset);
         }
      }

      return result;
   }

   /**
    * Returns the start of the block after an entry whose header begins at entryStart and whose
    * data is size bytes, rounded up to a 512-byte boundary. Example: entryStart 0 and size 1000
    * give 1512, remainder 488, so 1536.
    */
   private long nextEntryOffset(long entryStart, long size) throws IOException {
      long end = entryStart + 512L + size;
      long remainder = end % 512L;
      if (remainder != 0L) {
         end += 512L - remainder;
      }

      // -1 is the end marker that the loop in readHeaders tests for.
      return end >= this.reader.length() ? -1L : end;
   }

   /**
    * Builds a numeric field of spaces with an ASCII '0' three bytes from the end and a closing
    * zero byte; for length 8 that is five spaces, '0', a space and NUL. buildHeader uses it for
    * the owner and group id fields, so both always read back as 0.
    */
   private byte[] blankHeaderField(int length) {
      byte[] field = new byte[length];

      int i;
      for(i = 0; i < length; ++i) {
         field[i] = 32;
      }

      field[length - 3] = 48;
      field[length - 1] = 0;
      return field;
   }

   /**
    * Right-aligns value in octal within the first length-1 bytes, padded on the left with spaces,
    * and ends the field with a space. Example: value 1000 with length 12 is octal "1750" at
    * indices 7..10, with spaces everywhere else. More than length-1 digits raises an IOException,
    * so a 12-byte field holds values below 8^11.
    */
   private byte[] formatOctalField(long value, int length) throws IOException {
      byte[] field = new byte[length];

      for(int i = 0; i < length - 1; ++i) {
         field[i] = 32;
      }

      field[length - 1] = 32;
      String octal = Long.toOctalString(value);
      if (octal.length() > length - 1) {
         throw new IOException("Value too large");
      } else {
         System.arraycopy(StringUtil.toDefaultBytes(octal), 0, field, length - 1 - octal.length(), octal.length());
         return field;
      }
   }

   /**
    * Lays out the checksum as up to six right-aligned octal digits, a zero byte at index 6 and a
    * space at index 7. Example: 1234 is octal "2322", stored at indices 2..5 after two spaces.
    */
   private byte[] formatChecksumField(long checksum) throws IOException {
      byte[] field = new byte[8];

      int i;
      for(i = 0; i < 8; ++i) {
         field[i] = 32;
      }

      field[6] = 0;
      String octal = Long.toOctalString(checksum);
      if (octal.length() > 6) {
         throw new IOException("Checksum too large");
      } else {
         System.arraycopy(StringUtil.toDefaultBytes(octal), 0, field, 6 - octal.length(), octal.length());
         return field;
      }
   }

   /**
    * Sums each header byte as a signed Java byte. It must run before the checksum field is filled,
    * because buildHeader relies on that field still being all zeros here.
    */
   long computeChecksum(byte[] header) {
      long sum = 0L;

      for(int i = 0; i < header.length; ++i) {
         sum += (long)header[i];
      }

      // the checksum field itself counts as eight spaces
      return sum + 256L;
   }

   // base-256 encoding for values that do not fit the octal field
   private byte[] formatBase256Size(long value) {
      // Marker byte 0x80 and three zero bytes come first, then the low 64 bits of value big-endian
      // in bytes 4..11. Example: 8589934592 (2^33) gives 00 00 00 02 00 00 00 00 there. readEntry
      // recognises exactly this layout through hasEntryMarkerAt and readBase256At.
      byte[] field = new byte[12];
      field[0] = -128;
      field[3] = 0;
      field[2] = 0;
      field[1] = 0;

      for(int i = 0; i < 8; ++i) {
         field[11 - i] = (byte)((int)(value & 255L));
         value >>= 8;
      }

      return field;
   }

   /**
    * Uses the configured encoding, or the platform default when none is set; decodeString is its
    * reading counterpart.
    */
   private byte[] encodeName(String name) {
      return StringUtil.isEmpty(this.encoding) ? StringUtil.toDefaultBytes(name) : StringUtil.toBytes(name, this.encoding);
   }

   /**
    * Assembles one 512-byte header: name at 0, mode at 100, owner and group at 108 and 116, size
    * at 124, modification time at 136, checksum at 148, type flag at 156 and link name at 157.
    */
   private byte[] buildHeader(TarHeader header) throws IOException {
      byte[] buffer = new byte[512];

      int i;
      // Starting from all zeros leaves unused fields, and the checksum field, zero when the
      // checksum is summed.
      for(i = 0; i < 512; ++i) {
         buffer[i] = 0;
      }

      byte[] nameBytes = this.encodeName(header.name);
      // A limit of 99 bytes keeps at least one zero terminator inside the 100-byte name field,
      // which readNullTerminatedString needs when the name is read back.
      if (nameBytes.length > 99) {
         this.fail(103, "Compressed name of file is too long for tar header.");
      }

      System.arraycopy(nameBytes, 0, buffer, 0, nameBytes.length);
      // modeBytes must hold at least 8 bytes, otherwise arraycopy throws.
      System.arraycopy(header.modeBytes, 0, buffer, 100, 8);
      System.arraycopy(this.blankHeaderField(8), 0, buffer, 108, 8);
      System.arraycopy(this.blankHeaderField(8), 0, buffer, 116, 8);
      // 8589934592 is 8^11, the first value that needs twelve octal digits, and formatOctalField
      // only fits eleven, so such sizes switch to the base-256 form.
      if (header.size >= 8589934592L) {
         System.arraycopy(this.formatBase256Size(header.size), 0, buffer, 124, 12);
      } else {
         System.arraycopy(this.formatOctalField(header.size, 12), 0, buffer, 124, 12);
      }

      // The header stores whole seconds and drops the milliseconds; 1500 ms becomes 1.
      long seconds = header.modTime / 1000L;
      if (seconds >= 8589934592L) {
         System.arraycopy(this.formatBase256Size(seconds), 0, buffer, 136, 12);
      } else {
         System.arraycopy(this.formatOctalField(seconds, 12), 0, buffer, 136, 12);
      }

      byte[] linkBytes;
      // Type flag: '2' for a symlink, '1' for a hard link, '5' for a directory, and a regular file
      // keeps the zero byte. A symlink target wins when both link targets are set.
      if (!header.symlinkTarget.equals("")) {
         buffer[156] = 50;
         linkBytes = this.encodeName(header.symlinkTarget);
         if (linkBytes.length > 99) {
            this.fail(103, "SymLink name of file is too long for tar header.");
         }

         System.arraycopy(linkBytes, 0, buffer, 157, linkBytes.length);
      } else if (!header.hardLinkTarget.equals("")) {
         buffer[156] = 49;
         linkBytes = this.encodeName(header.hardLinkTarget);
         if (linkBytes.length > 99) {
            this.fail(103, "HardLink name of file is too long for tar header.");
         }

         System.arraycopy(linkBytes, 0, buffer, 157, linkBytes.length);
      } else if (header.isDirectory) {
         buffer[156] = 53;
      }

      // The checksum is summed over the finished block and only then written into its own field.
      System.arraycopy(this.formatChecksumField(this.computeChecksum(buffer)), 0, buffer, 148, 8);
      return buffer;
   }

   /**
    * Returns the items vector itself, not the TarHeader entries, so callers share it with this
    * object.
    */
   @Override
   public Vector getEntries() {
      return this.items;
   }

   /**
    * For a plain archive read from a file, closes the reader and records the file's modification
    * time so openInput can tell whether the file changed. For a compressed archive it sets
    * skipOpen so openInput keeps the reader on the temp file. Stream input without compression is
    * left untouched.
    */
   @Override
   protected void prepareOutput() throws IOException {
      if (!this.useTar && !this.useBzip2) {
         if (this.inputStream == null) {
            this.reader.close();
            this.timestampSaved = true;
            this.savedModTime = (new File(this.archivePath)).lastModified();
         }
      } else {
         this.skipOpen = true;
      }

   }

   /**
    * If prepareOutput already closed the reader, only the flag is cleared; otherwise the reader is
    * closed and skipOpen reset. savedModTime returns to 0 in every case, so the next openInput
    * outside listing re-reads headers unless the file's modification time is also 0.
    */
   protected void finishInput() throws IOException {
      if (this.timestampSaved && !this.skipOpen) {
         this.timestampSaved = false;
      } else {
         this.reader.close();
         this.skipOpen = false;
      }

      this.savedModTime = 0L;
   }

   /**
    * Unless skipOpen is set, opens a reader on the temp or archive file. Outside listing (state
    * 1), a modification time that differs from the recorded one makes it re-read all headers,
    * which replaces this reader, and on failure the reader is closed before rethrowing. With
    * uncompressed stream input, the existing reader is rewound instead.
    */
   @Override
   protected void openInput() throws IOException, SshException {
      this.timestampSaved = false;
      if (!this.skipOpen) {
         if (this.useTar || this.useBzip2 || this.inputStream == null) {
            // Compressed archives are always read from the temp file, even when the caller
            // supplied a stream.
            File file = new File(this.useTar || this.useBzip2 ? this.tempArchivePath : this.archivePath);
            this.reader = new DataSource2(file, "r");
            if (this.state != 1 && this.savedModTime != file.lastModified()) {
               this.reader.close();
               try {
                  this.readHeaders();
               } catch (IOException e) {
                  this.reader.close();
                  throw e;
               }
            }

         } else {
            this.reader.seek(0L);
         }
      }
   }

   /**
    * Reports error 125 through fail while isBusy is true; setUseBzip2 and setBlockSize follow the
    * same rule, while the permission, replacement, temp-path and symlink setters do not check.
    */
   public void setUseTar(boolean value) throws SshException {
      if (this.isBusy()) {
         this.fail(125, "Component is busy.");
      }

      this.useTar = value;
   }

   public boolean isUseBzip2() {
      return this.useBzip2;
   }

   public void setUseBzip2(boolean value) throws SshException {
      if (this.isBusy()) {
         this.fail(125, "Component is busy.");
      }

      this.useBzip2 = value;
   }

   public int getBlockSize() {
      return this.blockSize;
   }

   public void setBlockSize(int value) throws SshException {
      if (this.isBusy()) {
         this.fail(125, "Component is busy.");
      }

      this.blockSize = value;
   }

   public boolean isSetPermissions() {
      return this.setPermissions;
   }

   public void setSetPermissions(boolean value) throws SshException {
      this.setPermissions = value;
   }

   public String getInvalidCharReplacement() {
      return this.invalidCharReplacement;
   }

   public void setInvalidCharReplacement(String value) {
      this.invalidCharReplacement = value;
   }

   /**
    * Writes one item: a header block, then for files the data and zero padding up to the next
    * 512-byte boundary. out may be null, and then nothing is written but progress still goes to
    * writeChunk. Link items get a data-less header stamped with the current time. Other items pass
    * through validateItem, the path check and filterItem, and any of these can mark the item as
    * skipped.
    */
   private void writeEntry(int index, OutputStream out) throws IOException, SshException {
      DefaultMs item = (DefaultMs)this.items.elementAt(index);
      String sourcePath = item.getSourcePath();
      TarHeader header = new TarHeader();
      header.name = this.toLocalName(item.getStoredName());
      if (!item.getSymlinkTarget().equals("") || !item.getHardLinkTarget().equals("")) {
         header.size = 0L;
         header.modTime = System.currentTimeMillis();
         header.symlinkTarget = item.getSymlinkTarget();
         header.hardLinkTarget = item.getHardLinkTarget();
         byte[] linkHeader = this.buildHeader(header);
         if (out != null) {
            out.write(linkHeader);
         }

         if (this.progressEnabled) {
            this.writeChunk(linkHeader, linkHeader.length, this.archivePath, this.bytesWritten);
         }

      } else {
         // A one-element array lets filterItem change the skip decision in place.
         boolean[] skip = new boolean[]{this.validateItem(sourcePath, index)};
         if (!this.isValidPath(index)) {
            skip[0] = true;
            this.reportError("File has relative path outside the root folder.", 136, index, ((ArchiveEntry)this.items.elementAt(index)).getStoredName(), true);
         }

         this.filterItem(index, skip);
         if (!skip[0]) {
            File file = new File(sourcePath);
            // An item may supply its own stream; when it does, size and time come from the item
            // and the stream rather than from the file.
            InputStream input = item.openStream();
            byte[] modeBytes = item.getModeBytes();
            if (modeBytes != null) {
               header.modeBytes = modeBytes;
            }

            if (file.isDirectory()) {
               header.size = 0L;
               header.resetLinks();
               header.isDirectory = true;
               header.modTime = file.lastModified();
            } else if (input != null) {
               // Size comes from available(), so the stream must report its full remaining length
               // up front, because the header goes out before any data and is not rewritten.
               header.size = (long)input.available();
               header.modTime = item.getLastModified();
            } else {
               header.size = file.length();
               header.modTime = file.lastModified();
            }

            // Clamping matters because a negative time would produce a 22-digit octal string and
            // make formatOctalField raise "Value too large".
            if (header.modTime < 0L) {
               header.modTime = 0L;
            }

            // Tar stores data uncompressed, so the compressed size equals the size.
            item.setSize(header.size);
            item.setCompressedSize(header.size);
            // Without a stream, a missing source file raises error 111, which propagates into
            // create's error handling.
            if (input == null && !file.exists()) {
               throw new SshException(111, "File not found: " + sourcePath);
            } else {
               byte[] entryHeader = this.buildHeader(header);
               if (out != null) {
                  out.write(entryHeader);
               }

               // With compression on, the compressing stream was handed this object as its
               // listener, so raw header bytes go to writeChunk only for plain output.
               if (!this.useTar && !this.useBzip2 && this.progressEnabled) {
                  this.writeChunk(entryHeader, entryHeader.length, this.archivePath, this.bytesWritten);
               }

               if (!file.isDirectory()) {
                  byte[] buffer = new byte[this.bufferSize];
                  if (input == null) {
                     input = new FileInputStream(sourcePath);
                  }

                  int padding = 0;
                  int read;
                  // The copy also stops as soon as aborted is set.
                  while((read = input.read(buffer, 0, this.bufferSize)) != -1 && !this.aborted) {
                     this.bytesWritten += (long)read;
                     // With progress off, writeChunk still gets the running count without data;
                     // with progress on, bytes reach it only for plain output.
                     if (!this.progressEnabled) {
                        this.writeChunk(null, 0, this.archivePath, this.bytesWritten);
                     } else if (!this.useTar && !this.useBzip2) {
                        this.writeChunk(buffer, read, this.archivePath, this.bytesWritten);
                     }

                     if (out != null) {
                        out.write(buffer, 0, read);
                     }

                     // bytes still missing to fill the current 512-byte block
                     padding = 512 - (512 - padding + read) % 512;
                     this.checkProgress(0);
                  }

                  input.close();
                  // Data whose length is an exact multiple of 512 ends with padding 512, meaning
                  // no padding is needed. Example: 1024 bytes read in one chunk give 512 - (512 +
                  // 1024) % 512 = 512, which is reset to 0. An empty file never enters the loop
                  // and keeps 0.
                  if (padding == 512) {
                     padding = 0;
                  }

                  byte[] zeros = new byte[padding];

                  for(int i = 0; i < padding; ++i) {
                     zeros[i] = 0;
                  }

                  if (out != null) {
                     out.write(zeros);
                  }

                  if (!this.useTar && !this.useBzip2 && this.progressEnabled) {
                     this.writeChunk(zeros, padding, this.archivePath, this.bytesWritten);
                  }

                  this.itemDone(index);
               }
            }
         }
      }
   }

   /**
    * Derives the inner name given to TarOutputStream from the stripPath result of the archive
    * path: "" gives "temp.tar", "x.tar.gz" and "x.tgz" both give "x.tar", and anything else gets
    * ".temp.tar" appended, so "x.bin" becomes "x.bin.temp.tar".
    */
   private String stripPathAndExtension(String path) {
      if (path.equals("")) {
         return "temp.tar";
      } else {
         String name;
         if ((name = this.stripPath(path)).endsWith(".tar.gz")) {
            return name.substring(0, name.length() - 3);
         } else {
            return name.endsWith(".tgz") ? name.substring(0, name.length() - 4) + ".tar" : name + ".temp.tar";
         }
      }
   }

   /**
    * Writes every selected item as a new archive to outputStream, to the archive file, or nowhere
    * when neither is set, holding state 2 while it runs. It returns without writing when
    * beginWrite declines, and an abort deletes the archive file and runs cleanup.
    */
   public void create() throws SshException {
      if (this.isBusy()) {
         this.fail(125, "Component is busy.");
      }

      OutputStream stream = null;

      try {
         if (!this.beginWrite()) {
            return;
         }

         this.state = 2;
         OutputStream target;
         // A stream supplied by the caller takes precedence over archivePath.
         if (this.outputStream != null) {
            target = this.outputStream;
         } else {
            target = this.archivePath.equals("") ? null : new FileOutputStream(this.archivePath);
         }

         // setCloseOutput decides whether closing the wrapper also closes target: always for a
         // file opened here, and for a caller's stream only when closeOutput is set.
         if (this.useTar) {
            stream = new TarOutputStream(target, this.encoding, this.progressEnabled ? this : null);
            ((TarOutputStream)stream).setName(this.stripPathAndExtension(this.archivePath));
            ((TarOutputStream)stream).setCompressionLevel(this.getCompressionLevel());
            ((TarOutputStream)stream).setCloseOutput(this.outputStream == null || this.closeOutput);
         } else if (this.useBzip2) {
            stream = new EncodingOutputStream(target, this.blockSize, this.progressEnabled ? this : null);
            ((EncodingOutputStream)stream).setCloseOutput(this.outputStream == null || this.closeOutput);
         } else {
            stream = target;
         }

         for(int i = 0; i < this.items.size(); ++i) {
            if (this.selected[i] && !this.aborted) {
               this.writeEntry(i, stream);
            }
         }

         // readHeaders treats these zero blocks as empty names, which ends its scan.
         if (this.extraNullBytes > 0) {
            byte[] zeros = new byte[this.extraNullBytes];

            for(int i = 0; i < this.extraNullBytes; ++i) {
               zeros[i] = 0;
            }

            if (stream != null) {
               stream.write(zeros, 0, this.extraNullBytes);
            }

            if (!this.useTar && !this.useBzip2 && this.progressEnabled) {
               this.writeChunk(zeros, this.extraNullBytes, this.getArchivePath(), this.bytesWritten);
            }
         }

         // The compressed wrappers are always closed, leaving the underlying stream to
         // setCloseOutput; a plain caller stream is closed only when closeOutput is set.
         if ((this.useTar || this.useBzip2 || this.outputStream == null || this.closeOutput) && stream != null) {
            stream.close();
         }
      } catch (Exception e) {
         // Closing on failure is best effort, and the original exception is the one passed to
         // handleError.
         try {
            if ((this.useTar || this.useBzip2 || this.outputStream == null || this.closeOutput) && stream != null) {
               stream.close();
            }
         } catch (Exception ignored) {
            ;
         }

         this.handleError(e);
      } finally {
         // state returns to 0 on every path, including the early return when beginWrite declines.
         this.state = 0;
      }

      if (this.aborted) {
         try {
            (new File(this.archivePath)).delete();
         } catch (Exception ignored) {
            ;
         }

         this.cleanup();
      }

   }

   /**
    * Notifies resource with the count and percent, then runs checkProgress. An exception from
    * checkProgress cannot leave this callback, so it is stored in lastError for prepareTempArchive
    * to rethrow.
    */
   @Override
   public void onCount(long count, int percent) {
      if (this.resource != null) {
         this.resource.onData(null, "", count, percent);
      }

      try {
         this.checkProgress(0);
      } catch (SshException e) {
         this.lastError = e;
      }

   }

   /**
    * Handles progress from the other listener interface exactly as onCount does.
    */
   @Override
   public void onChunk(long count, int percent) {
      if (this.resource != null) {
         this.resource.onData(null, "", count, percent);
      }

      try {
         this.checkProgress(0);
      } catch (SshException e) {
         this.lastError = e;
      }

   }

   /**
    * Creates the file in tempPath when one is set, otherwise in the JVM's default temp directory,
    * and marks it for deletion when the JVM exits.
    */
   private File createTempFile(String prefix, String suffix) throws IOException {
      File file;
      if (StringUtil.isEmpty(this.getTempPath())) {
         file = File.createTempFile(prefix, suffix);
      } else {
         file = File.createTempFile(prefix, suffix, new File(this.getTempPath()));
      }

      file.deleteOnExit();
      return file;
   }

   /**
    * New entries are DefaultMs, the item type that every cast in this class expects.
    */
   @Override
   protected void addNewEntry() {
      this.items.add(new DefaultMs());
   }

   // decompresses the archive into a temporary plain tar file
   private void prepareTempArchive() throws IOException, SshException {
      // The canonical path is kept in tempArchivePath, where readHeaders and openInput later open
      // the reader. Input comes from inputStream when set, otherwise from the archive file.
      File tempFile = this.createTempFile("tmp", ".tmp");
      this.tempArchivePath = tempFile.getCanonicalPath();
      this.lastError = null;
      InputStream input = this.inputStream;
      if (input == null) {
         input = new FileInputStream(this.archivePath);
      }

      if (this.useTar) {
         // The adapter wraps this object as the decompressor's progress listener, so an abort or
         // error raised in checkProgress during extraction ends up in lastError.
         ProgressCallbackAdapter callback = new ProgressCallbackAdapter(this);
         this.tarWriter = new ArchiveComponent(callback, this);
         this.tarWriter.setInput(input);
         this.tarWriter.prepare();
         this.tarWriter.setCompressedName(this.tempArchivePath);
         this.tarWriter.extract();
         this.tarWriter.setPrefix("");
         this.tarWriter = null;
      } else if (this.useBzip2) {
         BzipProgressAdapter callback = new BzipProgressAdapter(this);
         this.bzipWriter = new BzipWriter(callback, this);
         this.bzipWriter.setInput(input);
         this.bzipWriter.begin();
         this.bzipWriter.writeTo(this.tempArchivePath);
         this.bzipWriter.finish();
         this.bzipWriter.setPrefix("");
         this.bzipWriter = null;
      }

      // Errors recorded by the progress callbacks surface only here, after the decompressor has
      // finished.
      if (this.lastError != null) {
         throw this.lastError;
      }
   }

   /**
    * Reports error 125 when busy, then resets the component, loads data through setData and clears
    * archivePath afterwards.
    */
   public void createFromBytes(byte[] data) throws SshException {
      if (this.isBusy()) {
         this.fail(125, "Component is busy.");
      }

      try {
         this.begin();
         this.resetState();
         this.setData(data);
         this.archivePath = "";
      } catch (IOException e) {
         this.handleError(e);
      }

   }

   /**
    * Scans the data block by block from offset 0, collects headers into entries, then rebuilds
    * items from them.
    */
   private void readHeaders() throws IOException, SshException {
      long offset = 0L;
      String longName = null;
      // Plain data is read directly; compressed data is first expanded to tempArchivePath. An
      // abort during that step returns with entries and items unchanged.
      if (!this.useTar && !this.useBzip2) {
         if (this.inputStream != null) {
            this.reader = new DataSource2(this.inputStream);
         } else {
            this.reader = new DataSource2(this.archivePath, "r");
         }
      } else {
         this.prepareTempArchive();
         if (this.aborted) {
            return;
         }

         this.reader = new DataSource2(this.tempArchivePath, "r");
      }

      this.entries = new Vector();
      // An empty archive skips the loop and yields no entries.
      if (this.reader.length() == 0L) {
         offset = -1L;
      }

      TarHeader header;
      while(offset != -1L) {
         header = null;

         // A header that fails to parse is reported under the index it would have had, and the
         // scan goes on.
         try {
            header = this.readEntry(offset);
         } catch (SshException e) {
            this.reportError(e.getMessage(), e.getCode(), this.entries.size(), "");
         }

         // One unreadable or zero block is passed over by trying the next block; two in a row end
         // the scan, matching the two zero blocks that close an archive.
         if (header == null) {
            offset = this.nextEntryOffset(offset, 0L);
            if (offset != -1L) {
               try {
                  header = this.readEntry(offset);
               } catch (SshException e) {
                  this.reportError(e.getMessage(), e.getCode(), this.entries.size(), "");
               }
            }
         }

         if (header == null) {
            break;
         }

         // a GNU long-name entry carries the name of the entry that follows it
         if (header.isLongName) {
            longName = header.name;
         } else {
            if (!StringUtil.isEmpty(longName)) {
               header.name = longName;
               longName = null;
            }

            this.entries.add(header);
         }

         // For a long-name entry the size is the length of the stored name, so this also steps
         // over the name data.
         offset = this.nextEntryOffset(offset, header.size);
      }

      // Items are rebuilt from scratch in entries order, one per header, so both vectors share
      // indices. Header times are seconds and items hold milliseconds, hence the factor 1000; the
      // numeric mode is reset to 0 while the raw mode bytes are kept.
      this.items.clear();

      for(int i = 0; i < this.entries.size(); ++i) {
         header = (TarHeader)this.entries.elementAt(i);
         this.items.add(new DefaultMs());
         ((DefaultMs)this.items.elementAt(i)).setLastModified(header.modTime * 1000L);
         ((DefaultMs)this.items.elementAt(i)).setSourcePath(this.toLocalName(header.name));
         ((DefaultMs)this.items.elementAt(i)).setStoredName(this.toStoredName(header.name));
         ((DefaultMs)this.items.elementAt(i)).setSize(header.size);
         ((DefaultMs)this.items.elementAt(i)).setCompressedSize(((DefaultMs)this.items.elementAt(i)).getSize());
         ((DefaultMs)this.items.elementAt(i)).setMode(0);
         ((DefaultMs)this.items.elementAt(i)).setModeBytes(header.modeBytes);
         ((DefaultMs)this.items.elementAt(i)).setSymlinkTarget(header.symlinkTarget);
         ((DefaultMs)this.items.elementAt(i)).setHardLinkTarget(header.hardLinkTarget);
      }

   }

   /**
    * True when the four bytes at position are 0x80, 0, 0, 0, the prefix that formatBase256Size
    * writes ahead of its 8-byte number.
    */
   private boolean hasEntryMarkerAt(long position) throws IOException {
      this.reader.seek(position);
      if (this.reader.read() != 128) {
         return false;
      } else if ((byte)this.reader.read() != 0) {
         return false;
      } else if ((byte)this.reader.read() != 0) {
         return false;
      } else {
         return (byte)this.reader.read() == 0;
      }
   }

   /**
    * Reads 8 bytes as a big-endian unsigned number; readEntry calls it at the field start plus 4,
    * after the marker. Example: 00 00 00 02 00 00 00 00 gives 2^33 = 8589934592.
    */
   private long readBase256At(long position) throws IOException {
      this.reader.seek(position);
      long value = 0L;

      for(int i = 0; i < 8; ++i) {
         value = value << 8 | (long)this.reader.read();
      }

      return value;
   }

   private String decodeString(byte[] data) {
      return StringUtil.isEmpty(this.encoding) ? StringUtil.toDefaultString(data) : StringUtil.toStringWith(data, this.encoding);
   }

   /**
    * Replaces '*' and each of \ / : ? " < > | with invalidCharReplacement. Because '/' is replaced
    * as well, "dir/a:b" with "_" becomes "dir_a_b". An empty replacement returns the name
    * untouched.
    */
   private String sanitizeName(String name) {
      if (StringUtil.isEmpty(this.getInvalidCharReplacement())) {
         return name;
      } else {
         String result = name.replace("*", this.getInvalidCharReplacement());
         String invalidChars = "\\/:?\"<>|";

         // replaceAll takes a regular expression, so backslash, '?' and '|' need escaped patterns,
         // while the remaining characters are literal in a regex.
         for(int i = 0; i < invalidChars.length(); ++i) {
            if (invalidChars.charAt(i) == '\\') {
               result = result.replaceAll("\\\\", this.getInvalidCharReplacement());
            } else if (invalidChars.charAt(i) == '?') {
               result = result.replaceAll("\\?", this.getInvalidCharReplacement());
            } else if (invalidChars.charAt(i) == '|') {
               result = result.replaceAll("\\|", this.getInvalidCharReplacement());
            } else {
               result = result.replaceAll(invalidChars.charAt(i) + "", this.getInvalidCharReplacement());
            }
         }

         return result;
      }
   }

   /**
    * Parses the header block at position into a TarHeader whose data starts at position + 512. An
    * empty name returns null, which is how a zero block is recognised.
    */
   private TarHeader readEntry(long position) throws IOException {
      this.reader.seek(position);
      TarHeader header;
      (header = new TarHeader()).dataOffset = position + 512L;
      String rawName = this.readNullTerminatedString();
      header.name = this.sanitizeName(rawName);
      if (header.name.equals("")) {
         return null;
      } else {
         // Size and modification time accept either the base-256 form or octal.
         if (this.hasEntryMarkerAt(position + 124L)) {
            header.size = this.readBase256At(position + 124L + 4L);
         } else {
            header.size = this.parseOctalField(position, 124L, 12);
         }

         if (this.hasEntryMarkerAt(position + 136L)) {
            header.modTime = this.readBase256At(position + 136L + 4L);
         } else {
            header.modTime = this.parseOctalField(position, 136L, 12);
         }

         header.checksum = this.parseOctalField(position, 148L, 8);
         this.reader.seek(position + 156L);
         byte type;
         // For '2' and '1' the link name is read from 157, up to the first byte that is not
         // positive as a signed byte. All other types read the 8 mode bytes at 100 instead.
         if ((type = this.reader.readByte()) == 50) {
            ByteBuilder target = new ByteBuilder();
            byte value;

            while((value = this.reader.readByte()) > 0) {
               target.appendByte(value);
            }

            header.symlinkTarget = this.decodeString(target.toByteArray());
         } else if (type == 49) {
            ByteBuilder target = new ByteBuilder();
            byte value;

            while((value = this.reader.readByte()) > 0) {
               target.appendByte(value);
            }

            header.hardLinkTarget = this.decodeString(target.toByteArray());
         } else {
            header.isDirectory = type == 53;
            // '5' marks a directory and 'L' a long-name entry, whose data replaces the short name
            // read above.
            header.isLongName = type == 76;
            this.reader.seek(position + 100L);
            if (this.reader.readRange(header.modeBytes, 0, 8) < 8) {
               throw new SshException(103, "Unable to read Tar headers.");
            }

            // The stored length counts a trailing zero byte, so size - 1 bytes are read; a size of
            // 121 decodes 120 bytes.
            if (type == 76) {
               this.reader.seek(header.dataOffset);
               byte[] nameBytes = new byte[(int)header.size - 1];
               if (this.reader.readBuffer(nameBytes) > 0) {
                  header.name = this.decodeString(nameBytes);
               }
            }
         }

         return header;
      }
   }

   /**
    * Reads the headers of the archive at archivePath, or of inputStream, into items without
    * extracting, under state 1. On an I/O failure items are cleared and the state reset before
    * handleError runs.
    */
   @Override
   public void listArchive() throws SshException {
      this.aborted = false;
      if (this.isBusy()) {
         this.fail(125, "Component is busy.");
      }

      // A file path is required only when no input stream is set; both checks report error 119.
      if (this.inputStream == null && this.archivePath.equals("")) {
         this.fail(119, "A valid archive filename must be specified.");
      }

      if (this.inputStream == null && !(new File(this.archivePath)).exists()) {
         this.fail(119, "Archive does not exist. Please specify a valid archive filename.");
      }

      try {
         // A reader left open by an earlier operation is closed first.
         if (this.reader != null) {
            this.finishInput();
         }

         this.state = 1;
         this.aborted = false;
         this.readHeaders();
         this.finishInput();
      } catch (IOException e) {
         this.items.clear();
         this.resetState();
         this.handleError(e);
      }

   }

   /**
    * Handles named configuration tokens: a token without a value returns the current setting as
    * text, and one with a value applies it and returns "". Unknown names go to the superclass.
    * extranullbytes is stored as given, while UseBzip2Compression and BlockSize go through setters
    * that check busy.
    */
   @Override
   protected String getOrSetAttribute(ParameterToken token) throws SshException {
      if (token.nameEquals("setfilepermissions")) {
         if (token.isValueless()) {
            return this.isSetPermissions() + "";
         } else {
            this.setSetPermissions(token.asBoolean());
            return "";
         }
      } else if (token.nameEquals("writetoprogressevent")) {
         if (token.isValueless()) {
            return this.getProgressEvent() + "";
         } else {
            this.setProgressEvent(token.asBoolean());
            return "";
         }
      } else if (token.nameEquals("extranullbytes")) {
         if (token.isValueless()) {
            return this.extraNullBytes + "";
         } else {
            this.extraNullBytes = token.asInt();
            return "";
         }
      } else if (token.nameEquals("UseBzip2Compression")) {
         if (token.isValueless()) {
            return this.isUseBzip2() + "";
         } else {
            this.setUseBzip2(token.asBoolean());
            return "";
         }
      } else if (token.nameEquals("BlockSize")) {
         if (token.isValueless()) {
            return this.getBlockSize() + "";
         } else {
            this.setBlockSize(token.asInt());
            return "";
         }
      } else if (token.nameEquals("TempPath")) {
         if (token.isValueless()) {
            return this.getTempPath() + "";
         } else {
            this.setTempPath(token.getRawValue());
            return "";
         }
      } else if (token.nameEquals("SymlinkAction")) {
         if (token.isValueless()) {
            return this.getSymlinkAction() + "";
         } else {
            this.setSymlinkAction(token.asInt());
            return "";
         }
      } else if (token.nameEquals("CompressionLevel")) {
         if (token.isValueless()) {
            return this.getCompressionLevel() + "";
         } else {
            this.setCompressionLevel(token.asInt());
            return "";
         }
      } else if (token.nameEquals("InvalidCharReplacement")) {
         if (token.isValueless()) {
            return this.getInvalidCharReplacement() + "";
         } else {
            this.setInvalidCharReplacement(token.getRawValue());
            return "";
         }
      } else {
         return super.getOrSetAttribute(token);
      }
   }

   /**
    * Applies the item's stored mode to its extracted path. On Windows it always raises error 131.
    * Elsewhere a path outside baseDir is skipped silently, then the java.nio route is tried, with
    * the File-based one only as a fallback, and error 131 is reported when both fail.
    */
   private void applyPermissions(int index) throws SshException {
      if (System.getProperty("os.name").startsWith("Win")) {
         throw new SshException(131, "Tar permissions are not supported in Microsoft Windows.");
      } else {
         String path = this.toLocalName(this.baseDir + ((DefaultMs)this.items.elementAt(index)).getSourcePath());
         if (!this.isInsideBaseDir(new File(path))) {
            return;
         }

         String mode = ((DefaultMs)this.items.elementAt(index)).getModeString();
         if (!setPermissionsNio(path, mode) && !setPermissionsLegacy(path, mode)) {
            this.reportError("Unable to set file permissions. ", 131, index, ((DefaultMs)this.items.elementAt(index)).getSourcePath());
         }
      }
   }

   /**
    * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended to
    * the base before the prefix test, so with base /data a target /data2/f is rejected while
    * /data/f and /data itself pass. Any IOException counts as outside.
    */
   private boolean isInsideBaseDir(File file) {
      try {
         String base = (new File(this.baseDir)).getCanonicalPath();
         String target = file.getCanonicalPath();
         String prefix = base.endsWith(File.separator) ? base : base + File.separator;
         return target.equals(base) || target.startsWith(prefix);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Turns one octal digit into its rwx triplet, with bit 4 for read, 2 for write and 1 for
    * execute. Example: '5' is 4+1 and gives "r-x". A non-digit makes parseInt throw, which the
    * caller catches.
    */
   private static String permissionTriplet(char digit) {
      String prefix = "";
      int value = Integer.parseInt(digit + "");
      String result;
      if ((value & 4) == 4) {
         result = prefix + "r";
      } else {
         result = prefix + "-";
      }

      if ((value & 2) == 2) {
         result = result + "w";
      } else {
         result = result + "-";
      }

      if ((value & 1) == 1) {
         result = result + "x";
      } else {
         result = result + "-";
      }

      return result;
   }

   /**
    * Builds the nine-character form from the first three digits of mode, so "755" gives
    * "rwxr-xr-x", and applies it through java.nio.file looked up by reflection. Any failure, such
    * as a missing class, a file system without POSIX permissions or a mode shorter than three
    * characters, returns false.
    */
   private static boolean setPermissionsNio(String path, String mode) {
      try {
         String permissions = permissionTriplet(mode.charAt(0)) + permissionTriplet(mode.charAt(1)) + permissionTriplet(mode.charAt(2));
         Class pathClass = Class.forName("java.nio.file.Path");
         Class pathsClass = Class.forName("java.nio.file.Paths");
         pathsClass.getMethods();
         Object pathObject = pathsClass.getMethod("get", String.class, String[].class).invoke(null, path, new String[0]);
         Object permissionSet = Class.forName("java.nio.file.attribute.PosixFilePermissions").getMethod("fromString", String.class).invoke(null, permissions);
         Class.forName("java.nio.file.Files").getMethod("setPosixFilePermissions", pathClass, Set.class).invoke(null, pathObject, permissionSet);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Uses only the first digit of mode and passes ownerOnly false, so the bits apply to all users
    * where the file system supports that. Example: "640" sets read and write but not execute. Any
    * exception, such as a missing method or a non-digit, returns false.
    */
   private static boolean setPermissionsLegacy(String path, String mode) {
      try {
         File file = new File(path);
         Method setReadable = File.class.getMethod("setReadable", boolean.class, boolean.class);
         Method setWritable = File.class.getMethod("setWritable", boolean.class, boolean.class);
         Method setExecutable = File.class.getMethod("setExecutable", boolean.class, boolean.class);
         int value = Integer.parseInt(mode.charAt(0) + "");
         setExecutable.invoke(file, (value & 1) == 1, false);
         setWritable.invoke(file, (value & 2) == 2, false);
         setReadable.invoke(file, (value & 4) == 4, false);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Extracts the entry at index, relying on entries and items sharing indices. Directories are
    * created under baseDir unless their path leaves it, which reports error 136 and returns before
    * permissions are applied. Symlinks and hard links are reported as unsupported with errors 134
    * and 135. Files are streamed from the reader through an EntryInputStream bounded to the
    * entry's data, with the header's seconds converted to milliseconds.
    */
   @Override
   protected void extractEntry(int index) throws SshException {
      TarHeader header;
      if ((header = (TarHeader)this.entries.get(index)).isDirectory) {
         String path = this.baseDir + ((DefaultMs)this.items.elementAt(index)).getSourcePath();
         File directory = new File(path);
         if (!this.isInsideBaseDir(directory)) {
            this.reportError("File has relative path outside the root folder.", 136, index, header.name, true);
            return;
         }

         directory.mkdirs();
         if (!directory.isDirectory()) {
            this.fail(113, "Failed to create necessary directories.");
         }
      } else if (header.symlinkTarget.length() > 0) {
         this.reportError("The current file is a symlink, and extracting symlinked files is not supported on the current platform.", 134, index, header.name, this.symlinkAction == 0);
      } else if (header.hardLinkTarget.length() > 0) {
         this.reportError("The current file is a hardlink, and extracting hardlinked files is not supported on the current platform.", 135, index, header.name);
      } else {
         EntryInputStream input = new EntryInputStream(this.reader, header.dataOffset, header.size);
         this.extractStream(((DefaultMs)this.items.elementAt(index)).getSourcePath(), ((DefaultMs)this.items.elementAt(index)).getStoredName(), input, header.modTime * 1000L, index, null);
      }

      if (this.setPermissions) {
         this.applyPermissions(index);
      }

   }

   /**
    * Closes the reader through finishInput, which also clears the timestamp state, and drops the
    * header list.
    */
   @Override
   protected void releaseResources() throws IOException {
      if (this.reader != null) {
         this.finishInput();
      }

      this.entries = null;
   }

   public String getTempPath() {
      return this.tempPath;
   }

   public void setTempPath(String value) {
      this.tempPath = value;
   }

   /**
    * Any integer is accepted; only 0 is treated specially, in the symlink report of extractEntry.
    */
   public void setSymlinkAction(int value) {
      this.symlinkAction = value;
   }

   public int getSymlinkAction() {
      return this.symlinkAction;
   }
}
