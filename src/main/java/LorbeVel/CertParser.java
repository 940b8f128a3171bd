package LorbeVel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads encoded certificates. process() loads the data given to setEncoded as a certificate store
 * of the type set with setMode (Certificate2's store types; 99, any, by default) and reports each
 * certificate of it, in chain order, to the listener. load() makes one DER certificate the current
 * one, which the getters describe.
 */
class CertParser
{
    private CertListener listener;
    private int mode = 99;
    private byte[] encoded;
    private Certificate2 current;
    private X509Certificate x509;

    CertParser()
    {
    }

    CertParser(CertListener listener)
    {
        this.listener = listener;
    }

    void setListener(CertListener listener)
    {
        this.listener = listener;
    }

    void setMode(int mode)
    {
        this.mode = mode;
    }

    void setEncoded(byte[] encoded)
    {
        this.encoded = encoded;
    }

    void setEncoded(String encoded)
    {
        this.encoded = encoded == null ? null : encoded.getBytes(StandardCharsets.ISO_8859_1);
    }

    void process() throws Exception
    {
        Certificate2 store = new Certificate2(this.mode, this.encoded, "", "*");
        for (Certificate2 cert : store.getChain())
        {
            byte[] der = cert.getEncoded();
            if (this.listener != null && der.length > 0)
            {
                this.listener.onCertificate(der, cert.getSerialNumber(), cert.getIssuer(), null, false);
            }
        }
    }

    void load(byte[] der) throws Exception
    {
        this.current = new Certificate2(der);
        this.x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** Drops the data and the current certificate; the listener and mode stay. */
    void reset()
    {
        this.encoded = null;
        this.current = null;
        this.x509 = null;
    }

    String getSubject()
    {
        return this.current == null ? "" : this.current.getSubject();
    }

    String getSubjectAltNames()
    {
        return this.current == null ? "" : this.current.getSubjectAltNames();
    }

    String getIssuer()
    {
        return this.current == null ? "" : this.current.getIssuer();
    }

    String getExpires()
    {
        return this.x509 == null ? "" : this.x509.getNotAfter().toString();
    }

    /** SHA-1 of the current certificate in hex. */
    String getThumbprint()
    {
        return this.current == null ? "" : this.current.getThumbprint();
    }

    /** SHA-256 of the current certificate in hex. */
    String getAlternateThumbprint()
    {
        return this.current == null ? "" : this.current.getSha256Thumbprint();
    }
}
