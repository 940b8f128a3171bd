package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.util.Arrays;
import javax.crypto.KeyAgreement;

/**
 * Elliptic curve operations on Certificate3 keys for JOSE and XML encryption: new key pairs,
 * ECDH key agreement with the Concat KDF of NIST SP 800-56A (algorithm type 13; type 99 gives
 * the shared secret itself, for an HKDF done by the caller) and ECDSA signatures in the raw
 * R || S form. As the ECC component of SymmetricCipherWrapper its other settings (ECIES: KDF, salt,
 * label, info...) are kept by name (SettingsEngine) and read with process("Name").
 */
class ConcatKdf extends SettingsEngine {
    /** True while the owner applies its defaults. */
    boolean busy;

    private final Object owner;
    private final Object context;
    private int curve;
    private int algorithmType = 13;
    private String digest = "SHA-256";
    private byte[] algorithmId = new byte[0];
    private byte[] partyUInfo = new byte[0];
    private byte[] partyVInfo = new byte[0];
    private byte[] suppPubInfo = new byte[0];
    private byte[] suppPrivInfo = new byte[0];
    private Certificate3 privateKey;
    private Certificate3 publicKey;
    private byte[] derivedKey = new byte[0];
    private boolean prehashed;
    private byte[] data = new byte[0];
    private byte[] signature = new byte[0];

    ConcatKdf(Object owner, Object context) {
        super(owner, context);
        this.owner = owner;
        this.context = context;
    }

    /** The key of a certificate as DER: its EC private key (PKCS#8) when it has one, else its public key. */
    static byte[] toBytes(Certificate2 cert) {
        PrivateKey k = cert.getPrivateKey();
        if (k instanceof ECPrivateKey) return k.getEncoded();
        return cert.getPublicKeyBytes();
    }

    /**
     * For generateKeyPair the curve (0 P-256, 1 P-384, 2 P-521); for ECDSA the hash
     * (2 SHA-256, 3 SHA-384, 4 SHA-512).
     */
    void setCurve(int curve) { this.curve = curve; }
    void setAlgorithmType(int type) { this.algorithmType = type; }
    void setAlgorithmId(byte[] v) { this.algorithmId = nonNull(v); }
    void setPartyUInfo(byte[] v) { this.partyUInfo = nonNull(v); }
    void setPartyVInfo(byte[] v) { this.partyVInfo = nonNull(v); }
    void setSuppPubInfo(byte[] v) { this.suppPubInfo = nonNull(v); }
    void setSuppPrivInfo(byte[] v) { this.suppPrivInfo = nonNull(v); }
    void setPrivateKey(Certificate3 key) { this.privateKey = key; }
    void setPublicKey(Certificate3 key) { this.publicKey = key; }
    void setPublicCert(Certificate3 key) { this.publicKey = key; }
    void setPrehashed(boolean prehashed) { this.prehashed = prehashed; }
    void setData(byte[] data) { this.data = nonNull(data); }
    void setSignature(byte[] signature) { this.signature = nonNull(signature); }
    byte[] getSignature() { return this.signature; }
    byte[] getDerivedKey() { return this.derivedKey; }
    byte[] getKey() { return getDerivedKey(); }

    /** The ECDSA hash, as setCurve: 2 SHA-256, 3 SHA-384, 4 SHA-512. */
    void setOutputLength(int hash) { setCurve(hash); }

    /** The data to sign. */
    void setKey(byte[] data) { setData(data); }

    /** The charset of text data. */
    String getCharset() { return "UTF-8"; }

    /** The component that takes the private key (setAlgorithm). */
    ConcatKdf getHashEngine() { return this; }

