package LorbeVel;

import java.util.HashMap;

/**
 * Shares metadata and storage creation with FtpProtocol; only the scheme differs.
 */
class FtpsProtocol extends StorageProvider
{
    public static final FtpsProtocol INSTANCE;
    
    private FtpsProtocol()
    {
        super("ftps", "ftps://", false, false, false, true);
    }
    
    @Override
    public HashMap<String, String> getMetadata(final String value) throws ODataException
    {
        return FtpProtocol.INSTANCE.getMetadata(value);
    }
    
    /**
     * Writing configuration is a no-op for this scheme.
     */
    @Override
    public void write(final SchemaAccess source, final ConfigSession credentials, final Parameters properties) throws ODataException
    {
    }
    
    @Override
    protected RequestHandler2 createStorage(final DataSession settings, final HttpResponseHandler2 listener) throws ODataException
    {
        return FtpProtocol.INSTANCE.createStorage(settings, listener);
    }
    
    static {
        INSTANCE = new FtpsProtocol();
    }
}
