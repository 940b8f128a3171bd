package LorbeVel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

public class ArchiveWriter2 extends ArchiveBase implements ArchiveCompressor{

  /**
   * Reference to the archive.
   */
  protected ArchiveOutput archive;

  /**
   * Holds archive contents.
   */
  private byte[] archiveBytes = null;

  /**
   * The comment to be embedded in the archive.
   */
  protected String archiveComment = "";

  /**
   * Whether the file will be marked as text.
   */
  boolean markAsText = false;

  /**
   * Whether the encrypted data for an entry stored in streaming format.
   */
  boolean enableStreamingEncryption = false;

  /**
   * Whether the AES keys are generated uniquely for each entry.
   */
  boolean aesGenerateUniqueKeys = false;

  /**
   * Whether to ignore the archive version when opening the archive.
   */
  private boolean ignoreVersion = false;

  /**
   * Whether the file modified byte is used.
   */
  private boolean useFileModifiedByte = false;

  /**
   * Whether to inherit file permissions for files extracted.
   */
  private boolean inheritPermissions = false;

  /**
   * Holds the password.
   */
  private String password = "";

  /**
   * Level of compression to use for adding files into archive.
   */
  private int compressionLevel = 0;

  /**
   * The starting offset of the archive to be compressed.
   */
  private long startingOffset = 0;

  /**
   * The compression method for creating the archive.
   */
  private int compressionMethod = 0;

  /**
   * Size of the suballocator.
   */
  private int subAllocSize = 64;

  /**
   * Maximum model order.
   */
  private int maximumModelOrder = 16;

  /**
   * Block size for compression.
   */
  private int blockSize = 9;

  /**
   * Whether to close the archive after a compress operation.
   */
  private boolean closeArchiveAfterCompress = true;

  /**
   * Holds the total # of entries.
   */
  private int entryCount = 0;

  /**
   * Whether to force the ZIP64 format.
   */
  private boolean forceZip64Format = false;

  /**
   * Use IBM437, if no explicit encoding is specified.
   */
  private boolean useIbm437AsDefaultEncoding = true;

  /**
   * True if list is already loaded, false otherwise.
   */
  private boolean listLoaded = false;

  /**
   * Whether file delete events are enabled.
   */
  private boolean enableDeleteFileEvents = false;

  /**
   * If true, platform infrastructure will be used for compression and
   * decompression.
   */
  private boolean usePlatformCompressionApi = defaultPlatformApi();

  /**
   * Path for work files.
   */
  private String tempPath = null;
  Tag2 tag = null;
  OutputStream outputStream = null;
  RandomAccessFile randomAccessFile = null;
  private String outputName = null;
  private long sourceLength = -1;

  @Override
  public void write(byte[] bytes, int streamId, int length) {
    // Ignores streamId; every chunk goes to the same file path and destination folder, and only
    // the first length bytes of the array are written.
    writeBytes(bytes, length, filePath, destinationFolder);
  }

  /**
   * Sets the path for work files.
   */
  public void setTempPath(String tempPath) {
    this.tempPath = tempPath;
  }

  /**
   * The starting offset of the archive to be compressed.
   */
  public void setStartingOffset(long startingOffset) throws ParseException {
    this.startingOffset = startingOffset;
  }

  /**
   * The starting offset of the archive to be compressed.
   */
  public long getStartingOffset() {
    return startingOffset;
  }

  /**
   * Sets the password.
   */
  public void setPassword(String password) throws ParseException {
    // A null password is stored as empty, and the value is pushed to every loaded item so later
    // extraction uses it without reloading the list.
    this.password = ((password == null) ? "" : password);
    for (int i = 0; i < this.items.size(); i++) {
      ((StorageBase) this.items.get(i)).setPassword(this.password);
    }
  }

  /**
   * Whether to close the archive after a compress operation.
   */
  public boolean getCloseArchiveAfterCompress() {
    return closeArchiveAfterCompress;
  }

  /**
   * Whether to close the archive after a compress operation.
   */
  public void setCloseArchiveAfterCompress(boolean closeArchiveAfterCompress) {
    this.closeArchiveAfterCompress = closeArchiveAfterCompress;
  }

