package LorbeVel;

class OracleOciDriverInfo extends OracleDialect {

  @Override
  public String getDefaultClassName() {
    // Class name returned for this driver by default.
    return "cdata.jdbc.oracleoci.OracleOciDriver";
  }

  @Override
  public JdbcDriverFactory createInstance() {
    return new OracleOciDriverInfo();
  }

  @Override
  public String getParamMarker() {
    // Statements use positional "?" parameter markers.
    return "?";
  }
}
