package LorbeVel;

import java.net.URISyntaxException;
import java.util.Vector;

public class CredentialsResolver {

    private static final String[] passThroughKeys = new String[] { "MfaSerialNumber", "MfaToken",
            "TemporaryTokenDuration", "AwsExternalId", "AWSWebIdentityToken", "PageSize", "Timeout", "Location",
            "hidingrequest", "hidingresponse" };

    private static final String[] credentialKeys = new String[] { "AccessKey", "SecretKey", "Region", "RoleARN",
            "PrincipalARN", "UseVirtualHosting" };

    private static final Object refreshLock = new Object();

    public static void resolveAuthConfig(ConnectionProperties props, SettingsProvider settings)
            throws ConnectorException {
        ConnectionDefaults.apply(props, settings.getSettings());
        populateCredentials(props, settings);
    }

    public static void applyConnectionConfig(ConnectionProperties props, Connection2 connection)
            throws ConnectorException {
        populateCredentials(props, new DefaultConnectionSettings(connection));
    }

    public static void populateCredentials(ConnectionProperties props, SettingsProvider settings)
            throws ConnectorException {

        String authScheme = settings.getSetting("authscheme");
        AwsProfileReader.Profile profile = loadCredentialsProfile(settings);

        // Each credential key is looked up first with an "AWS" prefix from settings only (e.g.
        // AWSAccessKey), then under its bare name with the profile winning over settings.
        for (String name : credentialKeys) {
            copyCredentialPropertyAs(settings, null, props, "AWS" + name, name);
            if (StringUtils.isNullOrEmpty(props.getProperty(name))) {
                copyCredentialPropertyAs(settings, profile, props, name, name);
            }
        }

        for (String key : passThroughKeys) {
            copyCredentialProperty(settings, profile, props, key);
        }

        String endpoint = StringUtils.defaultIfEmpty(settings.getSetting("STSEndpointOverride"), null);
        if (endpoint != null) {
            endpoint = normalizeEndpointUrl(endpoint, "https://");
        }
        props.setProperty("STSEndpointOverride", endpoint);

        if (StringUtils.equalsIgnoreCase(authScheme, "Keycloak")) {
            props.setProperty("UseWebIdentityCredentials", "true");
            copyCredentialPropertyAs(settings, null, props, "oauthaccesstoken", "AWSWebIdentityToken");
        }

        if (!StringUtils.isNullOrEmpty(settings.getSetting("_role_session_name"))) {
            props.setProperty("_role_session_name", settings.getSetting("_role_session_name"));
        }

        // An expired token ("__type" containing ExpiredTokenException) is retried.
        props.setProperty("errorretrypath", "/json/__type");
        props.setProperty("errorretryvalue", "ExpiredTokenException");
        props.setProperty("retrymatch", "CONTAINS");

        SsoProvider authProvider = SsoProviders.detectProvider(settings);

        boolean useOriginalCredentials = StringUtils.toBoolean(props.getProperty("UseOriginalCredentials"), false);
        boolean useEC2 = StringUtils.equalsIgnoreCase(authScheme, "AwsEC2Roles")
                || getProfileOrConfigBoolean(settings, profile, "UseEC2Roles", false);
        boolean useWebIdentity = StringUtils.equalsIgnoreCase(authScheme, "AwsWebIdentity")
                || StringUtils.toBoolean(props.getProperty("UseWebIdentityCredentials"), false);

        if (useEC2 || useWebIdentity) {
            // The provider path runs unless instance credentials apply and a _sessiontoken is
            // already cached; with both true, only useOriginalCredentials enables it.
            boolean useEC2Workaround = shouldUseInstanceCredentials(settings)
                    && !StringUtils.isNullOrEmpty(settings.getSetting("_sessiontoken")) ? false : true;
            if (useOriginalCredentials || useEC2Workaround) {
                props.setProperty("Ec2Credentials", "true");
                AwsCredentialProvider credentialsProvider;
                if (useEC2) {
                    credentialsProvider = new Ec2MetadataCredentials();
                } else {
                    credentialsProvider = new WebIdentityAssumeRole();
                }
                refreshEc2Credentials(settings, props, credentialsProvider);
            }
        } else if ((authProvider == SsoProvider.OKTA) || (authProvider == SsoProvider.ADFS)
                || (authProvider == SsoProvider.AZURE_AD)
                || (authProvider == SsoProvider.PING_FEDERATE)) {
            if (!StringUtils.isNullOrEmpty(getProfileOrConfigString(settings, profile, "TemporaryTokenDuration"))) {
                props.setProperty("Duration", getProfileOrConfigString(settings, profile, "TemporaryTokenDuration"));
            }
            props.setProperty("TemporaryCredentials", "true");
            populateSamlCredentials(settings, props);
        } else if (StringUtils.equalsIgnoreCase(authScheme, "AwsCognitoBasic")
                || StringUtils.equalsIgnoreCase(authScheme, "AwsCognitoSrp")) {
            refreshCognitoCredentials(settings);
        } else if (StringUtils.equalsIgnoreCase(authScheme, "AwsDataZoneIDC")
                || StringUtils.equalsIgnoreCase(authScheme, "EKSPodIdentity")) {
            // Nothing to set here for these schemes.
        } else {
            boolean iamRolesAnywhere = StringUtils.equalsIgnoreCase(authScheme, "AwsIAMRolesAnywhere");

            // A missing AccessKey falls back to "user" and a missing SecretKey to "password"; the
            // key is mandatory except under AwsIAMRolesAnywhere.
            if (StringUtils.isNullOrEmpty(props.getProperty("AccessKey"))
                    && !StringUtils.isNullOrEmpty(settings.getSetting("user"))) {
                props.setProperty("AccessKey", settings.getSetting("user"));
            } else if (StringUtils.isNullOrEmpty(props.getProperty("AccessKey")) && !iamRolesAnywhere) {
                throw DynamoMessages.createExceptionWithFlag("An Access Key must be specified.");
            }

            if (StringUtils.isNullOrEmpty(props.getProperty("SecretKey"))
                    && !StringUtils.isNullOrEmpty(settings.getSetting("password"))) {
                props.setProperty("SecretKey", settings.getSetting("password"));
            } else if (StringUtils.isNullOrEmpty(props.getProperty("SecretKey")) && !iamRolesAnywhere) {
                throw DynamoMessages.createExceptionWithFlag("A Secret Key must be specified.");
            }

            if (!StringUtils.isNullOrEmpty(getProfileOrConfigString(settings, profile, "SecurityToken"))) {
                props.setProperty("SecurityToken", getProfileOrConfigString(settings, profile, "SecurityToken"));
                props.setProperty("TemporaryCredentials", "true");
            } else if (!StringUtils.isNullOrEmpty(settings.getSetting("AwsSessionToken"))) {
                // The guard checks AwsSessionToken in settings, but the value is read
                // profile-first, so a profile entry of that name wins.
                props.setProperty("SecurityToken", getProfileOrConfigString(settings, profile, "AwsSessionToken"));
                props.setProperty("TemporaryCredentials", "true");
            }

            if (!StringUtils.isNullOrEmpty(getProfileOrConfigString(settings, profile, "MfaSerialNumber"))) {
                props.setProperty("MfaSerial", getProfileOrConfigString(settings, profile, "MfaSerialNumber"));
            }
            if (!StringUtils.isNullOrEmpty(getProfileOrConfigString(settings, profile, "MfaToken"))) {
                props.setProperty("MfaToken", getProfileOrConfigString(settings, profile, "MfaToken"));
            }
            if (!StringUtils.isNullOrEmpty(getProfileOrConfigString(settings, profile, "TemporaryTokenDuration"))) {
                props.setProperty("Duration", getProfileOrConfigString(settings, profile, "TemporaryTokenDuration"));
            }
        }

        if (!StringUtils.isNullOrEmpty(settings.getSetting("ServerSideEncryption"))) {
            props.setProperty("ServerSideEncryption", settings.getSetting("ServerSideEncryption"));
        }

        // Cached temporary keys override any static AccessKey/SecretKey/SecurityToken set above,
        // unless UseOriginalCredentials is true.
        if (!useOriginalCredentials) {
            if (!StringUtils.isNullOrEmpty(settings.getSetting("_accesskey"))) {
                props.setProperty("AccessKey", settings.getSetting("_accesskey"));
            }
            if (!StringUtils.isNullOrEmpty(settings.getSetting("_secretkey"))) {
                props.setProperty("SecretKey", settings.getSetting("_secretkey"));
            }
            if (!StringUtils.isNullOrEmpty(settings.getSetting("_sessiontoken"))) {
                props.setProperty("SecurityToken", settings.getSetting("_sessiontoken"));
            }
        }
    }