  /**
   * Gets the compression method for creating the archive.
   */
  public int getCompressionMethod() {
    return compressionMethod;
  }

  /**
   * Sets the compression method for creating the archive.
   */
  public void setCompressionMethod(int compressionMethod) {
    this.compressionMethod = compressionMethod;
  }

  /**
   * Gets the size of the suballocator.
   */
  public int getSubAllocSize() {
    return subAllocSize;
  }

  /**
   * Sets the size of the suballocator.
   */
  public void setSubAllocSize(int subAllocSize) {
    this.subAllocSize = subAllocSize;
  }

  /**
   * Gets the maximum model order.
   */
  public int getMaximumModelOrder() {
    return maximumModelOrder;
  }

  /**
   * Sets the maximum model order.
   */
  public void setMaximumModelOrder(int maximumModelOrder) {
    this.maximumModelOrder = maximumModelOrder;
  }

  /**
   * The compression level to use for new files in the archive.
   */
  public void setCompressionLevel(int compressionLevel) {
    this.compressionLevel = compressionLevel;
  }

  /**
   * Sets the archive comment to embed in the archive.
   */
  public void setArchiveComment(String comment) throws ParseException {
    if (comment == null) {
      comment = "";
    }

    this.archiveComment = comment;
  }

  @Override
  public Vector getItems() {
    return this.items;
  }

  @Override
  protected void addItem() {
    this.items.add(new ConfigCopy());
  }

  /**
   * Converts the string to bytes, using the configured encoding when one
   * is set.
   */
  private byte[] loadFileBytes(String filename) throws ParseException {
    if (filename.equals("")) {
      return new byte[0];
    } else if (encoding.equals("")) {
      return ByteUtil.toDefaultBytes(filename);
    } else {
      return ByteUtil.toBytes(filename, encoding);
    }
  }

  /**
   * Marks the contents of the file as text.
   */
  public void setMarkAsText(boolean markAsText) {
    this.markAsText = markAsText;
  }
  
  public boolean getMarkAsText() {
    return markAsText;
  }

  /**
   * Whether the encrypted data for an entry will be stored in streaming
   * format.
   */
  public void setEnableStreamingEncryption(boolean enableStreamingEncryption) {
    this.enableStreamingEncryption = enableStreamingEncryption;
  }
  
  public boolean getEnableStreamingEncryption() {
    return enableStreamingEncryption;
  }

  /**
   * Whether the AES keys are generated uniquely for each entry.
   */
  public void setAesGenerateUniqueKeys(boolean aesGenerateUniqueKeys) {
    this.aesGenerateUniqueKeys = aesGenerateUniqueKeys;

    // Existing items get the new flag as well, not just entries added after this call.
    for (int i = 0; i < this.items.size(); i++) {
      ((StorageBase) this.items.get(i)).setAesGenerateUniqueKeys(aesGenerateUniqueKeys);
    }
  }
  
  public boolean getAesGenerateUniqueKeys() {
    return aesGenerateUniqueKeys;
  }

  /**
   * Sets the archive name and drops any archive contents held in memory.
   */
  @Override
  public void setArchiveName(String archive) throws ParseException {
    super.setArchiveName(archive);
    // In-memory contents belong to the previous archive, so they are dropped; openArchive then
    // reads the named file rather than stale bytes.
    archiveBytes = null;
  }

