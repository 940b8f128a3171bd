package LorbeVel;

/**
 * A query options class.
 */
public final class QueryOptions {

    public boolean enabled = true;

    public String[] hosts = null;

    public boolean secure = true;

    public boolean debug = false;

    public boolean verbose = false;

    public String[] excludes = new String[0];

    public boolean strict = false;

    public boolean trace = false;

    public boolean cached = false;

    public String[] keys = null;

    public String user = null;

    public String password = null;

    public String database = null;

    public String host = null;

    public String path = null;

    public String[] options = null;

    public boolean reconnect = false;

    public boolean logSlow = false;

    public boolean logQueries = false;

    /** Whether statement parameters are named as written (@p1) rather than quoted by the dialect. */
    public boolean rawParameters = false;

    /**
     * Mode codes stored in mode, which defaults to MODE_NONE.
     */
    public static int MODE_NONE = 0;

    public static int MODE_READ = 1;

    public static int MODE_WRITE = 2;

    public static int MODE_ADMIN = 3;

    public static int MODE_ALL = 4;

    public int mode = MODE_NONE;

    public boolean autoReconnect = false;

    public boolean allowMulti = false;

    public boolean pooled = true;

    public String[] filters = null;

    /**
     * Creates a new instance of the QueryOptions class.
     */
    public QueryOptions() {
    }
}
