package LorbeVel;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Base for script functions. It collects messages and errors, and handles certificate callbacks
 * and their logging.
 */
public class ScriptFunctionBase {
    protected Vector messages = new Vector();
    protected ConfigSession config = null;
    protected byte[] lastCert = null;
    protected Vector errors = new Vector();
    protected boolean validate = true;
    private String name = null;
    private String hostName = null;
    private String protocol = null;
    private String keyAlias = null;
    private String certAlias = null;
    private boolean strict = true;
    public RowWriter writer = DefaultRowWriter.INSTANCE;
    public Object state = null;

    public ScriptFunctionBase() {
    }

    /**
     * Every exception, including a missing logger, is swallowed so logging never fails the caller.
     */
    public static void logCertificateFor(ConfigSession config, String connectionID, String certName, byte[] certificate, boolean isValid) {
        try {
            Logger2 logger = (Logger2) config.getObject("logger");
            logCertificate(logger, connectionID, certName, certificate, isValid);
        } catch(Exception ignored) {
        }
    }

    public static void logValidation(String connectionID, Logger2 logger, String certName, boolean isValid) {
        try {
            if(logger != null) {
                logger.log(1 << 1, LogCategory.SSL.forConnection(connectionID), "Certificate validation complete. Server Certificate: [{0}] Accepted: {1}", certName, StringUtils.toText(isValid));
            }
        } catch(Exception ignored) {
        }
    }

    public static void logCertificate(Logger2 logger, String connectionID, String certName, byte[] certificate, boolean isValid) {
        logUserAuthorized(null, logger, connectionID, certName, certificate, isValid);
    }

    /**
     * The message is built only when level 4 is enabled for the SSL category.
     */
    public static void logUserAuthorized(String connectionID, Logger2 logger, String certName, String authStatus, byte[] certificate, boolean isValid) {
        try {
            if(logger != null && logger.isEnabled(1 << 2, LogCategory.SSL)) {
                logger.log(1 << 2, LogCategory.SSL.forConnection(connectionID),
                        "Certificate validation complete. User Authorized SSL Cert: [{0}] Server Cert: [{1}] Accepted: {2}, Status: {3}",
                        certName, StringUtils.bytesToText(certificate), StringUtils.toText(isValid), authStatus);
            }
        } catch(Exception e) {
        }
    }

    /**
     * Logs at level 5 as numbered lines; two server certs give "Server Cert0: [...]" and "Server
     * Cert1: [...]".
     */
    public static void logCertChain(Logger2 logger, ArrayList<byte[]> certs, boolean server) {
        try {
            if(logger == null || !logger.isEnabled(5, LogCategory.SSL) || certs == null) {
                return;
            }
            StringBuilder buf = new StringBuilder();
            if(server) {
                buf.append("Server Certs:\r\n");
            } else {
                buf.append("Client Certs:\r\n");
            }
            for(int i = 0; i < certs.size(); i++) {
                if(server) {
                    buf.append("Server Cert");
                } else {
                    buf.append("Client Cert");
                }
                buf.append(StringUtils.format("{0}: [{1}]\r\n", new String[]{(i + "")
                        , StringUtils.bytesToText(certs.get(i))}));
            }
            logger.log(5, LogCategory.SSL, buf.toString());
        } catch(Exception ignored) {
        }
    }

    /**
     * Checks the received certificate against the "sslcert" setting of the configuration.
     * Without a configuration the result of the built-in check is returned unchanged.
     *
     * @param config     Configuration object
     * @param certName   text passed on as the status of the log entry
     * @param certificate      Received certificate
     * @param isValid    Whether received certificate is authorized in the result of the built-in check
     * @return Whether the application should accept the certificate
     * @throws ODataException
     */
    public static boolean checkCertificate(ConfigSession config, String certName, byte[] certificate, boolean isValid) throws ODataException {
        // Without a configuration there is no setting to check, so the built-in result stands.
        if(config == null) {
            return isValid;
        }
        return checkCertificate(null, config.getProperty("sslcert"), (Logger2) config.getObject("logger"), certName, certificate, isValid);
    }

    public static boolean checkCertificate(String sslCertSetting, Logger2 logger, String certName, byte[] certificate, boolean isValid) throws ODataException {
        return checkCertificate(null, sslCertSetting, logger, certName, certificate, isValid);
    }

