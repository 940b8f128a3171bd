package LorbeVel;

/**
 * This class has an empty body for every callback. A subclass overrides only the events it handles
 * and ignores the rest.
 */
public abstract class NoOpListener2 implements BodyListener, StatusListener,
    ProgressListener, ExtendedResult, DataSink3, Queryable, ResultListener,
    RecordListener, EventSink {

  public void onEntry(String literalValue, String legacyAdapterVersion,
      int literalLength, String structuredType, long typeParameter,
      String symbolicValue, String literalId, String symbolicType,
      String innerType, boolean formRequired, boolean negativeValue,
      int serialNumber) {
  }

  public void onHeader(byte[] headerRecord) {
  }

  public void onMessage(int severityCode, String diagnosticMessage) {
  }

  public void onHttpStatus(String httpVersion, int code,
      String reason) {
  }

  public void onFile(String name, String filePath, String modeString,
      boolean accessTimestamp, int flags) {
  }

  public void onBody(byte[] body) {
  }

  /**
   * This overload is final and forwards to onNamedItemFull with a null definition and isDeleted
   * set to false. Subclasses override onNamedItemFull instead.
   */
  public final void onItem(String value, boolean isValid, long timestamp,
      String description) {
    onNamedItemFull(null, value, isValid, timestamp, description, false);
  }

  /**
   * This is final and forwards to onNamedItemFull with isDeleted set to false, so all item events
   * reach one override point.
   */
  public final void onNamedItem(String definition, String name,
      boolean isValid, long timestamp, String description) {
    onNamedItemFull(definition, name, isValid, timestamp, description, false);
  }

  public void onNamedItemFull(String definition, String name, boolean isValid,
      long timestamp, String description, boolean isDeleted) {
  }

  public void onWarning(int code, String details) {
  }

  public void record(String source, String definition, String type,
      String flags, String arguments, String matcher,
      String value, boolean enabled) {
  }

  /**
   * This is final. It forwards to onHeadersDone with a null message and a null payload.
   */
  public final void onClose(int timeout) {
    onHeadersDone(timeout, null, null);
  }

  public void onHeadersDone(int timeout, String message, String payload) {
  }

  /**
   * This is final. It routes the two-argument error to onFailure with a null payload and a null
   * format.
   */
  public final void onError(int errorCode, String errorMessage) {
    onFailure(errorCode, errorMessage, null, null);
  }

  public void onFailure(int errorCode, String errorMessage,
      String payload, String format) {
  }

  public void onFlags(int startIndex, int totalFlags, boolean[] flags) {
  }

  public void onAttribute(String name, String values) {
  }

  /**
   * This is a separate overload taking severity, code and message. It does not forward to
   * onFailure.
   */
  public void onError(int severity, String code, String message) {
  }

  public void onValue(String name, String type) {
  }

  public void onSummary(String summaryType, String status, String separator,
      String format, String locale) {
  }

  public void onExtended(String name, String platform,
      String data, long expiration, String token,
      String region, String series, String episode,
      String quality, boolean metadataAvailable, boolean adultContent) {
  }

  public void logLine(int level, String message) {
  }

  public void onDetailed(int errorCode, String errorMessage, String category,
      long expiration, String retryAfter, String retryTimeout,
      String contextData) {
  }

  public void onText(String text) {
  }

  public void onAttr(String role, String seatingType) {
  }

  public void onTransfer(int majorVersion, long minorVersion, long buildNumber,
      int revisionNumber) {
  }

  public void onFlagList(String language, final boolean[] radioGroup) {
  }

  public void onLongValue(String patientId, String patientName, String dateOfBirth, int points, String dateTimeValue, long timestamp, String duration) {
  }

  public void onList(String[] elements) {
  }

  public void onArray(String key, String implementation, String valueType,
      String[] content, boolean readOnly) {
  }

  public void onStream(byte[] source, String versionTag, String scope,
      String resource, String permission,
      String accessToken, boolean[] scopes) {
  }

  public void onMessageText(String code) {
  }

  public void write(byte[] source, String modifiers, String tags,
      String typeName, boolean[] buffer) {
  }

  public void onLabel(String sessionId) {
  }

  public void onSimple(String category,
      String issuer,
      String audience,
      String principal,
      String name,
      boolean flag) {
  }

  public void onCount(String topic,
      String qos,
      String messageId,
      int deliveryCount) {
  }

  /**
   * This is final and forwards to onTransferEnd with a null value and a null time.
   */
  public final void onDone(int code) {
    onTransferEnd(code, null, null);
  }

  public void onTransferEnd(int status, String value, String time) {
  }

  public void onTagged(String comp, int level, String key) {
  }

  /**
   * This is final. It forwards to onBlock with a null type, a null subtype and null reserved
   * flags, so only the seven-argument onBlock needs overriding.
   */
  public final void onBlock(int blockLength, long recordId, int recordType, byte[] data) {
    onBlock(blockLength, null, null, recordId, recordType, data, null);
  }

  public void onBlock(int blockLength, String blockType,
      String blockSubtype, long blockId,
      int blockCount, byte[] blockData,
      boolean[] reserved) {
  }

  /**
   * This is final. A log line passed as a message goes to onError, the log event.
   */
  public final void logMessage(int level, String message, String type) {
    onError(level, message, type);
  }

  /**
   * This is final and forwards to onError, the log event.
   */
  public final void log(int severity, String message, String source) {
    onError(severity, message, source);
  }

  public void onEvent(String event, int code, String description) {
  }

  public void onHeader(String name, String value) {
  }

  public void onFlags(String location, boolean[] accept) {
  }

  public void onDetailedEvent(String name, String value, String expires, String domain, String path, boolean secure) {
  }

  public void onCode(int status) {
  }

  public void onData(int direction, long bytesTransferred, int percentDone) {
  }

  public void onCount(int count) {
  }

  public void onStatus(int code, String description) {
  }

  public void onDetail(int code, String name, String value) {
  }

  public void onMessage(String message) {
  }

  public void logCode(int type, String message) {
  }

  public void logArgs(String type, String[] args) {
  }

  public void logPair(String message, String format) {
  }

  public void logText(String type, String message) {
  }

  public void error(String message) {
  }

  public void debug(String message) {
  }

  public void fatal(String message) {
  }

  public void info(String message) {
  }

  public void warn(String message) {
  }

  public void trace(String message) {
  }

  public void logSql(String name, String sql, String recordCount, boolean isError) {
  }

  public void logSqlWithParams(String name, String sql, String parameterizedValues, boolean isError) {
  }

  public void onConnected(int statusCode, String description) {
  }

  public void onConnectionStatus(String event, int statusCode, String description) {
  }

  public void onDisconnected(int statusCode, String description) {
  }

  public void onCookie(String name, String value, String expires, String domain, String path, boolean secure) {
  }

  public void onRedirect(String location, boolean[] accept) {
  }

  public void onEndTransfer(int direction) {
  }

  public void onStartTransfer(int direction) {
  }

  public void onStatusLine(String httpVersion, int statusCode, String description) {
  }

  public void onData(int direction, long bytesTransferred, int percentDone, byte[] data) {
  }

  public void onMessage(String msgType, int idNum, String message) {
  }

  public void onHeader(int idNum, String guid, String message) {
  }

  public void onProgress(int code, String guid, int pctTot, String message, boolean isError) {
  }

  public void onPayload(String guid, int closed, byte[] tag, String urlResource, String algorithms, String paramName, boolean[] flags) {
  }

  public void onResult(int code, String message) {
  }

  public void onLog(String name, int logType, String message) {
  }

  public void onFile(int count, String file) {
  }

  public void onTag(int dateTime, String tag) {
  }

  public void onExtension(int directoryLength, String extension, String tag) {
  }

  public void onEncoding(String encoding, boolean[] value) {
  }

  public void onNames(String name1, String name2, String name3, String name4, String name5, boolean value) {
  }

  public void onIndex(int index) {
  }

  public void onDetail(String level1, int level2, String value) {
  }
}
