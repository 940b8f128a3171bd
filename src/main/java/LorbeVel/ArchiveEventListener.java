package LorbeVel;

/**
 * Interface for the event listener. As each of these events occur the related information will be supplied here.
 */
public interface ArchiveEventListener {
  /**
   * The event sink for processing Archive.OnStatus events.
   * 
   * @param statusCode
   *          The status code
   * @param status
   *          The status message
   */
  public void notifyStatus(int statusCode, String status);

  /**
   * The event sink for processing Archive.OnRecord events.
   * 
   * @param entryToAdd
   *          Index of the archive entry
   * @param entryName
   *          Name of the entry
   * @param entrySize
   *          Size of the entry
   * @param modifiedEntryDate
   *          Modified date of the entry
   * @param accessedEntryDate
   *          Access date of the entry
   * @param creationEntryDate
   *          Creation date of the entry
   * @param fileComment
   *          File comment for the archive entry
   * @param FailedExtraction
   *          Whether or not this record can be extracted from the archive
   * @param FailureData
   *          Record data that failed to extract
   * @param entryEncoding
   *          The text encoding of the entry
   * @param entryType
   *          Type of the archive entry
   */
  public void notifyRecord(int entryToAdd, String entryName, int entrySize, String modifiedEntryDate,
      String accessedEntryDate, String creationEntryDate, String fileComment, boolean FailedExtraction, byte[] FailureData,
      String entryEncoding, int entryType);

  /**
   * The event sink for processing Archive.OnLink events.
   * 
   * @param alias
   *          Alias for the individual link
   * @param entryType
   *          Type for the individual link
   * @param entryToAdd
   * @param pathToFile
   *          Path to file for the individual link
   */
  public void notifyLink(String alias, int entryType, int entryToAdd, String pathToFile);

  /**
   * The event sink for processing Archive.OnAlias events.
   * 
   * @param alias
   *          Alias for the individual link
   * @param entryType
   *          Type for the individual link
   * @param sizeOfFile
   *          Size of file for the individual link
   * @param pathToFile
   *          Path to file for the individual link
   */
  public void notifyAlias(String alias, int entryType, int sizeOfFile, String pathToFile);

  /**
   * The event sink for processing Archive.OnEntry events.
   * 
   * @param pathToFile
   *          The path to the entry to extract.
   * @param entryToAdd
   *          The type of the archive entry.
   * @param extractedStorePath
   *          The path where the extracted entry was saved.
   */
  public void notifyEntry(String pathToFile, int entryToAdd, String extractedStorePath);

  /**
   * The event sink for processing Archive.OnData events.
   * 
   * @param alias
   *          Alias for the individual link
   * @param entryType
   *          Type for the individual link
   * @param data
   *          Data for the individual link
   * @param linkValue
   *          LinkValue for the individual link
   * @param entryEncoding
   *          The text encoding in which the entry path is.
   * @param pathToFile
   *          PathToFile for the individual link
   * @param FailedExtraction
   */
  public void notifyData(String alias, int entryType, byte[] data, String linkValue, String entryEncoding, String pathToFile,
      boolean[] FailedExtraction);

  /**
   * The event sink for processing entry data events.
   * 
   * @param alias
   *          Alias for the individual link
   * @param entryType
   *          Type for the individual link
   * @param data
   *          Data for the individual link
   * @param linkValue
   *          LinkValue for the individual link
   * @param entryEncoding
   *          The text encoding in which the entry path is.
   * @param pathToFile
   *          PathToFile for the individual link
   * @param FailedExtraction
   */
  public void notifyEntryData(String alias, int entryType, byte[] data, String linkValue, String entryEncoding,
      String pathToFile, boolean[] FailedExtraction);

  /**
   * The event sink for processing Archive.OnNote events.
   * 
   * @param rootDirPath
   *          Path to the meta information
   * @param entryToAdd
   * @param note
   *          Actual meta information
   */
  public void notifyNote(String rootDirPath, int entryToAdd, String note);
}
