package LorbeVel;

import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A hash by name ("MD5", "SHA1", "SHA256", "SHA384", "SHA512"): with a key it is the HMAC of that
 * hash, without one (null or empty) the plain digest.
 */
class KeyedHash extends BlockTransform {
    private MessageDigest md;
    private Mac mac;

    KeyedHash(String algorithm, byte[] key) throws InvalidInputException {
        String name = algorithm.toUpperCase().replace("-", "");
        try {
            if (key != null && key.length > 0) {
                mac = Mac.getInstance("Hmac" + name);
                mac.init(new SecretKeySpec(key, "Hmac" + name));
            } else {
                md = MessageDigest.getInstance(name.startsWith("SHA") ? "SHA-" + name.substring(3) : name);
            }
        } catch (Exception e) {
            throw new InvalidInputException("Unsupported hash algorithm: " + algorithm);
        }
    }

    @Override
    public void init() {
        if (mac != null)
            mac.reset();
        else
            md.reset();
        position = 0;
        data = new byte[0];
    }

    @Override
    protected void update(byte[] pData, int pStart, int pLength) {
        if (mac != null)
            mac.update(pData, pStart, pLength);
        else
            md.update(pData, pStart, pLength);
        position += pLength;
    }

    @Override
    protected byte[] finishBlock() {
        return mac != null ? mac.doFinal() : md.digest();
    }

    @Override
    public int getOutputSize() {
        return mac != null ? mac.getMacLength() : md.getDigestLength();
    }
}
