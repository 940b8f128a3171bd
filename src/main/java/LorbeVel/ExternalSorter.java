package LorbeVel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Stores sort runs as temporary files, one per createRun call; when a key is given, every run is
 * written and read back through KeyedStreams with that same key.
 */
public class ExternalSorter implements SortRunStore {
  private final String directory;
  private final byte[] key;
  private final ArrayList<FileRunWriter> runs;

  public ExternalSorter(String directory, byte[] key) {
    this.directory = directory;
    this.key = key;
    this.runs = new ArrayList<>();
  }

  @Override
  public ValueWriter createRun() throws Exception {
    // A null directory puts run files in the platform's default temporary directory.
    File dir = (this.directory != null) ? new File(this.directory) : null;
    File f = (dir == null) ? Files.createTempFile("cdata_sort_", ".tmp", new java.nio.file.attribute.FileAttribute[0]).toFile() : Files.createTempFile(dir.toPath(), "cdata_sort_", ".tmp", new java.nio.file.attribute.FileAttribute[0]).toFile();
    // deleteOnExit is only a backstop at JVM exit; clearRuns deletes the files sooner.
    f.deleteOnExit();


    FileRunWriter w = new FileRunWriter(f, this.key);
    // Every writer is kept here so clearRuns can close and delete its file, including runs that
    // were never finished.
    this.runs.add(w);
    return w;
  }

  @Override
  public DataReader finishRun(ValueWriter writer) throws Exception {
    FileRunWriter w = (FileRunWriter)writer;
    w.out.close();

    return (DataReader)new FileRunReader(w.getFile(), this.key);
  }

  @Override
  public void clearRuns() {
    for (int i = 0; i < this.runs.size(); i++) {
      this.runs.get(i).deleteFile();
    }
    this.runs.clear();
  }

  static class FileRunWriter implements ValueWriter {
    private final File file;
    private final DataOutputStream out;

    FileRunWriter(File file, byte[] key) throws Exception {
      this.file = file;
      FileOutputStream os = new FileOutputStream(file);
      if (key != null) {
        this.out = new DataOutputStream(KeyedStreams.wrapOutput(os, key));
      } else {
        this.out = new DataOutputStream(new BufferedOutputStream(os));
      }
    }
    File getFile() { return this.file; }

    @Override
    public void writeInt(int value) throws Exception { this.out.writeInt(value); }

    @Override
    public void writeLong(long value) throws Exception { this.out.writeLong(value); }

    @Override
    public void writeDouble(double value) throws Exception { this.out.writeDouble(value); }

    @Override
    public void writeBoolean(boolean value) throws Exception { this.out.writeBoolean(value); }

    @Override
    public void writeByte(int value) throws Exception { this.out.writeByte(value); }

    @Override
    public void writeShort(int value) throws Exception { this.out.writeShort(value); }

    @Override
    public void writeString(String value) throws Exception {
      // Strings and byte arrays share one framing: an int length, then the bytes, with -1 standing
      // for null. A zero-length value writes only the length.
      if (value == null) { this.writeInt(-1); return; }  byte[] b = value.getBytes("UTF-8");
      this.out.writeInt(b.length);
      this.out.write(b);
    }

    @Override
    public void writeBytes(byte[] value) throws Exception {
      if (value == null) { this.writeInt(-1); return; }
      this.out.writeInt(value.length);
      this.out.write(value);
    }

    @Override
    public void flush() throws Exception { this.out.flush(); }

    public void close() {
      // Close failures are swallowed so that cleanup in clearRuns carries on with the remaining
      // runs.
      try {
        this.out.close();
      }
      catch (Exception exception) {}
    }
    void deleteFile() {
      close();
      try {
        this.file.delete();
      }
      catch (Exception exception) {}
    }
  }



  static class FileRunReader implements DataReader {
    private final DataInputStream in;

    FileRunReader(File file, byte[] key) throws Exception {
      FileInputStream fileInputStream = new FileInputStream(file);
      if (key != null) {
        this.in = new DataInputStream(new BufferedInputStream(KeyedStreams.wrapInput(fileInputStream, key)));
      } else {
        this.in = new DataInputStream(new BufferedInputStream(fileInputStream));
      }
    }
    @Override
    public int readInt() throws Exception { return this.in.readInt(); }

    @Override
    public long readLong() throws Exception { return this.in.readLong(); }

    @Override
    public double readDouble() throws Exception { return this.in.readDouble(); }

    @Override
    public boolean readBoolean() throws Exception { return this.in.readBoolean(); }

    /**
     * Reads exactly one signed byte, so it pairs with writeByte and gives values from -128 to 127.
     */
    @Override
    public int readVarInt() throws Exception { return this.in.readByte(); }

    /**
     * Reads a signed 16-bit value, pairing with writeShort.
     */
    @Override
    public int readLength() throws Exception { return this.in.readShort(); }

    @Override
    public String readString() throws Exception {
      int len = readInt();
      // Any negative length reads back as null, matching the -1 that the writer stores for null.
      if (len < 0) return null;  byte[] b = new byte[len];
      this.in.readFully(b);
      return new String(b, "UTF-8");
    }

    @Override
    public byte[] readBytes() throws Exception {
      int len = readInt();
      if (len < 0) return null;  byte[] b = new byte[len];
      this.in.readFully(b);
      return b;
    }

    @Override
    public void close() {
      try {
        this.in.close();
      }
      catch (Exception exception) {}
    }
  }
}
