package LorbeVel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream sink that writes the selected archive entries to disk and tracks progress and CRC.
 */
class ZipEntryExtractor implements StreamSink {
   private BaseStreamComponent archive;
   private ByteMap entryBytes = new ByteMap();
   private OutputStream currentOutput = null;
   private BooleanValueList selected = new BooleanValueList();
   private File currentFile = null;

   public ZipEntryExtractor(BaseStreamComponent archive) {
      this.archive = archive;

      // All entries start unselected.
      for(int i = 0; i < archive.a().size(); ++i) {
         this.selected.add(false);
      }

   }

   public void selectAll() {
      for(int i = 0; i < this.archive.a().size(); ++i) {
         this.selected.set(i, true);
      }

   }

   public void setSelected(int index, boolean value) {
      this.selected.set(index, value);
   }

   public boolean isAvailable(int index) {
      return this.selected.getBoolean(index);
   }

   /**
    * Recomputes the total from the selected entries only and resets the processed count.
    */
   public void updateTotalSize() {
      this.archive.b(0L);
      ((ArchiveComponent)this.archive).a(0L);

      for(int i = 0; i < this.archive.a().size(); ++i) {
         ArchiveEntry entry = (ArchiveEntry)this.archive.a().get(i);
         if (this.selected.getBoolean(i)) {
            this.archive.b(this.archive.A() + entry.m());
         }
      }

   }

   public OutputStream openStream(int index, boolean isDirectory) {
      ArchiveEntry entry = (ArchiveEntry)this.archive.a().elementAt(index);
      // The archive may override the skip decision through skipFlag; progress still counts an
      // entry whose selection was changed.
      boolean skip = !this.selected.getBoolean(index);
      boolean[] skipFlag = new boolean[]{skip};
      ((ArchiveComponent)this.archive).a(index, skipFlag);
      if (skipFlag[0]) {
         if (!skip) {
            ((ArchiveComponent)this.archive).a(this.archive.w() + entry.m());
         }

         return null;
      } else {
         if (skip) {
            ((ArchiveComponent)this.archive).a(this.archive.w() + entry.m());
         }

         if (this.archive.d()) {
            entry.c(this.archive.o(entry.l()));
         }

         if (isDirectory) {
            if (entry.l().length() > 0 && this.archive.s()) {
               // Rejects ".." segments before joining the name to the base directory.
               checkEntryName(entry.l());
               String path = this.archive.e() + entry.l();
               if (!(new File(path)).exists() && !(new File(path)).mkdirs()) {
                  this.archive.b(113, "Failed to create necessary directories.");
               }
            }
         } else {
            // Stream mode delivers data through callbacks instead of a file.
            if (this.archive.D()) {
               return null;
            }

            this.currentFile = this.prepareTargetFile(index);
            if (this.currentFile != null) {
               try {
                  this.currentOutput = new FileOutputStream(this.currentFile);
                  this.archive.b(index, (byte[])null, 0, 0);
                  return this.currentOutput;
               } catch (FileNotFoundException e) {
                  throw new SshException(e);
               }
            }
         }

         return null;
      }
   }

   private static void checkEntryName(String name) {
      // Splits on both slash kinds so "..\\x" is caught as well.
      for(String part : name.split("[/\\\\]")) {
         if (part.equals("..")) {
            throw new SshException("Invalid entry name: " + name);
         }
      }

   }

   private File prepareTargetFile(int index) {
      String path = ((ArchiveEntry)this.archive.a().elementAt(index)).l();
      if (!path.equals("") && this.archive.s()) {
         checkEntryName(path);
         path = this.archive.e() + path;
      }

      this.archive.j(path);
      String[] pathHolder = new String[]{path};

      try {
         // A false result means the archive declined the entry, for example one it is not to
         // overwrite.
         if (!this.archive.a(pathHolder, index, false)) {
            return null;
         }
      } catch (IOException e) {
         throw new SshException(e);
      }

      path = pathHolder[0];
      return new File(path);
   }

   public void write(int index, byte[] data, int offset, int length) {
      if (this.archive != null) {
         if (this.currentOutput != null || this.archive.D()) {
            ((ArchiveComponent)this.archive).a(this.archive.w() + (long)length);
         }

         if (this.selected.getBoolean(index)) {
            if (this.archive.D()) {
               this.archive.b(index, data, offset, length);
            } else {
               this.archive.b(index, (byte[])null, 0, 0);
            }
         }

         // When the abort flag is set, the file in progress is closed and deleted before aborting.
         this.archive.e(0);
         if (this.archive.r()) {
            if (this.currentOutput != null) {
               try {
                  this.currentOutput.flush();
                  this.currentOutput.close();
               } catch (IOException e) {
                  throw new SshException(e);
               }
            }

            if (this.currentFile != null) {
               this.currentFile.delete();
            }

            throw new AbortedException("User aborted.");
         }
      }

   }

   public void closeEntry(int index, int crc) {
      if (this.currentOutput != null) {
         try {
            this.currentOutput.flush();
            this.currentOutput.close();
            this.currentOutput = null;
         } catch (IOException e) {
            throw new SshException(e);
         }
      }

      ArchiveEntry entry = (ArchiveEntry)this.archive.a().elementAt(index);
      if (this.currentFile != null && !this.archive.r()) {
         // A stored CRC of 0 skips the check.
         int expectedCrc = (int)(entry.k() & -1L);
         if (expectedCrc != 0 && expectedCrc != crc) {
            throw new SshException("The CRC check is incorrect.");
         }

         if (this.archive.q()) {
            try {
               long modified = entry.g();
               // A zero timestamp leaves the date unset; failures are reported but not thrown.
               if (modified != 0L && !this.currentFile.setLastModified(modified)) {
                  this.archive.a("Unable to set file date.", 128, index, entry.l());
               }
            } catch (Exception e) {
               this.archive.a("Unable to set file date.", 128, index, entry.l());
            }
         }

         try {
            this.archive.a(this.currentFile, entry.e());
         } catch (IOException e) {
            throw new SshException(e);
         }

         // Cleared so the next entry's close does not touch this file.
         this.currentFile = null;
      }

      this.archive.g(index);
   }

   public String nameAt(int index) {
      return this.archive.F();
   }

   public void put(String name, byte[] data) {
      this.entryBytes.a(name, data);
   }

   public byte[] get(String name) {
      return this.entryBytes.a(name);
   }
}
