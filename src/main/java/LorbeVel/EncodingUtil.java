package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The base64url text (no padding) of JOSE headers and hex parsing; each call replaces the
 * contents of the target buffer.
 */
final class EncodingUtil {
    private EncodingUtil() {
    }

    /** base64url of bytes. */
    static void encodeBytes(byte[] data, int offset, int length, TextBuffer3 target) {
        byte[] part = java.util.Arrays.copyOfRange(data, offset, offset + length);
        target.setText(Base64.getUrlEncoder().withoutPadding().encodeToString(part));
    }

    /** base64url of the UTF-8 bytes of text. */
    static void encodeText(String text, TextBuffer3 target) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        encodeBytes(b, 0, b.length, target);
    }

    /** The UTF-8 text of base64url (padding and line breaks allowed). */
    static void decodeToText(String encoded, TextBuffer3 target) {
        target.setText(new String(decode(encoded), StandardCharsets.UTF_8));
    }

    /** The bytes written as hex digits in text (such as a thumbprint). */
    static void parseBytes(String hex, TextBuffer3 target) {
        String h = hex.replaceAll("[\\s:]", "");
        byte[] out = new byte[h.length() / 2];
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        target.setBytes(out);
    }

    private static byte[] decode(String encoded) {
        String s = encoded.replaceAll("[\\s=]", "").replace('+', '-').replace('/', '_');
        return Base64.getUrlDecoder().decode(s);
    }
}
