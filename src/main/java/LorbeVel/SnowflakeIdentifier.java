package LorbeVel;

/**
 * Describes the Snowflake JDBC driver.
 *
 */
class SnowflakeIdentifier extends CDataDriverFactory {

  /**
   * Every constructor registers the same driver class name, whatever name is passed.
   */
  public SnowflakeIdentifier() {
    super("cdata.jdbc.snowflake.SnowflakeDriver");
  }

  public SnowflakeIdentifier(String name) {
    super("cdata.jdbc.snowflake.SnowflakeDriver");
  }

  @Override
  public String getDefaultClassName() {
    return "cdata.jdbc.snowflake.SnowflakeDriver";
  }

  @Override
  public JdbcDriverFactory createInstance() {
    return new SnowflakeIdentifier("cdata.jdbc.snowflake.SnowflakeDriver");
  }

  @Override
  public String getQuoteFormat() {
    // Identifiers are wrapped in double quotes, so table x becomes "x".
    return "\"%s\"";
  }
}