    public static AwsProfileReader.Profile loadCredentialsProfile(SettingsProvider settings)
            throws ConnectorException {
        String credentialsFile = settings.getSetting("AWSCredentialsFile");
        String authScheme = settings.getSetting("authscheme");
        // The home-directory default is used only when no file is given and authscheme is
        // AWSCredentialsFile; a "/" in the home path selects the forward-slash form, otherwise
        // backslashes.
        if (StringUtils.isNullOrEmpty(credentialsFile) && StringUtils.equalsIgnoreCase(authScheme, "AWSCredentialsFile")) {
            credentialsFile = StringUtils.getSystemProperty("user.home", null);
            if (!StringUtils.isNullOrEmpty(credentialsFile)) {
                if (credentialsFile.indexOf("/") > -1) {
                    credentialsFile = credentialsFile + (credentialsFile.endsWith("/") ? "" : "/") + ".aws/credentials";
                } else {
                    credentialsFile = credentialsFile + (credentialsFile.endsWith("\\") ? "" : "\\") + ".aws\\credentials";
                }
            }
        }
        if (!StringUtils.isNullOrEmpty(credentialsFile)) {
            // An empty profile name means "default"; a named profile absent from the file is an
            // error, not a fallback.
            String profileName = StringUtils.defaultIfEmpty(settings.getSetting("AWSCredentialsFileProfile"), "default");
            AwsProfileReader parser = new AwsProfileReader(credentialsFile);
            if (parser.getProfiles().containsKey(profileName)) {
                return parser.getProfiles().get(profileName);
            }
            throw ExceptionWrapper
                    .wrap(new ErrorBuilder(
                            "Couldn't find any configurations for profile [" + profileName + "]."));
        }
        return null;
    }

