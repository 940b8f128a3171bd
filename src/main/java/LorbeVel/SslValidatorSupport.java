package LorbeVel;

import java.io.FileInputStream;
import java.security.KeyStore;

/**
 * Static helpers that build the platform SSL validator from connection properties and push server
 * certificates into whichever component type is passed in. Each dispatcher tests its types in a
 * fixed order, so a type that implements more than one listed interface is handled by the first
 * match.
 */
public class SslValidatorSupport {

    // The SSLValidator initialization failed - if the user 
    // has provided a driver logger use it to display the issue. 
    public static void reportInitFailure(final Logger4 driverLogger, 
                                         final Exception e) {
        
        // A null logger means the failure is dropped silently and the caller still falls back to
        // whatever it returns.
        if(driverLogger != null) {

            // Logging the issue.
            driverLogger.log(1, LogCategory.SSL,
                "Failed to initialize platform SSL validator.");
            
            // The exception is logged separately from the summary line so the full exception
            // reaches the logger at the same level.
            driverLogger.log(1, LogCategory.SSL, e);
        }
    }
    
    /**
     * Reads a named setting from any supported component by calling that type's own accessor. The
     * first instanceof match wins, so moving a line can change which method runs for an object
     * that implements several types. An unsupported object, including null, ends in the exception
     * at the bottom.
     */
    public static String getConfigValue(final Object object, final String propName)
                 throws Exception {

        if (object instanceof SecureSession)
            return ((SecureSession) object).getOptionString(propName);
        if (object instanceof TlsConnector)
            return ((TlsConnector) object).config(propName);
        if (object instanceof TlsEndpoint)
            return ((TlsEndpoint) object).config(propName);
        if (object instanceof NamespaceWrapper)
            return ((NamespaceWrapper) object).resolve(propName);
        if (object instanceof TlsChannel)
            return ((TlsChannel) object).config(propName);
        if (object instanceof SessionFacade)
            return ((SessionFacade) object).getOptionString(propName);
        if (object instanceof TlsTransport)
            return ((TlsTransport) object).config(propName);
        if (object instanceof DelegatingHandler)
            return ((DelegatingHandler) object).getValue(propName);
        if (object instanceof CipherEngine2)
            return ((CipherEngine2) object).decryptText(propName);
        if (object instanceof TlsLink)
            return ((TlsLink) object).config(propName);
        if (object instanceof TlsSocketClient)
            return ((TlsSocketClient) object).config(propName);
        if (object instanceof TlsStreamClient)
            return ((TlsStreamClient) object).config(propName);
        if (object instanceof TlsPeer)
            return ((TlsPeer) object).config(propName);
        if (object instanceof TlsAgent)
            return ((TlsAgent) object).config(propName);
        if (object instanceof EbxmlMessageClient)
            return ((EbxmlMessageClient) object).config(propName);
        if (object instanceof As4MessageSender)
            return ((As4MessageSender) object).transform(propName);
        if (object instanceof DelegatingClient)
            return ((DelegatingClient) object).query(propName);
        if (object instanceof ForwardingListener)
            return ((ForwardingListener) object).config(propName);
        if (object instanceof ReaderWrapper)
            return ((ReaderWrapper) object).decode(propName);
        if (object instanceof ConfigurableCodec)
            return ((ConfigurableCodec) object).config(propName);
        if (object instanceof ForwardingHandler)
            return ((ForwardingHandler) object).getOption(propName);
        if (object instanceof ConfigurableEncoder)
            return ((ConfigurableEncoder) object).config(propName);
        if (object instanceof DataHandlerWrapper)
            return ((DataHandlerWrapper) object).translate(propName);
        if (object instanceof ParserCallbackAdapter)
            return ((ParserCallbackAdapter) object).unescape(propName);
        if (object instanceof TlsGateway)
            return ((TlsGateway) object).config(propName);
        if (object instanceof SerializerWrapper)
            return ((SerializerWrapper) object).encodeString(propName);
        if (object instanceof SymmetricCipherWrapper)
            return ((SymmetricCipherWrapper) object).process(propName);
        if (object instanceof ConfigurableDecoder)
            return ((ConfigurableDecoder) object).config(propName);
        if (object instanceof ConfigurableSigner)
            return ((ConfigurableSigner) object).config(propName);
        if (object instanceof SqlCallbackAdapter)
            return ((SqlCallbackAdapter) object).convert(propName);
        if (object instanceof ConfigurableVerifier)
            return ((ConfigurableVerifier) object).config(propName);
        if (object instanceof StreamFacade)
            return ((StreamFacade) object).config(propName);
        if (object instanceof ConfigurableFormatter)
            return ((ConfigurableFormatter) object).config(propName);
        if (object instanceof HttpResponseAdapter)
            return ((HttpResponseAdapter) object).getHeader(propName);
        if (object instanceof TlsRelay)
            return ((TlsRelay) object).config(propName);
        if (object instanceof TlsBridge)
            return ((TlsBridge) object).config(propName);
        if (object instanceof ParserWrapper)
            return ((ParserWrapper) object).convertString(propName);
        if (object instanceof DigestWrapper)
            return ((DigestWrapper) object).getDigestHex(propName);
        if (object instanceof DelegatingLogger)
            return ((DelegatingLogger) object).encryptString(propName);
        if (object instanceof ConfigurableValidator)
            return ((ConfigurableValidator) object).config(propName);
        if (object instanceof ConfigurableResolver)
            return ((ConfigurableResolver) object).config(propName);
        if (object instanceof ConfigFacade)
            return ((ConfigFacade) object).resolveName(propName);
        if (object instanceof ConfigurableScanner)
            return ((ConfigurableScanner) object).config(propName);
        if (object instanceof JsonReaderWrapper)
            return ((JsonReaderWrapper) object).getStringProperty(propName);
        if (object instanceof ForwardingListener2)
            return ((ForwardingListener2) object).encodeString(propName);
        if (object instanceof SymmetricCipherAdapter)
            return ((SymmetricCipherAdapter) object).process(propName);
        if (object instanceof ForwardingParser)
            return ((ForwardingParser) object).translate(propName);
        if (object instanceof ConfigurablePacker)
            return ((ConfigurablePacker) object).config(propName);
        if (object instanceof LogWrapper)
            return ((LogWrapper) object).readText(propName);
        if (object instanceof ConfigurableUnpacker)
            return ((ConfigurableUnpacker) object).config(propName);
        if (object instanceof TlsTunnel)
            return ((TlsTunnel) object).config(propName);
        if (object instanceof ConfigurableCompressor)
            return ((ConfigurableCompressor) object).config(propName);
        if (object instanceof CipherWrapper)
            return ((CipherWrapper) object).resolve(propName);
        if (object instanceof TlsPipe)
            return ((TlsPipe) object).config(propName);
        if (object instanceof ConfigurableArchiver)
            return ((ConfigurableArchiver) object).config(propName);
        if (object instanceof DelegatingZipListener)
            return ((DelegatingZipListener) object).encryptString(propName);
        if (object instanceof ConfigurableHasher)
            return ((ConfigurableHasher) object).config(propName);
        if (object instanceof ConfigurableTokenizer)
            return ((ConfigurableTokenizer) object).config(propName);
        if (object instanceof EncryptionConfig)
            return ((EncryptionConfig) object).encrypt(propName);
        if (object instanceof TlsPort)
            return ((TlsPort) object).config(propName);
        if (object instanceof ConfigurableConverter)
            return ((ConfigurableConverter) object).config(propName);
        if (object instanceof TlsCaller)
            return ((TlsCaller) object).config(propName);
        if (object instanceof TlsRequester)
            return ((TlsRequester) object).config(propName);
        if (object instanceof ConfigurableTransformer)
            return ((ConfigurableTransformer) object).config(propName);
        if (object instanceof SshConnectionSettings)
            return ((SshConnectionSettings) object).resolveValue(propName);
        if (object instanceof ConfigurableMapper)
            return ((ConfigurableMapper) object).config(propName);
        if (object instanceof ConfigurableFilter)
            return ((ConfigurableFilter) object).config(propName);
        if (object instanceof ConfigurableReader)
            return ((ConfigurableReader) object).config(propName);
        if (object instanceof ConfigurableWriter)
            return ((ConfigurableWriter) object).config(propName);
        if (object instanceof CipherEngine)
            return ((CipherEngine) object).decryptString(propName);
        if (object instanceof TlsResponder)
            return ((TlsResponder) object).config(propName);
        if (object instanceof ConfigurableLoader)
            return ((ConfigurableLoader) object).config(propName);
        if (object instanceof TlsDialer)
            return ((TlsDialer) object).config(propName);
        if (object instanceof DelegatingListener)
            return ((DelegatingListener) object).getValue(propName);
        if (object instanceof SoapClient3)
            return ((SoapClient3) object).readValue(propName);
        if (object instanceof ConfigurableExporter)
            return ((ConfigurableExporter) object).config(propName);
        if (object instanceof TlsProxy)
            return ((TlsProxy) object).config(propName);
        if (object instanceof ConfigurableImporter)
            return ((ConfigurableImporter) object).config(propName);
        if (object instanceof ConfigurableIndexer)
            return ((ConfigurableIndexer) object).config(propName);
        if (object instanceof ConfigurableLocator)
            return ((ConfigurableLocator) object).config(propName);
        if (object instanceof TlsConfigWrapper)
            return ((TlsConfigWrapper) object).getText(propName);
        if (object instanceof TlsRouter)
            return ((TlsRouter) object).config(propName);
        if (object instanceof DelegatingHandler3)
            return ((DelegatingHandler3) object).convert(propName);
        if (object instanceof ExcelFacade)
            return ((ExcelFacade) object).resolveName(propName);
        if (object instanceof ParserWrapper2)
            return ((ParserWrapper2) object).translate(propName);
        if (object instanceof ConfigurableMonitor)
            return ((ConfigurableMonitor) object).config(propName);
        if (object instanceof ConfigurableScheduler)
            return ((ConfigurableScheduler) object).config(propName);
        if (object instanceof ConfigurableNotifier)
            return ((ConfigurableNotifier) object).config(propName);
        if (object instanceof ConfigurablePublisher)
            return ((ConfigurablePublisher) object).config(propName);
        if (object instanceof ConfigurableSubscriber)
            return ((ConfigurableSubscriber) object).config(propName);
        if (object instanceof ConfigurableDispatcher)
            return ((ConfigurableDispatcher) object).config(propName);
        if (object instanceof TlsTerminal)
            return ((TlsTerminal) object).config(propName);
        if (object instanceof ConfigurableCollector)
            return ((ConfigurableCollector) object).config(propName);
        if (object instanceof ConfigurableInspector)
            return ((ConfigurableInspector) object).config(propName);
        if (object instanceof CipherAdapter)
            return ((CipherAdapter) object).decryptString(propName);
        if (object instanceof ParserWrapper3)
            return ((ParserWrapper3) object).lookupValue(propName);
        if (object instanceof XmlStreamWriter)
            return ((XmlStreamWriter) object).unquoteName(propName);
        if (object instanceof ConfigurableRenderer)
            return ((ConfigurableRenderer) object).config(propName);
        if (object instanceof XmlWriter2)
            return ((XmlWriter2) object).format(propName);
        if (object instanceof XmppAgent)
            return ((XmppAgent) object).getSetting(propName);
        if (object instanceof ConfigurableBuilder)
            return ((ConfigurableBuilder) object).config(propName);
        if (object instanceof ConfigurableGenerator)
            return ((ConfigurableGenerator) object).config(propName);
        if (object instanceof ConfigurableProcessor)
            return ((ConfigurableProcessor) object).config(propName);
        // Callers such as getTrustedAuthType rely on this exception to detect unsupported
        // components.
        throw new Exception("Object " + object + 
            " is not a configurable component");
    }

