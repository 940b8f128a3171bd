package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Checks that a certificate chains to trusted roots: the roots given (PEM, base64 blocks or raw
 * DER text, one after another) or, with none given, the JDK's trusted certificates. The online
 * check turns revocation checking on.
 */
class CertificateValidator {
    private final List<byte[]> trusted = new ArrayList<byte[]>();
    private int flags;
    private boolean onlineCheck;

    void setTrustedCertificates(String certificates) {
        this.trusted.clear();
        this.trusted.addAll(split(certificates));
    }

    void setTrustedRoots(String roots) {
        setTrustedCertificates(roots);
    }

    void setFlags(int flags) {
        this.flags = flags;
    }

    void setOnlineCheck(boolean onlineCheck) {
        this.onlineCheck = onlineCheck;
    }

    /** 0 when trusted; else an error code whose text goes to error[0]. subject[0] gets the certificate's subject. */
    int validate(Certificate2 cert, String[] error, String[] subject) {
        if (subject != null && subject.length > 0) subject[0] = cert.getSubject();
        StringBuilder pem = new StringBuilder();
        for (byte[] der : this.trusted) pem.append(CertUtil.toPem(der, "CERTIFICATE")).append("\r\n");
        return CertUtil.validateChain(cert, "", pem.toString(), "", this.flags, new String[1], error, this.onlineCheck ? 1 : 0);
    }

    /** The DER certificates in the text. */
    private static List<byte[]> split(String text) {
        List<byte[]> out = new ArrayList<byte[]>();
        if (text == null || text.trim().isEmpty()) return out;
        if (text.contains("-----BEGIN")) {
            for (String b64 : CertUtil.parseChain(text)) out.add(Base64.getMimeDecoder().decode(b64));
            return out;
        }
        byte[] raw = text.getBytes(StandardCharsets.ISO_8859_1);
        if ((raw[0] & 0xff) == 0x30) {
            int pos = 0;
            while (pos < raw.length) {
                if (raw[pos] == 13 || raw[pos] == 10) {
                    pos++;
                    continue;
                }
                int end = derEnd(raw, pos);
                out.add(java.util.Arrays.copyOfRange(raw, pos, end));
                pos = end;
            }
            return out;
        }
        StringBuilder block = new StringBuilder();
        for (String line : text.split("\\r?\\n")) {
            block.append(line.trim());
            try {
                byte[] der = Base64.getDecoder().decode(block.toString());
                if (der.length > 1 && derEnd(der, 0) == der.length) {
                    out.add(der);
                    block.setLength(0);
                }
            } catch (RuntimeException incomplete) {
                // more lines belong to this certificate
            }
        }
        return out;
    }

    private static int derEnd(byte[] der, int start) {
        int[] pos = { start };
        int len = CertUtil.derHeader(der, pos);
        return pos[0] + len;
    }
}
