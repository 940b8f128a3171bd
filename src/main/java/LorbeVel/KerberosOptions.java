package LorbeVel;

public class KerberosOptions
{
  /**
   * Option names are copied one by one and are case-sensitive as written here.
   */
  public static final String[] KERBEROS_OPTION_NAMES = { "kerberosspn", "kerberosuser", "kerberostoken", "kerberoskeytabfile", "KerberosKDC", "KerberosKDCPort", "KerberosRealm", "KerberosTicketCache", "KerberosServiceKDC", "KerberosServiceKDCPort", "KerberosServiceRealm", "KerberosUseTCP", "KerberosCNameLookup", "KerberosEncryptionTypes", "KerberosIntermediateRealms", "KerberosIntermediateKDCHosts", "KerberosIntermediateKDCPorts", "KerberosForwardable" };

  public static void copyOptions(ConnectionProperties info, SchemaAccess public_props) throws ODataException
  {

    // Empty or null values are skipped, so they never overwrite what info already holds.
    for (int i = 0; i < KERBEROS_OPTION_NAMES.length; i++)
    {

      // The ticket cache has its own rule for falling back to the environment.
      if (StringUtils.isEqual(KERBEROS_OPTION_NAMES[i], "KerberosTicketCache"))
      {
        KerberosOptions.copyTicketCache(info, public_props);
      }
      else
      {

        if (!StringUtils.isNullOrEmpty(public_props.getProperty(KERBEROS_OPTION_NAMES[i])))
        {
          info.setProperty(KERBEROS_OPTION_NAMES[i], public_props.getProperty(KERBEROS_OPTION_NAMES[i]));
        }

      }

    }

  }

  /**
   * Collects the connection's Kerberos options into a fresh property set and passes it to the
   * request.
   */
  public static void applyOptions(HttpRequest api, Connection2 connection) throws ConnectorException
  {
    ConnectionProperties info = RecordFactory.createEmpty();

    KerberosOptions.copyOptions(info, connection);

    api.applyKerberosSettings(info);
  }

  // Falls back to the KRB5CCNAME variable when no ticket cache is configured.
  private static void copyTicketCache(ConnectionProperties info, SchemaAccess public_props) throws ODataException
  {
    if (!StringUtils.isNullOrEmpty(public_props.getProperty("KerberosTicketCache")))
    {
      info.setProperty("KerberosTicketCache", public_props.getProperty("KerberosTicketCache"));
    }
    else
    {
      String krb5ccname = ConfigLoader.getValue("KRB5CCNAME", null, public_props.getLogger());

      // A missing variable, or one naming a file that does not exist, leaves the option unset.
      if (StringUtils.isNullOrEmpty(krb5ccname) || !StringUtils.fileExists(krb5ccname))
      {
        return;
      }

      info.setProperty("KerberosTicketCache", krb5ccname);
    }
  }
}
