package LorbeVel;

class OracleOciDriverInfo extends OracleDialect {

  @Override
  public String getDefaultClassName() {
    // Class name returned for this driver by default.
    return "cdata.jdbc.oracleoci.OracleOciDriver";
  }

  @Override
  public Driver2 createInstance() {
    return new OracleOciDriverInfo();
  }

  @Override
  public String getParamMarker() {
    // Statements use positional "?" parameter markers.
    return "?";
  }
}
