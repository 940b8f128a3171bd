package LorbeVel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

/**
 * Line-based command client: commands go out as text and awaitResponseLine blocks until a reply
 * line is read.
 */
public class TransferClient extends ProtocolBase
{
  protected static final byte[] SPACE_BYTES = StringUtil.toBytes(" ");
  protected static final byte[] DASH_BYTES = StringUtil.toBytes("-");
  protected ByteBuilder lineBuffer = new ByteBuilder();
  protected String response = null;

  protected InputStream inputStream = null;
  protected String filePath = "";

  protected String localPath = "";
  protected int errorMode = 0;
  protected OutputStream outputStream = null;
  private RandomAccessFile fileHandle = null;
  protected int replyCode;
  long byteCount = 0L;
  protected ProgressTracker[] buffers = new ProgressTracker[] { new ProgressTracker(), new ProgressTracker() };
  int pendingState = 0;

  TransferClient(Object owner, Object config)
  {
    this(owner, null, config);
  }

  TransferClient(Object owner, Socket socket, Object config) {
    super(owner, socket, config);
    setTimeout(60);
    setAutoFlush(true);
  }

  @Override
  void resolveMode()
  {
    this.mode = readMode();

    if (this.mode == 0)
      this.mode = (currentState() == this.pendingState ? 2 : 1);
  }

  public int getReplyCode()
  {
    return this.replyCode;
  }

  public void setReplyCode(int replyCode)
  {
    this.replyCode = replyCode;
  }

  public String getLocalPath()
  {
    return this.localPath;
  }

  public void setLocalPath(String localPath)
  {
    this.localPath = StringUtil.normalize(localPath);
    if (this.localPath.length() != 0)
      this.outputStream = null;
  }

  public OutputStream getLocalStream()
  {
    return this.outputStream;
  }

  public void setLocalStream(OutputStream out)
  {
    this.outputStream = out;
  }

  public void setSourcePath(String filePath)
  {
    this.filePath = StringUtil.normalize(filePath);
    if (this.filePath.length() != 0)
      this.inputStream = null;
  }

  public void setSourceStream(InputStream input)
  {
    this.inputStream = input;
  }

  @Override
  void reset()
  {
    super.reset();
    this.phase = 1;
  }

  void sendLineBytes(byte[] data) throws SshException {
    sendBytes(data, 1);
    awaitResponseLine();
  }

  void sendCommand(String command, String suffix) throws SshException {
    sendFormatted(command, null, suffix);
  }

  void sendFormatted(String command, String argument, String suffix) throws SshException {
    if (command != null) {
      if ((argument != null) && (argument.length() > 0)) {
        command = command + " " + argument;
      }

      sendString(command + suffix);
    }

    awaitResponseLine();
  }

  void sendTextWithCode(String text, int responseCode) throws SshException
  {
    sendBytes(textCodec.encodeBytes(text), responseCode);
  }

  void sendString(String content) throws SshException {
    sendToStream(content, (OutputStream)null);
  }

  void sendToStream(String content, OutputStream output) throws SshException {
    sendBytesTo(textCodec.encodeBytes(content), 1, output);
  }

  void sendRaw(byte[] buffer) throws SshException {
    sendBytes(buffer, 1);
  }

  @Override
  void sendBytes(byte[] data, int code) throws SshException {
    writeBytes(data, 0, data.length, code, null);
  }

  void sendBytesTo(byte[] data, int code, OutputStream output) throws SshException {
    writeBytes(data, 0, data.length, code, output);
  }

  void writeBytes(byte[] data, int offset, int length, int code, OutputStream output) throws SshException
  {
    if (output != null) {
      try {
        output.write(data, offset, length);

        if (code != 1)
          onData(length, data);
      }
      catch (IOException error) {
        throw new SshException(304, error.getMessage());
      }
    } else {
      sendRange(data, offset, length, code);
    }
  }

  void disconnect() throws SshException
  {
    synchronized (this.context) {
      if (!isOpen()) {
        return;
      }

      updateState(false);
      this.lineBuffer.clear();
      refreshState(true, true);
    }
  }

  /**
   * Cuts the text at its first blank line, keeping that header block's final CRLF; the appended
   * terminator makes sure a blank line exists.
   */
  protected static String extractHeaders(String text) {
    if ((text == null) || (text.length() == 0)) {
      return "";
    }

    if (text.endsWith("\r"))
      text = text + "\n\r\n";
    else {
      text = text + "\r\n\r\n";
    }

    return text.substring(0, text.indexOf("\r\n\r\n") + 2);
  }

