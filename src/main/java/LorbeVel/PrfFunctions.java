package LorbeVel;

/**
 * The pseudo-random functions that expand a secret into key material: SSL 3.0's, TLS 1.0/1.1's
 * (P_MD5 xor P_SHA1, RFC 2246 5) and TLS 1.2's P_SHA256 / P_SHA384 (RFC 5246 5). Each takes the
 * secret, the label and seed joined, and the number of bytes wanted.
 */
class PrfFunctions
{
    static byte[] tls12Sha256(byte[] secret, byte[] labelAndSeed, int count)
    {
        return pHash("SHA256", secret, labelAndSeed, count);
    }

    static byte[] tls12Sha384(byte[] secret, byte[] labelAndSeed, int count)
    {
        return pHash("SHA384", secret, labelAndSeed, count);
    }

    /** P_MD5 over the first half of the secret xor P_SHA1 over the second (they share a middle byte when odd). */
    static byte[] tls10Prf(byte[] secret, byte[] labelAndSeed, int count)
    {
        int half = (secret.length + 1) / 2;
        byte[] s1 = new byte[half];
        byte[] s2 = new byte[half];
        System.arraycopy(secret, 0, s1, 0, half);
        System.arraycopy(secret, secret.length - half, s2, 0, half);
        byte[] md5 = pHash("MD5", s1, labelAndSeed, count);
        byte[] sha1 = pHash("SHA1", s2, labelAndSeed, count);
        for (int i = 0; i < count; i++)
            md5[i] ^= sha1[i];
        return md5;
    }

    /**
     * SSL 3.0: MD5(secret + SHA1("A" + secret + seed)) + MD5(secret + SHA1("BB" + secret + seed)) ...
     */
    static byte[] ssl3Prf(byte[] secret, byte[] seed, int count)
    {
        byte[] out = new byte[count];
        int done = 0;
        for (int i = 0; done < count; i++)
        {
            byte[] letters = new byte[i + 1];
            java.util.Arrays.fill(letters, (byte) ('A' + i));
            byte[] inner = CryptoUtil.digest("SHA1", TlsLabels.concat(TlsLabels.concat(letters, secret), seed));
            byte[] block = CryptoUtil.digest("MD5", TlsLabels.concat(secret, inner));
            int n = Math.min(block.length, count - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        return out;
    }

    /** P_hash(secret, seed) = HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ..., A(i) = HMAC(secret, A(i-1)). */
    private static byte[] pHash(String hash, byte[] secret, byte[] seed, int count)
    {
        String mac = "HMAC" + hash;
        byte[] out = new byte[count];
        byte[] a = seed;
        int done = 0;
        while (done < count)
        {
            a = CryptoUtil.hmac(mac, secret, a);
            byte[] block = CryptoUtil.hmac(mac, secret, TlsLabels.concat(a, seed));
            int n = Math.min(block.length, count - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        return out;
    }
}