    /**
     * Checks the received certificate against the configured certificate setting.
     * An empty or "trusted" setting keeps the result of the built-in check, "*" accepts
     * any certificate, otherwise the certificate chain is matched against the listed
     * thumbprints or against an RSA public key. On errors, the certificate acceptance
     * defaults to false.
     *
     * @param connectionID          Connection ID used in the log entries
     * @param sslCertSetting    configured certificate setting
     * @param logger          Logger instance with which to log the contents of the certificate and the user authentication status
     * @param certName          text logged as the status when the built-in result is used
     * @param certificate      Received certificate
     * @param isValid    Whether received certificate is preauthorized by the application.
     * @return Whether the application should accept the certificate
     * @throws ODataException
     */
    public static boolean checkCertificate(String connectionID, String sslCertSetting, Logger2 logger, String certName, byte[] certificate, boolean isValid) throws ODataException {
        boolean retval = false;
        String sslCert = sslCertSetting;
        ArrayList certs = null;
        try {
            // An empty or "trusted" setting (any case) defers to isValid. On rejection, each chain
            // element's summary is logged first.
            if(sslCert == null || sslCert.length() <= 0 || sslCert.toLowerCase().equals("trusted")) {
                if(!isValid) {
                    CertCollector collector = new CertCollector();
                    CertParser cert = new CertParser(collector);
                    cert.setMode(9);
                    cert.setEncoded(certificate);
                    cert.process();
                    certs = collector.getCerts();
                    for(int i = 0; i < certs.size(); i++) {
                        cert.load((byte[]) certs.get(i));
                        String info = summarize(cert);
                        logValidation(connectionID, logger, info, isValid);
                    }
                }
                logUserAuthorized(connectionID, logger, sslCert, certName, certificate, isValid);
                return isValid;
            }
            // "*" accepts without parsing the chain.
            if(sslCert.equals("*")) {
                logUserAuthorized(connectionID, logger, sslCert, "OK", certificate, true);
                return true;
            }
            CertCollector collector = new CertCollector();
            CertParser cert = new CertParser(collector);
            cert.setMode(9);
            cert.setEncoded(certificate);
            cert.process();
            certs = collector.getCerts();
            String info = "";
            // Spaces and colons are removed, so "AB:CD EF" matches "ABCDEF". Entries separated by
            // ';' are tried against both thumbprints of every chain element, and the first hit
            // accepts.
            String tmp = sslCert.replaceAll(" ", "");
            tmp = tmp.replaceAll(":", "");
            CertParser parser = new CertParser();
            String[] entries;
            if(tmp.indexOf(";") > -1) {
                entries = tmp.split(";");
            } else {
                entries = new String[]{tmp};
            }
            for(String s : entries) {
                for(int i = 0; i < certs.size(); i++) {
                    parser.reset();
                    parser.load((byte[]) certs.get(i));
                    info = summarize(parser);
                    if(!isValid) {
                        logValidation(connectionID, logger, info, isValid);
                    }
                    if(s.equalsIgnoreCase(parser.getThumbprint())) {
                        logUserAuthorized(connectionID, logger, sslCert, "OK", certificate, true);
                        return true;
                    }
                    if(s.equalsIgnoreCase(parser.getAlternateThumbprint())) {
                        logUserAuthorized(connectionID, logger, sslCert, "OK", certificate, true);
                        return true;
                    }
                }
            }
            // The key block is read from the untouched setting and matched byte-for-byte against
            // each chain element.
            if(sslCert.startsWith("-----BEGIN RSA PUBLIC KEY-----")) {
                CertCollector keyCollector = new CertCollector();
                parser.reset();
                parser.setListener(keyCollector);
                parser.setMode(9);
                parser.setEncoded(sslCert);
                parser.process();
                ArrayList saved = keyCollector.getCerts();
                for(int i = 0; i < certs.size(); i++) {
                    for(int j = 0; j < saved.size(); j++) {
                        if(StringUtils.bytesEqual((byte[]) certs.get(i), (byte[]) saved.get(j))) {
                            logCertificate(logger, sslCert, "OK", certificate, true);
                            return true;
                        }
                    }
                }
            }
            retval = false;
        } catch(Throwable exc) {
            retval = false;
        }
        // Only rejections reach this point, so only rejected chains are logged here.
        if(certs != null) {
            logCertChain(logger, certs, true);
        }
        return retval;
    }

