package LorbeVel;

/**
 * Authenticator that applies the AuthURL property from the context.
 */
public class AuthUrlPropertySetter extends OAuthAuthenticator implements Authenticator
{
    public AuthUrlPropertySetter() { }
    
    @Override
    public void configure(ConfigSession context) throws ConnectorException
    {
        // Runs the OAuth authorization with a config keyed on the AuthURL property.
        authorize(context, new AzureOAuthConfig("AuthURL"));
    }
    
}
