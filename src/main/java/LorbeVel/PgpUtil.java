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

    /** The suites of a preferred AEAD cipher suites subpacket: octet pairs of cipher and AEAD mode. */
    static String aeadSuitesText(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < data.length; i += 2) {
            text.append(i > 0 ? ", " : "").append(symmetricAlgorithmName(data[i] & 0xFF));
            text.append('-').append(aeadAlgorithmName(data[i + 1] & 0xFF));
        }
        return text.toString();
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

    /** The key size in bits of an OpenPGP symmetric algorithm. */
    static int keySizeBits(int algorithm) {
        switch (algorithm) {
            case 2:  // TripleDES
            case 8:  // AES192
            case 12: // Camellia192
                return 192;
            case 1:  // IDEA
            case 3:  // CAST5
            case 4:  // Blowfish
            case 7:  // AES128
            case 11: // Camellia128
                return 128;
            case 9:  // AES256
            case 10: // Twofish
            case 13: // Camellia256
                return 256;
            default:
                throw new SshException(125, errorText(125));
        }
    }

    /** The block size in bits of an OpenPGP symmetric algorithm: 64 for the older ciphers, else 128. */
    static int blockSizeBits(int algorithm) {
        keySizeBits(algorithm);
        return algorithm <= 4 ? 64 : 128;
    }

    /** The tag length in bytes of an OpenPGP AEAD algorithm (1 EAX, 2 OCB, 3 GCM). */
    static int aeadTagLength(int aeadAlgorithm) {
        aeadNonceLength(aeadAlgorithm);
        return 16;
    }

    /** The nonce length in bytes of an OpenPGP AEAD algorithm: 16 EAX, 15 OCB, 12 GCM. */
    static int aeadNonceLength(int aeadAlgorithm) {
        switch (aeadAlgorithm) {
            case 1: return 16;
            case 2: return 15;
            case 3: return 12;
            default: throw new SshException(125, errorText(125));
        }
    }

    // the cipher name CryptoUtil takes for an OpenPGP symmetric algorithm
    private static String cipherName(int algorithm) {
        switch (algorithm) {
            case 2: return "3DES";
            case 4: return "BLOWFISH";
            case 7:
            case 8:
            case 9: return "AES";
            default: throw new SshException(125, "Unsupported symmetric algorithm: " + symmetricAlgorithmName(algorithm));
        }
    }

    /** A cipher of the OpenPGP symmetric algorithm (mode and padding as CryptoUtil numbers them). */
    static CryptoUtil createCipher(int algorithm, byte[] key, byte[] iv, boolean decrypt, int mode, int padding) {
        CryptoUtil cipher = new CryptoUtil();
        cipher.init(cipherName(algorithm), key, iv, decrypt, mode, padding);
        return cipher;
    }

    /** An AES AEAD cipher of the OpenPGP AEAD algorithm (1 EAX, 2 OCB, 3 GCM); tagLength in bytes. */
    static CryptoUtil createAead(int algorithm, int aeadAlgorithm, byte[] key, byte[] nonce, byte[] aad, int tagLength, boolean decrypt) {
        String mode = aeadAlgorithm == 1 ? "EAX" : aeadAlgorithm == 2 ? "OCB" : "GCM";
        aeadNonceLength(aeadAlgorithm);
        CryptoUtil cipher = new CryptoUtil();
        cipher.init(cipherName(algorithm) + "-" + mode, key, nonce, decrypt, 1, 1);
        cipher.setNonce(nonce, tagLength, aad);
        return cipher;
    }

    /** HKDF (RFC 5869) with the hash 1 MD5, 2 SHA1, 3 SHA256, 4 SHA384, 5 SHA512. */
    static byte[] hkdf(int hash, byte[] info, byte[] salt, byte[] keyMaterial, int length) {
        String[] names = { "", "HMACMD5", "HMACSHA1", "HMACSHA256", "HMACSHA384", "HMACSHA512" };
        if (hash < 1 || hash >= names.length) {
            throw new SshException(125, errorText(125));
        }
        byte[] prk = CryptoUtil.hmac(names[hash], salt, keyMaterial);
        byte[] out = new byte[length];
        byte[] t = new byte[0];
        for (int done = 0, i = 1; done < length; i++) {
            byte[] input = new byte[t.length + info.length + 1];
            System.arraycopy(t, 0, input, 0, t.length);
            System.arraycopy(info, 0, input, t.length, info.length);
            input[input.length - 1] = (byte) i;
            t = CryptoUtil.hmac(names[hash], prk, input);
            int n = Math.min(t.length, length - done);
            System.arraycopy(t, 0, out, done, n);
            done += n;
        }
        return out;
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

    // curve ids 0 P-256, 1 P-384, 2 P-521, 3 Ed25519, 4 Ed448, 5 Curve25519 (X25519), 6 X448, by OID octets
    private static final String[] CURVE_OIDS = { "2a8648ce3d030107", "2b81040022", "2b81040023",
            "2b06010401da470f01", "2b6571", "2b060104019755010501", "2b656f" };
    private static final String[] CURVE_NAMES = { "NIST P-256", "NIST P-384", "NIST P-521", "Ed25519", "Ed448",
            "Curve25519", "X448" };

    /** The OID octets (without tag and length) an OpenPGP key names its curve by. */
    static byte[] encodeCurveOid(int curveId) {
        if (curveId < 0 || curveId >= CURVE_OIDS.length) {
            throw new SshException(145, "Unsupported curve: " + curveId);
        }
        return java.util.HexFormat.of().parseHex(CURVE_OIDS[curveId]);
    }

    /** The curve id of OID octets read from a key; -1 for an unknown curve. */
    static int decodeCurveId(byte[] oid) {
        for (int i = 0; i < CURVE_OIDS.length; i++) {
            if (java.util.Arrays.equals(oid, encodeCurveOid(i))) {
                return i;
            }
        }
        return -1;
    }

    static String curveName(int curveId) {
        return curveId >= 0 && curveId < CURVE_NAMES.length ? CURVE_NAMES[curveId] : "Unknown(" + curveId + ")";
    }

    /** The current time in seconds since 1970, as OpenPGP stores times. */
    static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Appends a time in seconds since 1970 written with the date pattern. */
    static void appendDate(long seconds, String pattern, TextBuffer3 out) {
        out.append(DateFormatter.format(new java.util.Date(seconds * 1000L), pattern));
    }

    /** Appends the two-octet checksum OpenPGP keys use: the sum of the octets modulo 65536. */
    static void appendChecksum(byte[] data, int length, TextBuffer3 out) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        out.append((byte) (sum >> 8));
        out.append((byte) sum);
    }

    /** Appends the first length bytes as upper-case hex. */
    static void appendHex(byte[] data, int length, TextBuffer3 out) {
        for (int i = 0; i < Math.min(length, data.length); i++) {
            out.append(String.format("%02X", data[i] & 0xFF));
        }
    }
}
