package LorbeVel;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * The classic half of a hybrid key exchange: an ephemeral ECDH (secp256r1, secp384r1) or X25519
 * key pair, the peer's public value and the shared secret (the x coordinate for ECDH, the 32-byte
 * X25519 result), on Bouncy Castle's curve arithmetic.
 */
class KeyUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 0 secp256r1, 1 secp384r1, 5 X25519. */
    private int curveType = 0;
    private BigInteger privateScalar;
    private byte[] privateKey;
    private byte[] publicValue;
    private byte[] peerPublic;

    /**
     * The TLS named group of a certificate's key: 23 to 25 secp256r1/384r1/521r1, 26 to 28
     * brainpoolP256r1/384r1/512r1, 29 X25519 (and Ed25519), 30 X448 (and Ed448); -1 for others.
     */
    static int curveIdOf(java.security.PublicKey key) {
        if (key instanceof java.security.interfaces.ECPublicKey) {
            java.security.spec.EllipticCurve curve = ((java.security.interfaces.ECPublicKey) key).getParams().getCurve();
            String[] names = { "secp256r1", "secp384r1", "secp521r1", "brainpoolP256r1", "brainpoolP384r1", "brainpoolP512r1" };
            for (int i = 0; i < names.length; i++) {
                X9ECParameters named = ECNamedCurveTable.getByName(names[i]);
                if (curve.getField() instanceof java.security.spec.ECFieldFp
                        && ((java.security.spec.ECFieldFp) curve.getField()).getP().equals(named.getCurve().getField().getCharacteristic())
                        && curve.getA().equals(named.getCurve().getA().toBigInteger())) {
                    return 23 + i;
                }
            }
            return -1;
        }
        String name = key == null ? "" : key.getAlgorithm();
        if (key instanceof java.security.interfaces.EdECKey) {
            name = ((java.security.interfaces.EdECKey) key).getParams().getName();
        } else if (key instanceof java.security.interfaces.XECKey
                && ((java.security.interfaces.XECKey) key).getParams() instanceof java.security.spec.NamedParameterSpec) {
            name = ((java.security.spec.NamedParameterSpec) ((java.security.interfaces.XECKey) key).getParams()).getName();
        }
        if (name.equalsIgnoreCase("Ed25519") || name.equalsIgnoreCase("X25519")) return 29;
        if (name.equalsIgnoreCase("Ed448") || name.equalsIgnoreCase("X448")) return 30;
        return -1;
    }

    public void setCurveType(int curveType) {
        this.curveType = curveType;
    }

    private X9ECParameters curve() throws InvalidInputException {
        if (curveType == 0) return CustomNamedCurves.getByName("secp256r1");
        if (curveType == 1) return CustomNamedCurves.getByName("secp384r1");
        throw new InvalidInputException("Unsupported curve type: " + curveType);
    }

    public void generateKeyPair() throws InvalidInputException {
        if (curveType == 5) {
            privateKey = new byte[X25519.SCALAR_SIZE];
            X25519.generatePrivateKey(RANDOM, privateKey);
            publicValue = new byte[X25519.POINT_SIZE];
            X25519.generatePublicKey(privateKey, 0, publicValue, 0);
            return;
        }
        X9ECParameters params = curve();
        BigInteger n = params.getN();
        do {
            privateScalar = new BigInteger(n.bitLength(), RANDOM);
        } while (privateScalar.signum() == 0 || privateScalar.compareTo(n) >= 0);
        publicValue = params.getG().multiply(privateScalar).normalize().getEncoded(false);
    }

    /** The public value: the uncompressed point (ECDH) or the 32-byte u coordinate (X25519). */
    public byte[] getPublicValue() {
        return publicValue;
    }

    public void setPeerPublic(byte[] peerPublic) {
        this.peerPublic = peerPublic;
    }

    public byte[] getSharedSecret() {
        try {
            if (curveType == 5) {
                byte[] secret = new byte[X25519.POINT_SIZE];
                if (!X25519.calculateAgreement(privateKey, 0, peerPublic, 0, secret, 0)) {
                    throw new InvalidInputException("Invalid X25519 public value.");
                }
                return secret;
            }
            X9ECParameters params = curve();
            ECPoint shared = params.getCurve().decodePoint(peerPublic).multiply(privateScalar).normalize();
            if (shared.isInfinity()) {
                throw new InvalidInputException("Invalid ECDH public value.");
            }
            return shared.getAffineXCoord().getEncoded();
        } catch (InvalidInputException e) {
            throw new SshException(e);
        }
    }
}
