package LorbeVel;

/**
 * Names of algorithms: digest OIDs as Java digest names, and the OpenPGP public-key and hash
 * algorithm numbers (RFC 9580) as display names.
 */
final class AlgorithmNames {
    private AlgorithmNames() {
    }

    /** The Java digest name of a digest algorithm OID; the OID itself when unknown. */
    static String forOid(String oid) {
        switch (oid == null ? "" : oid) {
            case "1.2.840.113549.2.5": return "MD5";
            case "1.3.14.3.2.26": return "SHA-1";
            case "2.16.840.1.101.3.4.2.4": return "SHA-224";
            case "2.16.840.1.101.3.4.2.1": return "SHA-256";
            case "2.16.840.1.101.3.4.2.2": return "SHA-384";
            case "2.16.840.1.101.3.4.2.3": return "SHA-512";
            case "2.16.840.1.101.3.4.2.8": return "SHA3-256";
            case "2.16.840.1.101.3.4.2.9": return "SHA3-384";
            case "2.16.840.1.101.3.4.2.10": return "SHA3-512";
            default: return oid;
        }
    }

    static String publicKeyAlgorithm(int id) {
        switch (id) {
            case 1: return "RSA";
            case 2: return "RSA Encrypt-Only";
            case 3: return "RSA Sign-Only";
            case 16: return "Elgamal";
            case 17: return "DSA";
            case 18: return "ECDH";
            case 19: return "ECDSA";
            case 22: return "EdDSA";
            case 25: return "X25519";
            case 26: return "X448";
            case 27: return "Ed25519";
            case 28: return "Ed448";
            default: return "Unknown (" + id + ")";
        }
    }

    static String hashAlgorithm(int id) {
        switch (id) {
            case 1: return "MD5";
            case 2: return "SHA1";
            case 3: return "RIPEMD160";
            case 8: return "SHA256";
            case 9: return "SHA384";
            case 10: return "SHA512";
            case 11: return "SHA224";
            case 12: return "SHA3-256";
            case 14: return "SHA3-512";
            default: return "Unknown (" + id + ")";
        }
    }

    /** Appends the first length bytes as upper-case hex. */
    static void appendHex(byte[] data, int length, TextBuffer3 out) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(String.format("%02X", data[i] & 0xff));
        out.append(sb.toString());
    }
}
