package LorbeVel;

/**
 * Internal utility class, parses S3 url's into bucket and key.
 * 
 */
class S3Url {
  private final String bucket;
  private final String key;

  public static final String[] PREFIXES = { "s3://" };

  private S3Url(String bucket, String key) {
    this.bucket = bucket;
    this.key = key;
  }

  public static S3Url parse(String s) throws Exception {
    int i;
    int index = -1;
    String normalized = StringUtils.toLower(s);
    for (i = 0; i < PREFIXES.length; i++) {
      index = normalized.indexOf(StringUtils.toLower(PREFIXES[i]));
      if (index != -1) {
        index += PREFIXES[i].length();
        break;
      }
    }
    if (index == -1) throw new ODataException("S3Url", "Invalid S3 Url: " + s);

    s = s.substring(index);
    index = s.indexOf('/');
    
    // Splits at the first slash only; "b/k/l" gives key "k/l", and no slash gives an empty key.
    return (index == -1) ? new S3Url(s, "") : new S3Url(s.substring(0, index), s.substring(index + 1));
  }

  public String getBucket() {
    return this.bucket;
  }

  public String getKey() {
    return this.key;
  }

  public static boolean hasAnyPrefix(String value, String[] prefixes) {

    for (int i = 0; i < prefixes.length; i++) {
      String lowerValue = StringUtils.toLower(value);
      String lowerPrefix = StringUtils.toLower(prefixes[i]);
      if (lowerValue.startsWith(lowerPrefix))
        if (lowerValue.length() > lowerPrefix.length()) return true;
    }
    return false;
  }
}
