package LorbeVel;

import java.util.ArrayList;

/**
 * S3-style storage connection; the endpoint and protocol are set before the options that depend on
 * them.
 */
public class S3Connection extends ConnectionBase implements ConnectionConfigurer.OptionSetter, ConnectionConfigurer.FirewallConfigurator, ConnectionConfigurer.ProxyConfigurator, ConnectionConfigurer.SslConfigurator{

	private final Logger4 logger;
	private final UploadRewriter rewriter;
	private final DataSession config;
	private final ArrayList<String> pendingHeaders;
	/**
	 * When set, log messages go to this result instead of the masked logger.
	 */
	private Queryable pendingResult = null;

	public S3Connection(DataSession dataSession, boolean useV4Signatures) throws ODataException{
		config = dataSession;
		logger = dataSession.getPool();
		rewriter = new UploadRewriter(this, dataSession);
		pendingHeaders = ConnectionConfigurer.getSensitiveUrlParams(dataSession);
		// Must run before "Region" is set, because setRegion only adds a default URL when no
		// endpoint was configured.
		configureEndpoint(dataSession);
		String sseType = dataSession.getPropertyOrDefault("ServerSideEncryption", "");

		addOption("UserAgent=Acme Data Provider Engine - www.acme.example - Accepts: gzip");
		addOption("FollowRedirects=1");
		addOption("KeepAlive=" + StringUtils.booleanToString(StringUtils.parseBooleanOrDefault(dataSession.getConnectionProperty("UseHTTPKeepAlive"), true)));
		addOption("SimpleUploadLimit=-1");
		// Encryption settings apply only with V4 signatures; any other SSE type adds nothing.
		if(useV4Signatures){
			if(StringUtils.equalsIgnoreCase(sseType, "S3-Managed Keys")){
				addOption("UseServerSideEncryption=true");
			}else if(StringUtils.equalsIgnoreCase(sseType, "Key Management Service Keys")){
				// addHeader skips empty values, so optional KMS properties can be left unset.
				addHeader("x-amz-server-side-encryption", "aws:kms");
				addHeader("x-amz-server-side-encryption-aws-kms-key-id", dataSession.getConnectionProperty("SSEKey"));
				addHeader("x-amz-server-side-encryption-aws-bucket-key-enabled", dataSession.getConnectionProperty("SSEEnableS3BucketKeys"));
				addHeader("x-amz-server-side-encryption-context", dataSession.getConnectionProperty("SSEContext"));
			}
		}
		super.setTimeout(dataSession.getIntProperty("Timeout", 60));
		super.setAccessKey(dataSession.getProperty("AccessKey"));
		super.setSecretKey(dataSession.getProperty("SecretKey"));
		super.setBucketName(dataSession.getParam("BucketName"));
		// Region goes through applyOption, which also triggers setRegion and its URL default.
		setConfigOption("Region", "Region");
		setConfigOption("SecurityToken", "SessionToken");
		setConfigOption("UseVirtualHosting", "UseVirtualHosting");

		if(StringUtils.isPlatformAvailable()){
			StringUtils.applySettings(dataSession.getSettings(), (String[])null);
			addOption("UsePlatformHTTPClient=true");
		}
		if(!StringUtils.isEmpty(dataSession.getProperty("EncryptionPassword"))){
			super.setEncryptionPassword(dataSession.getProperty("EncryptionPassword"));
		}
		AccessPolicyConfigurer.applyAccessPolicy(dataSession.getSettings(), this);

		ConnectionConfigurer.applyLogSettings((ConnectionConfigurer.OptionSetter)this, dataSession);
		ConnectionConfigurer.applyProxySettings((ConnectionConfigurer.ProxyConfigurator)this, dataSession);
		ConnectionConfigurer.applyFirewall((ConnectionConfigurer.FirewallConfigurator)this, dataSession);
		ConnectionConfigurer.applySslSettings((ConnectionConfigurer.SslConfigurator)this, dataSession);
	}

