package LorbeVel;

/**
 * Applies the default property handler to the credentials context.
 */
public class DefaultAuthUrlSetter extends PropertySetter implements AuthUrlAware
{
    @Override
    public void configure(ConfigSession context) throws ODataException
    {
        apply(context, new DefaultPropertyHandler());
    }
}
