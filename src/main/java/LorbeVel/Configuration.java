package LorbeVel;

import java.util.Hashtable;

/**
 * Registers the API connector's operations and provider options and builds
 * the connection model for a set of connection settings.
 */
public class Configuration {

    /**
     * Maps operation names to their implementation classes.
     */
    public static final Hashtable<String, Class> operationClasses = new Hashtable<>();
    /**
     * Always null and never read by this class; the live registry is operationClasses.
     */
    public static final Hashtable<String, Class> unusedClassMap = null;
    public static final ProviderOptions providerOptions = new ProviderOptions();

    static {
        // Runs before the operation table is filled, so the shared provider options are set once
        // when the class is first loaded.
        registerDefaults(providerOptions);
        // Keys are upper-case operation names. Hashtable put replaces an earlier entry, so a
        // repeated key keeps only the last class.
        operationClasses.put("RSSBUS.APISADOOPS.EXECUTEOPERATION", OperationResolver.class);
        operationClasses.put("RSSBUS.APISADOOPS.EXECUTEJSONGET", JsonPostDataBuilder.class);
        operationClasses.put("RSSBUS.APISADOOPS.EXECUTEXMLGET", XmlTableQuery.class);
        operationClasses.put("RSSBUS.APISADOOPS.EXECUTEODATASEARCH", ODataSearch.class);
        operationClasses.put("RSSBUS.APISADOOPS.EXECUTEODATAUPDATE", ODataUpdate.class);
        operationClasses.put("RSSBUS.APISADOOPS.EXECUTEODATAINSERT", ODataInsertHandler.class);
        operationClasses.put("RSSBUS.APISADOOPS.EXECUTEODATADELETE", ODataDeleteOperation.class);
        operationClasses.put("RSSBUS.APISADOOPS.LISTODATACOLUMNS", ListColumnsCommand.class);
        operationClasses.put("RSSBUS.APISADOOPS.LISTODATATABLES", ODataTableListCommand.class);
        // The connection test operation maps to the same class set as TestConnectionOp in
        // registerDefaults; change both together.
        operationClasses.put("RSSBUS.APISADOOPS.TESTCONNECTION", MariaDbVariantSelector.class);
        operationClasses.put("RSSBUS.APISADOOPS.THROWCOLUMNREQUIREDEXCEPTION", RequiredColumnsValidator.class);
        operationClasses.put("RSSBUS.APISADOOPS.CREATEJSONSCHEMA", ApiScriptOperation.class);
        operationClasses.put("RSSBUS.UTILADOOPS.PUSHPAGETOKEN", PushPageTokenOperation.class);
        operationClasses.put("RSSBUS.UTILADOOPS.SLEEP", SleepOperation.class);
        operationClasses.put("RSSBUS.UTILADOOPS.REFRESHOAUTH", RefreshOAuthOperation.class);
        operationClasses.put("RSSBUS.UTILADOOPS.CLOUDOAUTH", OAuthOperation.class);
        operationClasses.put("RSSBUS.XMLPROVIDEROPS.GET", XmlTableQuery.class);
        operationClasses.put("RSSBUS.JSONPROVIDEROPS.GET", JsonDataSource.class);
        operationClasses.put("RSSBUS.OAUTHOPS.GETACCESSTOKEN", OAuthAccessTokenHandler.class);
        operationClasses.put("RSSBUS.OAUTHOPS.GETUSERAUTHORIZATIONURL", OAuthRequestValidator.class);
        operationClasses.put("RSSBUS.HTTPOPS.GET", HttpGetFunction.class);
        operationClasses.put("RSSBUS.HTTPOPS.POST", HttpPostAction.class);
        operationClasses.put("RSSBUS.HTTPOPS.UPLOAD", MultipartUploadFunction.class);
    }

    /**
     * Applies the settings of an APIP profile archive to the connection settings.
     *
     * @param config the connection settings to update
     * @throws Exception if the profile cannot be found
     */
    private static void applyProfile(SchemaAccess config) throws Exception {
        // A null path goes through the same existence check as a missing file.
        String profilePath = config.getProperty("Profile");
        if (StringUtil.fileExists(profilePath)) {
            // An existing file without the .apip extension is accepted silently and nothing is
            // applied.
            if (profilePath.endsWith(".apip")) {
                ProfileArchive profileArchive = new ProfileArchive(profilePath);
                try {
                    // Any failure while reading or applying the manifest is swallowed, so a broken
                    // archive leaves the settings partly applied with no error.
                    Hashtable hashtable = profileArchive.getEntries();
                    // The scripts of the profile are read from the archive (getKeyMaterialProvider).
                    ((Connection2) config).setAttribute(KeyMaterialProvider.class.getName(), profileArchive);
                    applyProfileSettings(hashtable, profilePath, config);
                    String implementationVersion = (String) hashtable.get("Implementation-Version");
                    // The log line is written only when the manifest carries an
                    // Implementation-Version; the profile name is the file name without .apip.
                    if (!StringUtil.isEmpty(implementationVersion)) {
                        String name = StringUtil.replace(StringUtil.getFileName(profilePath), ".apip", "");
                        ((Connection2) config).log(1, LogCategory.INFO, "APIP Profile: {0}. Manifest Version: {1}.", name, implementationVersion);
                    }
                } catch (Exception e) {
                }
            }
        } else {
            // Reached only when the path does not exist, for example "C:/p/x.apip" when that file
            // is missing.
            throw ErrorFactory.create("Cannot find the profile located at '{0}'. Ensure that the path exists and is valid.", profilePath);
        }
    }

