package LorbeVel;

import java.util.Map;

/**
 * Marks OAuth requests as asking for offline access.
 */
public class OfflineAccessCustomizer extends OAuthCustomizer
  {
    @Override
    public void customize(ConfigSession session) throws ODataException
      {

        super.customize(session);
      }

    /**
     * The base class version is not called here; the only effect is the added parameter.
     */
    @Override
    public void customize(ConfigSession session, OAuthBuilder oAuthRequest) throws ODataException
      {

        Map options = oAuthRequest.getParameters();
        options.put("token_access_type", "offline");
      }
  }
