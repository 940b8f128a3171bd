package LorbeVel;

/**
 * OAuth settings whose scope and auth URL depend on the AzureEnvironment parameter.
 */
public class AzureEnvironmentOAuthConfig extends AzureOAuthConfig
{
    private String azureEnvironment;

    public AzureEnvironmentOAuthConfig(String authUrl) {
        super(authUrl);
    }

    @Override
    public Parameters authorize(ConfigSession context) throws ODataException
    {
        Parameters parameters = super.authorize(context);
        SchemaAccess access = (SchemaAccess) context.getObject("connection");
        parameters.set("oauthendpointversion", "2.0");
        parameters.set("useCDataCallback", "true");
        // Saved so that getAuthUrl uses the environment from the last authorize call; before that
        // it is null.
        azureEnvironment = parameters.get("AzureEnvironment");
        String uri = CloudEndpoints.storageEndpoint(azureEnvironment);
        // Service principals always get ".default". Otherwise a scope the caller set is kept, and
        // only a missing one is filled in.
        if (isServicePrincipalScheme(access))
        {
            parameters.set("scope", uri + ".default");
        }
        else if (StringUtils.isNullOrEmpty(context.getProperty("scope")) && StringUtils.containsIgnoreCase(authUrl, "AdminAuthURL"))
        {
            parameters.set("scope", uri + ".default");
        }
        else if (StringUtils.isNullOrEmpty(context.getProperty("scope")))
        {
            // No separator is added, so uri is expected to end in "/".
            parameters.set("scope", uri + "user_impersonation offline_access");
        }
        return parameters;
    }

    @Override
    public String getAuthUrl() {
        return CloudEndpoints.storageEndpoint(azureEnvironment);
    }
}
