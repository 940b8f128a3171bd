package LorbeVel;

/**
 * Default values of the TLS handshake.
 */
class TlsDefaults
{
    /** The client certificate types a certificate request names: rsa_sign, dss_sign, ecdsa_sign. */
    static public final byte[] defaultCertificateTypes = new byte[]
    { 1, 2, 64 };
}
