package LorbeVel;

/**
 * Hex text of bytes.
 */
final class Hex {
    private Hex() {
    }

    /** Lower-case hex digits of data. */
    static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) for (byte b : data) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }
}