    /**
     * The profile overrides settings only when it holds a non-null entry; an empty string in the
     * profile still wins here, unlike copyCredentialPropertyAs.
     */
    private static String getProfileOrConfigString(SettingsProvider settings, AwsProfileReader.Profile profile,
            String name) {
        if (profile != null && profile.get(name) != null) {
            return profile.get(name);
        } else {
            return settings.getSetting(name);
        }
    }

    private static boolean getProfileOrConfigBoolean(SettingsProvider settings, AwsProfileReader.Profile profile,
            String name, boolean defaultValue) throws ConnectorException {
        if (profile != null && profile.get(name) != null) {
            return StringUtils.toBoolean(profile.get(name), defaultValue);
        } else {
            return settings.getBooleanSetting(name, defaultValue);
        }
    }

    private static void copyCredentialProperty(SettingsProvider settings, AwsProfileReader.Profile profile,
            ConnectionProperties props, String name) throws ConnectorException {
        copyCredentialPropertyAs(settings, profile, props, name, name);
    }

    /**
     * Profile values win only if non-empty; when neither source has a value the target property is
     * left as it was.
     */
    private static void copyCredentialPropertyAs(SettingsProvider settings, AwsProfileReader.Profile profile,
            ConnectionProperties props, String name, String targetName) throws ConnectorException {
        if (profile != null && !StringUtils.isNullOrEmpty(profile.get(name))) {
            props.setProperty(targetName, profile.get(name));
        } else if (!StringUtils.isNullOrEmpty(settings.getSetting(name))) {
            props.setProperty(targetName, settings.getSetting(name));
        }
    }

