package LorbeVel;

import java.util.HashMap;
import java.util.Map;

/**
 * OpenPGP names and numbers: error texts by code, algorithm and signature type names (RFC 9580
 * numbering), the salt length of a version 6 signature's hash, and hex output.
 */
final class PgpUtil {
    private static final Map<Integer, String> ERRORS = new HashMap<Integer, String>();

    static {
        ERRORS.put(105, "Invalid packet.");
        ERRORS.put(108, "Unsupported packet version.");
        ERRORS.put(114, "No matching key was found.");
        ERRORS.put(117, "Failed to load the private key.");
        ERRORS.put(125, "Invalid algorithm.");
        ERRORS.put(202, "Invalid index.");
        ERRORS.put(508, "No PGPKey.");
    }

    private PgpUtil() {
    }

    static String errorText(int code) {
        String text = ERRORS.get(code);
        return text != null ? text : "Error " + code + ".";
    }

    /** The salt length of a version 6 signature made with the hash algorithm; 0 when unknown. */
    static int saltLength(int hashAlgorithm) {
        switch (hashAlgorithm) {
            case 8:  // SHA256
            case 12: // SHA3-256
                return 16;
            case 9:  // SHA384
                return 24;
            case 10: // SHA512
            case 14: // SHA3-512
                return 32;
            case 11: // SHA224
                return 16;
            default:
                return 0;
        }
    }

    static void fillRandom(TextBuffer3 target, int length) {
        target.append(CryptoUtil.randomBytes(length), length);
    }

    static String hashAlgorithmName(int id) {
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
            default: return "Unknown(" + id + ")";
        }
    }

    static String publicKeyAlgorithmName(int id) {
        switch (id) {
            case 1: return "RSA";
            case 2: return "RSA Encrypt-Only";
            case 3: return "RSA Sign-Only";
            case 16: return "ElGamal";
            case 17: return "DSA";
            case 18: return "ECDH";
            case 19: return "ECDSA";
            case 22: return "EdDSA";
            case 25: return "X25519";
            case 26: return "X448";
            case 27: return "Ed25519";
            case 28: return "Ed448";
            default: return "Unknown(" + id + ")";
        }
    }

    static String symmetricAlgorithmName(int id) {
        switch (id) {
            case 1: return "IDEA";
            case 2: return "3DES";
            case 3: return "CAST5";
            case 4: return "BLOWFISH";
            case 7: return "AES128";
            case 8: return "AES192";
            case 9: return "AES256";
            case 10: return "TWOFISH";
            default: return "Unknown(" + id + ")";
        }
    }

    static String compressionAlgorithmName(int id) {
        switch (id) {
            case 0: return "Uncompressed";
            case 1: return "ZIP";
            case 2: return "ZLIB";
            case 3: return "BZIP2";
            default: return "Unknown(" + id + ")";
        }
    }

    static String aeadAlgorithmName(int id) {
        switch (id) {
            case 1: return "EAX";
            case 2: return "OCB";
            case 3: return "GCM";
            default: return "Unknown(" + id + ")";
        }
    }

    static String signatureTypeName(int type) {
        switch (type) {
            case 0x00: return "Binary document";
            case 0x01: return "Canonical text document";
            case 0x02: return "Standalone";
            case 0x10: return "Generic certification";
            case 0x11: return "Persona certification";
            case 0x12: return "Casual certification";
            case 0x13: return "Positive certification";
            case 0x18: return "Subkey binding";
            case 0x19: return "Primary key binding";
            case 0x1F: return "Direct key";
            case 0x20: return "Key revocation";
            case 0x28: return "Subkey revocation";
            case 0x30: return "Certification revocation";
            case 0x40: return "Timestamp";
            case 0x50: return "Third-party confirmation";
            default: return "Unknown(" + type + ")";
        }
    }

    /** Appends the password as UTF-8 bytes. */
    static void encodePassword(TextBuffer3 out, String password) {
        out.append(password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** A digest of the OpenPGP hash algorithm id, ready for update. */
    static CryptoUtil createDigest(int hashAlgorithm) throws InvalidInputException {
        String name = hashAlgorithmName(hashAlgorithm);
        if (name.startsWith("Unknown")) {
            throw new InvalidInputException("Unsupported hash algorithm: " + hashAlgorithm);
        }
        CryptoUtil hash = new CryptoUtil();
        hash.init(name);
        return hash;
    }

    /** Appends the first length bytes as upper-case hex. */
    static void appendHex(byte[] data, int length, TextBuffer3 out) {
        for (int i = 0; i < Math.min(length, data.length); i++) {
            out.append(String.format("%02X", data[i] & 0xFF));
        }
    }
}
