package LorbeVel;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The key values of an asymmetric algorithm (keyType: 2 for DSA) and the JCA keys that subclasses
 * build from them.
 */
abstract class AsymmetricKeyData {
   public int keyType;
   public PublicKey publicKey = null;
   public PrivateKey privateKey = null;

   /** The key factory of the algorithm, from the named provider when one is given. */
   protected KeyFactory getKeyFactory(String algorithm, String provider) throws Exception {
      return provider == null || provider.length() == 0 ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
   }

   /** The key size in bits. */
   public abstract int getKeySize();
}