    /**
     * Hands a single string, a certificate file path when called from applyServerCertificate, to
     * the component. It accepts fewer types than getConfigValue; anything else throws, which
     * applyServerCertificate catches so it can retry with encoded data.
     */
    public static void setConfigValue(final Object object, final String propName)
                 throws Exception {

        if (object instanceof SecureSession)
            ((SecureSession) object).setServerCert(propName);
        else if (object instanceof TlsConnector)
            ((TlsConnector) object).setServerCertFile(propName);
        else if (object instanceof TlsEndpoint)
            ((TlsEndpoint) object).setServerCertFile(propName);
        else if (object instanceof NamespaceWrapper)
            ((NamespaceWrapper) object).addCertificateText(propName);
        else if (object instanceof TlsChannel)
            ((TlsChannel) object).setServerCertFile(propName);
        else if (object instanceof SessionFacade)
            ((SessionFacade) object).setServerCertFile(propName);
        else if (object instanceof TlsTransport)
            ((TlsTransport) object).setServerCertFile(propName);
        else if (object instanceof DelegatingHandler)
            ((DelegatingHandler) object).addCertificate(propName);
        else if (object instanceof TlsLink)
            ((TlsLink) object).setServerCertFile(propName);
        else if (object instanceof TlsSocketClient)
            ((TlsSocketClient) object).setServerCertFile(propName);
        else if (object instanceof TlsStreamClient)
            ((TlsStreamClient) object).setServerCertFile(propName);
        else if (object instanceof TlsPeer)
            ((TlsPeer) object).setServerCertFile(propName);
        else if (object instanceof TlsAgent)
            ((TlsAgent) object).setServerCertFile(propName);
        else if (object instanceof EbxmlMessageClient)
            ((EbxmlMessageClient) object).setServerCertFile(propName);
        else if (object instanceof DelegatingClient)
            ((DelegatingClient) object).sendCommand(propName);
        else if (object instanceof ForwardingListener)
            ((ForwardingListener) object).setServerCertFile(propName);
        else if (object instanceof ForwardingHandler)
            ((ForwardingHandler) object).setListener(propName);
        else if (object instanceof TlsGateway)
            ((TlsGateway) object).setServerCertFile(propName);
        else if (object instanceof TlsRelay)
            ((TlsRelay) object).setServerCertFile(propName);
        else if (object instanceof TlsBridge)
            ((TlsBridge) object).setServerCertFile(propName);
        else if (object instanceof LogWrapper)
            ((LogWrapper) object).setServerCertFile(propName);
        else if (object instanceof TlsTunnel)
            ((TlsTunnel) object).setServerCertFile(propName);
        else if (object instanceof TlsPipe)
            ((TlsPipe) object).setServerCertFile(propName);
        else if (object instanceof TlsPort)
            ((TlsPort) object).setServerCertFile(propName);
        else if (object instanceof TlsCaller)
            ((TlsCaller) object).setServerCertFile(propName);
        else if (object instanceof TlsRequester)
            ((TlsRequester) object).setServerCertFile(propName);
        else if (object instanceof CipherEngine)
            ((CipherEngine) object).setServerCertFile(propName);
        else if (object instanceof TlsResponder)
            ((TlsResponder) object).setServerCertFile(propName);
        else if (object instanceof TlsDialer)
            ((TlsDialer) object).setServerCertFile(propName);
        else if (object instanceof SoapClient3)
            ((SoapClient3) object).loadText(propName);
        else if (object instanceof TlsProxy)
            ((TlsProxy) object).setServerCertFile(propName);
        else if (object instanceof TlsRouter)
            ((TlsRouter) object).setServerCertFile(propName);
        else if (object instanceof DelegatingHandler3)
            ((DelegatingHandler3) object).setServerCertFile(propName);
        else if (object instanceof TlsTerminal)
            ((TlsTerminal) object).setServerCertFile(propName);
        else if (object instanceof XmppAgent)
            ((XmppAgent) object).sendCommand(propName);
        else
            throw new Exception("Object " + object +
                " is not an SSL-enabled component");
    }

