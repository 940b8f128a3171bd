package LorbeVel;

public class ParquetSettings extends DatabaseDialect2 {
  public ParquetSettings(SchemaAccess config) {
    super(config);
  }

  /**
   * Accepts the short name "parquet" or the full driver class name, compared without regard to
   * case. Null or empty input returns false.
   */
  public static boolean isParquetDriver(String className) {
    return (!StringUtils.isNullOrEmpty(className)) && ((StringUtils.equalsIgnoreCase(className, "parquet")) || (StringUtils.equalsIgnoreCase(className, "cdata.jdbc.parquet.ParquetDriver")));
  }

  @Override
  public QueryOptions getSettings() {
    QueryOptions options = super.getSettings();
    // Parquet connections always turn on automatic reconnect.
    options.autoReconnect = true;
    return options;
  }
}
