package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The class used for managing different SSO providers for OKTA, ADFS etc.
 */
public class SsoProviders
{
    /**
     * Factory utility method that detects provider information from the SsoSettings
     * instantiated from a request object.
     *
     * @param request the request from which SSO settings will be detected.
     * @return SSO provider enum.
     */
    public static SsoProvider fromRequest(SchemaAccess request) throws ODataException
    {
        return detectProvider(new DefaultConnectionSettings(request));
    }

    /**
     * Detects SSO providers based on SSO settings.
     *
     * @param settings The settings from which provider will be detected.
     * @return SSO provider enum.
     */
    public static SsoProvider detectProvider(SettingsProvider settings) throws ODataException
    {
        String idpName = new SsoSettings(settings).getIdpName();
        SsoProvider provider = SsoProvider.NONE;
        // A missing or unknown idp name gives NONE.
        if (!StringUtils.isNullOrEmpty(idpName))

        {
            if (StringUtils.equalsIgnoreCase(idpName, "OKTA"))

            {
                provider = SsoProvider.OKTA;
            }
            else if (StringUtils.equalsIgnoreCase(idpName, "ADFS"))

            {
                provider = SsoProvider.ADFS;
            }
            else if (StringUtils.isOneOf(new String[] { "AzureAD", "EntraSSO", "EntraSSOPassword" }, idpName, true))

            {
                provider = SsoProvider.AZURE_AD;
            }
            else if (StringUtils.equalsIgnoreCase(idpName, "OneLogin"))

            {
                provider = SsoProvider.ONE_LOGIN;
            }
            else if (StringUtils.equalsIgnoreCase(idpName, "PingFederate"))

            {
                provider = SsoProvider.PING_FEDERATE;
            }
            else if (StringUtils.equalsIgnoreCase(idpName, "CyberArk"))

            {
                provider = SsoProvider.CYBER_ARK;
            }
            else if (StringUtils.startsWithIgnoreCase(idpName, "Keycloak"))

            {
                provider = SsoProvider.KEYCLOAK;
            }
            else if (StringUtils.equalsIgnoreCase(idpName, "PingOne"))

            {
                provider = SsoProvider.PING_ONE;
            }
            else if (StringUtils.isOneOf(new String[] { "SAPIAS", "SAPIASPassword", "SAPIASClient", "SAPIASOIDCClient" },
                           idpName, true))

            {
                provider = SsoProvider.SAP_IAS;
            }
        }

        return provider;
    }

    /**
     * Gets the name of a SSO provider by enum.
     * @param provider enum value.
     * @return name of the SSO provider.
     */
    public static String providerName(SsoProvider provider)

    {
        // Unmatched values, including NONE and SAP_IAS, give an empty string. The AzureAD and
        // Keycloak variants come back as their base names.
        String providerName = "";

        if (provider == SsoProvider.OKTA)

        {
            providerName = "OKTA";
        }
        else if (provider == SsoProvider.ADFS)

        {
            providerName = "ADFS";
        }
        else if (provider == SsoProvider.AZURE_AD)

        {
            providerName = "AzureAD";
        }
        else if (provider == SsoProvider.ONE_LOGIN)

        {
            providerName = "OneLogin";
        }
        else if (provider == SsoProvider.PING_FEDERATE)

        {
            providerName = "PingFederate";
        }
        else if (provider == SsoProvider.CYBER_ARK)

        {
            providerName = "CyberArk";
        }
        else if (provider == SsoProvider.KEYCLOAK)

        {
            providerName = "Keycloak";
        }
        else if (provider == SsoProvider.PING_ONE)

        {
            providerName = "PingOne";
        }

        return providerName;
    }

    /**
     * Reads any provider-specific request properties into the connection properties object.
     *
     * @param request the schema access request to read from.
     * @param props   the connection properties object to deserialize into.
     *
     * @throws ODataException if there is an error deserializing the string.
     */
    public static void readRequestProperties(SchemaAccess request, ConnectionProperties props) throws ODataException
    {
        readSsoProperties(new DefaultConnectionSettings(request), props);
    }

    /**
     * Reads any provider-specific request properties into the connection properties object.
     *
     * @param settings the connection settings to read from.
     * @param props    the connection properties object to deserialize into.
     *
     * @throws ODataException if there is an error deserializing the string.
     */
    public static void readSsoProperties(SettingsProvider settings, ConnectionProperties props) throws ODataException
    {
        if (!StringUtils.isNullOrEmpty(settings.getSetting("SSOProperties")))

        {
            try
            {
                SemicolonStringReader semicolonStringBuilder = new SemicolonStringReader(settings.getSetting(
                        "SSOProperties"));

                KeyValuePair keyValue;
                // Pairs are read in order, so a later duplicate key overwrites an earlier one in
                // props. Parse failures are wrapped as ODataException.
                while ((keyValue = semicolonStringBuilder.next()) != null)

                {
                    props.put(keyValue.name, keyValue.value);
                }
            }
            catch (Exception ex)

            {
                throw ErrorFactory2.wrap((Throwable)ex);
            }
        }
    }

    /**
     * Extracts a SAMLResponse from Admin URL HTTP response.
     * @param html AdminUrl response.
     * @return Extracted SAMLResponse from HTML
     * @throws ODataException if no SAMLResponse is found.
     */
    public static String extractSamlResponse(String html) throws ODataException
    {
        String samlResponse;

        // Two patterns cover either order of the name and value attributes. The first one that
        // matches wins.
        List<String> regexes = new ArrayList<String>();

        // Extract SAMLResponse from
        // <input type="hidden" name="SAMLResponse" value="long sequence of characters" />
        regexes.add("<[^>]*name[^=]*=[^\"]*\"SAMLResponse\"[^>]*value[^=]*=[^\"]*\"(?<SAMLResponse>[^\"]+)\"[^>]*>");

        // Extract SAMLResponse from a variant with name after value.
        regexes.add("<[^>]*value[^=]*=[^\"]*\"(?<SAMLResponse>[^\"]+)\"[^>]*name[^=]*=[^\"]*\"SAMLResponse\"[^>]*>");

        for (String regexPattern : regexes)

        {
            // Flag 4 is passed as it stands. The named group holds the attribute value without its
            // quotes.
            RegexMatcher regex = new RegexMatcher(regexPattern, 4);
            RegexMatch match = regex.matcher(html);
            if (match.isSuccess())

            {
                samlResponse = match.group("SAMLResponse");
                return samlResponse;
            }
        }

        throw SsoErrors.create(327685, "No SAML found in the HTML server response!", new Object[0]);
    }
}
