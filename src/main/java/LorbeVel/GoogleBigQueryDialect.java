package LorbeVel;

/**
 * Dialect for the BigQuery JDBC driver; every constructor and copy() pass the same fixed driver
 * class name, and identifiers are quoted with backticks.
 */
class GoogleBigQueryDialect extends CDataDriverFactory {

  public GoogleBigQueryDialect() {
    super("cdata.jdbc.googlebigquery.GoogleBigQueryDriver");
  }

  /**
   * The apiRoot argument is ignored; the driver class name is always the fixed one.
   */
  public GoogleBigQueryDialect(String apiRoot) {
    super("cdata.jdbc.googlebigquery.GoogleBigQueryDriver");
  }

  @Override
  public String getDriverClassName() {
    return "cdata.jdbc.googlebigquery.GoogleBigQueryDriver";
  }

  @Override
  public JdbcDriverFactory createInstance() {
    return new GoogleBigQueryDialect("cdata.jdbc.googlebigquery.GoogleBigQueryDriver");
  }


  @Override
  public String getQuoteFormat() {
    return "`%s`";
  }


}