  @Override
  protected String configure(ParameterToken connectorInput)
      throws ParseException {

    // Each setting follows one pattern: a valueless attribute reads the current value back as
    // text, any other value sets it and returns an empty string.
    if (connectorInput.nameEquals("StartingOffset")) {
      if (connectorInput.isValueless()) {
        return "" + getStartingOffset();
      }

      setStartingOffset(connectorInput.asLong());
    } else if (connectorInput.nameEquals("markastext")) {
      if (connectorInput.isValueless()) {
        return "" + getMarkAsText();
      }

      setMarkAsText(connectorInput.asBoolean());
    } else if (connectorInput.nameEquals("writetoprogressevent")) {
      if (connectorInput.isValueless()) {
        return "" + getWriteToProgressEvent();
      }

      setWriteToProgressEvent(connectorInput.asBoolean());
    } else if (connectorInput.nameEquals("enablestreamingencryption")) {
      if (connectorInput.isValueless()) {
        return "" + getEnableStreamingEncryption();
      }

      setEnableStreamingEncryption(connectorInput.asBoolean());
    } else if (connectorInput.nameEquals("aesgenerateuniquekeys")) {
      if (connectorInput.isValueless()) {
        return "" + getAesGenerateUniqueKeys();
      }

      setAesGenerateUniqueKeys(connectorInput.asBoolean());
    } else if (connectorInput.nameEquals("ignoreversion")) {
      if (connectorInput.isValueless()) {
        return "" + this.ignoreVersion;
      }

      this.ignoreVersion = connectorInput.asBoolean();
    } else if (connectorInput.nameEquals("Files.CompressionLevel")) {
      // Per-item settings are read only when the index is in range; a write with an out-of-range
      // index reaches Vector.get and throws.
      if (connectorInput.isValueless()
          && connectorInput.getIndex() < this.items.size()) {
        return "" + ((ConfigCopy) this.items.get(connectorInput.getIndex())).getCompressionLevel();
      } else {
        ((ConfigCopy) this.items.get(
            connectorInput.getIndex())).setCompressionLevel(
            connectorInput.asInt());
      }
    } else if (connectorInput.nameEquals("Files.Salt")) {
      if (connectorInput.isValueless()
          && connectorInput.getIndex() < this.items.size()) {
        return ByteUtil.toHex(
            ByteUtil.truncate(8, ((ConfigCopy) this.items.get(connectorInput.getIndex())).getSalt()));
      } else {
        // The salt is always stored as 8 bytes; for a read, the stored salt is cut to 8 bytes
        // before hex encoding.
        byte[] salt = ByteUtil.resize(8, ByteUtil.fromHex(connectorInput.getRawValue()));
        ((ConfigCopy) this.items.get(connectorInput.getIndex())).setSalt(salt);
      }
    } else if (connectorInput.nameEquals("UseFileModifiedByte")) {
      if (connectorInput.isValueless()) {
        return "" + this.useFileModifiedByte;
      }

      this.useFileModifiedByte = connectorInput.asBoolean();
    } else if (connectorInput.nameEquals("InheritPermissions")) {
      if (connectorInput.isValueless()) {
        return "" + this.inheritPermissions;
      }

      this.inheritPermissions = connectorInput.asBoolean();
    } else if (connectorInput.nameEquals("CompressionMethod")) {
      if (connectorInput.isValueless()) {
        return "" + getCompressionMethod();
      }

      setCompressionMethod(connectorInput.asInt());
    } else if (connectorInput.nameEquals("SubAllocSize")) {
      if (connectorInput.isValueless()) {
        return "" + getSubAllocSize();
      }

      setSubAllocSize(connectorInput.asInt());
    } else if (connectorInput.nameEquals("MaximumModelOrder")) {
      if (connectorInput.isValueless()) {
        return "" + getMaximumModelOrder();
      }

      setMaximumModelOrder(connectorInput.asInt());
    } else if (connectorInput.nameEquals("BlockSize")) {
      if (connectorInput.isValueless()) {
        return "" + this.blockSize;
      }

      this.blockSize = connectorInput.asInt();
    } else if (connectorInput.nameEquals("CloseArchiveAfterCompress")) {
      if (connectorInput.isValueless()) {
        return "" + getCloseArchiveAfterCompress();
      }

      setCloseArchiveAfterCompress(connectorInput.asBoolean());
    } else if (connectorInput.nameEquals("Files.FileHash")) {
      // This is read-only: a value supplied for Files.FileHash is ignored and the call returns an
      // empty string.
      if (connectorInput.isValueless()
          && connectorInput.getIndex() < this.items.size()) {
        return ((ConfigCopy) this.items.get(
            connectorInput.getIndex())).getFileHash();
      }
    } else if (connectorInput.nameEquals("forceZip64Format")) {
      if (connectorInput.isValueless()) {
        return "" + this.forceZip64Format;
      }

      this.forceZip64Format = connectorInput.asBoolean();
    } else if (connectorInput.nameEquals("usePlatformCompressionApi")) {
      if (connectorInput.isValueless()) {
        return "" + this.usePlatformCompressionApi;
      }

      this.usePlatformCompressionApi = connectorInput.asBoolean();
    } else if (connectorInput.nameEquals("EnableDeleteFileEvents")) {
      if (connectorInput.isValueless()) {
        return "" + this.enableDeleteFileEvents;
      }

      this.enableDeleteFileEvents = connectorInput.asBoolean();
    } else if (connectorInput.nameEquals("VerifyPassword")) {
      // Reading VerifyPassword runs testEntries with the attribute's index, so a query can open
      // the archive and load the entry list.
      if (connectorInput.isValueless()) {
        int index = connectorInput.getIndex();
        return "" + this.testEntries(index);
      }
    } else if (connectorInput.nameEquals("UseIBM437AsDefaultEncoding")) {
      if (connectorInput.isValueless()) {
        return "" + this.useIbm437AsDefaultEncoding;
      }

      this.useIbm437AsDefaultEncoding = connectorInput.asBoolean();
    } else if (connectorInput.nameEquals("TempPath")) {
      if (connectorInput.isValueless()) {
        return "" + this.tempPath;
      }

      this.tempPath = connectorInput.getRawValue();
    } else {
      // Unknown names go to the base class, which decides what they return.
      return super.configure(connectorInput);
    }

    return "";
  }