  /**
   * The hex string is lowercase with two digits per byte; for example byte 0x0A becomes "0a", not
   * "a".
   */
  byte[] computeHmacResponse(byte[] key, String data, String challenge)
    throws SshException
  {
    DigestEngine digestEngine = new DigestEngine(null, this.context);
    digestEngine.setMode(1);
    digestEngine.setTrailing(false);
    digestEngine.append(key);
    digestEngine.setPhase(1);
    byte[] hmac = CryptoUtil.computeHmac("hmacmd5", StringUtil.toBytesUtf8(challenge), digestEngine.getDigest());
    String hex = "";

    for (int i = 0; i < hmac.length; i++) {
      String hexByte = StringUtil.toHexString(hmac[i] & 0xFF).toLowerCase();
      hex = hex + (hexByte.length() == 1 ? "0" + hexByte : hexByte);
    }

    digestEngine.update(StringUtil.toBytesUtf8(data + " " + hex));
    digestEngine.setPhase(2);
    return digestEngine.finish();
  }

  protected boolean hasLocalOutput()
  {
    return (this.outputStream != null) || (this.localPath.length() != 0);
  }

  /**
   * For a stream this is only the bytes available right now, with 0 if the query fails; a missing
   * source file raises error 303.
   */
  protected long getSourceSize()
  {
    if (this.inputStream != null) {
      try {
        return this.inputStream.available();
      }
      catch (Exception ex) {
        return 0L;
      }

    }

    if ((this.filePath != null) && (this.filePath.length() > 0)) {
      File file = new File(this.filePath);
      if (!file.exists())
        throw new SshException(303, "Specified file does not exist.");
      return file.length();
    }

    return 0L;
  }

  protected void openLocalFile(long offset)
    throws SshException
  {
    try
    {
      this.fileHandle = this.fileOpener.open(this.localPath, offset);
    }
    catch (IOException error)
    {
      SshException failure = new SshException(304, "Cannot open/write file \"" + this.localPath + "\".");

      // Error mode 0 throws, 1 records the error and carries on, and any other value ignores it.
      switch (this.errorMode) {
      case 0:
        throw failure;
      case 1:
        recordError(failure);
      }
    }
  }

  protected void writeLocal(byte[] data, byte[] suffix)
    throws SshException
  {
    writeWithSuffixRange(data, 0, data.length, suffix);
  }

  /**
   * Writes to the local stream when one is set, else to the open file; with neither, the data is
   * dropped. A write failure closes both before throwing.
   */
  protected void writeWithSuffixRange(byte[] data, int offset, int length, byte[] suffix) throws SshException
  {
    if (this.outputStream != null) {
      try {
        this.outputStream.write(data, offset, length);

        if (suffix.length > 0)
          this.outputStream.write(suffix);
      }
      catch (IOException error) {
        closeLocalFiles();
        throw new SshException(304, "Cannot write to local stream.");
      }
    } else if (this.fileHandle != null)
      try {
        this.fileHandle.write(data, offset, length);

        if (suffix.length > 0)
          this.fileHandle.write(suffix);
      }
      catch (IOException error) {
        closeLocalFiles();
        throw new SshException(304, "Cannot write file \"" + this.localPath + "\".");
      }
  }

  protected void closeLocalFiles()
  {
    // A caller's stream is closed only when this object owns it.
    if ((this.outputStream != null) && (this.ownsStreams())) {
      try {
        this.outputStream.close();
      }
      catch (IOException error) {
      }
      finally {
        this.outputStream = null;
      }

    }

    if (this.fileHandle != null)
      try {
        this.fileHandle.close();
      }
      catch (IOException error)
      {
      }
      finally {
        this.fileHandle = null;
      }
  }

  protected void readFromSource(String path, int code, int mode, boolean lineMode, OutputStream output)
    throws SshException
  {
    if (this.inputStream == null)
      readFromFile(path, code, mode, lineMode, output);
    else
      readFromStream(this.inputStream, code, mode, lineMode, output);
  }

