package LorbeVel;

import java.math.BigInteger;

/**
 * Combined key exchange algorithm.
*/
class HybridKeyExchange extends DhAgreement
{
   KeyUtil firstKey = new KeyUtil();  // first key(ECDH or X25519).
   MlKemKeyExchange secondKey = new MlKemKeyExchange(); // ML-KEM key(768 or 1024)

   public HybridKeyExchange()
   {
   }

   public void setSecondPublic(BigInteger keyFragment)
   {
   }

   public void setFirstPublic(BigInteger keyFragment)
   {
   }

   public void computeSecret()
   {
   }

   /**
   * Get the public component (ML-KEM public key || ECDH key).
   */
   public byte[] getPublicValue()
   {
     // Only X25519MLKEM768 (4588) puts ML-KEM first; the other two groups put the ECDH key first.
     ByteBuffer2 buffer = new ByteBuffer2();

     // PUBLIC
     if(requestedSize == 4588)
     {
       buffer.append(secondKey.getPublicValue());
       buffer.append(firstKey.getPublicValue());
     }
     else
     {
      buffer.append(firstKey.getPublicValue());
       buffer.append(secondKey.getPublicValue());
     }

     return buffer.toByteArray();
   }

   public byte[] getPublicValuePadded()
   {
      return getPublicValue();
   }

   /**
   * Set public value(ML-KEM public key || ECDH key).
   */
   public void setFirstPublicBytes(byte[] publicBytes)
   {
      int firstSize = 0;
      int secondSize = 0;

      // SIZE
      if(requestedSize == 4588)
      {
         firstSize = 32;
         // A peer ML-KEM share is 1088 bytes when we hold the private key, and 1184 bytes as an
         // encapsulation key otherwise. For example, 4588 as initiator expects 1088 + 32 = 1120
         // bytes.
         secondSize = ((secondKey.hasPrivateKey()) ? 1088 : 1184);
      }
      else if(requestedSize == 4587)
      {
         firstSize = 65;
         secondSize = ((secondKey.hasPrivateKey()) ? 1088 : 1184);
      }
      else if(requestedSize == 4589)
      {
         firstSize = 97;
         // Both branches are 1568, so the expected size does not depend on who holds the private
         // key.
         secondSize = ((secondKey.hasPrivateKey()) ? 1568 : 1568);
      }

      // CHECK size
      if(publicBytes.length != (firstSize + secondSize))
        throw new SshException("Invalid share size.");

      byte[] firstSharedSecret = new byte[firstSize];
      byte[] secondSharedSecret = new byte[secondSize];

      // SPLIT.
      if(requestedSize == 4588)        // X25519MLKEM768
      {
         // ML-KEM || ECDH
         System.arraycopy(publicBytes, 0, secondSharedSecret, 0, secondSize);
         System.arraycopy(publicBytes, secondSize, firstSharedSecret, 0, firstSize);
      }
      else                             // secp256r1MLKEM768 & secp384r1MLKEM1024
      {
         // ECDH || ML-KEM
         System.arraycopy(publicBytes, 0, firstSharedSecret, 0, firstSize);
         System.arraycopy(publicBytes, firstSize, secondSharedSecret, 0, secondSize);
      }

      // CONFIGURATION
      firstKey.setPeerPublic(firstSharedSecret);
      secondKey.setFirstPublicBytes(secondSharedSecret);
   }

   /**
   * Get a shared secret(ML-KEM temp key || ECDH key).
   */
   public byte[] getSharedSecret()
   {
      // The two secrets are joined in the same order as the public values: ML-KEM first only for
      // 4588.
      ByteBuffer2 buffer = new ByteBuffer2();

      // SHARED
      if(requestedSize == 4588)
      {
         buffer.append(secondKey.getSharedSecret());
         buffer.append(firstKey.getSharedSecret());
      }
      else
      {
         buffer.append(firstKey.getSharedSecret());
         buffer.append(secondKey.getSharedSecret());
      }

      return buffer.toByteArray();
   }

   public byte[] getSharedSecretPadded()
   {
      return getSharedSecret();
   }


   /**
   * Set supported groups and algorithm.
   */
   public void setGroup(int groupName)
   {
      if(groupName == 4588)             // X25519MLKEM768
      {
         firstKey.setCurveType(5);
         secondKey.setParameterSet(768);
      }
      else if(groupName == 4587)        // secp256r1MLKEM768
      {
         firstKey.setCurveType(0);
         secondKey.setParameterSet(768);
      }
      else if(groupName == 4589)        // secp384r1MLKEM1024
      {
         firstKey.setCurveType(1);
         secondKey.setParameterSet(1024);
      }
      else
        throw new SshException("Unknown hybrid group id.");

      // Set only after a known group has been configured, so an exception leaves the earlier group
      // in place.
      requestedSize = groupName;
   }

   /**
   * Generates the ML-KEM & ECDH or X25519 keys.
  */
   public void generateKeys() throws InvalidInputException
   {
      // ECDH key
      firstKey.generateKeyPair();

      // ML-KEM key
      secondKey.generateKeyPair();
   }

  /**
   * Generates only ECDH.
   */
   public void generateFirstKey() throws InvalidInputException
   {
      firstKey.generateKeyPair();
   }
}