  /**
   * Creates the writer; the first argument is used as password handler
   *  when it is one.
   */
  public ArchiveWriter2(Object credentials, Object schemaName) {
    super(schemaName);

    // Any other kind of first argument is ignored, and passwordHandler keeps whatever value it
    // had.
    if (credentials instanceof PasswordRequestHandler) {
      passwordHandler = (PasswordRequestHandler) credentials;
    }
  }

  /**
   * An explicit encoding always wins; IBM437 is used only when none is set and the default flag is
   * on. Otherwise the empty encoding is returned.
   */
  private String getEncoding() {
    if (!ByteUtil.isEmpty(encoding)) {
      return encoding;
    } else if (useIbm437AsDefaultEncoding) {
      return "IBM437";
    } else {
      return encoding;
    }
  }

  /*
   * Loads archive file information into connector.
   */
  private void loadEntries(ArchiveOutput archiveToLoad) throws IOException {
    // Rebuilds the item list from scratch, so index i in items matches entry i in the archive.
    this.items.clear();

    for (int i = 0; i < archiveToLoad.numEntries; i++) {
      ArchiveItem archiveItem = archiveToLoad.getEntry(i);

      addItem();

      ((StorageBase) this.items.elementAt(i)).setSize(archiveItem.getSize());
      ((StorageBase) this.items.elementAt(i)).setDecompressedName(toDecompressedName(archiveItem.getName()).replace('\u00a0', '\u00e1'));
      ((StorageBase) this.items.elementAt(i)).setCompressedName(toCompressedName(archiveItem.getName()).replace('\u00a0', '\u00e1'));

      ((StorageBase) this.items.elementAt(i)).setCompressedSize(archiveItem.getCompressedSize());
      ((StorageBase) this.items.elementAt(i)).setCrc(archiveItem.getCrc());
      ((StorageBase) this.items.elementAt(i)).setAttributes(archiveItem.getAttributes());
      ((StorageBase) this.items.elementAt(i)).setModifiedTime(archiveItem.getModifiedTime());
      ((StorageBase) this.items.elementAt(i)).setPassword(this.password);
      ((StorageBase) this.items.elementAt(i)).setEncrypted(archiveItem.isEncrypted());
      ((StorageBase) this.items.elementAt(i)).setCompressionMethod(archiveItem.getCompressionMethod());
      ((StorageBase) this.items.elementAt(i)).setEncryptionStrength((archiveItem.hasEncryptionStrength()) ? archiveItem.getEncryptionStrength() : 0);
      ((StorageBase) this.items.elementAt(i)).setExisting(true);
    }
    // Sets the loaded flag last, so testEntries reloads the list if an exception happens before
    // this point.
    this.archiveComment = archiveToLoad.comment;
    listLoaded = true;
  }

