package LorbeVel;

public class ReflectiveResolver implements TypeResolver, ConnectionAware {

    private TypeResolver resolver = TypeResolvers.getDefault();
    private SchemaAccess connection;

    /**
     * Class resolution is delegated to the default resolver.
     */
    @Override
	public Class resolveClass(String className) throws ODataException {
        return resolver.resolveClass(className);
    }

    //handle KeyMaterialProvider properties
    @Override
	public Object resolveValue(String name) throws ODataException {
    	// Requires setConnection to have been called with a Connection2, otherwise the cast fails.
    	KeyMaterialProvider keyMaterial = ((Connection2) connection).getKeyMaterialProvider();
        if (keyMaterial == null) {
            return null;
        }
        try {
            return keyMaterial.getValue(StringUtils.normalizeName(name), true);
        } catch (Exception e) {
            throw ErrorFactory2.wrap((Throwable) e);
        }
    }

    @Override
	public void setConnection(SchemaAccess connection2) {
        this.connection = connection2;
    }
}