    private static void refreshEc2Credentials(SettingsProvider settings, ConnectionProperties props,
            AwsCredentialProvider credentialsProvider) throws ConnectorException {
        if (isCredentialExpired(settings)) {
            synchronized (refreshLock) {
                if (isCredentialExpired(settings)) {
                    // Keep-alive is forced off only for the provider call and restored afterwards;
                    // when it was unset beforehand it stays "false" on props.
                    String httpKeepAlive = props.getProperty("usehttpkeepalive");
                    props.setProperty("usehttpkeepalive", "false");
                    credentialsProvider.signRequest((Connection2) settings.getSettings(), props);
                    if (!StringUtils.isNullOrEmpty(httpKeepAlive)) {
                        props.setProperty("usehttpkeepalive", httpKeepAlive);
                    }
                    if (StringUtils.isNullOrEmpty(credentialsProvider.getSessionToken())) {
                        throw DynamoMessages.createException(
                                "Unable to get Amazon EC2 credentials. Please make sure a Role is configured.");
                    }
                    settings.setSetting("_accesskey", credentialsProvider.getAccessKeyId());
                    settings.setSetting("_secretkey", credentialsProvider.getSecretAccessKey());
                    settings.setSetting("_sessiontoken", credentialsProvider.getSessionToken());
                    settings.setSetting("_expires", credentialsProvider.getExpiration());
                }
            }
        }
        // Runs whether or not a refresh happened, so props always receive the cached values from
        // settings, which may be null if nothing was ever fetched.
        props.setProperty("AccessKey", settings.getSetting("_accesskey"));
        props.setProperty("SecretKey", settings.getSetting("_secretkey"));
        props.setProperty("SecurityToken", settings.getSetting("_sessiontoken"));
    }

    public static boolean shouldUseInstanceCredentials(SettingsProvider settings) {
        String authScheme = StringUtils.defaultIfEmpty(settings.getSetting("authscheme"), "").toLowerCase();

        // awsokta and awsadfs are for the SAML auth flow
        if (StringUtils.arrayContains(new String[] { "awsokta", "awsadfs" }, authScheme, true)) {
            return false;
        }
        if (StringUtils.equalsIgnoreCase("AwsDataZoneIDC", authScheme)) {
            return true;
        }
        if (StringUtils.equalsIgnoreCase("EKSPodIdentity", authScheme)) {
            return true;
        }

        // A failure to detect the provider is ignored so the check falls through to the role and
        // MFA rules.
        try {
            if (SsoProviders.detectProvider(settings) != SsoProvider.NONE) {
                return false;
            }
        } catch (ConnectorException e) {
        }

        AwsProfileReader.Profile profile = null;
        // A missing or unreadable profile is ignored here; the lookup then uses connection
        // settings only.
        try {
            profile = loadCredentialsProfile(settings);
        } catch (ConnectorException e) {
        }
        // AWSRoleARN from the profile or settings is checked first; settings RoleARN is used only
        // when that is empty.
        boolean roleDefined = !StringUtils
                .isNullOrEmpty(StringUtils.defaultIfEmpty(getProfileOrConfigString(settings, profile, "AWSRoleARN"),
                        settings.getSetting("RoleARN")));

        if (roleDefined) {
            // && binds tighter than ||: awsrootkeys alone returns false, AwsWebIdentity only when
            // AWSWebIdentityToken is also set.
            if (StringUtils.equalsIgnoreCase("awsrootkeys", authScheme)
                    || StringUtils.equalsIgnoreCase("AwsWebIdentity", authScheme)
                            && !StringUtils.isNullOrEmpty(settings.getSetting("AWSWebIdentityToken"))) {
                return false;
            }
        } else if (StringUtils.equalsIgnoreCase("TemporaryCredentials", authScheme)) {
            return false;
        }

        // MFA serial plus token selects instance credentials even when no role is defined.
        if (!StringUtils.isNullOrEmpty(settings.getSetting("MfaSerialNumber"))
                && !StringUtils.isNullOrEmpty(settings.getSetting("MfaToken"))) {
            return true;
        }

        return roleDefined;
    }