  /**
   * Initializes the Archive and reads directory information for the
   *  first time.
   */
  @Override
  public void openArchive() throws ParseException {
    // reportError is expected to throw; if it returned, opening would go ahead while busy.
    if (isBusy()) {
      reportError(125, "Component is busy.");
    }

    stage = 1;

    try {
      if (this.archive != null) {
        // Releases an earlier ArchiveOutput before it is replaced.
        finishWriter();
      }
      // Source order is: archive file, then non-empty in-memory bytes, then filePath. An empty
      // byte array falls through to filePath.
      if (archiveFile != null) {
        this.archive = new ArchiveOutput(
            this.archiveFile,
            getEncoding(),
            passwordHandler,
            ignoreVersion);
      } else if (this.archiveBytes != null && this.archiveBytes.length != 0) {
        this.archive = new ArchiveOutput(
            this.archiveBytes,
            getEncoding(),
            passwordHandler,
            ignoreVersion);
      } else {
        if (filePath.equals("")) {
          reportError(119, "A valid archive filename must be " + "specified.");
        }
        this.archive = new ArchiveOutput(
            filePath,
            getEncoding(),
            passwordHandler,
            ignoreVersion);
      }
      this.archive.setUsePlatformCompressionApi(usePlatformCompressionApi);

      // Loads the archive's contents.
      loadEntries(this.archive);
      // The archive is closed as soon as the directory is read; flushArchive reopens it for each
      // operation.
      this.archive.close();
    } // Resets variables if an exception happened:
    catch (Exception e) {
      // On failure, clears items and state so no half-loaded list is left behind.
      this.items.clear();
      clearState();
      handleException(e);
    }
  }

  @Override
  protected void writeEntry(int entryIndex) throws ParseException {
    // Despite its name, this holds the entry's password. A non-empty password is converted to
    // bytes and set on the archive before the entry is read.
    String filename = ((StorageBase) this.items.get(entryIndex)).getPassword();

    if (!filename.equals("")) {
      this.archive.setPassword(loadFileBytes(filename));
    }
  }

  @Override
  protected void flushArchive() throws IOException, ParseException {
    this.archive.open();
  }

  @Override
  protected void closeArchive() throws IOException {
    this.archive.close();
  }

  protected void finishWriter() throws IOException {
    if (this.archive != null) {
      this.archive.release();
    }
  }

  @Override
  protected void extract(int entryIndex) throws ParseException {

    try {
      String entryName = ((StorageBase) this.items.elementAt(
          entryIndex)).getDecompressedName();
      // Entries written to a file must resolve inside the output folder. Entries sent to a
      // caller's stream, and entries with empty names, skip this check.
      if (extractFiles
          && ((StorageBase) this.items.elementAt(
              entryIndex)).getOutputStream() == null
          && entryName != null
          && entryName.length() > 0
          && !isInsideOutputFolder(entryName)) {
        reportError(113, "Entry path is outside the output folder.");
        return;
      }
      // Attribute bit 0x10 marks a directory; only the folder is created and no data is read.
      if ((this.archive.getEntry(entryIndex).getAttributes()
          & 0x10) != 0) {
        if (((StorageBase) this.items.elementAt(entryIndex)).getDecompressedName().length() > 0
            && extractFiles
            && ((StorageBase) this.items.elementAt(
                entryIndex)).getOutputStream() == null) {
          String filepath = this.outputFolder + ((StorageBase) this.items.elementAt(
              entryIndex)).getDecompressedName();
          // The exists check comes first, because mkdirs returns false when the directory is
          // already there.
          if (!new File(filepath).exists()
              && !new File(filepath).mkdirs()) {
            reportError(113, "Failed to create necessary directories.");
          }
        }
      } else {
        boolean extracted = extractEntry(
            ((StorageBase) this.items.elementAt(
                entryIndex)).getDecompressedName(),
            ((StorageBase) this.items.elementAt(
                entryIndex)).getCompressedName(),
            this.archive.getInputStream(entryIndex),
            this.archive.getEntry(entryIndex).getSize(),
            entryIndex,
            ((StorageBase) this.items.elementAt(
                entryIndex)).getOutputStream());
        // Preserve attributes and timestamp here.
        if (((StorageBase) this.items.elementAt(
            entryIndex)).getOutputStream() == null
            && extracted
            && !overwrite
            && extractFiles
            && !((StorageBase) this.items.elementAt(
                entryIndex)).getDecompressedName().equals("")) {
          applyFileAttributes(new File(this.outputFolder + ((StorageBase) this.items.elementAt(
              entryIndex)).getDecompressedName()),
              ((StorageBase) this.items.elementAt(
                  entryIndex)).getTimestamp());
        }
      }
    } catch (IOException e) {
      handleException(e);
    } catch (ParseException exc) {
      // Tries again for password protected file.
      if (exc.getCode() == 105) {
        String[] currentPassword = {""};
        requestPassword(entryIndex, currentPassword);
        if (currentPassword[0].length() == 0) {
          throw exc;
        }
        ((StorageBase) this.items.get(entryIndex)).setPassword(currentPassword[0]);
        writeEntry(entryIndex);
        extract(entryIndex);
      } else {
        throw exc;
      }
    }
  }

