package LorbeVel;

/**
 * Authenticator that applies the AuthURL property from the context.
 */
public class AuthUrlPropertySetter extends PropertySetter implements Authenticator
{
    public AuthUrlPropertySetter() { }
    
    @Override
    public void configure(ConfigSession context) throws ODataException
    {
        copyProperty(context, new PropertyName("AuthURL"));
    }
    
}
