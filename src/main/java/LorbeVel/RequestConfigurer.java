package LorbeVel;

/**
 * Callback that adjusts connection properties before an authentication handler runs.
 */
public interface RequestConfigurer
{
  void configure(ConnectionProperties props)
      throws ConnectorException;
}
