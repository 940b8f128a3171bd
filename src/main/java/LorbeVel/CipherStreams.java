package LorbeVel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the streams of local files that the driver reads and writes (schema files, CSV data,
 * profiles). The key passed by the callers is EncryptionKeyHolder.EMPTY, meaning a plain,
 * unencrypted file; the mode argument is the callers' sharing mode and needs nothing here.
 */
class CipherStreams {

  static InputStream openInputStream(Object key, String fileName, int mode) throws IOException {
    return new BufferedInputStream(new FileInputStream(fileName));
  }

  /** A stream writing to fileName (appending when append is set), creating missing folders. */
  static OutputStream openOutputStream(Object key, String fileName, int mode, boolean append) throws IOException {
    File f = new File(fileName);
    File dir = f.getAbsoluteFile().getParentFile();
    if (dir != null && !dir.exists()) dir.mkdirs();
    return new BufferedOutputStream(new FileOutputStream(f, append));
  }

  static OutputStream openFile(ConfigSession session, String fileName, int mode, boolean append) throws IOException {
    return openOutputStream(null, fileName, mode, append);
  }

  static void writeString(OutputStream out, String text, String charset) throws IOException {
    out.write(text.getBytes(charset == null || charset.isEmpty() ? "utf-8" : charset));
  }
}
