package LorbeVel;

/**
 * This class has an empty body for every callback. A subclass overrides only the events it handles
 * and ignores the rest.
 */
public abstract class NoOpListener2 implements BodyListener, StatusListener,
    ProgressListener, ExtendedResult, DataSink3, Queryable, ResultListener,
    RecordListener, EventSink {

  public void onEntry(String literalValue, String legacyAdaperVersion,
      int literalLength, String structuredType, long typeParameter,
      String symbolicValue, String literalId, String symbolicType,
      String innerType, boolean formRequired, boolean negativeValue,
      int serialNumber) {
  }

  public void onHeader(byte[] headerRecord) {
  }

  public void onMessage(int severityCode, String diagnosticMessage) {
  }

  public void onStatusCode(String reasonPhrase, int statusCode,
      String serverVersion) {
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

  public void onRecord(String source, String definition, String type,
      String flags, String arguments, String matcher,
      String value, boolean enabled) {
  }

  /**
   * This is final. It forwards to onDetail with a null message and a null payload.
   */
  public final void onClose(int timeout) {
    onDetail(timeout, null, null);
  }

  public void onDetail(int timeout, String message, String payload) {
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

  public void onNotice(int level, String message) {
  }

  public void onDetailed(int errorCode, String errorMessage, String category,
      long expiration, String retryAfter, String retryTimeout,
      String contextData) {
  }

  public void onText(String text) {
  }

  public void onAttr(String role, String seatingType) {
  }

  public void onMetrics(int majorVersion, long minorVersion, long buildNumber,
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

  public void onBinary(byte[] source, String modifiers, String tags,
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
   * This is final and forwards to onTrace with a null value and a null time.
   */
  public final void onDone(int code) {
    onTrace(code, null, null);
  }

  public void onTrace(int status, String value, String time) {
  }

  public void onTagged(String comp, int level, String key) {
  }

  /**
   * This is final. It forwards to onBlockDetail with a null type, a null subtype and null reserved
   * flags, so only onBlockDetail needs overriding.
   */
  public final void onBlock(int blockLength, long recordId, int recordType, byte[] data) {
    onBlockDetail(blockLength, null, null, recordId, recordType, data, null);
  }

  public void onBlockDetail(int blockLength, String blockType,
      String blockSubtype, long blockId,
      int blockCount, byte[] blockData,
      boolean[] reserved) {
  }
}