    /**
     * Four-argument counterpart of setConfigValue with the same type list and order. The int is
     * passed through unchanged; applyServerCertificate always sends 9 with the encoded
     * certificate, an empty string and "*".
     */
    public static void setConfigEntry(final Object object, final int propName,
                               final String propValue1,
                               final String propValue2,
                               final String propValue3) throws Exception {
        
        if (object instanceof SecureSession)
            ((SecureSession) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsConnector)
            ((TlsConnector) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsEndpoint)
            ((TlsEndpoint) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof NamespaceWrapper)
            ((NamespaceWrapper) object).addCertificate(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsChannel)
            ((TlsChannel) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof SessionFacade)
            ((SessionFacade) object).addHeaderEntry(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsTransport)
            ((TlsTransport) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof DelegatingHandler)
            ((DelegatingHandler) object).addKeyCertificate(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsLink)
            ((TlsLink) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsSocketClient)
            ((TlsSocketClient) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsStreamClient)
            ((TlsStreamClient) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsPeer)
            ((TlsPeer) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsAgent)
            ((TlsAgent) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof EbxmlMessageClient)
            ((EbxmlMessageClient) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof DelegatingClient)
            ((DelegatingClient) object).sendCommandWithArgs(propName, propValue1, propValue2, propValue3);
        else if (object instanceof ForwardingListener)
            ((ForwardingListener) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof ForwardingHandler)
            ((ForwardingHandler) object).setListenerDetails(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsGateway)
            ((TlsGateway) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsRelay)
            ((TlsRelay) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsBridge)
            ((TlsBridge) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof LogWrapper)
            ((LogWrapper) object).writeRecord(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsTunnel)
            ((TlsTunnel) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsPipe)
            ((TlsPipe) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsPort)
            ((TlsPort) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsCaller)
            ((TlsCaller) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsRequester)
            ((TlsRequester) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof CipherEngine)
            ((CipherEngine) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsResponder)
            ((TlsResponder) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsDialer)
            ((TlsDialer) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof SoapClient3)
            ((SoapClient3) object).loadRecord(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsProxy)
            ((TlsProxy) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsRouter)
            ((TlsRouter) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof DelegatingHandler3)
            ((DelegatingHandler3) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof TlsTerminal)
            ((TlsTerminal) object).setServerCert(propName, propValue1, propValue2, propValue3);
        else if (object instanceof XmppAgent)
            ((XmppAgent) object).sendRequest(propName, propValue1, propValue2, propValue3);
        else
            throw new Exception("Object " + object +
                " is not an SSL-enabled component");
    }

