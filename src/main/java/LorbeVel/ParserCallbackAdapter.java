package LorbeVel;

/**
 * Wraps a URI parser and forwards its callbacks to an optional listener.
 */
public class ParserCallbackAdapter implements ResultListener {

  private UriParser parser = null;
  private Logger5 cb = null;

  public ParserCallbackAdapter() {
    this(null);
  }

  public ParserCallbackAdapter(Logger5 aCB) {
    this(aCB, null);
  }

  public ParserCallbackAdapter(Logger5 aCB, Object aCallback) {
    cb = aCB;
    // The parser is configured in strict mode and then left non-strict; if its constructor throws,
    // parser stays null and the later calls fail.
    try {
      parser = new UriParser(this, (aCallback == null) ? this
          : aCallback);
      parser.strictMode = true;
      parser.setValidating(false);
      parser.setFlags(0);
      parser.setLimit(60);
    } catch (SshException e) {
    }
    parser.strictMode = false;
  }

  /**
   * Checked parser exceptions are rethrown unchecked, so callers need no throws clause.
   */
  public String unescape(String str) {
    try {
      return parser.unescape(str);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  @Override
  public void onError(int errorCode, String errorLabel) {
    if (cb != null) {
      cb.log(errorCode, errorLabel);
    }
  }

  @Override
  public void onHeader(int code, String data, String text) {
    if (cb != null) {
      cb.log(code, data, text);
    }

  }

  @Override
  public void onProgress(int status, String uri, int ruleId, String sinkId,
      boolean leftOver) {
    if (cb != null) {
      cb.log(status, uri, ruleId, sinkId, leftOver);
    }
  }

  @Override
  public void onPayload(String text, int key, byte[] data, String context,
      String nodeType, String accessor, boolean[] dbNames) {
    if (cb != null) {
      cb.log(text, key, data, context, nodeType, accessor, dbNames);
    }
  }

  @Override
  public void onMessage(String msgType, int idNum, String message) {
    if (cb != null) {
      cb.log(msgType, idNum, message);
    }
  }

}
