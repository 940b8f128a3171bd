package LorbeVel;

import java.util.Hashtable;

/**
 * Reads the JWT application credentials from a certificate file or from inline JSON.
 */
public class JwtCredentialReader
{
    private ConfigSession source;
    private String certPath;

    public JwtCredentialReader(ConfigSession source, String certPath)
    {
        this.source = source;
        this.certPath = certPath;
    }

    public Hashtable<String, String> readCredentials() throws ODataException
    {
        // When is_blob is set, certPath holds the JSON text itself rather than a file path.
        boolean isBlob = StringUtils.toBoolean(source.getProperty("is_blob"), false);
        JsonReaderWrapper jwtCert = openJwtCertificate(certPath, isBlob);

        Hashtable credentials = new Hashtable();
        jwtCert.setText("/json/boxAppSettings/clientID");
        // Each value is read by selecting its path and then reading the text; openJwtCertificate
        // has already checked that every path exists.
        credentials.put("clientId", StringUtils.normalizeText(jwtCert.getTextValue(), true));
        jwtCert.setText("/json/boxAppSettings/clientSecret");
        credentials.put("clientSecret", StringUtils.normalizeText(jwtCert.getTextValue(), true));
        jwtCert.setText("/json/boxAppSettings/appAuth/publicKeyID");
        credentials.put("publicKeyId", StringUtils.normalizeText(jwtCert.getTextValue(), true));
        jwtCert.setText("/json/boxAppSettings/appAuth/privateKey");
        credentials.put("privateKey", StringUtils.normalizeText(jwtCert.getTextValue(), true));
        jwtCert.setText("/json/boxAppSettings/appAuth/passphrase");
        credentials.put("passphrase", StringUtils.normalizeText(jwtCert.getTextValue(), true));
        jwtCert.setText("/json/enterpriseID");
        credentials.put("enterpriseId", StringUtils.normalizeText(jwtCert.getTextValue(), true));
        return credentials;
    }

    private static JsonReaderWrapper openJwtCertificate(String jwtCertFile, boolean isBlob) throws HttpException
    {
        // An empty or missing path or blob fails before any read attempt.
        if(StringUtils.isNullOrEmpty(jwtCertFile))
        {
            throw ErrorMessages.dataSourceError("The OAuthJWTCert must be specified.");
        }

        String jwtJson;
        if(isBlob)
        {
            jwtJson = jwtCertFile;
        }
        else
        {
            try
            {
                jwtJson = StringUtils.readFileContents(jwtCertFile);
            }
            catch(Exception e)
            {
                throw ErrorMessages.wrapError(e, "Could not open JWT certificate file:");
            }
        }

        JsonReaderWrapper jwtCert = new JsonReaderWrapper();
        // Strict parsing makes malformed JSON fail in finish, which is reported as an unreadable
        // certificate.
        jwtCert.setStrict(true);
        jwtCert.setRoot(jwtJson);

        try
        {
            jwtCert.finish();
        }
        catch(Exception e)
        {
            throw ErrorMessages.wrapError(e, "Could not read JWT certificate file:");
        }

        // Every required field is checked up front, so a certificate missing any of them fails
        // with the field name rather than yielding partial credentials.
        if(! jwtCert.hasProperty("/json/boxAppSettings/clientID"))
        {
            throw ErrorMessages.dataSourceError("The JWT certificate is missing a field: {0}.", new Object[]{"clientID"});
        }
        if(! jwtCert.hasProperty("/json/boxAppSettings/clientSecret"))
        {
            throw ErrorMessages.dataSourceError("The JWT certificate is missing a field: {0}.", new Object[]{"clientSecret"});
        }
        if(! jwtCert.hasProperty("/json/boxAppSettings/appAuth/publicKeyID"))
        {
            throw ErrorMessages.dataSourceError("The JWT certificate is missing a field: {0}.", new Object[]{"publicKeyID"});
        }
        if(! jwtCert.hasProperty("/json/boxAppSettings/appAuth/privateKey"))
        {
            throw ErrorMessages.dataSourceError("The JWT certificate is missing a field: {0}.", new Object[]{"privateKey"});
        }
        if(! jwtCert.hasProperty("/json/boxAppSettings/appAuth/passphrase"))
        {
            throw ErrorMessages.dataSourceError("The JWT certificate is missing a field: {0}.", new Object[]{"passphrase"});
        }
        if(! jwtCert.hasProperty("/json/enterpriseID"))
        {
            throw ErrorMessages.dataSourceError("The JWT certificate is missing a field: {0}.", new Object[]{"enterpriseID"});
        }
        return jwtCert;
    }
}