    public static void refreshSessionCredentials(ConfigSession session, Connection2 connection,
            ConnectionProperties props, boolean saveToDisk) throws ConnectorException {
        refreshSessionCredentialsFromConfig(session, new DefaultConnectionSettings(connection), props, saveToDisk);
    }

    public static void refreshSessionCredentialsFromConfig(ConfigSession session,
            SettingsProvider settings, ConnectionProperties props, boolean saveToDisk) throws ConnectorException {
        SessionCredentials credentials;
        String chainToken;

        if (StringUtils.equalsIgnoreCase(settings.getSetting("authscheme"), "AwsIAMRolesAnywhere")) {
            AssumedRoleCredentials assumeRoleCredentials = CertificateSigner.signRequest(
                    (Connection2) settings.getSettings(),
                    AwsConnectionSettings.fromConnection((Connection2) settings.getSettings()));
            credentials = new SessionCredentials(assumeRoleCredentials.getRoleArn(),
                    assumeRoleCredentials.getAccessKeyId(), assumeRoleCredentials.getSecretAccessKey(),
                    assumeRoleCredentials.getSessionToken(), assumeRoleCredentials.getExpiration().toString());
            chainToken = buildSessionToken(credentials, null);
        } else {
            AwsCredentialProvider saml = null;
            // Caller props are copied into the session's root config, and RoleARN and
            // TemporaryCredentials are written into that shared config.
            Parameters commonProperties = session.getRootConfig();
            StringUtils.copyProperties(props, commonProperties, false);

            // Root-config RoleARN, then AWSRoleARN, then the same two names from settings; an
            // empty result selects the session-token action instead of role chaining.
            String roleARN = StringUtils.defaultIfEmpty(
                    StringUtils.defaultIfEmpty(commonProperties.getProperty("RoleARN"),
                            commonProperties.getProperty("AWSRoleARN")),
                    StringUtils.defaultIfEmpty(settings.getSetting("RoleARN"),
                            settings.getSetting("AWSRoleARN")));
            commonProperties.setProperty("RoleARN", roleARN);
            commonProperties.setProperty("TemporaryCredentials", "true");

            if (!StringUtils.isNullOrEmpty(roleARN)) {
                saml = new RoleChainCredentialsProvider();
            } else {
                saml = new StsSessionTokenAction();
            }

            saml.signRequest((Connection2) settings.getSettings(), commonProperties);

            credentials = new SessionCredentials(roleARN, saml.getAccessKeyId(),
                    saml.getSecretAccessKey(), saml.getSessionToken(), saml.getExpiration());
            chainToken = buildSessionToken(credentials, saml);
        }

        storeSessionCredentials(settings, credentials);

        // Expiry time is stored only when known, but the token is always written, before the
        // optional save.
        String timeRemaining = credentials.remainingTime();
        if (timeRemaining != null) {
            session.getSettings().setProperty("credentialsexpiresin", timeRemaining);
        }
        session.getSettings().setProperty("credentialstoken", chainToken);

        if (saveToDisk) {
            session.save();
        }
    }

