package LorbeVel;

import java.math.BigInteger;

// ML-KEM密钥交换
class MlKemKeyExchange extends DhAgreement {
    private int keySize = 0;
    private byte[] privateKey2 = null;
    private byte[] publicKey = null;

    private byte[] ciphertext = null;
    private byte[] sharedSecret2 = null;

    /**
     * The side holding a private key returns its public key. The other side encapsulates against
     * the stored peer key, keeps the shared secret and returns the ciphertext. Each call
     * encapsulates again and replaces the stored secret.
     */
    @Override
    public byte[] getPublicValue() {
        if (hasPrivateKey()) {
            return publicKey;
        }
        try {
            byte[][] results = CryptoUtil.mlKemEncapsulate(publicKey);
            sharedSecret2 = results[1];
            return results[0];
        } catch (InvalidInputException e) {
            throw new SshException(e);
        }
    }

    @Override
    public byte[] getPublicValuePadded() {
        return getPublicValue();
    }

    /**
     * The big-integer setters and computeSecret do nothing. Values arrive through
     * setFirstPublicBytes, and the secret is produced in getSharedSecret.
     */
    @Override
    public void setSecondPublic(BigInteger maybeSecond) {
    }

    @Override
    public void setFirstPublic(BigInteger first) {
    }

    @Override
    public void computeSecret() {
    }

    /**
     * The key holder decapsulates the received ciphertext on every call. The other side returns
     * the secret from the last getPublicValue call, which is null before that call.
     */
    @Override
    public byte[] getSharedSecret() {
        if (hasPrivateKey()) {
            try {
                return CryptoUtil.mlKemDecapsulate(privateKey2, ciphertext);
            } catch (InvalidInputException e) {
                throw new SshException(e);
            }
        }
        return sharedSecret2;
    }

    @Override
    public byte[] getSharedSecretPadded() {
        return getSharedSecret();
    }

    /**
     * The received bytes are a ciphertext for the key holder and a public key for the other side.
     * generateKeyPair must therefore run before this call to get the first meaning.
     */
    @Override
    public void setFirstPublicBytes(byte[] firstBytes) {
        if (hasPrivateKey()) {
            ciphertext = firstBytes;
        } else {
            publicKey = firstBytes;
        }
    }

    public void setParameterSet(int bits) {
        this.keySize = bits;
    }

    /**
     * Only ids 512, 513 and 514 are accepted, mapping to parameter sets 512, 768 and 1024. Any
     * other id throws before requestedSize is changed.
     */
    public void setGroupId(int groupId) {
        if (groupId == 512) {
            keySize = 512;
        } else if (groupId == 513) {
            keySize = 768;
        } else if (groupId == 514) {
            keySize = 1024;
        } else {
            throw new SshException("Unknown ML-KEM group id.");
        }
        this.requestedSize = groupId;
    }

    public void generateKeyPair() throws InvalidInputException {
        byte[][] pair = CryptoUtil.mlKemGenerateKeyPair(keySize);
        privateKey2 = pair[0];
        publicKey = pair[1];
    }

    public boolean hasPrivateKey() {
        return privateKey2 != null;
    }
}
