package LorbeVel;

import java.nio.charset.StandardCharsets;

/**
 * The fixed labels of the TLS handshake: the Finished labels (RFC 5246 7.4.9), the SSL 3.0
 * sender codes and the TLS 1.3 CertificateVerify context strings (RFC 8446 4.4.3).
 */
class TlsLabels
{
    static final byte[] clientFinishedLabel = ascii("client finished");
    static final byte[] serverFinishedLabel = ascii("server finished");
    /** SSL 3.0 sender of the Finished hash: "CLNT" and "SRVR". */
    static final byte[] ssl3ClientSender = { 0x43, 0x4C, 0x4E, 0x54 };
    static final byte[] ssl3ServerSender = { 0x53, 0x52, 0x56, 0x52 };
    static final byte[] clientCertVerifyContext = ascii("TLS 1.3, client CertificateVerify");
    static final byte[] serverCertVerifyContext = ascii("TLS 1.3, server CertificateVerify");

    private static byte[] ascii(String s)
    {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** a followed by b. */
    static byte[] concat(byte[] a, byte[] b)
    {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
