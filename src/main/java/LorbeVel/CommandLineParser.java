package LorbeVel;

/**
 * Command line of the driver: parses the arguments into options and starts the remoting daemon from
 * them. An option is written with one or two leading hyphens (-version, --port 3306).
 */
public class CommandLineParser {
	public static final String HOSTNAME = "hostname";
	public static final String INFO = "info";
	public static final String VERSION = "version";
	public static final String ACTIVATE = "activate";
	public static final String LICENSE_INFO = "licenseinfo";

	static final String PROTOCOL = "protocol";
	static final String HOST = "host";
	static final String PORT = "port";
	static final String LOG_FILE = "logfile";
	static final String VERBOSITY = "verbosity";
	static final String RTK = "rtk";
	static final String TIMEOUT = "timeout";
	static final String MAX_THREADS = "maxthreads";
	static final String KEEP_ALIVE = "keepalive";
	/** A database the daemon serves, given as name=connection string; may be repeated. */
	static final String DATABASE = "database";

	/** Options given alone. */
	private static final String[] FLAGS = { HOSTNAME, INFO, VERSION, ACTIVATE, LICENSE_INFO,
			ActivationOptions.PROP_KEY_MANUAL1 };

	/** Options followed by a value. */
	private static final String[] VALUED = { ActivationOptions.PROP_NAME, ActivationOptions.PROP_EMAIL,
			ActivationOptions.PROP_KEY, PROTOCOL, HOST, PORT, LOG_FILE, VERBOSITY, RTK, TIMEOUT, MAX_THREADS,
			KEEP_ALIVE, DATABASE };

	public static NameValueStore parse(String[] args) throws ODataException {
		NameValueStore store = new NameValueStore();
		OptionBuilder builder = new OptionBuilder();
		for (int i = 0; args != null && i < args.length; i++) {
			String name = NameNormalizer.normalize(args[i]);
			boolean valued = contains(VALUED, name);
			if (!valued && !contains(FLAGS, name)) {
				throw new ODataException("CommandLineParser", ErrorMessage.format(OptionMessages.unrecognizedOption, args[i]));
			}
			if (valued) {
				builder.setRequired();
			}
			CliOption option = builder.setArgName(name).build();
			if (valued) {
				if (i + 1 >= args.length) {
					throw new ODataException("CommandLineParser", ErrorMessage.format(OptionMessages.missingArgument, args[i]));
				}
				option.addValue(args[++i]);
			}
			store.addEntry(option);
		}
		return store;
	}

	private static boolean contains(String[] names, String name) {
		for (String n : names) {
			if (n.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static String valueOf(NameValueStore args, String name, String defaultValue) {
		return args.hasEntry(name) ? args.firstValue(name) : defaultValue;
	}

	/**
	 * Starts the daemon with the options given and serves until the process is stopped; the
	 * daemon is disconnected on the way out.
	 */
	public static void execute(AbstractProtocolSession daemon, NameValueStore args, String title) throws Exception {
		System.out.println(title);
		daemon.setVersion(title);
		daemon.setProtocol(valueOf(args, PROTOCOL, ProtocolFactory.mysqlProtocol));
		if (args.hasEntry(VERBOSITY)) {
			daemon.setParameter(AbstractProtocolSession.VERBOSITY, Integer.valueOf(args.firstValue(VERBOSITY)));
		}
		if (args.hasEntry(LOG_FILE)) {
			daemon.setParameter(AbstractProtocolSession.LOG_FILE, args.firstValue(LOG_FILE));
		}
		if (args.hasEntry(RTK)) {
			daemon.setParameter(AbstractProtocolSession.RTK_KEY, args.firstValue(RTK));
		}
		daemon.initLogger();
		daemon.initProtocol();

		if (args.hasEntry(HOST)) {
			daemon.setOption(MySqlSession.LOCAL_HOST, args.firstValue(HOST));
		}
		if (args.hasEntry(PORT)) {
			daemon.setOption(MySqlSession.LOCAL_PORT, args.firstValue(PORT));
		}
		if (args.hasEntry(TIMEOUT)) {
			daemon.setTimeoutSeconds(Integer.parseInt(args.firstValue(TIMEOUT)));
		}
		if (args.hasEntry(MAX_THREADS)) {
			daemon.setMaxThreads(Integer.parseInt(args.firstValue(MAX_THREADS)));
		}
		String[] databases = args.hasEntry(DATABASE) ? args.valuesFor(DATABASE) : new String[0];
		for (int i = 0; i < databases.length; i++) {
			int split = databases[i].indexOf('=');
			if (split <= 0) {
				throw new ODataException("CommandLineParser", "The database '" + databases[i] + "' is not given as name=connection string.");
			}
			daemon.setIndexedOption(i, databases[i].substring(0, split), databases[i].substring(split + 1), null);
		}

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					daemon.disconnect();
				} catch (Exception e) {
					// the process is ending anyway
				}
			}
		});
		daemon.connect();
		if (args.hasEntry(KEEP_ALIVE)) {
			daemon.startKeepAlive(Integer.parseInt(args.firstValue(KEEP_ALIVE)));
		}
		Thread.currentThread().join();
	}
}
