package LorbeVel;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * An elliptic-curve key as its curve's object identifier, the private scalar and the public
 * point's coordinates, each a big-endian unsigned value of the curve's field length.
 */
class AsnKey {
    /** The private scalar. */
    byte[] scalar;
    /** The public point's x coordinate. */
    byte[] curveA;
    /** The public point's y coordinate. */
    byte[] curveB;

    private String curveOid = "";

    AsnKey() {
    }

    /** Sets the curve by its object identifier (e.g. 1.2.840.10045.3.1.7 for P-256). */
    void setAlgorithm(String curveOid) {
        this.curveOid = curveOid;
    }

    String getCurveOid() {
        return curveOid;
    }

    /** The curve's field length in bytes. */
    int getLength() {
        X9ECParameters params = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(curveOid));
        if (params == null) {
            throw new SshException("Unsupported curve: " + curveOid);
        }
        return (params.getCurve().getFieldSize() + 7) / 8;
    }

    /** The unsigned value of data (leading zeros dropped) left-padded with zeros to length bytes. */
    static byte[] padToLength(byte[] data, int length) {
        int start = 0;
        while (start < data.length - 1 && data[start] == 0 && data.length - start > length) {
            start++;
        }
        int count = data.length - start;
        byte[] result = new byte[Math.max(length, count)];
        System.arraycopy(data, start, result, result.length - count, count);
        return result;
    }

    boolean hasPublicKey() {
        return curveA != null && curveB != null;
    }

    /** The public point: 04 || x || y, or compressed 02/03 (the parity of y) || x. */
    byte[] getPublicKey(boolean compressed) {
        if (compressed) {
            byte[] out = new byte[1 + curveA.length];
            out[0] = (byte) (new BigInteger(1, curveB).testBit(0) ? 3 : 2);
            System.arraycopy(curveA, 0, out, 1, curveA.length);
            return out;
        }
        byte[] out = new byte[1 + curveA.length + curveB.length];
        out[0] = 4;
        System.arraycopy(curveA, 0, out, 1, curveA.length);
        System.arraycopy(curveB, 0, out, 1 + curveA.length, curveB.length);
        return out;
    }
}
