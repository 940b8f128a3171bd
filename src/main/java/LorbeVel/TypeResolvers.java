package LorbeVel;

/**
 * The type resolvers scripts fall back on: the default one loads classes by name and knows no
 * named values.
 */
final class TypeResolvers {
    private static final TypeResolver DEFAULT = new TypeResolver() {
        @Override
        public Class resolveClass(String className) throws ODataException {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new ODataException("rsb:type", "Unknown class '" + className + "'.");
            }
        }

        @Override
        public Object resolveValue(String name) {
            return null;
        }
    };

    private TypeResolvers() {
    }

    static TypeResolver getDefault() {
        return DEFAULT;
    }
}