    private static String buildSessionToken(SessionCredentials credentials, AwsCredentialProvider saml)
            throws ConnectorException {
        String accessKeyId = credentials.getAccessKeyId();
        String secretKey = credentials.getSecretAccessKey();
        String sessionToken = credentials.getSessionToken();
        String expires = credentials.getExpiresAt();

        // Fails only when all four values are empty; a partial result is passed through.
        if (StringUtils.isNullOrEmpty(accessKeyId) && StringUtils.isNullOrEmpty(secretKey)
                && StringUtils.isNullOrEmpty(sessionToken) && StringUtils.isNullOrEmpty(expires)) {
            throw DynamoMessages.createException(
                    "Unable to retrieve temporary credentials with Role: [{0}].",
                    new Object[] { credentials.getRoleArn() });
        }

        // A role-chain provider supplies its own token; otherwise the four values are packed as
        // _accesskey=..;_secretkey=..;_sessiontoken=..;_expires=..
        if (saml instanceof RoleChainCredentialsProvider) {
            return ((RoleChainCredentialsProvider) saml).getChainToken();
        } else {
            return StringUtils.format("_accesskey={0};_secretkey={1};_sessiontoken={2};_expires={3}",
                    new String[] { accessKeyId, secretKey, sessionToken, expires });
        }
    }

    private static void storeSessionCredentials(SettingsProvider settings, SessionCredentials credentials) {
        settings.setSetting("_accesskey", credentials.getAccessKeyId());
        settings.setSetting("_secretkey", credentials.getSecretAccessKey());
        settings.setSetting("_sessiontoken", credentials.getSessionToken());
        settings.setSetting("_expires", credentials.getExpiresAt());
    }

    private static String normalizeEndpointUrl(String url, String defaultProtocol)
            throws ConnectorException {
        try {
            if (StringUtils.isNullOrEmpty((new ParsedUrl(url)).getScheme())) {
                if (!StringUtils.endsWith(defaultProtocol, "://", false)) {
                    return (new ParsedUrl(defaultProtocol + "://" + url)).toUrlString();
                }
                return (new ParsedUrl(defaultProtocol + url)).toUrlString();
            }
        } catch (URISyntaxException e) {
            throw ExceptionWrapper.wrap((Throwable) e);
        }
        return url;
    }