  @Override
  protected void cleanup() throws IOException {
    if (this.archive != null) {
      finishWriter();
    }
  }

  /**
   * Returns true only when the canonical path of folder plus entry name is the base folder or lies
   * under it, so ".." and symlinks cannot escape it.
   */
  private boolean isInsideOutputFolder(String entryName) throws IOException {
    String folder = this.outputFolder == null ? "" : this.outputFolder;
    File base = new File(folder.length() == 0 ? "." : folder).getAbsoluteFile();
    // Without a trailing separator, outputFolder acts as a filename prefix, so the base is its
    // parent. For example, "out/x" with "a.txt" gives "out/xa.txt", which is checked against
    // "out".
    if (folder.length() > 0 && !folder.endsWith("/")
        && !folder.endsWith(File.separator) && base.getParentFile() != null) {
      base = base.getParentFile();
    }
    String basePath = base.getCanonicalPath();
    String targetPath = new File(folder + entryName).getCanonicalPath();
    // The separator is appended so that "/out" does not match "/outside".
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return targetPath.equals(basePath) || targetPath.startsWith(prefix);
  }

  @Override
  public void reset() throws ParseException {
    super.reset();
    setPassword("");
    setArchiveComment("");
    setMarkAsText(false);
    setTempPath("");
    startingOffset = 0;
    listLoaded = false;
    this.usePlatformCompressionApi = defaultPlatformApi();
    forceZip64Format = false;
    enableDeleteFileEvents = false;
    entryCount = 0;
  }

  /**
   * Returns false only when an encrypted entry's stream cannot be opened; the loop stops at the
   * first failure. A negative index checks every entry, and any other exception leaves the result
   * true.
   */
  public boolean testEntries(int entryIndex) {
    boolean success = true;

    if (!listLoaded) {
      openArchive();
    }
    try {
      this.archive.open();

      for (int x = 0; x < this.archive.entries.length; x++) {
        if (entryIndex >= 0 && entryIndex != x) {
          continue;
        }

        ArchiveItem currentItem = this.archive.entries[x];

        writeEntry(x);
        if (currentItem.isEncrypted()) {
          boolean fault = false;

          InputStream in = null;
          try {
            in = this.archive.getInputStream(x);
          } catch (Exception e) {
            fault = true;
            success = false;
          } finally {
            try {
              if (in != null) {
                in.close();
              }
            } catch (Exception e) {
            }
          }

          if (fault) {
            break;
          }
        }

      }
    } catch (Exception e) {
    } finally {
      try {
        this.archive.close();
      } catch (Exception eclose) {
      }
    }
    return success;
  }


  public void requestPassword(
      int entryIndex,
      String[] currentPassword) {
    // The instanceof test also covers null; with no handler, currentPassword is left unchanged.
    if (passwordHandler != null
        && passwordHandler instanceof PasswordRequestHandler) {
      ((PasswordRequestHandler) passwordHandler).providePassword(entryIndex, currentPassword);
    }
  }

}
