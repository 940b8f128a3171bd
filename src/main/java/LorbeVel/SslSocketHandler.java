package LorbeVel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

class SslSocketHandler extends SocketHandlerBase {

    private KeyManager[] keyManagers;
    private X509TrustManager[] trustManagers;
    private SSLContext sslContext;

    /**
     * Both default lookups are best effort. The dummy context init forces provider loading and
     * ignores any failure, so construction does not fail on it.
     */
    SslSocketHandler (MimeBase options, Object socket) throws Exception {
        super (options, socket);
        // initialize default values:
        try {
            trustAlgorithm = defaultTrustAlgorithm = TrustManagerFactory.getDefaultAlgorithm ();
        } catch (Exception e) { }
        try {
            SSLContext.getInstance (protocol).init (null, null, null);
        } catch (Throwable err) { }
    }

    class KeyManagerAdapter implements X509KeyManager {

        @Override
        public String chooseClientAlias (String[] keyType, Principal[] issuers, Socket socket) {
            // A client alias is offered only when the identity's subject name ends with one of the
            // requested key types. Otherwise the result is null and no client certificate is sent.
            synchronized (lock) {
                if (identity != null) {
                    String subj = identity.getSubjectName ();
                    for (int i = 0; i < keyType.length; i++) {
                        if (subj.endsWith (keyType[i]))
                            return identity.getAlias ();
                    }
                    return null;
                }
            }
            return null;
        }