  protected void readFromFile(String path, int code, int mode, boolean lineMode, OutputStream output)
    throws SshException
  {
    InputStream stream = null;
    try {
      stream = new BufferedInputStream(new FileInputStream(path));

      if (mode == 1) {
        stream = new TransformingInputStream(stream);
      }

      readFromStream(stream, code, mode, lineMode, output);
    } catch (IOException error) {
      throw new SshException(303, "Cannot open file \"" + this.localPath + "\".");
    }
    finally {
      try {
        stream.close();
      }
      catch (Exception ignored) {
      }
    }
  }

  protected void readFromStream(InputStream input, int code, int mode, boolean lineMode, OutputStream output) throws SshException
  {
    try {
      if (lineMode)
        sendLines(new BufferedReader(new InputStreamReader(input)), code);
      else
        sendChunks(input, code, output);
    }
    finally {
      // Closes only streams opened here, or a caller's stream when this object owns it.
      if ((this.inputStream == null) || (ownsStreams()))
        try {
          input.close();
        }
        catch (Exception ignored)
        {
        }
    }
  }

  private void sendLines(BufferedReader reader, int code)
    throws SshException
  {
    try
    {
      String line;
      while ((line = reader.readLine()) != null) {
        sendTextWithCode(line, code);
        sendBytes(this.lineEnding, code);
        synchronized (this.context) {
          readPending();
        }
      }
    } catch (IOException error) {
      throw new SshException(305, "Could not read from file.");
    }
  }

  private void sendChunks(InputStream input, int code, OutputStream output) throws SshException
  {
    // A buffer size of 0 means a 64 KiB chunk.
    byte chunk[] = new byte[bufferSize() == 0 ? 65536 : bufferSize()];
    while (true) {
      int read;
      try {
        read = input.read(chunk, 0, chunk.length);
      } catch (IOException error) {
        throw new SshException(305, error.getMessage());
      }

      if (read == -1) {
        return;
      }
      writeBytes(chunk, 0, read, code, output);
    }
  }

  boolean tryReadLine() {
    return parseBufferedLine(true);
  }

  /**
   * Looks for the terminator in the buffered bytes; with consume set, the line before it becomes
   * the response and both are removed.
   */
  boolean parseBufferedLine(boolean consume)
  {
    int index = -1; int terminatorLength = 0;

    byte[] terminator = bufferedBytes();
    if (terminator.length > 0) {
      index = this.lineBuffer.indexOf(terminator);
      terminatorLength = terminator.length;
    }

    if ((index != -1) && (consume)) {
      this.response = decodeString(this.lineBuffer.getBytes(), 0, index);
      this.lineBuffer.removeRange(0, index + terminatorLength);
    }

    return index != -1;
  }

  /**
   * Blocks reading input until a reply line arrives; a closed connection throws the last error, or
   * code 32000 when there is none.
   */
  void awaitResponseLine() throws SshException
  {
    clearResponse();

    this.response = null;

    if ((this.lineBuffer.size() <= 0) || (!(tryReadLine()))) {
      updateState(true);
      setReadMode(0);

      while (this.response == null)
        if (!(isOpen())) {
          throw (this.lastError == null ? new SshException(32000, "Connection closed.") : this.lastError);
        }

        else
          readPending();
    }
  }

  protected String decodeString(byte[] buffer, int code, int length) {
    return StringUtil.decodeBytes(buffer, code, length);
  }

  @Override
  public void processInput(byte[] buffer, boolean complete)
  {
    // A complete chunk with nothing buffered is taken whole as the response; otherwise bytes wait
    // until a full line is buffered.
    if ((this.lineBuffer.size() == 0) && (complete)) {
      this.response = decodeString(buffer, 0, buffer.length);
    } else {
      this.lineBuffer.append(buffer);

      if (complete) {
        this.lineBuffer.replaceWith(StringUtil.trimBytes(bufferedBytes()));
      }

      if (!tryReadLine()) {
        return;
      }
    }

    updateState(false);
  }

  @Override
  public void onData(int length, byte[] data)
  {
    // Progress is counted only while no error has been recorded.
    if (this.lastError == null) {
      this.byteCount += length;
      onChunk(0, this.byteCount, data);
    }
  }

  @Override
  public void onMessage(int code, String message)
  {
  }

  public void onStatus(int code, String message)
  {
  }

  public void onCode(int code)
  {
  }

  public void onReply(int code)
  {
  }

  public void onChunk(int kind, long total, byte[] data)
  {
  }
}
