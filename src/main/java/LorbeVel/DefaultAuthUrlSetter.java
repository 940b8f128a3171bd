package LorbeVel;

/**
 * Applies the default property handler to the credentials context.
 */
public class DefaultAuthUrlSetter extends OAuthAuthenticator implements AuthUrlAware
{
    @Override
    public void configure(ConfigSession context) throws ConnectorException
    {
        authorize(context, new AzureOAuthConfig());
    }
}
