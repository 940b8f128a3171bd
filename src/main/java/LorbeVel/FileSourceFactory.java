package LorbeVel;

import java.io.FileNotFoundException;

public class FileSourceFactory {

  public static BinaryStream create(String filePath, boolean append, int socketTimeout) throws FileNotFoundException {
    // append picks a writable file output; otherwise the file is opened for buffered seekable
    // reading with the timeout.
    return append
        ? new FileOutput(filePath)
        : new BufferedSeekableInput(filePath, socketTimeout);
  }
}
