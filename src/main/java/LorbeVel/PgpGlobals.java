package LorbeVel;

import java.util.Arrays;

/**
 * Settings shared by all OpenPGP keys of the process: the Version header of armored output, the
 * length of key ids shown (4 or 8 octets) and the algorithm preferences written into new keys'
 * self-signatures. Preferences are octet lists; the AEAD list holds (cipher, mode) pairs.
 */
final class PgpGlobals {
    static int keyIdLength = 8;

    private static String versionHeader = "";
    private static byte[] preferredSymmetric = {9, 8, 7};
    private static byte[] preferredAead = {9, 2, 7, 2};
    private static byte[] preferredHash = {10, 9, 8};
    private static byte[] preferredCompression = {2, 1, 0};

    private PgpGlobals() {
    }

    static synchronized String getVersionHeader() {
        return versionHeader;
    }

    static synchronized void setVersionHeader(String value) {
        versionHeader = value == null ? "" : value;
    }

    static synchronized byte[] getPreferredSymmetricAlgorithms() {
        return preferredSymmetric.clone();
    }

    static synchronized void setPreferredSymmetricAlgorithms(byte[] list, int length) {
        preferredSymmetric = Arrays.copyOf(list, length);
    }

    static synchronized byte[] getPreferredAeadAlgorithms() {
        return preferredAead.clone();
    }

    static synchronized void setPreferredAeadAlgorithms(byte[] list, int length) {
        preferredAead = Arrays.copyOf(list, length);
    }

    static synchronized byte[] getPreferredHashAlgorithms() {
        return preferredHash.clone();
    }

    static synchronized void setPreferredHashAlgorithms(byte[] list, int length) {
        preferredHash = Arrays.copyOf(list, length);
    }

    static synchronized byte[] getPreferredCompressionAlgorithms() {
        return preferredCompression.clone();
    }

    static synchronized void setPreferredCompressionAlgorithms(byte[] list, int length) {
        preferredCompression = Arrays.copyOf(list, length);
    }

    /**
     * The names of a preference list, comma separated. kind is the signature subpacket type the
     * list comes from: 11 symmetric, 21 hash, 22 compression, 39 AEAD (cipher/mode pairs).
     */
    static String describeAlgorithms(int kind, byte[] list) {
        StringBuilder text = new StringBuilder();
        int step = kind == 39 ? 2 : 1;
        for (int i = 0; i + step <= list.length; i += step) {
            if (text.length() > 0) {
                text.append(',');
            }
            int id = list[i] & 0xFF;
            switch (kind) {
                case 11:
                    text.append(PgpUtil.symmetricAlgorithmName(id));
                    break;
                case 21:
                    text.append(PgpUtil.hashAlgorithmName(id));
                    break;
                case 22:
                    text.append(PgpUtil.compressionAlgorithmName(id));
                    break;
                case 39:
                    text.append(PgpUtil.symmetricAlgorithmName(id)).append('-')
                            .append(PgpUtil.aeadAlgorithmName(list[i + 1] & 0xFF));
                    break;
                default:
                    text.append(id);
            }
        }
        return text.toString();
    }
}
