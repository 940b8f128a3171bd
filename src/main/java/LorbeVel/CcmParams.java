package LorbeVel;

/**
 * The parameters of one CCM operation (CcmBlockCipher.processCcm): the AES key, the 7 to 13 byte
 * nonce, the associated data (may be null), and the tag buffer of macLength bytes, which
 * encryption fills and decryption checks.
 */
class CcmParams {
    byte[] key;
    byte[] nonce;
    byte[] associatedData;
    byte[] mac;
    int macLength;
}