    private static void populateSamlCredentials(SettingsProvider settings, ConnectionProperties props)
            throws ConnectorException {
        boolean isExpired = isCredentialExpired(settings);
        Logger2 logger = settings.getSettings().getLogger();
        if (isExpired) {
            SsoProviders.readSsoProperties(settings, props);

            SsoProvider authProvider = SsoProviders.detectProvider(settings);

            String resultXml = null;

            if (authProvider == SsoProvider.OKTA) {
                OktaAuthenticator oktaAuth = new OktaAuthenticator(settings);
                resultXml = oktaAuth.authenticate(null);
            } else if (authProvider == SsoProvider.ADFS) {
                AdfsAuthenticator adfsAuth = new AdfsAuthenticator(settings, "urn:amazon:webservices");
                resultXml = adfsAuth.authenticate(null);
            } else if (authProvider == SsoProvider.AZURE_AD) {
                OAuthHelper.applyDefaultOAuthCredentials(settings, props);
                resultXml = StringUtils.defaultIfEmpty(props.getProperty("Token"), props.getProperty("OAuthAccessToken"));
            } else if (authProvider == SsoProvider.PING_FEDERATE) {
                SamlTokenRequester pingAuth = new SamlTokenRequester(settings,
                        settings.getSetting("SSOExchangeUrl"));
                resultXml = pingAuth.requestSamlAssertion(null);
            }

            if (StringUtils.isNullOrEmpty(resultXml)) {
                throw DynamoMessages.createException(
                        "Unable to retrieve the SAML response from the {0} identity provider.",
                        new Object[] { SsoProviders.providerName(authProvider) });
            }

            props.setProperty("SamlAssertion", resultXml);

            // Either ARN missing triggers extraction from the base64-decoded assertion, and
            // exactly one role/principal pair must result.
            if (StringUtils.isNullOrEmpty(props.getProperty("RoleARN"))
                    || StringUtils.isNullOrEmpty(props.getProperty("PrincipalARN"))) {
                if (logger != null) {
                    logger.log(5, LogCategory.AUTH,
                            "The AWSPrincipalARN or AWSRoleARN connection property is empty. Trying to extract them from the SAML response.");
                }

                Vector<String[]> roles = parseSamlRoles(StringUtils.base64Decode(resultXml));
                // The message speaks of more than one pair, but zero pairs also reach this throw.
                if (roles.size() != 1) {
                    if (logger != null) {
                        logger.log(5, LogCategory.AUTH,
                                "Found more than one RoleARN/PrincipalARN pair in the SAML response. Please set AWSPrincipalARN and AWSRoleARN manually.");
                    }
                    throw ExceptionWrapper.wrap(new ErrorBuilder(
                            "Found more than one RoleARN/PrincipalARN pair in the SAML response. Please set AWSPrincipalARN and AWSRoleARN manually."));
                }

                props.setProperty("RoleARN", roles.get(0)[0]);
                props.setProperty("PrincipalARN", roles.get(0)[1]);
            }

            AwsCredentialProvider credentialsProvider;
            boolean useLakeFormation = settings.getBooleanSetting("UseLakeFormation", false);
            if (useLakeFormation) {
                credentialsProvider = new SamlRoleAssumer();
            } else {
                credentialsProvider = new AssumeRoleWithSamlAction();
            }
            // Only a missing session token is treated as failure; access key and secret are cached
            // as returned.
            credentialsProvider.signRequest((Connection2) settings.getSettings(), props);
            if (StringUtils.isNullOrEmpty(credentialsProvider.getSessionToken())) {
                throw DynamoMessages.createException(
                        "Unable to retrieve temporary credentials with Role: [{0}].",
                        new Object[] { props.getProperty("RoleARN") });
            } else {
                settings.setSetting("_accesskey", credentialsProvider.getAccessKeyId());
                settings.setSetting("_secretkey", credentialsProvider.getSecretAccessKey());
                settings.setSetting("_sessiontoken", credentialsProvider.getSessionToken());
                settings.setSetting("_expires", credentialsProvider.getExpiration());
            }
        }

        props.setProperty("AccessKey", settings.getSetting("_accesskey"));
        props.setProperty("SecretKey", settings.getSetting("_secretkey"));
        props.setProperty("SecurityToken", settings.getSetting("_sessiontoken"));
    }

    public static boolean isCredentialExpired(SettingsProvider settings) throws ConnectorException {
        return isExpiringSoon(settings, "yyyy-MM-dd'T'HH:mm:ssZ");
    }

    /**
     * Treats credentials as expired when _expires is empty or less than 120 seconds away; e.g.
     * expiry at t=1000 and now t=890 gives 110 < 120, so a refresh happens.
     */
    private static boolean isExpiringSoon(SettingsProvider settings, String format) throws ConnectorException {
        boolean credentialExpired = false;
        if (StringUtils.isNullOrEmpty(settings.getSetting("_expires"))) {
            credentialExpired = true;
        } else {
            DateTimeValue credentialExpireTime = DateTimeValue.parse(settings.getSetting("_expires"), format);
            DateTimeValue currentTime = DateTimeValue.now();
            if ((credentialExpireTime.getEpochSeconds() - currentTime.getEpochSeconds()) < 2 * 60) {
                credentialExpired = true;
            }
        }
        return credentialExpired;
    }

