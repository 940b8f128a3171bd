package LorbeVel;

/**
 * One certificate entry of a certificate exchange message (CertExchangeXml's entries): its XML
 * element for the request or the response, and the certs-only PKCS #7 part sent with a request
 * under its content id.
 */
interface SerialFormatter {
    /** The entry's element in a request, signed or unsigned. */
    String toRequestXml(boolean signed) throws SshException;

    /** The entry's element in a response, signed or unsigned. */
    String toResponseXml(boolean signed) throws SshException;

    /** The certs-only PKCS #7 bytes of the entry's certificate part. */
    byte[] getData();

    /** The content id of the entry's certificate part. */
    String getId();
}
