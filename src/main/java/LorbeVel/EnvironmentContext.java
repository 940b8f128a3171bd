package LorbeVel;

import java.util.Vector;

public abstract class EnvironmentContext
{
    public static String instanceId = null;

    public static boolean ec2Checked = false;

    public static boolean ec2Available = false;

    public static final Object nullMarker = new String("\0");

    public ConfigSession defaultContext = null;

    // shared by all instances
    private static Driver2 settings = null;

    private Vector pendingItems = null;

    private boolean closed = false;
    
    private EnvironmentSettings defaultOptions = null;
    
    private int poolSize = 8;

    /**
     * Double-checked lazy init of the shared settings. Later constructors ignore their libPath and
     * engineConfig arguments once the settings exist, but they still replace defaultOptions.
     */
    private void initSettings(String libPath, String engineConfig, EnvironmentSettings options) throws ODataException
    {
        // Create the shared settings once.
        if (settings == null)
        {
            // Locks on a string literal, which is interned and so shared with any other code
            // locking the same literal.
            synchronized ("v2")
            {
                if (settings == null)
                {
                    settings = new Driver2(libPath, engineConfig);
                }
            }
        }
        
        this.defaultOptions = options;
    }
    
    /**
     * The result is cached; a failure or blank reply caches "", so the lookup is attempted only
     * once per process.
     */
    public static String getInstanceId()
    {
        // Retrieve it from the EC2 metadata service.
        if (instanceId == null)
        {
            try
            {
                SecureSession session = new SecureSession(null, new Object());
                // A short timeout (seconds) is set before the metadata request.
                session.setTimeout(10);
                if (!StringUtils.toBoolean(session.getOptionString("UseManagedSecurityAPI"), false))
                {
                    session.setSslMode(1);
                }
                session.get("http://169.254.169.254/latest/meta-data/instance-id");
                String result = new String(session.getTransferredData()).trim();
                if (!ItemUtils.isBlank(result))
                {
                    instanceId = result;
                    if (settings != null && settings.getSession() != null) settings.getSession().logMessage("info", "Get EC2 instance ID: " + result);
                }
                else
                {
                    instanceId = "";
                }
            }
            catch (Exception ex)
            {
                instanceId = "";
                if (settings != null && settings.getSession() != null) settings.getSession().logMessage("info", "This machine is not running on EC2: " + ex.getMessage());
            }

        }

        return instanceId;
    }

    public EnvironmentContext() throws ODataException
    {
        String libPath = ".";
        // Stays null when there is no startup configuration, and libPath then stays ".".
        String leoEngineConfig = null;
        // Get startup configuration.
        HostContext runConfig = HostContextProvider.current();
        if (runConfig != null)
        {
            libPath = runConfig.mapPath("~");
            leoEngineConfig = ItemUtils.combinePath(ItemUtils.combinePath(libPath, "WEB-INF"), "lib");
        }

        initSettings(libPath, leoEngineConfig, null);

        this.defaultContext = settings.execute(new ResponseHandler3(null), null, null, defaultOptions, poolSize);
    }
    
    public EnvironmentContext(String libPath, String engineConfig, EnvironmentSettings options, int poolSize) throws ODataException
    {
        this.poolSize = poolSize;
        
        initSettings(libPath, engineConfig, options);

        this.defaultContext = settings.execute(new ResponseHandler3(null), null, null, options, this.poolSize);
    }

    public ConfigSession createContext()
    {
        return settings.execute(new ResponseHandler3(null), null, null, defaultOptions, poolSize);
    }

    public ConfigSession getContext()
    {
        return this.defaultContext;
    }

    public static String getConfigPath()
    {
        return settings == null ? "" : settings.getBaseUrl();
    }

    /**
     * Adds each item's catalog name to the set and maps it to its attributes; a later item with
     * the same name replaces the earlier mapping.
     */
    public static void registerItems(CallContext2 context,
        ResourceBrowser[] items)
    {
        for (int i = 0; i < items.length; i++)
        {
            ResourceBrowser item = items[i];

            // Build the set.
            context.state.itemNames.add(item.getCatalogName());

            // Cache the item mapping.
            context.getItemMap().put(item.getCatalogName(), new ItemAttributes(item));
        }
    }
}