    /** Takes the private key from its PEM text (PKCS #8). */
    void setAlgorithm(String pem) {
        try {
            byte[] der = StringUtil.fromPem(pem);
            PrivateKey key = java.security.KeyFactory.getInstance("EC").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(der));
            Certificate3 holder = new Certificate3();
            holder.setKey(key, true);
            setPrivateKey(holder);
        } catch (Exception e) {
            throw new SshException(e, 205, "Invalid EC private key: " + e.getMessage());
        }
    }

    /** Applies ("Name=Value") or reads ("Name") a setting. */
    String process(String setting) { return config(setting); }

    /** Signs the data (see sign); the signature is then the output. */
    void finish() { sign(); }

    byte[] getOutput() { return getSignature(); }

    void setUseNonce(boolean v) { set("UseNonce", v); }
    void setBlockSize(int v) { set("BlockSize", v); }
    void setSaltLength(int v) { set("SaltLength", v); }
    void setDebug(boolean v) { set("Debug", v); }
    void setFixedInfo(byte[] v) { set("FixedInfo", StringUtil.toHex(nonNull(v))); }
    void setSalt(byte[] v) { set("Salt", StringUtil.toHex(nonNull(v))); }
    void setIterations(int v) { set("Iterations", v); }
    void setLabel(String v) { set("Label", v); }
    void setInfo(byte[] v) { set("Info", StringUtil.toHex(nonNull(v))); }
    void setKdfName(String v) { set("KDF", v); }
    void setKeyLength(int v) { set("KeyLength", v); }
    void setPassword(String v) { set("Password", v); }
    void setStrict(boolean v) { set("Strict", v); }
    void setEnabled(boolean v) { set("Enabled", v); }

    /** The KDF hash: 13 SHA-256, 14 SHA-384, 15 SHA-512. */
    void setHashAlgorithm(int id) {
        this.digest = id == 14 ? "SHA-384" : id == 15 ? "SHA-512" : "SHA-256";
    }

    /** The KDF hash by name ("SHA256", "sha-384" ...). */
    void setDigestAlgorithm(String name) {
        this.digest = CryptoUtil.newDigest(name).getAlgorithm();
    }

    /** A new key pair on the curve set. */
    Certificate3 generateKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(Certificate3.params(this.curve));
            KeyPair kp = g.generateKeyPair();
            Certificate3 key = new Certificate3();
            key.setKey(kp.getPrivate(), true);
            return key;
        } catch (SshException e) {
            throw e;
        } catch (Exception e) {
            throw new SshException(e, 101, "Cannot create an EC key: " + e.getMessage());
        }
    }

    /** Agrees on the shared secret of the private and public key and derives the key from it. */
    void deriveKey() {
        byte[] z;
        try {
            PrivateKey prv = this.privateKey.toPrivateKey();
            KeyAgreement ka = KeyAgreement.getInstance(prv.getAlgorithm().equals("EC") ? "ECDH" : "XDH");
            ka.init(prv);
            ka.doPhase(this.publicKey.toPublicKey(), true);
            z = ka.generateSecret();
        } catch (SshException e) {
            throw e;
        } catch (Exception e) {
            throw new SshException(e, 110, "Key agreement failed: " + e.getMessage());
        }
        this.derivedKey = this.algorithmType == 99 ? z : concatKdf(z);
    }

    void derive() {
        deriveKey();
    }

    /** Concat KDF: hash(counter || Z || OtherInfo) blocks up to the length in SuppPubInfo (bits). */
    private byte[] concatKdf(byte[] z) {
        MessageDigest md = CryptoUtil.newDigest(this.digest);
        int bits = this.suppPubInfo.length == 4
                ? ((this.suppPubInfo[0] & 0xff) << 24) | ((this.suppPubInfo[1] & 0xff) << 16) | ((this.suppPubInfo[2] & 0xff) << 8) | (this.suppPubInfo[3] & 0xff)
                : md.getDigestLength() * 8;
        int length = Math.max(1, (bits + 7) / 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int counter = 1; out.size() < length; counter++) {
            md.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
            md.update(z);
            md.update(this.algorithmId);
            md.update(this.partyUInfo);
            md.update(this.partyVInfo);
            md.update(this.suppPubInfo);
            md.update(this.suppPrivInfo);
            out.write(md.digest(), 0, md.getDigestLength());
        }
        return Arrays.copyOf(out.toByteArray(), length);
    }

    /** Signs the data with the private key (ECDSA, raw R || S). */
    void sign() {
        try {
            Signature s = ecdsa();
            s.initSign(this.privateKey.toPrivateKey());
            s.update(this.data);
            this.signature = s.sign();
        } catch (SshException e) {
            throw e;
        } catch (Exception e) {
            throw new SshException(e, 205, "Unable to sign: " + e.getMessage());
        }
    }

    boolean verify() {
        try {
            Signature s = ecdsa();
            s.initVerify(this.publicKey.toPublicKey());
            s.update(this.data);
            return s.verify(this.signature);
        } catch (Exception e) {
            return false;
        }
    }

    private Signature ecdsa() throws Exception {
        if (this.prehashed) return Signature.getInstance("NONEwithECDSAinP1363Format");
        String h = this.curve == 3 ? "SHA384" : this.curve == 4 ? "SHA512" : "SHA256";
        return Signature.getInstance(h + "withECDSAinP1363Format");
    }

    private static byte[] nonNull(byte[] v) {
        return v == null ? new byte[0] : v;
    }
}
