package LorbeVel;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * An elliptic curve key as JOSE uses it: the curve (0 P-256, 1 P-384, 2 P-521, 10 secp256k1),
 * the public point x / y and, for a private key, d; other key kinds (X25519 ...) are kept as
 * JCA keys only.
 */
class Certificate3 {
    private static final String[] CURVE_NAMES = { "secp256r1", "secp384r1", "secp521r1" };

    private int curve = -1;
    private byte[] x = new byte[0];
    private byte[] y = new byte[0];
    private byte[] d = new byte[0];
    private PublicKey otherPublic;
    private PrivateKey otherPrivate;

    int getCurve() { return this.curve; }
    void setCurve(int curve) { this.curve = curve; }
    byte[] getX() { return this.x; }
    byte[] getY() { return this.y; }
    byte[] getPrivateKey() { return this.d; }
    void setX(byte[] b, int off, int len) { this.x = Arrays.copyOfRange(b, off, off + len); }
    void setY(byte[] b, int off, int len) { this.y = Arrays.copyOfRange(b, off, off + len); }
    void setPrivateKey(byte[] b, int off, int len) { this.d = Arrays.copyOfRange(b, off, off + len); }

    boolean isEmpty() {
        return this.x.length == 0 && this.d.length == 0 && this.otherPublic == null && this.otherPrivate == null;
    }

    boolean isPublicOnly() {
        return this.d.length == 0 && this.otherPrivate == null;
    }

    boolean lacksPrivateKey() {
        return isPublicOnly();
    }

    void reset() {
        this.curve = -1;
        this.x = new byte[0];
        this.y = new byte[0];
        this.d = new byte[0];
        this.otherPublic = null;
        this.otherPrivate = null;
    }

    /** Copies the public part of other. */
    void copyFrom(Certificate3 other) {
        reset();
        this.curve = other.curve;
        this.x = other.x.clone();
        this.y = other.y.clone();
        this.otherPublic = other.otherPublic;
    }

    /** Sets the key from a JCA key (isPrivate: a private key). */
    void setKey(Key key, boolean isPrivate) {
        reset();
        if (key instanceof ECPublicKey) setPublic((ECPublicKey) key);
        else if (key instanceof ECPrivateKey) setPrivate((ECPrivateKey) key);
        else if (key instanceof PrivateKey) this.otherPrivate = (PrivateKey) key;
        else this.otherPublic = (PublicKey) key;
    }

    /** Loads a key from its PKCS#8 (private) or SubjectPublicKeyInfo (public) DER encoding. */
    void load(byte[] encoded, boolean withPublic) {
        reset();
        try {
            try {
                PrivateKey k = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
                setPrivate((ECPrivateKey) k);
                return;
            } catch (Exception notPrivate) {
                // a public key
            }
            setPublic((ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded)));
        } catch (Exception e) {
            throw new SshException(e, 110, "Invalid EC key: " + e.getMessage());
        }
    }

    private void setPublic(ECPublicKey k) {
        this.curve = curveOf(k.getParams());
        int n = fieldBytes(k.getParams());
        this.x = fixed(k.getW().getAffineX(), n);
        this.y = fixed(k.getW().getAffineY(), n);
    }

    private void setPrivate(ECPrivateKey k) {
        this.curve = curveOf(k.getParams());
        int n = fieldBytes(k.getParams());
        this.d = fixed(k.getS(), n);
        ECPoint q = CertUtil.publicKeyOf(k) == null ? null : ((ECPublicKey) CertUtil.publicKeyOf(k)).getW();
        this.x = fixed(q.getAffineX(), n);
        this.y = fixed(q.getAffineY(), n);
    }

    /** The JCA public key. */
    PublicKey toPublicKey() throws Exception {
        if (this.otherPublic != null) return this.otherPublic;
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, this.x), new BigInteger(1, this.y)), params(this.curve)));
    }

    /** The JCA private key. */
    PrivateKey toPrivateKey() throws Exception {
        if (this.otherPrivate != null) return this.otherPrivate;
        if (this.d.length == 0) throw new SshException(110, "The key has no private part.");
        return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(new BigInteger(1, this.d), params(this.curve)));
    }

    static ECParameterSpec params(int curve) throws Exception {
        if (curve != 10 && (curve < 0 || curve >= CURVE_NAMES.length))
            throw new SshException(101, "Unsupported EC curve " + curve + ".");
        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(new ECGenParameterSpec(curve == 10 ? "secp256k1" : CURVE_NAMES[curve]));
        return ap.getParameterSpec(ECParameterSpec.class);
    }

    private static int curveOf(ECParameterSpec spec) {
        switch (spec.getCurve().getField().getFieldSize()) {
            case 256: return spec.getCurve().getA().signum() == 0 ? 10 : 0;
            case 384: return 1;
            case 521: return 2;
            default: return -1;
        }
    }

    private static int fieldBytes(ECParameterSpec spec) {
        return (spec.getCurve().getField().getFieldSize() + 7) / 8;
    }

    private static byte[] fixed(BigInteger v, int n) {
        byte[] b = CryptoUtil.unsigned(v);
        if (b.length >= n) return b;
        byte[] out = new byte[n];
        System.arraycopy(b, 0, out, n - b.length, b.length);
        return out;
    }
}
