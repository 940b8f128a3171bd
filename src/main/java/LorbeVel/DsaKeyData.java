package LorbeVel;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * DSA key from its raw values: p (prime), q (subgroupOrder), g (generator), x (private), y
 * (public). It builds whichever JCA keys those values allow.
 */
class DsaKeyData extends AsymmetricKeyData {
   public BigInteger privateValue = null;
   public BigInteger prime = null;
   public BigInteger subgroupOrder = null;
   public BigInteger generator = null;
   public BigInteger publicValue = null;

   public DsaKeyData() {
      this.keyType = 2;
   }

   public void buildKeyPair(String provider) {
      // p, q and g are all required, plus at least one of x or y.
      if (this.prime != null && this.subgroupOrder != null && this.generator != null) {
         if (this.publicValue == null && this.privateValue == null) {
            throw new SshException(280, "DSA key data contained no public or private values.");
         }

         // derive y = g^x mod p when only the private value is known
         if (this.publicValue == null) {
            this.publicValue = this.generator.modPow(this.privateValue, this.prime);
         }

         try {
            KeyFactory factory = this.getKeyFactory("DSA", provider);
            // Always true at this point, because y was either given or derived just above.
            if (this.publicValue != null) {
               this.publicKey = factory.generatePublic(new DSAPublicKeySpec(this.publicValue, this.prime, this.subgroupOrder, this.generator));
            }

            if (this.privateValue != null) {
               this.privateKey = factory.generatePrivate(new DSAPrivateKeySpec(this.privateValue, this.prime, this.subgroupOrder, this.generator));
            }

         } catch (Exception e) {
            // Any JCA failure, such as the provider or invalid values, becomes a single error with
            // code 280, and the cause is dropped.
            throw new SshException(280, "Could not validate DSA key data.");
         }
      } else {
         throw new SshException(280, "DSA key data is missing one or more parameters.");
      }
   }

   @Override
   public int getKeySize() {
      // The key size is the bit length of p. For a 1024-bit p it is 1024; without p it is 0.
      return this.prime != null ? this.prime.bitLength() : 0;
   }
}
