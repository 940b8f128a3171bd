package LorbeVel;

import java.util.HashMap;

/**
 * Shares metadata and storage creation with FtpProtocol; only the scheme differs.
 */
class FtpsProtocol extends BaseStorage
{
    public static final FtpsProtocol INSTANCE;
    
    private FtpsProtocol()
    {
        super("ftps", "ftps://", false, false, false, true);
    }
    
    @Override
    public HashMap<String, String> getMetadata(final String value) throws ConnectorException
    {
        return FtpProtocol.INSTANCE.getMetadata(value);
    }
    
    /**
     * Writing configuration is a no-op for this scheme.
     */
    @Override
    public void write(final ConfigSource source, final CredentialsContext credentials, final ConnectionProperties properties) throws ConnectorException
    {
    }
    
    @Override
    protected DataProvider createStorage(final ProviderSettings settings, final ConnectionListener listener) throws ConnectorException
    {
        return FtpProtocol.INSTANCE.createStorage(settings, listener);
    }
    
    static {
        INSTANCE = new FtpsProtocol();
    }
}
