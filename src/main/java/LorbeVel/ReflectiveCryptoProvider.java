package LorbeVel;

import java.util.List;

/**
 * Cryptographic provider that delegates to a provider class through reflection.
 */
class ReflectiveCryptoProvider extends CryptoProvider
{
    private String className = "";
    private Object instance = null;

    private static Object invokeMethod(Object o, String name, Object[] params) throws InvalidInputException {
        try {
            Class[] paramTypes = new Class[0];

            if (params != null) {
                paramTypes = new Class[params.length];

                for (int i = 0; i < params.length; i++)
                    paramTypes[i] = params[i].getClass();
            }

            return o
                .getClass()
                .getMethod(name, paramTypes)
                .invoke(o, params);
        }
        catch (Exception error) {
            throw (InvalidInputException) (
                new InvalidInputException("Could not call method \"" + name + "\": method does not exist.")
            );
        }
    }

    private static Object createInstance(Object o,
        String name,
        String entry,
        String clazz) throws InvalidInputException {
        try {
            return invokeMethod(o, name, new Object[]{entry});
        }
        catch (Exception error) {
            throw (InvalidInputException) (new InvalidInputException(
                "Could not create instance of " + clazz + " \"" + entry + "\": " +
                SshException.messageOf(error)
            ));
        }
    }

    private static Object instantiate(Class c) throws Exception {
        return c.newInstance();
    }

    public ReflectiveCryptoProvider(String cls) throws Exception {
        Class providerClass = Class.forName(cls);
        instance = instantiate(providerClass);
        className = cls;
    }

    /**
     * Get the name of this provider.
     */
    @Override
    public String getProviderName() {
        return className;
    }

    /**
     * Get the list of asymmetric algorithms this provider supports.
     */
    @Override
    public List listEntries() throws InvalidInputException {
        return (List) invokeMethod(instance, "getAsymmetricAlgorithms", null);
    }

    /**
     * Get the asymmetric algorithm.
     */
    @Override
    public AsymmetricAlgorithm getKey(String algorithm)
        throws InvalidInputException {
        return (AsymmetricAlgorithm) createInstance(instance,
            "getAsymmetricAlgorithm", algorithm, "asymmetric algorithm");
    }

    /**
     * Get the hash algorithm
     */
    @Override
    public BlockTransform getCertificate(String algorithm) throws InvalidInputException {
        return (BlockTransform) createInstance(instance,
            "getHashAlgorithm", algorithm, "hash algorithm");
    }

    /**
     * Get the keyed hash algorithm.
     */
    @Override
    public BytesBase getSecretKey(String algorithm) throws InvalidInputException {
        return (BytesBase) createInstance(instance,
            "getKeyedHashAlgorithm", algorithm, "keyed hash algorithm");
    }

    /**
     * Get the random number generator.
     */
    @Override
    public RandomGenerator getCertChain(String algorithm) throws InvalidInputException {
        return (RandomGenerator) createInstance(instance,
            "getRandomNumberGenerator", algorithm, "random number generator");
    }

    /**
     * Get the symmetric cipher algorithm.
     */
    @Override
    public CipherParameters getPrivateKey(String algorithm)
        throws InvalidInputException {
        return (CipherParameters) createInstance(instance,
            "getSymmetricAlgorithm", algorithm, "symmetric algorithm");
    }
}
