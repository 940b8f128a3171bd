package LorbeVel;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A named key loaded from text or a key store: its JCA public/private keys and, for RSA, the raw
 * key material. status is 1 once a key was loaded.
 */
class KeyContainer {
  String name = "";
  int status;
  RsaKeyPacket rsaKey;
  PublicKey publicKey;
  PrivateKey privateKey;

  void setName(String name) {
    this.name = name;
  }


  boolean hasPrivateKey() {
    return this.privateKey != null || (this.rsaKey != null && this.rsaKey.privateExponent != null && this.rsaKey.privateExponent.length > 0);
  }
}
