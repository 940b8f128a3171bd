package LorbeVel;

/**
 * Receives transfer details as properties, sessions, options and per-file entries.
 */
interface TransferListener extends EventSink {
  void addProperty(String name, String value);

  void addSession(String name, String type, String direction, long port, String host, String user, String authtype,
          String remoteDir, String localDir, boolean createDirs, boolean overwriteFiles);

  void addOption(String name, String value);

  /**
   * Times are passed as strings, with no format imposed here.
   */
  void addEntry(int type, String name, String file, long bytes, String sTime, String eTime, String status);
}