    public static void logSslStatus(Logger2 log, LogCategory cat, String connectionID, String desc) {
        if(log == null) {
            return;
        }
        // The category is narrowed to a connection only when an id is given.
        if(!StringUtils.isNullOrEmpty(connectionID)) {
            cat = cat.forConnection(connectionID);
        }
        log.log(4, cat, "SSLStatus: " + desc);
    }

    public static String summarize(CertParser cert) {
        return StringUtils.format("Subject: {0} SubjectAltNames: {1} Issuer: {2} Expires: {3}",
                new String[]{cert.getSubject(), cert.getSubjectAltNames(), cert.getIssuer(), cert.getExpires()});
    }

    public static String describeCertificate(X509Certificate cert) {
        String sansString = "";
        try {
            StringBuilder sans = new StringBuilder();
            Collection sanCol = cert.getSubjectAlternativeNames();
            if(sanCol != null) {
                for(Iterator it = sanCol.iterator(); it.hasNext(); ) {
                    List li = (List) it.next();
                    // Each entry is a [type, value] pair. Only values given as String are listed,
                    // joined with ", ".
                    if(li.size() == 2) {
                        if(li.get(1) instanceof String) {
                            if(sans.length() > 0) {
                                sans.append(", ");
                            }
                            sans.append(li.get(1));
                        }
                    }
                }
            }
            sansString = sans.toString();
        } catch(CertificateParsingException exc) {
            sansString = "<could not parse>";
        }
        return StringUtils.format("Subject: {0} SubjectAltNames: {1} Issuer: {2} Expires: {3}",
                new String[]{cert.getSubjectDN().toString(), sansString, cert
                .getIssuerDN().toString(), cert.getNotAfter().toString()});
    }

    public void onHeader(String name, String value) {
    }

    public void onStatus(int status) {
    }

    public void onIndex(int index) {
    }

    /**
     * Only the message is kept; status is dropped.
     */
    public void onError(int status, String message) {
        errors.add(message);
    }

    /**
     * isAuthorized is a one-element in/out flag. The check runs only when the writer does not
     * override validation and the certificate is not yet authorized, and lastCert is set only
     * then.
     */
    public void onCertificate(byte[] der, String certNumber, String issuer, String connectionID, boolean[] isAuthorized) {
        if(writer.overridesValidation() || isAuthorized[0]) {
            try {
                logCertificateFor(config, config.getProperty("sslcert"), connectionID, der, isAuthorized[0]);
            } catch(Exception exc) {
            }
        } else {
            try {
                isAuthorized[0] = checkCertificate(config, connectionID, der, isAuthorized[0]);
                lastCert = der;
            } catch(Exception exc) {
            }
        }
        // writer.validate runs last and may change the flag. Without a config, getObject throws
        // first and validate is skipped, because the exception is swallowed.
        try {
            writer.validate((Logger4) config.getObject("logger"), der, state, isAuthorized);
        } catch(Exception exc) {
        }
    }

    /**
     * Only ODataException is caught, so a null config makes this throw NullPointerException after
     * the message is stored.
     */
    public void onMessage(String message) {
        messages.add(message);
        try {
            Logger2 log = (Logger2) config.getObject("logger");
            if(log != null) {
                log.log(5, LogCategory.SSL.forConnection(config.getProperty("connectionid")), message);
            }
        } catch(ODataException exc) {
        }
    }

    /**
     * Neither init nor configure assigns the config field read by onCertificate and onMessage.
     */
    public void init(ConfigSession config) throws ODataException {
        configure(config);
    }

    protected void configure(ConfigSession config) throws ODataException {
    }

    // Collects the encoded certificates reported by the parser.
    static class CertCollector implements CertListener {
        /**
         * Stays null until the first certificate is reported, so getCerts can return null.
         */
        private ArrayList<byte[]> certs;

        public ArrayList<byte[]> getCerts() {
            return certs;
        }

        @Override
        public void onCertificateInfo(byte[] cert, String certNumber,
                                      String issuer, String connectionID, int extensions, int usage) {
        }

        @Override
        public void onCertificate(byte[] der, String certNumber, String issuer, String connectionID, boolean isAuthorized) {
            if(certs == null) {
                certs = new ArrayList<>();
            }
            certs.add(der);
        }

        @Override
        public void onStatusInfo(int hashCode, String alias, String error) {
        }
    }
}
