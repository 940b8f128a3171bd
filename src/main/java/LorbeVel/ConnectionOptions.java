package LorbeVel;

// Database connection settings.
class ConnectionOptions {

  public String host;
  public String user;
  public String password;
  public String database;
  public String charset;
  public boolean useSsl;
  public boolean compress;
  
}
