package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA with the key of a certificate: PKCS#1 v1.5 or PSS signatures over data (hash index
 * 1 SHA-1, 2 SHA-256, 3 SHA-384, 4 SHA-512; raw: the data is already the hash, v1.5 only) and
 * PKCS#1 v1.5 or OAEP encryption of the input. With encodeOutput the output is base64 text bytes.
 */
class RsaSigner {
    private final Object owner;
    private final Object context;
    private int hashIndex = 2;
    private boolean pss;
    private boolean raw;
    private boolean useOaep;
    private String oaepHash = "SHA-1";
    private boolean encodeOutput;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private byte[] data = new byte[0];
    private byte[] input = new byte[0];
    private byte[] signature = new byte[0];
    private byte[] output = new byte[0];

    RsaSigner(Object owner, Object context) {
        this.owner = owner;
        this.context = context;
    }

    void setHashIndex(int index) { this.hashIndex = index; }
    void setSignatureMode(int index) { setHashIndex(index); }
    void setPss(boolean pss) { this.pss = pss; }
    void setRaw(boolean raw) { this.raw = raw; }
    void setUseOaep(boolean useOaep) { this.useOaep = useOaep; }
    void setEncodeOutput(boolean encode) { this.encodeOutput = encode; }
    void setData(byte[] data) { this.data = data == null ? new byte[0] : data; }
    void setData(String data) { setData(data == null ? null : data.getBytes(StandardCharsets.UTF_8)); }
    void setInput(byte[] input) { this.input = input == null ? new byte[0] : input; }
    void setSignature(byte[] signature) { this.signature = signature == null ? new byte[0] : signature; }
    byte[] getSignature() { return this.signature; }

    /** The OAEP hash by index (0 or 1 SHA-1, 2 SHA-256, 3 SHA-384, 4 SHA-512). */
    void setHashAlgorithm(int index) { this.oaepHash = index <= 1 ? "SHA-1" : hashName(index); }

    /** The OAEP hash by name ("SHA1", "SHA256" ...). */
    void setHashName(String name) { this.oaepHash = CryptoUtil.newDigest(name).getAlgorithm(); }

    void setPrivateKey(Certificate2 cert) { this.privateKey = requireKey(cert.getPrivateKey()); }
    void setCertificate(Certificate2 cert) { setPrivateKey(cert); }
    void setPublicCert(Certificate2 cert) { this.publicKey = requireKey(cert.getPublicKey()); }
    void setRecipientCert(Certificate2 cert) { setPublicCert(cert); }

    /** Loads the signing key from a certificate store (the extra settings need nothing here). */
    void configureKey(int storeType, String store, String password, String subject) {
        setPrivateKey(new Certificate2(storeType, store, password, subject));
    }

    void configureKey(int storeType, String store, String password, String subject, String settings) {
        configureKey(storeType, store, password, subject);
    }

    /** The signature, or the result of encrypt / decrypt. */
    byte[] getOutput() {
        return this.encodeOutput ? Base64.getEncoder().encode(this.output) : this.output;
    }

    void sign() {
        try {
            if (this.raw) {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.ENCRYPT_MODE, this.privateKey);
                this.signature = c.doFinal(CryptoUtil.digestInfo(hashName(this.hashIndex).replace("-", ""), this.data));
            } else {
                Signature s = signature();
                s.initSign(this.privateKey);
                s.update(this.data);
                this.signature = s.sign();
            }
            this.output = this.signature;
        } catch (Exception e) {
            throw new SshException(e, 205, "Unable to sign: " + e.getMessage());
        }
    }

    boolean verify() {
        try {
            if (this.raw) {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, this.publicKey);
                return java.security.MessageDigest.isEqual(c.doFinal(this.signature),
                        CryptoUtil.digestInfo(hashName(this.hashIndex).replace("-", ""), this.data));
            }
            Signature s = signature();
            s.initVerify(this.publicKey);
            s.update(this.data);
            return s.verify(this.signature);
        } catch (Exception e) {
            return false;
        }
    }

    void encrypt() {
        try {
            Cipher c = cipher();
            c.init(Cipher.ENCRYPT_MODE, this.publicKey, oaepSpec());
            this.output = c.doFinal(this.input);
        } catch (Exception e) {
            throw new SshException(e, 111, "Unable to encrypt: " + e.getMessage());
        }
    }

    void decrypt() {
        try {
            Cipher c = cipher();
            c.init(Cipher.DECRYPT_MODE, this.privateKey, oaepSpec());
            this.output = c.doFinal(this.input);
        } catch (Exception e) {
            throw new SshException(e, 111, "Unable to decrypt: " + e.getMessage());
        }
    }

    private Signature signature() throws Exception {
        String h = hashName(this.hashIndex);
        if (!this.pss) return Signature.getInstance(h.replace("-", "") + "withRSA");
        Signature s = Signature.getInstance("RSASSA-PSS");
        int saltLength = CryptoUtil.newDigest(h).getDigestLength();
        s.setParameter(new PSSParameterSpec(h, "MGF1", new MGF1ParameterSpec(h), saltLength, 1));
        return s;
    }

    private Cipher cipher() throws Exception {
        return Cipher.getInstance(this.useOaep ? "RSA/ECB/OAEPPadding" : "RSA/ECB/PKCS1Padding");
    }

    private OAEPParameterSpec oaepSpec() {
        if (!this.useOaep) return null;
        return new OAEPParameterSpec(this.oaepHash, "MGF1", new MGF1ParameterSpec(this.oaepHash), PSource.PSpecified.DEFAULT);
    }

    private static String hashName(int index) {
        switch (index) {
            case 0: return "MD5";
            case 1: return "SHA-1";
            case 3: return "SHA-384";
            case 4: return "SHA-512";
            default: return "SHA-256";
        }
    }

    private static <T> T requireKey(T key) {
        if (key == null) throw new SshException(205, "The certificate has no usable RSA key.");
        return key;
    }
}
