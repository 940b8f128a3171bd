package LorbeVel;

/**
 * Receives what a CertParser reads: each certificate (its DER encoding, serial number and issuer),
 * certificate details, and status reports.
 */
interface CertListener
{
    void onCertificateInfo(byte[] cert, String certNumber, String issuer, String connectionID, int extensions, int usage);

    void onCertificate(byte[] der, String certNumber, String issuer, String connectionID, boolean isAuthorized);

    void onStatusInfo(int hashCode, String alias, String error);
}