    /**
     * Returns an empty string instead of throwing when the component is unsupported or the lookup
     * fails, so callers never have to handle an exception here.
     */
    public static String getTrustedAuthType(final Object object) {

        try {

            return SslValidatorSupport.getConfigValue(object, "CheckTrustedAuthType");
        }
        catch(Exception e) {

            return "";
        }
    }
    
    /**
     * Applies a server certificate in two stages. An empty value does nothing at all. "*" skips
     * the first stage but still runs the SSLServerCACerts step. Every failure is logged at level 4
     * and swallowed, so this method never throws.
     */
    public static void applyServerCertificate(final Object component, final String certValue,
                                           final Logger4 driverLogger) {

        if (!StringUtils.isEmpty(certValue)) {
            
            // Don't overwrite these values if the serverCert value is "*".
            if (!StringUtils.textEquals("*", certValue)) {
                
                // Try to set the serverCert as a path to a certificate. 
                boolean bSucceeded = false;
                // The file-path attempt runs first; bSucceeded stays false if the value is not a
                // path or the component rejects it, which triggers the encoded-data attempt.
                if (StringUtils.isFilePath(certValue)) {
                    
                    try {
                        
                        SslValidatorSupport.setConfigValue(component, certValue);
                        
                        bSucceeded = true;
                    }
                    catch (Exception e) {
                        
                        if (driverLogger != null)
                            driverLogger.log(4, LogCategory.SSL, 
                                "SSLServerCert File: {0}", 
                                StringUtils.messageOf(e));
                    }   
                }
                // If this was not a valid path to a certificate. 
                // Try to set it as encoded data. 
                if(!bSucceeded) {
                    
                    try {
                        
                        // The same encoded data is computed again below for the CA step; both
                        // conversions pass false.
                        SslValidatorSupport.setConfigEntry(component, 9, 
                            StringUtils.toCertData(certValue, false), "", "*");
                    }
                    catch(Exception e) {
                        
                        if (driverLogger != null)
                            driverLogger.log(4, LogCategory.SSL, 
                                "SSLServerCert Encoded: {0}", 
                                StringUtils.messageOf(e));
                    }
                }
            }

            // This runs even when certValue is "*" or when both earlier attempts failed.
            try {
                //Load the certificate into our generic validator.
                String cert = "SSLServerCACerts=" + 
                    StringUtils.toCertData(certValue, false);
                // The returned value is discarded; the call is made only for its effect on the
                // component.
                SslValidatorSupport.getConfigValue(component, cert);
            }
            catch(Exception e) {
                if (driverLogger != null)
                    driverLogger.log(4, LogCategory.SSL, 
                        "SSLServerCACert: {0}", 
                        StringUtils.messageOf(e));
            }
        }
    }

