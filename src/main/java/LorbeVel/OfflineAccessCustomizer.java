package LorbeVel;

import java.util.Map;

/**
 * Marks OAuth requests as asking for offline access.
 */
public class OfflineAccessCustomizer extends OAuthHandler
  {
    @Override
    public void configure(ConfigSession session) throws ConnectorException
      {

        super.configure(session);
      }

    /**
     * The base class version is not called here; the only effect is the added parameter.
     */
    @Override
    public void configureConnection(ConfigSession session, PkceParams oAuthRequest) throws ConnectorException
      {

        Map options = oAuthRequest.getParameters();
        options.put("token_access_type", "offline");
      }
  }