        @Override
        public String chooseServerAlias (String keyType, Principal[] issuers, Socket socket) {
            synchronized (lock) {
                if ((identity != null) && identity.getIssuerName ().endsWith (keyType))
                    return identity.getAlias ();
            }
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain (String alias) {
            X509Certificate[] chain;
            try {
                // Without an identity this returns an empty chain, not null; null is returned only
                // after a reported error.
                Certificate[] data = identity != null ? identity.getCertificates () : null;
                int len = data != null ? data.length : 0;
                chain = new X509Certificate[len];
                for (int i = 0; i < len; i++) {
                    chain[i] = (X509Certificate) data[i];
                }
            } catch (Exception e) {
                reportError ((Exception) new SshException (e));
                chain = null;
            }
            return chain;
        }

        @Override
        public String[] getClientAliases (String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public PrivateKey getPrivateKey (String alias) {
            PrivateKey key;
            try {
                key = identity != null ? identity.getPrivateKey () : null;
            } catch (Exception e) {
                reportError ((Exception) new SshException (e));
                key = null;
            }
            return key;
        }

        @Override
        public String[] getServerAliases (String keyType, Principal[] issuers) {
            return null;
        }

    }

    /*
    Intercepts trust manager (i.e. acts as a proxy) to show SSL chains to users. Delegates all actions to the provided trust manager.
    Notifies the listener object in case of server and client certificates.
     */
    class ChainTrustManager implements X509TrustManager {

        private X509TrustManager delegate;

        public ChainTrustManager (X509TrustManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public void checkServerTrusted (X509Certificate[] chainX509, String authType) throws CertificateException {
            verifyChain (chainX509, authType, true);
        }

        /**
         * The delegate's verdict is recorded first. It can then be overridden by the user-trusted
         * certificate, by the OCSP/CRL result and by the extra trusted certificates, in that
         * order. A later host name check can still reject the chain.
         */
        private void verifyChain (X509Certificate[] chainX509, String authType, final boolean server) throws CertificateException {
            CertificateException ex = null;
            String status = "";
            String subject = "", certType = "";
            String buff = "";
            String issuer = ""; 
            try {
                if (server) {
                    delegate.checkServerTrusted (chainX509, authType);
                } else {
                    delegate.checkClientTrusted (chainX509, authType);
                }
                status = "Certificate is trusted by the system";
            } catch (CertificateException e) {
                ex = e;
                status = "Certificate is not trusted by the system because \"" + e.getMessage () + "\"";
            }
            if (chainX509 != null && chainX509.length > 0) {
                certType = encodeCert (chainX509[0]);
                subject = chainX509[0].getSubjectDN ().getName ();  // cert data for Subject Name
                issuer = chainX509[0].getIssuerDN ().toString (); // cert data for Issuer Name

                // This override applies only to the server chain and only when its leaf matches
                // the single certificate the user marked as trusted.
                if (server && ex != null && chainX509[0].equals (userTrustedCert)) {
                    status = "Certificate is trusted by the user";
                    ex = null;
                }
                // Intermediate certificates are joined with CRLF, leaving out the leaf, for chain
                // validation.
                for (int i = 1; i < chainX509.length; i++) {
                    buff += encodeCert (chainX509[i]) + "\r\n";
                }
                // check revocation if requested:
                Certificate2 cert = null;
                // When revocation checking is enabled, its result replaces the earlier verdict,
                // even one that trusted the chain.
                if ((revocation.ocspMode > 0) || (revocation.crlMode > 0)) {
                    int flags = revocation.getFlags ();
                    String[] params = new String[1], params2 = new String[1];
                    if (cert == null) {
                        cert = new Certificate2 (7, certType, "", "*");
                    }
                    if (CertUtil.validateChain (cert, buff, "", "", 0, params, params2, flags) == 0) {
                        status = "OCSP/CRL check OK.";
                        ex = null;
                    } else {
                        status = "OCSP/CRL check failed.";
                        ex = new CertificateException (status);
                    }
                }
                
                // The extra trusted certificates are tried only for server chains that are still
                // rejected at this point.
                if (server && ex != null
                        && (!StringUtil.isEmpty (extraTrustedCerts))) {

                    String[] params = new String[1], params2 = new String[1];
                    if (cert == null) {
                        cert = new Certificate2 (7, certType, "", "*");
                    }
                    if (CertUtil.validateChain (cert, buff,
                            extraTrustedCerts, "", 0, params, params2, 0) == 0) {
                        status = "Certificate is trusted by the additional trusted certificates.";
                        ex = null;
                    } else {
                        status = "No certificate chain can be built with the additional trusted certificates.";
                    }
                }
                
                String hostname;
                if (!StringUtil.isEmpty (host)) {
                    hostname = host;
                } else {
                    hostname = socket.getInetAddress ().getHostAddress ();
                }
                
                // The host name is checked only for chains that are trusted so far; a mismatch
                // rejects them with the message from the check.
                if ((ex == null) && server && EccSuites.requiresHostCheck (hostname)) {

                    if (cert == null) {
                        cert = new Certificate2 (7, certType, "", "*");
                    }
                    String[] params2 = new String[1];
                    int pos = CertUtil.checkHostName (hostname, cert, params2);
                    if (pos != 0) {
                        status = params2[0];
                        ex = new CertificateException (status);
                    }
                } 

                // Appended after all checks so the listener receives the whole chain, while
                // validation above used only the leaf.
                if ((options instanceof ServerOptions) && ((ServerOptions) options).isFullChainEnabled ()) {
                    for (int i = 1; i < chainX509.length; i++) {
                        certType += "\r\n" + encodeCert (chainX509[i]);
                    }
                }
            }

            boolean isTrusted = (ex == null);
            boolean[] trustResult = new boolean[]{ isTrusted };

            serverName = authType;
            if (server) {
                byte[] data = StringUtil.toBytes (certType);
                peerCert = new Certificate2 (data);
                // The listener may change the verdict through trustResult, either accepting a
                // rejected chain or rejecting a trusted one.
                notifyChain (data, subject, issuer, status, trustResult);
            } else {
                notifyChainClient (StringUtil.toBytes (certType), subject, issuer, status, trustResult);
            }

            if (!trustResult[0]) {
                // If the listener rejected a chain the checks had accepted, there is no earlier
                // exception, so a generic one is thrown.
                throw (ex != null ? ex : new CertificateException ("Server not trusted by the user"));
            }
        }

        @Override
        public void checkClientTrusted (X509Certificate[] chainX509, String authType) throws CertificateException {
            verifyChain (chainX509, authType, false);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers () {
            return delegate.getAcceptedIssuers ();
        }

    }

    @Override
    protected void initKeyManagers () {
        if (identity != null) {
            keyManagers = new X509KeyManager[]{ new KeyManagerAdapter () };
        } else {
            keyManagers = null;
        }
    }

    @Override
    protected void initTrustManagers () throws SshException {
        try {
            trustManagers = null;
            // An empty provider name selects the default provider for the algorithm.
            TrustManagerFactory tmf = trustProvider.length () == 0
                    ? TrustManagerFactory.getInstance (trustAlgorithm)
                    : TrustManagerFactory.getInstance (trustAlgorithm, trustProvider);
            // A null KeyStore makes the factory use the platform's default trust store. Every
            // manager it returns is wrapped so the chain is reported to the listener.
            tmf.init ((KeyStore) null);
            TrustManager[] delegates = tmf.getTrustManagers ();
            trustManagers = new X509TrustManager[delegates.length];
            for (int i = 0; i < delegates.length; i++) {
                trustManagers[i] = new ChainTrustManager ((X509TrustManager) delegates[i]);
            }
        } catch (Exception e) {
            throw new SshException (e);
        }
    }

    @Override
    protected void resetContext () {
        sslContext = null;
    }

    @Override
    protected Object getContext () {
        return sslContext;
    }

    @Override
    protected void setContext (Object ctx) {
        sslContext = (SSLContext) ctx;
    }

    @Override
    protected void createSocket (Socket socket, String host, boolean check, Object cachedContext, boolean autoClose) throws SshException {
        try {
            // A cached session is reused only if it is still valid. When check is false, its peer
            // host must also equal this socket's remote host.
            if (cachedContext != null && cachedContext instanceof SSLSession) {
                SSLSession session = (SSLSession) cachedContext;

                if (!session.isValid()) {
                    cachedContext = null;
                    log ("Skip reusing the previous SSLSession, the previous session is invalid");
                } else if (!check) {
                    SocketAddress remoteAddress = socket.getRemoteSocketAddress();
                    if (remoteAddress instanceof InetSocketAddress) {
                        InetSocketAddress inetSocketAddress = (InetSocketAddress) remoteAddress;
                        String remoteHost = inetSocketAddress.getHostName();
                        if (remoteHost == null || remoteHost.length() == 0) {
                            remoteHost = inetSocketAddress.getAddress().getHostAddress();
                        }

                        if (remoteHost == null) {
                            remoteHost = "";
                        }

                        String peerHost = session.getPeerHost();
                        if (!remoteHost.equals(peerHost)) {
                            cachedContext = null;
                            log("Skip reusing the previous SSLSession, the previous session is for \"" + peerHost + "\", the current session is for \"" + remoteHost + "\"");
                        }
                    }
                }
            }

            // A fresh context is built when there is no cached session to reuse or no context yet.
            // In FIPS mode the BCJSSE provider is required, and a missing provider is an error.
            if (cachedContext == null || sslContext == null) {
                if (providerName.length() == 0 || providerName.equals("*")) {
                    if (fipsMode) {
                        try {
                            sslContext = SSLContext.getInstance(protocol, "BCJSSE");
                        } catch (NoSuchProviderException e) {
                            throw new SshException("The required FIPS SSL provider 'BCJSSE' could not be found.");
                        }
                    } else {
                        sslContext = SSLContext.getInstance(protocol);
                    }
                } else {
                    sslContext = SSLContext.getInstance(protocol, providerName);
                }

                if (keyManagers == null) {
                    initKeyManagers();
                }

                if (trustManagers == null) {
                    initTrustManagers();
                }

                // In FIPS mode the random source must come from BCFIPS; null selects the platform
                // default.
                sslContext.init(keyManagers, trustManagers, fipsMode ? SecureRandom.getInstance("DEFAULT", "BCFIPS") : null);
            }

            if (host == null || host.trim ().length () == 0) {
                host = socket.getInetAddress ().getHostAddress ();
            }

            int port = socket.getPort ();
            log ("Creating SSL socket.");
            // Layers TLS over the existing socket using host and port, so session caching and SNI
            // key on this host.
            sslSocket = (SSLSocket) sslContext.getSocketFactory ().createSocket (socket, host, port, autoClose);

            // reuse SSL session
            if (cachedContext != null && cachedContext instanceof SSLSession) {
                try {
                    SSLSession session = (SSLSession) cachedContext;
                    SSLSessionContext sessionContext = session.getSessionContext ();

                    // Reaches into the JSSE session cache by reflection to store the cached
                    // session under this socket's address and lowercase host name. If the
                    // internals differ, this only logs and the handshake runs without reuse.
                    sessionContext.setSessionCacheSize(100);

                    Field sessionHostPortCacheField = sessionContext.getClass().getDeclaredField("sessionHostPortCache");
                    sessionHostPortCacheField.setAccessible(true);
                    Object sessionHostPortCache = sessionHostPortCacheField.get(sessionContext);
                    // For this TLS mask the session is looked up again by its peer host and port.
                    // If it is not found, nothing is stored and the handshake runs without reuse.
                    if (getTlsMask() == 12288) {
                        String host2 = session.getPeerHost();
                        int port2 = session.getPeerPort();
                        Method get = sessionHostPortCache.getClass().getDeclaredMethod ("get", Object.class);
                        get.setAccessible(true);
                        String key = String.format("%s:%s", host2, String.valueOf(port2));
                        session = (SSLSession)
                            get.invoke (sessionHostPortCache, key);
                        if (session == null) {
                            log ("Failed to load session cache, sessionHostPortCache does not contain key: " +
                                key);
                        }
                    }

                    Method putSession = sessionHostPortCache.getClass().getDeclaredMethod ("put", Object.class, Object.class);
                    putSession.setAccessible(true);
                    String key1 = String.format("%s:%s", socket.getInetAddress().getHostAddress(), String.valueOf (socket.getPort()));
                    String key2 = String.format("%s:%s", socket.getInetAddress().getHostName(), String.valueOf (socket.getPort())).toLowerCase ();

                    if (session != null) {
                        putSession.invoke (sessionHostPortCache, key1, session);
                        putSession.invoke (sessionHostPortCache, key2, session);
                    }
                } catch (NoSuchFieldException e) {
                    log ("Failed to add session cache: No field sessionHostPortCache in SSLSessionContext");
                } catch (Exception exc) {
                    log ("Failed to add session cache: " + exc.getMessage ());
                }
            }
        } catch (Exception e) {
            // Errors are reported but not rethrown, and finishSocket still runs afterwards.
            reportError ((Exception) new SshException (e));
        }

        finishSocket ();
    }

    @Override
    protected void configureProtocols (boolean forServer) {
        super.configureProtocols (forServer);
        String[] supported = sslSocket.getSupportedProtocols ();
        Vector<String> protocols = new Vector<String>();
        StringBuilder sb = new StringBuilder();
        // Keeps only the requested TLS versions that the JRE supports, in tlsFlags order, and logs
        // each unsupported one.
        for (int i = 0; i < tlsFlags.length; i++) {
            if ((tlsMask & tlsFlags[i]) != 0) {
                int lenBefore = sb.length();
                for (int j = 0; j < supported.length; j++) {
                    if (tlsNames[i].equals (supported[j])) {
                        protocols.addElement (tlsNames[i]);
                        sb.append(sb.length() > 0 ? "; " + tlsNames[i] : tlsNames[i]);
                        break;
                    }
                }
                if (lenBefore == sb.length()) {
                    log(tlsNames[i] + " is not supported in the current JRE.");
                }
            }
        }

        // If no requested version is available, the enabled protocols are left untouched and the
        // error is only reported.
        if (sb.length () == 0) {
            Exception e = new Exception ("The specified TLS versions are not supported in this runtime environment.");
            reportError (e);
            log (e.getMessage ());
            return;
        }

        log ("Enabling requested protocols [" + sb.toString() + "]");
        sslSocket.setEnabledProtocols (protocols.toArray (new String[protocols.size ()]));

        // set the ALPN protocols through reflection and apply the parameters to the socket
        if (alpnList.length () > 0) {
            try {
                SSLParameters params = sslSocket.getSSLParameters ();
                // setApplicationProtocols is looked up by reflection so this still runs on
                // runtimes that lack the ALPN method.
                Class SSLParametersClass = Class.forName ("javax.net.ssl.SSLParameters");
                Method setApplicationProtocols = SSLParametersClass.getDeclaredMethod ("setApplicationProtocols", String[].class);
                setApplicationProtocols.invoke (params, new Object[]{ StringUtil.split (alpnList, ",", true, false)
                });
                sslSocket.setSSLParameters (params);
            } catch (NoSuchMethodException e) {
                log ("Error on set ALPN extension: " + e.getMessage ());
                reportError ((Exception) new SshException (702, "javax.net.ssl.SSLParameters.setApplicationProtocols is not supported in the current Java version"));
            } catch (Exception e) {
                log ("Error on set ALPN extension: " + e.getMessage ());
                reportError (e);
            }
        }
    }

    public static boolean isTls13Supported () {
        try {
            // Any failure to obtain a context is treated as no TLS 1.3 support.
            SSLContext context = ConfigurableProcessor.fipsMode ? SSLContext.getInstance ("Default", "BCJSSE") : SSLContext.getDefault ();
            String[] protocols = context.getSupportedSSLParameters ().getProtocols ();
            for (int i = 0; i < protocols.length; i++) {
                if (StringUtil.equalsIgnoreCase (protocols[i], "TLSv1.3")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

}