    /**
     * Builds the validator from Parameters. Unlike createValidatorFromProps, it reads only
     * "SSLCert", does not consult "SSLServerCert", and lets trust store and mode errors propagate
     * to the caller.
     */
    public static RowWriter createValidator(final Parameters props) throws Exception {
        
        final boolean isSslEnabled=StringUtils.parseBoolean(props.get("UsePlatformSSLValidator"), false); 

        // Do we want to use a custom SSL validator?
        if(!isSslEnabled) {
            // Returned whenever UsePlatformSSLValidator is missing or unparsable, since the
            // default passed is false.
            return NoPlatformValidator.INSTANCE;
        }

        // Get the trust store settings.
        final String trustStorePath = props.get(
            "JavaTrustStorePath");

        final String trustStoreType = props.get(
            "JavaTrustStoreType");

        final String trustStoreProvider = props.get(
            "JavaTrustStoreProvider");
        
        final String trustStorePassword = props.get(
            "JavaTrustStorePassword");
        
        final String serverCert = props.get("SSLCert");

        final CertCheckMode checkMode;
        // A serverCert of exactly "*" forces CertCheckMode.None and PlatformSSLValidatorMode is
        // not read, so an invalid mode string cannot fail here.
        if("*".equals(serverCert)) {
            checkMode = CertCheckMode.None; 
        }
        else {
            final String modeString = props.get("PlatformSSLValidatorMode");
            checkMode = parseValidatorMode(modeString);
        }

        // Create the trusting SSL validator.
        return openTrustStore(trustStorePath, trustStoreType, trustStoreProvider, trustStorePassword, checkMode);
    }

