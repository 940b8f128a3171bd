package LorbeVel;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;

/**
 * The public key operations of the TLS handshake on a certificate (Certificate2): RSA encryption
 * of the premaster secret with the peer's public key and its decryption with our private key, and
 * signatures (RSA PKCS#1 v1.5 or PSS, DSA, ECDSA, EdDSA) made with our key and checked with the
 * peer's.
 */
class RecordCodec
{
    static byte[] encryptWith(Certificate2 cert, byte[] data) throws Exception
    {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        return rsa.doFinal(data);
    }

    static byte[] decryptWith(Certificate2 cert, byte[] encrypted) throws Exception
    {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, cert.getPrivateKey());
        return rsa.doFinal(encrypted);
    }

    /**
     * Signs data with the certificate's private key.
     *
     * @param hashName the hash of the signature ("SHA256", "SHA384", ...); not used by EdDSA
     * @param pss      RSA-PSS rather than PKCS#1 v1.5 for an RSA key
     * @param hashData whether data is hashed by the signature (true) or is already the hash (false)
     * @param saltMode the PSS salt length in units of the hash length (1 or -1: the hash length)
     */
    static byte[] signWith(Certificate2 cert, byte[] data, String hashName, boolean pss, boolean hashData, int saltMode)
            throws InvalidInputException
    {
        try
        {
            PrivateKey key = cert.getPrivateKey();
            Signature s = newSignature(key.getAlgorithm(), hashName, pss, hashData);
            s.initSign(key);
            s.update(data);
            return s.sign();
        }
        catch (Exception e)
        {
            throw new InvalidInputException("Cannot sign with the certificate: " + e.getMessage());
        }
    }

    /** Checks a signature over data with the certificate's public key (see signWith). */
    static boolean verifyWith(Certificate2 cert, byte[] data, byte[] signature, String hashName, boolean pss, int saltMode,
            boolean hashData) throws Exception
    {
        PublicKey key = cert.getPublicKey();
        Signature s = newSignature(key.getAlgorithm(), hashName, pss, hashData);
        s.initVerify(key);
        s.update(data);
        return s.verify(signature);
    }

    private static Signature newSignature(String keyAlgorithm, String hashName, boolean pss, boolean hashData) throws Exception
    {
        String hash = hashName == null ? "SHA256" : hashName.toUpperCase(java.util.Locale.ROOT).replace("-", "");
        String jceHash = hash.startsWith("SHA") && !hash.startsWith("SHA3") && hash.length() > 3 && !hash.equals("SHA1")
                ? "SHA-" + hash.substring(3) : (hash.equals("SHA1") ? "SHA-1" : hash);
        if (keyAlgorithm.equals("EdDSA") || keyAlgorithm.equals("Ed25519") || keyAlgorithm.equals("Ed448"))
            return Signature.getInstance(keyAlgorithm);
        if (keyAlgorithm.equals("RSA") && pss)
        {
            Signature s = Signature.getInstance("RSASSA-PSS");
            int saltLength = CryptoUtil.digest(hash, new byte[0]).length;
            s.setParameter(new PSSParameterSpec(jceHash, "MGF1", new MGF1ParameterSpec(jceHash), saltLength, 1));
            return s;
        }
        String prefix = hashData ? hash : "NONE";
        if (keyAlgorithm.equals("EC"))
            return Signature.getInstance(prefix + "withECDSA");
        return Signature.getInstance(prefix + "with" + keyAlgorithm);
    }
}