    /**
     * Applies the location, connection defaults and test query or table from
     * the profile manifest.
     *
     * @param settings the profile manifest entries
     * @param profilePath the path to the profile
     * @param config the connection settings to update
     * @throws Exception if a setting cannot be applied
     */
    private static void applyProfileSettings(Hashtable<String, String> settings, String profilePath, SchemaAccess config) throws Exception {
        // An explicit Location wins; otherwise the profile path itself becomes the location.
        if (StringUtil.isEmpty(config.getProperty("Location"))) {
            try {
                config.setProperty("Location", profilePath);
            } catch (Exception e) {
            }
        }
        if (settings.containsKey("ConnectionDefaults")) {
            String connectionDefaults = settings.get("ConnectionDefaults");
            ConnectionStringParser propertyReader = new ConnectionStringParser(connectionDefaults);
            try {
                while (true) {
                    ConnectionProperty entry = propertyReader.next();
                    if (entry == null) {
                        break;
                    }
                    // Defaults fill only properties the user left unset, so connection string
                    // values always take precedence over the profile.
                    if (config.getProperty(entry.name) == null) {
                        config.setProperty(entry.name, entry.value);
                    }
                }
            } catch (Exception e) {
            }
        }
        // TestQuery takes precedence; TestTable is used only when the manifest has no TestQuery.
        // Either one overwrites any value the user set.
        if (settings.containsKey("TestQuery")) {
            config.setProperty("TestQuery", settings.get("TestQuery"));
        } else if (settings.containsKey("TestTable")) {
            config.setProperty("TestTable", settings.get("TestTable"));
        }
    }

    /**
     * Requires a URL or a Profile and records whether the URL points at an OData endpoint; a
     * profile is applied only when one is given.
     */
    private static void validateConnectionResource(QueryRegistry registry, SchemaAccess config) throws Exception {
        String url = config.getProperty("url");
        String profile = config.getProperty("Profile");
        if (StringUtil.isEmpty(profile) && StringUtil.isEmpty(url)) {
            throw ErrorFactory.create("The Connection String requires either a URL to connect to your APIServer instance or a Profile.");
        } else if (!StringUtil.isEmpty(profile)) {
            if (!StringUtil.isEmpty(url)) {
                if (!url.endsWith("/")) {
                    url = url + "/";
                }
                registry.register("ValidODataResource", new ToggleState(url.endsWith("/api.rsc/")));
            } else {
                // With a profile but no URL the resource is never treated as OData.
                registry.register("ValidODataResource", new ToggleState(false));
            }
            // The profile is applied after the flag is registered, so a Location or URL coming
            // from the profile does not change it.
            applyProfile(config);
        } else {
            if (!url.endsWith("/")) {
                url = url + "/";
            }
            registry.register("ValidODataResource", new ToggleState(url.endsWith("/api.rsc/")));
        }
    }

    /**
     * Builds the connection model for the given settings.
     *
     * @param config the connection settings
     * @param type selects whether the ORM connection is wrapped in an ExecModel
     * @return the configured connection model
     * @throws Exception if the settings are invalid or the model cannot be created
     */
    public static ServiceContext2 createResource(SchemaAccess config, QueryType type) throws Exception {
        // Validation runs first so a missing URL and Profile fails before any connection objects
        // are built.
        validateConnectionResource(((Connection2) config).getQueryRegistry(), config);
        SysMetadataConnection sysMetadataConnection = new SysMetadataConnection(config, null);
        OrmConnection ormConnection = new OrmConnection(config, sysMetadataConnection);
        ServiceContext2 metadataConnection;
        // EXEC mode adds an ExecModel layer over the ORM connection; every other mode uses the ORM
        // connection directly.
        if (type == QueryType.EXEC) {
            metadataConnection = new ExecModel(config, ormConnection);
        } else {
            metadataConnection = ormConnection;
        }
        return new ApiConnectionModel(config, new ChainedDelegate(config, metadataConnection));
    }

    /**
     * Registers the default provider options of the API connector.
     *
     * @param options the options container to populate
     */
    public static void registerDefaults(ProviderOptions options) {
        // The explicit Object casts select the put overload that takes a value rather than a
        // Class.
        options.put(ConnectionProperty2.UseOAuth, (Object) "*");
        options.put(ConnectionProperty2.EmbeddedCredentialProvider, EmbeddedCredentials.class);
        options.put(ConnectionProperty2.XAuthProperties, (Object) "Token");
        options.put(ConnectionProperty2.NormalizationOptions, (Object) ValueNormalizer.parse("ReplaceOrLogicalOperatorWithInClause"));
        options.put(ConnectionProperty2.AllowMultipleSchemas, Boolean.valueOf(true));
        options.put(ConnectionProperty2.RequiresInputArgs, Boolean.valueOf(true));
        options.put(ConnectionProperty2.EnableScriptManagerValidation, Boolean.valueOf(false));
        options.put(ConnectionProperty2.QueryFullMetadata, (Object) new String[]{"Tables", "Views", "Columns"});
        options.put(ConnectionProperty2.QueryEvaluation, ODataQueryEvaluator.class);
        options.put(ConnectionProperty2.SQLCapabilityCriteria, (Object) SqlCapabilityCriteria.STANDARD);
        // Must stay in step with the TESTCONNECTION entry in the operation table.
        options.put(ConnectionProperty2.TestConnectionOp, MariaDbVariantSelector.class);
        options.put(ConnectionProperty2.RSBKnownOperations, ReflectiveResolver.class);
        options.put(ConnectionProperty2.UpdateQueryKeyColumnProvider, ParameterColumnProvider.class);
        options.put(ConnectionProperty2.DeleteQueryKeyColumnProvider, ParameterColumnProvider.class);
        options.put(ConnectionProperty2.ValidateInsertColumns, (Object) new String[]{"ReadOnly"});
        options.put(ConnectionProperty2.ProviderOptionsExtensionClass, ArrayFormatOptions.class);
    }

}
