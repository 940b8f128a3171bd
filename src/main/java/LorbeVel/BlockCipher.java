package LorbeVel;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on javax.crypto for JWE content encryption: cipher mode 0 CBC, 1 ECB, 6 GCM (with additional
 * data and an authentication tag of tagLength bits); padding 0 PKCS7, other values none.
 */
class BlockCipher {
    private final Object owner;
    private final Object context;
    private int cipherMode;
    private int paddingMode;
    private byte[] key;
    private byte[] iv;
    private byte[] input = new byte[0];
    private byte[] additionalData = new byte[0];
    private int tagLength = 128;
    private byte[] authTag = new byte[0];
    private byte[] output = new byte[0];

    BlockCipher(Object owner, Object context) {
        this.owner = owner;
        this.context = context;
    }

    void setCipherMode(int mode) { this.cipherMode = mode; }
    void setPaddingMode(int padding) { this.paddingMode = padding; }
    void setKey(byte[] key) { this.key = key; }
    void setIV(byte[] iv) { this.iv = iv; }
    void setInput(byte[] input) { this.input = input == null ? new byte[0] : input; }
    void setAdditionalData(byte[] data) { this.additionalData = data == null ? new byte[0] : data; }
    void setTagLength(int bits) { this.tagLength = bits; }
    void setAuthTag(byte[] tag) { this.authTag = tag == null ? new byte[0] : tag; }
    byte[] getAuthTag() { return this.authTag; }
    byte[] getOutput() { return this.output; }

    /** Encrypts the input; in GCM mode the tag is split off into the auth tag. */
    void encrypt() {
        byte[] out;
        try {
            out = init(Cipher.ENCRYPT_MODE, this.tagLength).doFinal(this.input);
        } catch (Exception e) {
            throw new SshException(e, 114, "Error encrypting: " + e.getMessage());
        }
        if (this.cipherMode == 6) {
            int t = this.tagLength / 8;
            this.output = Arrays.copyOf(out, out.length - t);
            this.authTag = Arrays.copyOfRange(out, out.length - t, out.length);
        } else {
            this.output = out;
        }
    }

    /** Decrypts the input; in GCM mode the auth tag is checked and a wrong one throws. */
    void decrypt() {
        try {
            if (this.cipherMode == 6) {
                Cipher c = init(Cipher.DECRYPT_MODE, this.authTag.length * 8);
                byte[] all = Arrays.copyOf(this.input, this.input.length + this.authTag.length);
                System.arraycopy(this.authTag, 0, all, this.input.length, this.authTag.length);
                this.output = c.doFinal(all);
            } else {
                this.output = init(Cipher.DECRYPT_MODE, 0).doFinal(this.input);
            }
        } catch (Exception e) {
            throw new SshException(e, 115, "Error decrypting: " + e.getMessage());
        }
    }

    private Cipher init(int op, int tagBits) throws Exception {
        SecretKeySpec k = new SecretKeySpec(this.key, "AES");
        Cipher c;
        if (this.cipherMode == 6) {
            c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(op, k, new GCMParameterSpec(tagBits, this.iv));
            c.updateAAD(this.additionalData);
        } else if (this.cipherMode == 1) {
            c = Cipher.getInstance("AES/ECB/" + (this.paddingMode == 0 ? "PKCS5Padding" : "NoPadding"));
            c.init(op, k);
        } else {
            c = Cipher.getInstance("AES/CBC/" + (this.paddingMode == 0 ? "PKCS5Padding" : "NoPadding"));
            c.init(op, k, new IvParameterSpec(this.iv));
        }
        return c;
    }
}