    // This method converts a string to CertCheckMode
    public static CertCheckMode parseValidatorMode(final String modeString) throws ODataException {
        // Null or empty selects the strictest mode, ChainAndHostname.
        if(StringUtils.isEmpty(modeString)) {
            return CertCheckMode.ChainAndHostname;
        }
        // Matching is case-insensitive, so "ChainOnly" and "CHAINONLY" both map to ChainOnly. Any
        // other text throws a ProtocolException naming the bad value.
        switch(StringUtils.toLower(modeString)) {
        default:
            throw new ProtocolException(new StringBuilder().append(modeString)
                    .append(" is not a valid value for ")
                    .append("PlatformSSLValidatorMode").toString());
        case "chainandhostname":
            return CertCheckMode.ChainAndHostname;
        case "chainonly":
            return CertCheckMode.ChainOnly;
        case "none":
            return CertCheckMode.None;
        }
    }

    /**
     * Same logic as createValidator, but it never throws. Any failure is reported through the
     * session logger and UnavailablePlatformValidator is returned instead, so a caller can
     * distinguish "disabled" from "failed to initialize".
     */
    public static RowWriter createValidatorFromProps(final SchemaAccess props) {
        final Logger4 driverLogger = props.getLogger();
        
        final boolean isSslEnabled = StringUtils.toBoolean(props.get("UsePlatformSSLValidator"), false);

        // Do we want to use a custom SSL validator?
        if(!isSslEnabled) {
            return NoPlatformValidator.INSTANCE;
        }

        // Does the user want to use a specific serverCert as the trust store value?
        String serverCert = props.get("SSLServerCert");
        // "SSLServerCert" takes precedence; "SSLCert" is used only when it is null or empty.
        if(StringUtils.isEmpty(serverCert)) {
            // Use the "SSLCert" property if the "SSLServerCert" property is not set.
            serverCert = props.get("SSLCert");
        }

        // Get the trust store settings.
        final String trustStorePath = props.get(
            "JavaTrustStorePath");

        final String trustStoreType = props.get(
            "JavaTrustStoreType");

        final String trustStoreProvider = props.get(
            "JavaTrustStoreProvider");
        
        final String trustStorePassword = props.get(
            "JavaTrustStorePassword");

        try {

            final CertCheckMode mode;
            if("*".equals(serverCert)) {
                mode = CertCheckMode.None; 
            }
            else {
                final String modeString = props.get("PlatformSSLValidatorMode");
                mode = SslValidatorSupport.parseValidatorMode(modeString);
            }

            // Create the trusting SSL validator.
            return SslValidatorSupport.openTrustStore(trustStorePath, trustStoreType, trustStoreProvider, trustStorePassword, mode);
        }
        catch(Exception e) {
            reportInitFailure(driverLogger, e);
        }

        return UnavailablePlatformValidator.INSTANCE;
    }

    /**
     * Loads a trust store only when both a path and a type are given; otherwise the validator gets
     * a null KeyStore. No provider means the platform default provider; no password means null is
     * passed to KeyStore.load.
     */
    public static RowWriter openTrustStore(final String trustStorePath, final String trustStoreType, 
        final String trustStoreProvider, final String trustStorePassword, final CertCheckMode checkMode) 
        throws Exception {

        KeyStore jks = null;

        if(!(StringUtils.isEmpty(trustStorePath) || StringUtils.isEmpty(trustStoreType))) {

            if(StringUtils.isEmpty(trustStoreProvider)) {
                jks = KeyStore.getInstance(trustStoreType);
            }
            else {
                jks = KeyStore.getInstance(trustStoreType, trustStoreProvider);
            }

            final char[] pwd = StringUtils.isEmpty(trustStorePassword) ? null
                : trustStorePassword.toCharArray();

            // The stream is closed in finally so a load failure (bad password, wrong type) does
            // not leak the file handle; that exception still propagates.
            final FileInputStream in = new FileInputStream(trustStorePath);
            try {
                jks.load(in, pwd);
            }
            finally {
                in.close();
            }
        }

        return new PlatformSslValidator(jks, checkMode);
    }
}
