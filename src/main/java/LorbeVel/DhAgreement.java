package LorbeVel;

import java.math.BigInteger;

/**
 * Base of the key agreements (ML-KEM, hybrid ECDH + ML-KEM): public value out, peer value in,
 * shared secret out. requestedSize holds the requested key size or group id.
 */
abstract class DhAgreement {
    protected int requestedSize = 0;

    public int getBitLength() {
        return requestedSize;
    }

    public abstract byte[] getPublicValue();

    public abstract byte[] getPublicValuePadded();

    public abstract void setFirstPublic(BigInteger first);

    public abstract void setSecondPublic(BigInteger second);

    public abstract void setFirstPublicBytes(byte[] firstBytes);

    public abstract void computeSecret();

    public abstract byte[] getSharedSecret();

    public abstract byte[] getSharedSecretPadded();
}
