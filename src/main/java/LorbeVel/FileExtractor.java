package LorbeVel;

import java.io.File;

class FileExtractor extends ArchiveExtractor {

  public FileExtractor(RequestHandler2 source, DataSession context, HttpResponseHandler2 data) {
    super(source, context, data);
  }

  @Override
  protected void extractSingle(StorageNode fileInfo) throws ODataException {
    runGzipExtraction(transport, context, fileInfo);
  }

  @Override
  protected void extractEntries(StorageNode fileInfo, ArchiveType archiveType, String destPath, String[] entries, int offset, String tempDir) throws ODataException {
    // When every entry has been consumed and the outer archive is plain gzip, the file is read
    // directly through the gzip-aware pipeline without extracting anything to disk.
    if (offset == entries.length) {
      if (archiveType == ArchiveType.GZIP) {
        extractSingle(fileInfo);
        return;
      }
    }
    String uncompressed = null;
    try {
      uncompressed = resolvePath(archiveType, destPath, entries, offset);
      extractFile(uncompressed, fileInfo.getAbsolutePath());
    } catch (Exception e) {
      throw ErrorFactory2.wrap(e);
    } finally {
      // The temp file and its unique temp directory are removed even when extraction or reading
      // fails; an empty result means nothing was created.
      if(!StringUtils.isEmpty(uncompressed)) {
        cleanupTempFile(uncompressed);
      }
    }
  }

  private static void runGzipExtraction(RequestHandler2 pipeline, HttpResponseHandler2 data, StorageNode path) throws ODataException {
    try {
      // The gzip flag is set only for the duration of the run and always cleared in the finally
      // block, so a later run on the same handler starts uncompressed.
      boolean gzipped = detectType(path.getAbsolutePath()) == ArchiveType.GZIP;
      data.setGzipped(gzipped);
      pipeline.run(path);
    } finally {
      data.setGzipped(false);
    }
  }

  /**
   * Reads the already extracted file through a fresh local pipeline, which is always reset
   * afterwards even if the run throws.
   */
  private void extractFile(String uncompressed, String compressed) throws Exception {
    if (StringUtils.isEmpty(uncompressed)) {
      throw ErrorFactory3.create("Unable to find the file located in \'{0}\'", compressed);
    }
    RequestHandler2 pipeline = null;
    try {
      StorageNode newPath = new StorageNode(SchemeType.LOCAL, uncompressed, StringUtils.getFileName(uncompressed), true);
      HttpResponseHandler2 data2 = new HttpResponseHandler2(source);
      pipeline = new LocalFileSource(source, data2);

      runGzipExtraction(pipeline, data2, newPath);
    } finally {
      if (pipeline != null) {
        pipeline.reset();
      }
    }
  }

  /**
   * Extracts one archive level into a unique temp directory and recurses while the selected entry
   * is itself an archive, returning the innermost extracted path.
   */
  private String resolvePath(ArchiveType type, String pathUsed, String[] entries, int offset) throws ODataException {
    String uncompressed = "";
    ArchiveHandler reader = createArchive(pathUsed, type);
    String tempPath = StringUtils.joinPath(StringUtils.getTempDirectory(), StringUtils.createUniqueName());
    try {
      StringBuilder path = new StringBuilder();
      ArchiveType nextType = ArchiveType.UNKNOWN;
      // A gzip stream holds a single entry, so its name comes from entry 0 and no entries are
      // consumed.
      if (type == ArchiveType.GZIP) {
        reader.close();
        String entryName = reader.getEntryName(0);
        path.append(entryName);
        nextType = detectType(entryName);
      } else {
        // Entry names are joined with the separator until one is recognised as an archive; a
        // nested archive stops the walk so it can be opened in the next call.
        while (offset < entries.length) {
          if (path.length() > 0) {
            path.append(File.separator);
          }
          path.append(entries[offset]);
          nextType = detectType(entries[offset]);
          if (nextType != ArchiveType.UNKNOWN) {
            break;
          }
          offset++;
        }
      }
      reader.addEntry(tempPath);
      reader.setDestination(path.toString());
      String uncompressedPath = StringUtils.joinPath(tempPath, path.toString());
      if (nextType != ArchiveType.UNKNOWN) {
        // nested archive: extract it in turn
        int newOffset = type == ArchiveType.GZIP ? offset : offset + 1;
        uncompressed = uncompressed + resolvePath(nextType, uncompressedPath, entries, newOffset);
      } else {
        uncompressed = uncompressedPath;
      }
    } catch(Exception e) {
      throw ErrorFactory2.wrap(e);
    } finally {
      // The temp directory is kept only when all entries were consumed, because it then holds the
      // final file returned to the caller.
      if(offset < entries.length) {
        StringUtils.deleteDirectory(tempPath);
      }
      reader.extractAll();
    }
    return uncompressed;
  }

  private void cleanupTempFile(String filename) {
    StringUtils.deleteFile(filename);
    // Strips the temp directory prefix to find the first path segment, which is the unique
    // directory created by resolvePath, and deletes that whole tree.
    String tempDirPath = filename.substring(StringUtils.getTempDirectory().length());
    String tempDir = tempDirPath;
    if(tempDirPath.contains(File.separator)) {
      tempDir = tempDirPath.substring(0, tempDirPath.indexOf(File.separator));
    }
    if(!StringUtils.isEmpty(tempDir)) {
      String deleteMe = StringUtils.joinPath(StringUtils.getTempDirectory(), tempDir);
      if(StringUtils.exists(deleteMe)) {
        StringUtils.deleteDirectory(deleteMe);
      }
    }
  }

}
