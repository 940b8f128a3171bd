package LorbeVel;

import java.nio.charset.StandardCharsets;

/**
 * A DerWriter that also writes the ASN.1 string types of directory names (UTF8String,
 * PrintableString, IA5String, T61String, BMPString, and text as an OCTET STRING).
 */
class DerEncoder extends DerWriter {

    /** Whether the text holds only PrintableString characters. */
    static boolean isPrintable(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || " '()+,-./:=?".indexOf(c) >= 0))
                return false;
        }
        return true;
    }

    public void writeUtf8String(String value) {
        write(12, value.getBytes(StandardCharsets.UTF_8));
    }

    public void writePrintableString(String value) {
        write(19, value.getBytes(StandardCharsets.US_ASCII));
    }

    public void writeOctetString(String value) {
        writeOctetString(value.getBytes(StandardCharsets.UTF_8));
    }

    public void writeIa5String(String value) {
        write(22, value.getBytes(StandardCharsets.US_ASCII));
    }

    /** T61String: one byte per character. */
    public void writeT61String(String value) {
        write(20, value.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void writeBmpString(String value) {
        write(30, value.getBytes(StandardCharsets.UTF_16BE));
    }
}