    private static Vector<String[]> parseSamlRoles(String samlXml) throws ConnectorException {
        Vector<String[]> arns = new Vector<String[]>();
        XmlStreamWriter xmlWriter = new XmlStreamWriter(null);
        xmlWriter.loadXml(samlXml);

        String root = null;
        String[] candidates = new String[] { "/samlp:Response", "/saml2p:Response" };
        for (String c : candidates) {
            if (xmlWriter.hasPath(c)) {
                root = c;
                break;
            }
        }

        if (StringUtils.isNullOrEmpty(root)) {
            throw ExceptionWrapper
                    .wrap(new ErrorBuilder("Getting Arn is failed. The XPath is not found."));
        }

        // Only the first AttributeStatement child named as the AWS Role attribute is read; its
        // values are "role,provider" pairs in either order.
        xmlWriter.selectPath(root + "/Assertion/AttributeStatement");

        boolean foundAttributeArn = false;

        int attributeStatementCount = xmlWriter.getChildCount();

        int i = 0;
        for (; i < attributeStatementCount; i++) {
            xmlWriter.selectPath(root + "/Assertion/AttributeStatement/[" + (i + 1) + "]");

            int attributeCount = xmlWriter.getAttributeCount();

            for (int j = 0; j < attributeCount; j++) {
                if (StringUtils.equalsIgnoreCase("Name", xmlWriter.getAttributeName(j))
                        && StringUtils
                                .equalsIgnoreCase("https://aws.amazon.com/SAML/Attributes/Role",
                                        xmlWriter.getAttributeValue(j))) {
                    foundAttributeArn = true;
                    break;
                }
            }

            if (foundAttributeArn) {
                break;
            }
        }

        if (!foundAttributeArn) {
            throw ExceptionWrapper
                    .wrap(new ErrorBuilder("Getting Arn failed. The Arn Attribute was not found."));
        } else {
            int attributeValueCount;
            String arnsEntry;
            String[] tempArn;
            String[] orderedArn;

            xmlWriter.selectPath(root + "/Assertion/AttributeStatement/[" + (i + 1) + "]");

            attributeValueCount = xmlWriter.getChildCount();
            for (int j = 0; j < attributeValueCount; j++) {
                xmlWriter.selectPath(root + "/Assertion/AttributeStatement/[" + (i + 1) + "]/["
                        + (j + 1) + "]");
                arnsEntry = xmlWriter.getText();
                tempArn = StringUtils.split(arnsEntry, ",");

                if (tempArn == null || tempArn.length != 2) {
                    throw ExceptionWrapper.wrap(new ErrorBuilder(
                            "Getting Arn failed. The Arn format is incorrect. arns:" + arnsEntry));
                }

                orderedArn = null;
                // Pairs holding neither ":role" nor ":saml-provider" in a matching place are
                // dropped silently; a count other than two items throws.
                if (tempArn[0].contains(":role") && tempArn[1].contains(":saml-provider")) {
                    orderedArn = tempArn;
                } else if (tempArn[1].contains(":role") && tempArn[0].contains(":saml-provider")) {
                    orderedArn = new String[] { tempArn[1], tempArn[0] };
                }

                if (orderedArn != null) {
                    arns.add(orderedArn);
                }
            }
        }

        return arns;
    }

    private static void refreshCognitoCredentials(SettingsProvider settings) throws ConnectorException {
        // Cognito expiry is parsed as UNIX time, unlike the ISO format used for the other schemes,
        // and uses the same lock and double check.
        if (isExpiringSoon(settings, "UNIX")) {
            synchronized (refreshLock) {
                if (isExpiringSoon(settings, "UNIX")) {
                    CognitoSrpAuth cognitoAuth = new CognitoSrpAuth(settings);
                    cognitoAuth.authenticate();

                    if (StringUtils.isNullOrEmpty(cognitoAuth.getSessionToken())) {
                        throw DynamoMessages
                                .createException("Unable to retrieve the temporary AWS credentials from AWS Cognito.");
                    } else {
                        settings.setSetting("_accesskey", cognitoAuth.getAccessKeyId());
                        settings.setSetting("_secretkey", cognitoAuth.getSecretKey());
                        settings.setSetting("_sessiontoken", cognitoAuth.getSessionToken());
                        settings.setSetting("_expires", cognitoAuth.getExpiration());
                    }
                }
            }
        }
    }
}
