package LorbeVel;

/**
 * Loads a service-account JSON key, either from a file path or from inline content, into the OAuth
 * credentials.
 */
public class ServiceAccountKeyLoader
{
    private OAuthBuilder credentials;
    private String certificate;
    private boolean certificateIsContent;

    public ServiceAccountKeyLoader( OAuthBuilder credentials, String certificate, boolean certificateIsContent )
    {
        this.credentials = credentials;
        this.certificate = certificate;
        this.certificateIsContent = certificateIsContent;
    }

    public void loadServiceAccountKey() throws ODataException
    {
        // An empty certificate fails with error code 196610 before any file access.
        if ( StringUtils.isEmpty( certificate ) )
            throw ErrorFactory2.create( ErrorBuilder.create( "The OAuthJWTCert must be specified." ).setCode(
                    196610 ).setCategory( ErrorCategory.OAUTH ).build() );
        String content;
        if ( certificateIsContent )
            content = certificate;
        else
            try
            {
                content = StringUtils.readFile( certificate );
            }
            catch ( Exception ex )
            {
                throw ErrorFactory2.createWithCause( ex, ErrorBuilder.create(
                        "Could not open JWT certificate file: {0}", new Object[] { StringUtils.getMessage( ex ) } )
                        .setCategory( ErrorCategory.OAUTH ).build() );
            }
        JsonReaderWrapper reader = new JsonReaderWrapper();
        // Strict parsing means malformed JSON fails here, with the read error, rather than being
        // partly accepted.
        reader.setStrict( true );
        reader.setRoot( content );
        try
        {
            reader.finish();
        }
        catch ( Exception ex )
        {
            throw ErrorFactory2.createWithCause( ex, ErrorBuilder.create( "Could not read JWT certificate file: {0}",
                    new Object[] { StringUtils.getMessage( ex ) } ).setCategory( ErrorCategory.OAUTH ).build() );
        }
        // Checks for the properties first, then for non-empty values, so both a missing field and
        // a blank field give the same message.
        if ( !reader.hasProperty( "/json/type" ) || !reader.hasProperty( "/json/private_key" )
                || !reader.hasProperty( "/json/client_email" ) )
            throw ErrorFactory2.create( ErrorBuilder.create(
                    "The JWT key file must contain a type, a private_key and a client_email." ).setCategory(
                    ErrorCategory.OAUTH ).build() );
        reader.setText( "/json/type" );
        String type = StringUtils.unquote( reader.getTextValue(), true );
        reader.setText( "/json/private_key" );
        String privateKey = StringUtils.unquote( reader.getTextValue(), true );
        reader.setText( "/json/client_email" );
        String clientEmail = StringUtils.unquote( reader.getTextValue(), true );
        if ( StringUtils.isEmpty( type ) || StringUtils.isEmpty( privateKey ) || StringUtils.isEmpty( clientEmail ) )
            throw ErrorFactory2.create( ErrorBuilder.create(
                    "The JWT key file must contain a type, a private_key and a client_email." ).setCategory(
                    ErrorCategory.OAUTH ).build() );
        // Only the type service_account is accepted; any other type is named in the error.
        if ( !StringUtils.matches( type, "service_account" ) )
            throw ErrorFactory2.create( ErrorBuilder.create(
                    "Expected JWT key to be for a service account. Got a {0} key instead.", new Object[] { type } )
                    .setCategory( ErrorCategory.OAUTH ).build() );
        credentials.setKeyType( "PEMKEY_BLOB" );
        credentials.setPrivateKey( privateKey );
        credentials.setClientEmail( clientEmail );
    }
}