	@Override
	public void logMessage(int level, String message, String type) {
		if(pendingResult != null){
			pendingResult.logMessage(level, message, type);
			return;
		}

		// Messages are passed along with the sensitive URL parameters gathered at construction.
		ConnectionConfigurer.logSensitive(config, pendingHeaders, logger, level, message, type);
	}

	@Override
	public void uploadBytes(byte[] inBuf, String fileName, String contentType, String followingData, boolean[] cancel) {
		rewriter.uploadBytes(inBuf, fileName, contentType, followingData, cancel);
	}

	@Override
	public void setServerCertEncoded(int functionId, String targetURL, String serverCert, String authToken)
			throws ODataException {
		super.setSslCertificate(functionId, targetURL, serverCert, authToken);
	}

	@Override
	public String addOption(String option) throws ODataException {
		// Checked failures are wrapped so callers see a single exception type.
		try{
			return applyOption(option);
		}catch(Exception ex){
			throw ErrorFactory2.wrap(ex);
		}
	}

	@Override
	public String applyOption(String option){
		if(option != null){
			int ind = option.indexOf('=');
			// Only a "Region=value" option is intercepted; every option still reaches the base
			// class afterwards.
			if(ind > -1 && StringUtils.equalsIgnoreCase("Region", option.substring(0, ind))){
				setRegion(option.substring(ind+1));
			}
		}
		return super.applyOption(option);
	}

	@Override
	public void setRegion(String region) {
		super.setRegion(region);
		if(config.getAuthMode() == StorageConstants.S3 && StringUtils.isEmpty(buildEndpointUrl(config))){
			try{
				addOption("URL=https://s3." + Signer.getRegionDisplayName(region));
			}catch(ODataException e){
				throw ErrorFactory2.wrap(e);
			}
		}
	}

	private void configureEndpoint(DataSession dataSession) throws ODataException{
		String endpoint = buildEndpointUrl(dataSession);
		StorageProvider scheme = dataSession.getAuthMode();
		if(scheme == StorageConstants.S3){
			super.setProtocolType(0);
			if(!StringUtils.isEmpty(endpoint)){
				addOption("URL=" + endpoint);
				super.setSecure(endpoint.startsWith("https://"));
			}
		}else if(scheme == StorageConstants.S3_COMPATIBLE){
			super.setProtocolType(255);
			addOption("URL=" + endpoint);
			super.setSecure(endpoint.startsWith("https://"));
			// auto-detect the signing region when no region is specified
			addOption("AutoDetectSigningRegion=" + StringUtils.isEmpty(dataSession.getConnectionProperty("region")));
		}else if(scheme == StorageConstants.HDFS){
			super.setProtocolType(3); // use HDFS protocol type
		}else if(scheme == StorageConstants.ORACLE){
			super.setProtocolType(8); // use oracle protocol type
			addOption("OracleNamespace=" + dataSession.getProperty("OracleNamespace")); // set oracle storage namespace
		}else if(scheme == StorageConstants.AZURE){
			super.setProtocolType(7); // use Azure protocol type
		}
	}

	/**
	 * Copies a session property under a possibly different option name, skipping empty values.
	 */
	private void setConfigOption(String option, String sendTo) throws ODataException{
		String val = config.getProperty(option);
		if(!StringUtils.isEmpty(val)){
			addOption(sendTo + "=" + val);
		}
	}

	/**
	 * Headers build up as CRLF-separated "Name: value" lines.
	 */
	private void addHeader(String header, String val){
		if(!StringUtils.isEmpty(val)){
			StringBuilder builder = new StringBuilder(super.getHeaders());
			if(builder.length() > 0){
				builder.append("\r\n");
			}
			builder.append(header).append(": ").append(val);
			super.setHeaders(builder.toString());
		}
	}

	/**
	 * StorageBaseURL takes precedence; CustomURL is used only when it is empty.
	 */
	private static String buildEndpointUrl(DataSession dataSession){
		try{
			return StringUtils.defaultIfEmpty(dataSession.getProperty("StorageBaseURL"), dataSession.getProperty("CustomURL"));
		}catch(ODataException e){
			throw ErrorFactory2.wrap(e);
		}
	}
}
