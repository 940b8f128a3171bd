package LorbeVel;

class ProtocolFactory extends ServiceFactory {
  /**
   * MYSQL protocol String.
   */
  public static String mysqlProtocol = "MYSQL";
  public static String tdsProtocol = "TDS";

  /**
   * Creates a <code>ResultSink</code> for the MYSQL protocol; any other protocol
   * is rejected with an exception.
   */
  @Override
  public ResultSink create(String instanceKey, String mode,
      OperatingMode operatingMode) throws ConnectorException {
    // Only MYSQL is accepted, compared without regard to case; TDS and any other mode are
    // rejected.
    if (mode.equalsIgnoreCase(mysqlProtocol)) {
      // MySQL protocol
      ResultSink dbConnection = new MySqlSession();

      ((MySqlSession) dbConnection).setMode(operatingMode);

      ((MySqlSession) dbConnection).initialize();

      dbConnection.open(instanceKey, new SessionHandler());

      return dbConnection;
    } else {
      throw ErrorMessages3.createException("",
          ErrorMessages3.format("The {0} protocol is not supported in this version of {1}.",
              new Object[] { mode, mode + " Remoting JDBC" }), new Object[0]);
    }

  }

}
