package LorbeVel;

/**
 * Supplies the connection-property metadata table as one flat String array, built on the first
 * call and reused after that.
 */
class ApiConnectionProperties2 implements ConnectionPropertySource {

	/**
	 * Shared instance for callers. The cache is a per-object field, so any other instance created
	 * with new builds and keeps its own array.
	 */
	public static ApiConnectionProperties2 INSTANCE = new ApiConnectionProperties2();
	/**
	 * Stays null until the first getSettingsMetadata call, then holds the built table. It is never
	 * cleared, so the table is built at most once per instance unless concurrent first calls
	 * overlap.
	 */
	private String[] cachedSettings;

	/**
	 * Returns the flat metadata table, grouped by property in blocks of 19 entries. Property k
	 * starts at index 19*k, and its field i sits at 19*k + i. For example, "AuthScheme" is the
	 * second block, so its name is at index 19 and its default "Basic" is at index 22. Readers
	 * that step through the array by 19 depend on its length staying a whole multiple of 19.
	 * Adding or dropping a single entry anywhere shifts every later property onto the wrong
	 * fields, and nothing here checks that.
	 */
	@Override
	public String[] getPropertyMetadata() {
		// Returns the same array object on every call after the first, not a copy. A caller that
		// writes into it changes what every later caller of this instance sees. The null check and
		// the assignment below take no lock, so two threads making the first call at once can each
		// build an array. Both arrays come from the same literal and hold equal contents, and
		// later calls get whichever one was assigned last.
		if (this.cachedSettings != null) {
			return this.cachedSettings;
		}
		// Each property takes 19 consecutive entries, starting with its name and display name.
		String[] settings = {
				"ArrayValueFormat", "Array Value Format", "String", "NONE", "JSON,XML,CSV,NONE", "This specifies the format of the array data string provided by the source.", "false", "", "true", "", "", "", "","", "", "ArrayValueFormat", "", "", "",
				"AuthScheme", "Auth Scheme", "String", "Basic", "Basic,None,NTLM,OAuth,APIKey,OAuthClient,OAuthPassword", "The scheme used for authentication. Accepted entries are None, NTLM, Basic, OAuth, APIKey, OAuthClient or OAuthPassword.", "true", "APIServer", "true", "", "1", "1", "","", "", "AuthScheme", "RequiredBasic", "", "",
				"BrowsableSchemas", "Browsable Schemas", "String", "", "", "Optional setting that restricts the schemas reported to a subset of all available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC .", "false", "Schema", "true", "", "2", "35", "","", "", "BrowsableSchemas", "", "", "",
				"InitiateOAuth", "Initiate OAuth", "String", "OFF", "OFF,REFRESH,GETANDREFRESH", "Specifies the process for obtaining or refreshing the OAuth access token, which maintains user access while an authenticated, authorized user is working.", "false", "OAuth", "true", "", "1", "10", "AuthScheme=OAuth,OAuthClient","", "", "InitiateOAuth", "", "", "",
				"MaxRows", "Max Rows", "int", "-1", "", "Specifies the maximum number of rows returned for queries that do not include either aggregation or GROUP BY.", "false", "", "true", "", "", "99", "", "","", "MaxRows", "", "", "",
				"OAuthClientId", "OAuth Client Id", "String", "", "", "Specifies the client ID (also known as the consumer key) assigned to your custom OAuth application. This ID is required to identify the application to the OAuth authorization server during authentication.", "true", "OAuth", "true", "", "3", "10", "AuthScheme=OAuth,OAuthClient", "", "OAUTHFIELD UNREQUIREDJITTERBIT  CISAUTHCAT", "OAuthClientId", "RequiredBasic", "", "",
				"OAuthClientSecret", "OAuth Client Secret", "String", "", "", "Specifies the client secret assigned to your custom OAuth application. This confidential value is used to authenticate the application to the OAuth authorization server. (Custom OAuth applications only.).", "true", "OAuth", "true", "SENSITIVE", "4", "10", "AuthScheme=OAuth,OAuthClient", "", "OAUTHFIELD UNREQUIREDJITTERBIT  CISAUTHCAT", "OAuthClientSecret", "RequiredBasic", "", "",
				"OAuthSettingsLocation", "OAuth Settings Location", "String", "", "", "Specifies the location of the settings file where OAuth values are saved.", "false", "OAuth", "true", "", "10", "10", "AuthScheme=OAuth,OAuthClient", "", "FILESELECTOR", "OAuthSettingsLocation", "", "", "",
				"Password", "Password", "String", "", "", "The authtoken used to authenticate to the API Server.", "false", "APIServer", "true", "PASSWORD", "4", "1", "","", "PASSWORD", "Password", "", "", "",
				"Profile", "Profile", "String", "", "", "The profile property specifies the location on disk of the profile you would like to connect to.", "false", "APIProfile", "true", "", "", "", "","", "CATORDINAL=1 ORDINAL=2", "Profile", "", "", "",
				"ProfileSettings", "Profile Settings", "String", "", "", "A semicolon-separated list of name-value pairs required by your chosen data source, e.g.: username=myname; password=mypassword;appid=myapp.", "false", "APIProfile", "true", "SENSITIVE", "", "", "","", "CATORDINAL=1 ORDINAL=2", "ProfileSettings", "", "", "",
				"PseudoColumns", "Pseudo Columns", "String", "", "", "Specifies the pseudocolumns to expose as table columns, expressed as a string in the format 'TableName=ColumnName;TableName=ColumnName'.", "false", "", "true", "", "", "99", "", "", "", "PseudoColumns", "", "", "",
				"SSLServerCert", "SSL Server Cert", "String", "", "", "Specifies the certificate to be accepted from the server when connecting using TLS/SSL.", "false", "SSL", "true", "SENSITIVE", "11", "20", "", "", "MULTILINE", "SSLServerCert", "", "", "",
				"ThrowsKeyNotFound", "Throws Key Not Found", "boolean", "false", "", "Specifies whether or not throws an exception if there is no rows updated.", "false", "", "true", "", "", "", "", "","", "ThrowsKeyNotFound", "", "", "",
				"Timeout", "Timeout", "int", "60", "", "Specifies the maximum time, in seconds, that the provider waits for a server response before throwing a timeout error.", "false", "", "true", "", "", "99", "", "", "ASTERIABASIC", "Timeout", "", "", "",
				"URL", "URL", "String", "", "", "The API Server base resource URL. For example, http://localhost:8153/api.rsc.", "true", "APIServer", "true", "", "2", "1", "", "", "", "URL", "", "", "",
				"User", "User", "String", "", "", "Specifies the authenticating user's user ID.", "true", "Authentication", "true", "", "5", "1", "AuthScheme=Basic,NTLM", "", "", "User", "RequiredBasic", "", "true",
				"Verbosity", "Verbosity", "String", "1", "", "Specifies the verbosity level of the log file, which controls the amount of detail logged. Supported values range from 1 to 5.", "false", "Logging", "true", "", "5", "30", "", "", "", "Verbosity", "", "", "",
				"AutoCache", "Auto Cache", "boolean", "False", "", "", "false", "Caching", "false", "", "1", "40", "", "", "", "AutoCache", "", "", "",
				"CacheConnection", "Cache Connection", "String", "", "", "", "false", "Caching", "false", "", "5", "40", "", "", "", "CacheConnection", "", "", "",
				"CacheDriver", "Cache Driver", "String", "", "", "", "false", "Caching", "false", "", "3", "40", "", "", "", "CacheDriver", "", "", "",
				"CacheLocation", "Cache Location", "String", "", "", "", "false", "Caching", "false", "", "10", "40", "", "", "FOLDERSELECTOR", "CacheLocation", "", "", "",
				"CacheMetadata", "Cache Metadata", "boolean", "False", "", "", "false", "Caching", "false", "", "20", "40", "", "", "", "CacheMetadata", "", "", "",
				"CacheTolerance", "Cache Tolerance", "int", "600", "", "", "false", "Caching", "false", "", "15", "40", "", "", "", "CacheTolerance", "", "", "",
				"CallbackURL", "Callback URL", "String", "https://oauth.examplesoft.example/oauth/", "", "", "false", "OAuth", "false", "", "15", "10", "AuthScheme=OAuth,OAuth2,AzureAD", "", "", "CallbackURL", "", "", "",
				"FirewallAutoDetect", "Firewall Auto Detect", "boolean", "False", "", "", "false", "Firewall", "false", "", "1", "25", "", "", "", "FirewallAutoDetect", "", "", "",
				"FirewallPassword", "Firewall Password", "String", "", "", "", "false", "Firewall", "false", "PASSWORD", "6", "25", "", "", "", "FirewallPassword", "", "", "",
				"FirewallPort", "Firewall Port", "int", "0", "", "", "false", "Firewall", "false", "", "4", "25", "", "", "", "FirewallPort", "", "", "",
				"FirewallServer", "Firewall Server", "String", "", "", "", "false", "Firewall", "false", "", "3", "25", "", "", "", "FirewallServer", "", "", "",
				"FirewallType", "Firewall Type", "String", "NONE", "NONE,TUNNEL,SOCKS4,SOCKS5", "", "false", "Firewall", "false", "", "2", "25", "", "", "", "FirewallType", "", "", "",
				"FirewallUser", "Firewall User", "String", "", "", "", "false", "Firewall", "false", "", "5", "25", "", "", "", "FirewallUser", "", "", "",
				"Logfile", "Logfile", "String", "", "", "", "false", "Logging", "false", "", "1", "30", "", "", "FILESELECTOR", "Logfile", "", "", "",
				"LogModules", "Log Modules", "String", "", "", "", "false", "Logging", "false", "", "6", "30", "", "", "", "LogModules", "", "", "",
				"MaxLogFileCount", "Max Log File Count", "int", "-1", "", "", "false", "Logging", "false", "", "11", "30", "", "", "", "MaxLogFileCount", "", "", "",
				"MaxLogFileSize", "Max Log File Size", "String", "100MB", "", "", "false", "Logging", "false", "", "10", "30", "", "", "", "MaxLogFileSize", "", "", "",
				"OAuthAccessToken", "OAuth Access Token", "String", "", "", "", "false", "OAuth", "false", "SENSITIVE", "5", "10", "InitiateOAuth=REFRESH,OFF", "true", "OAUTHREQ UNREQUIREDJITTERBIT   CISAUTHCAT", "OAuthAccessToken", "", "", "true",
				"OAuthExpiresIn", "OAuth Expires In", "String", "", "", "", "false", "OAuth", "false", "", "37", "10", "AuthScheme=OAuth,OAuthClient", "true", "UNREQUIREDJITTERBIT CISAUTHCAT", "OAuthExpiresIn", "", "", "true",
				"OAuthRefreshToken", "OAuth Refresh Token", "String", "", "", "", "false", "OAuth", "false", "SENSITIVE", "36", "10", "AuthScheme=OAuth,OAuthClient", "true", "UNREQUIREDJITTERBIT CISAUTHCAT", "OAuthRefreshToken", "", "", "true",
				"OAuthTokenTimestamp", "OAuth Token Timestamp", "String", "", "", "", "false", "OAuth", "false", "", "40", "10", "AuthScheme=OAuth,OAuthClient", "true", "UNREQUIREDJITTERBIT CISAUTHCAT", "OAuthTokenTimestamp", "", "", "",
				"OAuthVerifier", "OAuth Verifier", "String", "", "", "", "false", "OAuth", "false", "SENSITIVE", "30", "10", "AuthScheme=OAuth,OAuthClient", "", "CISAUTHCAT", "OAuthVerifier", "", "", "true",
				"OAuthVersion", "OAuth Version", "String", "Disabled", "Disabled,1.0,2.0", "", "false", "OAuth", "false", "", "2", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "", "CATORDINAL=2 ORDINAL=2", "OAuthVersion", "", "", "",
				"Offline", "Offline", "boolean", "False", "", "", "false", "Caching", "false", "", "16", "40", "", "", "", "Offline", "", "", "",
				"Other", "Other", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "Other", "", "", "",
				"PoolIdleTimeout", "Pool Idle Timeout", "int", "60", "", "", "false", "", "false", "", "", "99", "", "", "", "PoolIdleTimeout", "", "", "",
				"PoolMaxSize", "Pool Max Size", "int", "100", "", "", "false", "", "false", "", "", "99", "", "", "", "PoolMaxSize", "", "", "",
				"PoolMinSize", "Pool Min Size", "int", "1", "", "", "false", "", "false", "", "", "99", "", "", "", "PoolMinSize", "", "", "",
				"PoolWaitTime", "Pool Wait Time", "int", "60", "", "", "false", "", "false", "", "", "99", "", "", "", "PoolWaitTime", "", "", "",
				"ProxyAuthScheme", "Proxy Auth Scheme", "String", "BASIC", "BASIC,DIGEST,NONE,NEGOTIATE,NTLM", "", "false", "Proxy", "false", "", "4", "26", "", "", "", "ProxyAuthScheme", "", "", "",
				"ProxyAutoDetect", "Proxy Auto Detect", "boolean", "False", "", "", "false", "Proxy", "false", "", "1", "26", "", "", "", "ProxyAutoDetect", "", "", "",
				"ProxyExceptions", "Proxy Exceptions", "String", "", "", "", "false", "Proxy", "false", "", "10", "26", "", "", "", "ProxyExceptions", "", "", "",
				"ProxyPassword", "Proxy Password", "String", "", "", "", "false", "Proxy", "false", "PASSWORD", "6", "26", "", "", "", "ProxyPassword", "", "", "",
				"ProxyPort", "Proxy Port", "int", "80", "", "", "false", "Proxy", "false", "", "3", "26", "", "", "", "ProxyPort", "", "", "",
				"ProxyServer", "Proxy Server", "String", "", "", "", "false", "Proxy", "false", "", "2", "26", "", "", "", "ProxyServer", "", "", "",
				"ProxySSLType", "Proxy SSL Type", "String", "AUTO", "AUTO,ALWAYS,NEVER,TUNNEL", "", "false", "Proxy", "false", "", "7", "26", "", "", "", "ProxySSLType", "", "", "",
				"ProxyUser", "Proxy User", "String", "", "", "", "false", "Proxy", "false", "", "5", "26", "", "", "", "ProxyUser", "", "", "",
				"RTK", "RTK", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "RTK", "", "", "",
				"Tables", "Tables", "String", "", "", "", "false", "Schema", "false", "", "3", "35", "", "", "", "Tables", "", "", "",
				"UserDefinedViews", "User Defined Views", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "UserDefinedViews", "", "", "",
				"Views", "Views", "String", "", "", "", "false", "Schema", "false", "", "4", "35", "", "", "", "Views", "", "", "",
				"AllowNormalizeBitAsBool", "Allow Normalize Bit As Bool", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "AllowNormalizeBitAsBool", "", "", "",
				"AllowReadOnlyColumnsInUpdate", "Allow Read Only Columns In Update", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "AllowReadOnlyColumnsInUpdate", "", "", "",
				"AppendZeroSuffixToDecimal", "Append Zero Suffix To Decimal", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", "AppendZeroSuffixToDecimal", "", "", "",
				"BooleanAsBit", "Boolean As Bit", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", "BooleanAsBit", "", "", "",
				"BooleanColumnSize", "Boolean Column Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "BooleanColumnSize", "", "", "",
				"CacheCommandTimeout", "Cache Command Timeout", "String", "300", "", "", "false", "Caching", "false", "", "50", "40", "", "", "", "CacheCommandTimeout", "", "", "",
				"CacheDbHasPoolingEnabled", "Cache Db Has Pooling Enabled", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "CacheDbHasPoolingEnabled", "", "", "",
				"CacheOptions", "Cache Options", "String", "", "", "", "false", "Caching", "false", "", "53", "40", "", "", "", "CacheOptions", "", "", "",
				"CacheSchema", "Cache Schema", "String", "", "", "", "false", "Caching", "false", "", "25", "40", "", "", "", "CacheSchema", "", "", "",
				"CacheStatusConnection", "Cache Status Connection", "String", "", "", "", "false", "Caching", "false", "", "54", "40", "", "", "", "CacheStatusConnection", "", "", "",
				"CacheStatusProvider", "Cache Status Provider", "String", "", "", "", "false", "Caching", "false", "", "55", "40", "", "", "", "CacheStatusProvider", "", "", "",
				"CacheTransactionSize", "Cache Transaction Size", "String", "", "", "", "false", "Caching", "false", "", "56", "40", "", "", "", "CacheTransactionSize", "", "", "",
				"Charset", "Charset", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Charset", "", "", "",
				"CheckPromptMode", "Check Prompt Mode", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", "CheckPromptMode", "", "", "",
				"Class", "Class", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Class", "", "", "",
				"ClientCulture", "Client Culture", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "ClientCulture", "", "", "",
				"ConnectTimeout", "Connect Timeout", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "ConnectTimeout", "", "", "",
				"ContentBidiFormatStr", "Content Bidi Format Str", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "ContentBidiFormatStr", "", "", "",
				"ConvertDatetimeToGMT", "Convert Datetime To GMT", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "ConvertDatetimeToGMT", "", "", "",
				"Culture", "Culture", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Culture", "", "", "",
				"CustomizedDefaultCatalogName", "Customized Default Catalog Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "CustomizedDefaultCatalogName", "", "", "",
				"CustomizedDefaultSchemaName", "Customized Default Schema Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "CustomizedDefaultSchemaName", "", "", "",
				"CustomizedLog", "Customized Log", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "CustomizedLog", "", "", "",
				"Database", "Database", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Database", "", "", "",
				"DateStringFormat", "Date String Format", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DateStringFormat", "", "", "",
				"DateTimeStringFormat", "Date Time String Format", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DateTimeStringFormat", "", "", "",
				"DbTable", "Db Table", "String", "", "", "", "false", "Spark", "false", "", "1", "51", "", "", "", "DbTable", "", "", "",
				"DecimalRoundingMode", "Decimal Rounding Mode", "String", "HalfEven", "HalfEven,HalfUp", "", "false", "", "false", "", "", "", "", "", "", "DecimalRoundingMode", "", "", "",
				"DefaultBinarySize", "Default Binary Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DefaultBinarySize", "", "", "",
				"DefaultColumnSize", "Default Column Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DefaultColumnSize", "", "", "",
				"DefaultDecimalPrecision", "Default Decimal Precision", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DefaultDecimalPrecision", "", "", "",
				"DefaultDecimalScale", "Default Decimal Scale", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DefaultDecimalScale", "", "", "",
				"DefaultLongVarcharColumnSize", "Default Long Varchar Column Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DefaultLongVarcharColumnSize", "", "", "",
				"DefaultTimestampScale", "Default Timestamp Scale", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DefaultTimestampScale", "", "", "",
				"DisableTelemetry", "Disable Telemetry", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DisableTelemetry", "", "", "",
				"Driver", "Driver", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Driver", "", "", "",
				"DriverConfigOnly", "Driver Config Only", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DriverConfigOnly", "", "", "",
				"EmptyDateValue", "Empty Date Value", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "EmptyDateValue", "", "", "",
				"EnabledScriptTypes", "Enabled Script Types", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "EnabledScriptTypes", "", "", "",
				"EnableExecSpSchemaOnlyQuery", "Enable Exec Sp Schema Only Query", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "EnableExecSpSchemaOnlyQuery", "", "", "",
				"EnableLooseCriteriaEvaluation", "Enable Loose Criteria Evaluation", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "EnableLooseCriteriaEvaluation", "", "", "",
				"EnableMultipeSyncs", "Enable Multipe Syncs", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "EnableMultipeSyncs", "", "", "",
				"EnablePowerBICriteriaModifier", "Enable Power BI Criteria Modifier", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "EnablePowerBICriteriaModifier", "", "", "",
				"EncAlgo", "Enc Algo", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "EncAlgo", "", "", "",
				"EncIV", "Enc IV", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "EncIV", "", "", "",
				"EncKey", "Enc Key", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "EncKey", "", "", "",
				"EncKeyLen", "Enc Key Len", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "EncKeyLen", "", "", "",
				"ExcludeEmbeddedSchemas", "Exclude Embedded Schemas", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "ExcludeEmbeddedSchemas", "", "", "",
				"ExecuteStoredProcForSchema", "Execute Stored Proc For Schema", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", "ExecuteStoredProcForSchema", "", "", "",
				"FetchSize", "Fetch Size", "int", "", "", "", "false", "Spark", "false", "", "3", "51", "", "", "", "FetchSize", "", "", "",
				"HideConnectionStringInLog", "Hide Connection String In Log", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "HideConnectionStringInLog", "", "", "",
				"HideCustomerDataInExceptions", "Hide Customer Data In Exceptions", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "HideCustomerDataInExceptions", "", "", "",
				"HideProperties", "Hide Properties", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", "HideProperties", "", "", "",
				"HTTPVersion", "HTTP Version", "String", "1.1", "", "", "false", "", "false", "", "", "99", "", "", "", "HTTPVersion", "", "", "",
				"IdentifierQuoteString", "Identifier Quote String", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "IdentifierQuoteString", "", "", "",
				"IgnoreTypeErrors", "Ignore Type Errors", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "IgnoreTypeErrors", "", "", "",
				"IgnoreTypes", "Ignore Types", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "IgnoreTypes", "", "", "",
				"IncludeSpResultColumns", "Include Sp Result Columns", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "IncludeSpResultColumns", "", "", "",
				"IncludeSynonyms", "Include Synonyms", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "IncludeSynonyms", "", "", "",
				"InvariantDecimalString", "Invariant Decimal String", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "InvariantDecimalString", "", "", "",
				"Jar", "Jar", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Jar", "", "", "",
				"JavaTrustStorePassword", "Java Trust Store Password", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "JavaTrustStorePassword", "", "", "",
				"JavaTrustStorePath", "Java Trust Store Path", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "JavaTrustStorePath", "", "", "",
				"JavaTrustStoreProvider", "Java Trust Store Provider", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "JavaTrustStoreProvider", "", "", "",
				"JavaTrustStoreType", "Java Trust Store Type", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "JavaTrustStoreType", "", "", "",
				"JdbcDriverClassName", "Jdbc Driver Class Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "JdbcDriverClassName", "", "", "",
				"JdbcURL", "Jdbc URL", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "JdbcURL", "", "", "",
				"Location", "Location", "String", "%APPDATA%\\ExampleSoft\\API Data Provider\\Schema", "", "", "false", "Schema", "false", "", "1", "35", "", "", "DEFAULT FOLDERSELECTOR", "Location", "", "", "",
				"LogPrefix", "Log Prefix", "String", "", "", "", "false", "Logging", "false", "", "20", "30", "", "", "", "LogPrefix", "", "", "",
				"MaxBinarySize", "Max Binary Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "MaxBinarySize", "", "", "",
				"MaxKeyColumnSize", "Max Key Column Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "MaxKeyColumnSize", "", "", "",
				"MaxPrecision", "Max Precision", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "MaxPrecision", "", "", "",
				"MaxThreads", "Max Threads", "String", "2", "", "", "false", "", "false", "", "", "", "", "", "", "MaxThreads", "", "", "",
				"MetadataBidiFormatStr", "Metadata Bidi Format Str", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "MetadataBidiFormatStr", "", "", "",
				"MetadataSources", "Metadata Sources", "String", "ALL", "ALL,User", "", "false", "", "false", "", "", "", "", "", "", "MetadataSources", "", "", "",
				"MinimumDateTime", "Minimum Date Time", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "MinimumDateTime", "", "", "",
				"OAuthAccessTokenSecret", "OAuth Access Token Secret", "String", "", "", "", "false", "OAuth", "false", "SENSITIVE", "6", "10", "InitiateOAuth=REFRESH,OFF", "true", "OAUTHREQ UNREQUIREDJITTERBIT   CISAUTHCAT", "OAuthAccessTokenSecret", "", "", "true",
				"OAuthEncryptKey", "OAuth Encrypt Key", "String", "", "", "", "false", "OAuth", "false", "SENSITIVE", "60", "10", "", "", "", "OAuthEncryptKey", "", "", "",
				"OAuthGrantType", "OAuth Grant Type", "String", "CODE", "CODE,CLIENT,PASSWORD,IMPLICIT,SAML_1", "", "false", "OAuth", "false", "", "20", "10", "AuthScheme=OAuth,OAuthClient", "", "CISAUTHCAT", "OAuthGrantType", "", "", "",
				"OAuthRefreshContext", "OAuth Refresh Context", "String", "", "", "", "false", "OAuth", "false", "", "", "", "", "true", "", "OAuthRefreshContext", "", "", "",
				"OdaDriverClass", "Oda Driver Class", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "OdaDriverClass", "", "", "",
				"OdaJndiName", "Oda Jndi Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "OdaJndiName", "", "", "",
				"OdaPassword", "Oda Password", "String", "", "", "", "false", "", "false", "PASSWORD", "", "", "", "", "", "OdaPassword", "", "", "",
				"OdaPropertyConfigId", "Oda Property Config Id", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "OdaPropertyConfigId", "", "", "",
				"OdaURL", "Oda URL", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "OdaURL", "", "", "",
				"OdaUser", "Oda User", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "OdaUser", "", "", "",
				"OEMKey", "OEM Key", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "", "OEMKey", "", "", "",
				"PlatformSSLValidatorMode", "Platform SSL Validator Mode", "String", "ChainAndHostname", "ChainAndHostname,ChainOnly,None", "", "false", "", "false", "", "", "", "", "", "", "PlatformSSLValidatorMode", "", "", "",
				"PLI", "PLI", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "", "PLI", "", "", "",
				"PreferredDateFormats", "Preferred Date Formats", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "PreferredDateFormats", "", "", "",
				"PreferredTimeFormats", "Preferred Time Formats", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "PreferredTimeFormats", "", "", "",
				"PreloadDataLocation", "Preload Data Location", "String", "", "", "", "false", "", "false", "", "", "", "", "", "FILESELECTOR", "PreloadDataLocation", "", "", "",
				"Prompt", "Prompt", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Prompt", "", "", "",
				"ProviderPermissions", "Provider Permissions", "String", "All", "", "", "false", "", "false", "", "", "", "", "", "", "ProviderPermissions", "", "", "",
				"PWD", "PWD", "String", "", "", "", "false", "", "false", "PASSWORD", "", "", "", "", "", "PWD", "", "", "",
				"Query", "Query", "String", "", "", "", "false", "Spark", "false", "", "2", "51", "", "", "", "Query", "", "", "",
				"QueryCache", "Query Cache", "String", "", "", "", "false", "Caching", "false", "", "57", "40", "", "", "", "QueryCache", "", "", "",
				"QueryEngineMode", "Query Engine Mode", "String", "CaseInsensitive", "CaseInsensitive,CaseSensitive", "", "false", "", "false", "", "", "", "", "", "", "QueryEngineMode", "", "", "",
				"Readonly", "Readonly", "boolean", "false", "", "", "false", "", "false", "", "", "99", "", "", "", "Readonly", "", "", "",
				"RefreshMetadataOnSchemaDiscovery", "Refresh Metadata On Schema Discovery", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "RefreshMetadataOnSchemaDiscovery", "", "", "",
				"RemarksReporting", "Remarks Reporting", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "RemarksReporting", "", "", "",
				"ReplaceInvalidDatesWithNull", "Replace Invalid Dates With Null", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "ReplaceInvalidDatesWithNull", "", "", "",
				"ReplaceInvalidValuesWithNull", "Replace Invalid Values With Null", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "ReplaceInvalidValuesWithNull", "", "", "",
				"ReplicateIgnoreDeletedErrors", "Replicate Ignore Deleted Errors", "boolean", "False", "", "", "false", "Caching", "false", "", "58", "40", "", "", "", "ReplicateIgnoreDeletedErrors", "", "", "",
				"ReplicateInterval", "Replicate Interval", "String", "", "", "", "false", "Caching", "false", "", "59", "40", "", "", "", "ReplicateInterval", "", "", "",
				"ReplicateStartDate", "Replicate Start Date", "String", "", "", "", "false", "Caching", "false", "", "60", "40", "", "", "", "ReplicateStartDate", "", "", "",
				"ReportMetadataExceptions", "Report Metadata Exceptions", "String", "None", "None,Fatal,All", "", "false", "", "false", "", "", "", "", "", "", "ReportMetadataExceptions", "", "", "",
				"ReturnCatalog", "Return Catalog", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "ReturnCatalog", "", "", "",
				"ReturnSchema", "Return Schema", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "ReturnSchema", "", "", "",
				"ReturnViewsAsTables", "Return Views As Tables", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "ReturnViewsAsTables", "", "", "",
				"RowSetBuffer", "Row Set Buffer", "String", "Memory", "Memory,Disk", "", "false", "", "false", "", "", "", "", "", "", "RowSetBuffer", "", "", "",
				"SchemaCacheDuration", "Schema Cache Duration", "String", "3600", "", "", "false", "", "false", "", "", "", "", "", "", "SchemaCacheDuration", "", "", "",
				"Scope", "Scope", "String", "", "", "", "false", "OAuth", "false", "", "16", "10", "AuthScheme=OAuth,OAuthClient", "", "", "Scope", "", "", "",
				"SelectMethod", "Select Method", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "SelectMethod", "", "", "",
				"Serialization.Format", "Serialization.Format", "String", "", "", "", "false", "Spark", "false", "", "4", "51", "", "", "", "Serialization.Format", "", "", "",
				"SetBigStringTryClob", "Set Big String Try Clob", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "SetBigStringTryClob", "", "", "",
				"SQLDBMSName", "SQLDBMS Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "SQLDBMSName", "", "", "",
				"SSLCert", "SSL Cert", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "MULTILINE", "SSLCert", "", "", "",
				"SupportAccessLinkedMode", "Support Access Linked Mode", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", "SupportAccessLinkedMode", "", "", "",
				"SupportEnhancedSQL", "Support Enhanced SQL", "boolean", "true", "", "", "false", "", "false", "", "", "99", "", "", "", "SupportEnhancedSQL", "", "", "",
				"SupportNativeDataType", "Support Native Data Type", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "SupportNativeDataType", "", "", "",
				"SupportsCatalogsInTableDefinitions", "Supports Catalogs In Table Definitions", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "SupportsCatalogsInTableDefinitions", "", "", "",
				"SupportsSchemasInTableDefinitions", "Supports Schemas In Table Definitions", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", "SupportsSchemasInTableDefinitions", "", "", "",
				"TestPooledConnection", "Test Pooled Connection", "boolean", "False", "", "", "false", "", "false", "", "", "99", "", "", "", "TestPooledConnection", "", "", "",
				"ThrowsKeyNotFound", "Throws Key Not Found", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "ThrowsKeyNotFound", "", "", "",
				"TimeStringFormat", "Time String Format", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "TimeStringFormat", "", "", "",
				"TokenStoreContext", "Token Store Context", "String", "", "", "", "false", "OAuth", "false", "", "", "", "", "", "", "TokenStoreContext", "", "", "",
				"TransactionAsBatch", "Transaction As Batch", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "TransactionAsBatch", "", "", "",
				"UID", "UID", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "UID", "", "", "",
				"UseCacheInAccessLinkedMode", "Use Cache In Access Linked Mode", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "UseCacheInAccessLinkedMode", "", "", "",
				"UseColumnLabelAsColumnName", "Use Column Label As Column Name", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", "UseColumnLabelAsColumnName", "", "", "",
				"UseInternalSecurityAPI", "Use Internal Security API", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "UseInternalSecurityAPI", "", "", "",
				"UsePlatformSSLValidator", "Use Platform SSL Validator", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "UsePlatformSSLValidator", "", "", "",
				"UserAgent", "User Agent", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "UserAgent", "", "", "",
				"UserId", "User Id", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "UserId", "", "", "",
				"Username", "Username", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "Username", "", "", "",
				"UserViewsSchemaName", "User Views Schema Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "UserViewsSchemaName", "", "", "",
				"ValidateStoredProcedureParameters", "Validate Stored Procedure Parameters", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", "ValidateStoredProcedureParameters", "", "", "",
				"WebServerTimeout", "Web Server Timeout", "int", "120", "", "", "false", "OAuth", "false", "", "", "", "", "", "", "WebServerTimeout", "", "", ""
		};

		// The assignment comes after the array is fully built, so once the field is non-null on
		// this thread it points to a complete table.
		this.cachedSettings = settings;
		// Returns the field rather than the local variable. On this path both refer to the same
		// array.
		return cachedSettings;
	}
}
