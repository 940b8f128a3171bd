package LorbeVel;

/**
 * createInstance returns a new instance of this same type.
 */
class MySqlDriverInfo extends MySqlDialect {

  public String getDefaultClassName() {
    return "cdata.jdbc.mysql.MySQLDriver";
  }

  public JdbcDriverFactory createInstance() {
    return new MySqlDriverInfo();
  }
}
