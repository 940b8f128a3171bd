package LorbeVel;

/**
 * Receives the result callbacks that a RecordFacade forwards from its RecordEngine.
 */
interface RecordListener {
  void onResult(int code, String message);

  void onLog(String name, int logType, String message);

  void onFile(int count, String file);

  void onCount(int count);

  void onTag(int dateTime, String tag);

  void onValue(String level, String value);

  void onExtension(int directoryLength, String extension, String tag);

  void onEncoding(String encoding, boolean[] value);

  void onNames(String name1, String name2, String name3, String name4, String name5, boolean value);

  void write(byte[] prefix, String data, String alg, String charset, boolean[] flag);

  void onMessage(String data);

  void onIndex(int index);

  void onDetail(String level1, int level2, String value);

  void onData(int size, long position, int count, byte[] data);
}
