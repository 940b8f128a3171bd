package LorbeVel;

import java.util.TimerTask;

/**
 * Base session layer for service based adapters.
 */
public abstract class AbstractProtocolSession {
    public static String VERBOSITY = "Verbosity";
    public static String LOG_FILE = "LogFile";
    public static String LOG_FORMAT = "LogFormat";
    public static String RTK_KEY = "RTK";

    protected String version = "";
    protected String protocol = "";
    protected boolean verbose = false;

    protected String sessionId;
    private ResultSink connection = null;
    private ConnectionLogListener eventHandler = new ConnectionLogListener(this);
    private int verbosity = 1;
    private String logFileName = null;
    private int logFormat = 0;
    private MessageLogger2 logger;
    private RemotingTimer timer;

    /**
     * Construct the service wrapper.
     */
    protected AbstractProtocolSession() {
        sessionId = null;
    }

    public void setVersion(String value) {
        version = value;
    }

    public void setProtocol(String value) throws ConnectorException {
        protocol = value;
    }

    /**
     * Return current adapter description.
     * 
     * @return description
     */
    public abstract String getDescription();

    /**
     * Open connection to remote host.
     */
    public void connect() throws Exception {
        onOpen();
        if (connection != null) {
            connection.setLogger(logger);
            connection.open();
        }
    }

    /**
     * Close connection to remote host.
     */
    public void disconnect() throws Exception {
        try {
	        if (connection != null) {
	            connection.close();
	        }
        }
        finally {
        	// Connection and timer are dropped even if closing throws, so a later connect starts
        	// clean.
        	connection = null;
        }
        try {
            if (timer != null) {
                timer.stop();
            }
        }
        finally {
        	timer = null;
        }
    }

    /**
     * Execute service with provided parameters.
     * 
     * @param serviceName name of service
     */
    public void executeJob(String serviceName) throws Exception {
        Connection2 job = (Connection2) ConnectionManager.getInstance().getConnection(getServiceName(), serviceName);
        try {
            try {
                job.execute();
            } catch (ConnectorException e2) {
                // Error code 600 is not treated as a failure
                if (!StringUtils.equal("600", e2.getSource())) {
                    throw e2;
                }
            }
        } finally {
            try {
                job.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Assign a session option value.
     * 
     * @param optionId option identifier
     * @param optionValue option string
     */
    public void setOption(String optionId, String optionValue) throws Exception {
        if (connection != null) {
            connection.setOption(optionId, optionValue);
        }
    }

    public void setVersionedOption(String optionId, String optionValue) throws Exception {
        if (connection != null) {
            connection.setVersionedOption(optionId, optionValue, version);
        }
    }

    public void setSecureOption(String optionId, String optionValue) throws Exception {
        if (connection != null) {
            connection.setScopedOption(optionId, optionValue, 255);
        }
    }

    /**
     * Send the message once for every privilege type.
     * 
     * @param message message to broadcast
     */
    public void broadcast(String message) throws Exception {
        if (connection instanceof LoggingSink) {
            for (PrivilegeType sName : PrivilegeTypes.VALUES) {
                ((LoggingSink) connection).send(null, message, sName);
            }
        }
    }

    /**
     * Assign a session option by index.
     * 
     * @param index option index
     * @param optionId option identifier
     * @param optionValue option value
     * @param acl option scope
     */
    public void setIndexedOption(int index, String optionId, String optionValue, String acl) throws Exception {
        if (connection != null) {
            connection.setIndexedOption(index, optionId, optionValue, acl);
        }
    }

    /**
     * Set connection priority.
     * 
     * @param value priority value
     */
    public void setPriority(int value) throws Exception {
        if (connection != null) {
            connection.setPriority(value);
        }
    }

    /**
     * Set timeout in seconds.
     * 
     * @param seconds timeout value in seconds
     */
    public void setTimeoutSeconds(int seconds) throws Exception {
        // Seconds become milliseconds; polling is every 1000 ms. Large values can overflow int.
        int timeout = seconds * 1000;
        int timeinc = 1000;
        if (connection != null) {
            connection.setTimeout(timeout);
            connection.setPollInterval(timeinc);
            connection.setPolling(true);
        }
    }

    /**
     * Set retry count.
     * 
     * @param retries retry count
     */
    public void setRetries(int retries) throws Exception {
        if (connection != null) {
            connection.setRetries(retries);
        }
    }

    /**
     * Set thread count.
     * 
     * @param threadMax maximum wait thread pool size
     */
    public void setMaxThreads(int threadMax) throws Exception {
        if (connection != null) {
            connection.setProperty("MaxThreads", Integer.valueOf(threadMax));
        }
    }

    /**
     * Assign a special parameter.
     * 
     * @param name parameter name
     * @param value parameter value
     */
    public void setParameter(String name, Object value) throws Exception {
        // Verbosity, log file, log format and RTK are kept locally and take effect at initLogger;
        // other names go to the connection, and are dropped when none is open.
        if (name.equalsIgnoreCase(VERBOSITY)) {
            verbosity = ((Integer) value).intValue();
        } else if (name.equalsIgnoreCase(LOG_FILE)) {
            logFileName = (String) value;
        } else if (name.equalsIgnoreCase(LOG_FORMAT)) {
            logFormat = ((Integer) value).intValue();
        } else if (name.equalsIgnoreCase(RTK_KEY)) {
            sessionId = (String) value;
        } else if (connection != null) {
            connection.setParameter(name, value.toString());
        }
    }

    /**
     * Assign number of seconds between Keep Alive calls
     * 
     * @param seconds number of seconds
     */
    public void startKeepAlive(int seconds) {
        // Any earlier timer is stopped first so only one keep-alive runs.
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (seconds > 0) {
            if (connection != null) {
                ((KeepAliveSink) connection).setKeepAliveInterval((long) seconds);
            }
            timer = new RemotingTimer();
            // Ticks start at once and repeat every 5000 ms, whatever seconds is; seconds only sets
            // the connection's interval.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick();
                }
            }, 0L, 5000L);
        }
    }

    /**
     * Open log file for appending.
     */
    public void initLogger() {
        if (!StringUtils.isEmpty(logFileName)) {
            logger = new RollingFileLogger(logFileName, verbosity, logFormat, null);
        } else {
            logger = null;
        }
    }

    /**
     * Log message to log file and console.
     * 
     * @param message message to log
     */
    public void logMessage(String message) {
        if (logger != null) {
            logger.log(2, "", message);
        }
        System.out.println(message);
    }

    /**
     * Log a formatted message to log file and console.
     * 
     * @param category message category identifier
     * @param level verbosity level
     * @param message message format string
     * @param values values for format string
     */
    public void logMessageArgs(String category, int level, String message, String[] values) {
        String messageOut = message;
        if (values != null && values.length > 0) {
            messageOut = StringUtils.format(message, values);
        }
        if (logger != null) {
            logger.log(2, category, messageOut);
        }
        System.out.println(messageOut);
    }

    /**
     * Log trace message to log file and console.
     * 
     * @param message message to log
     */
    public void logTrace(String message) {
        if (logger != null) {
            logger.log(0, "", message);
        }
        System.out.println(message);
    }

    /**
     * Log a formatted trace message to log file and console.
     * 
     * @param category message category identifier
     * @param level verbosity level
     * @param message message format string
     * @param values values for format string
     */
    public void logTraceArgs(String category, int level, String message, String[] values) {
        String messageOut = message;
        if (values != null && values.length > 0) {
            messageOut = StringUtils.format(message, values);
        }
        if (logger != null) {
            logger.log(0, category, messageOut);
        }
        System.out.println(messageOut);
    }

    void onTimerTick() {
        if (connection != null) {
            connection.keepAlive();
        }
    }

    /**
     * Assign an option value.
     * 
     * @param optionName option name
     * @param optionValue option value
     */
    protected void setRawOption(String optionName, String optionValue) throws Exception {
        if (connection != null) {
            connection.setRawOption(optionName, optionValue);
        }
    }

    /**
     * Called by connect before the connection is opened.
     */
    protected abstract void onOpen() throws Exception;

    protected abstract String getServiceName();

    /**
     * Return the factory that creates the protocol connection.
     * 
     * @return protocol factory
     */
    protected abstract ServiceFactory createProtocol();

    public void initProtocol() throws ConnectorException {
        // Any earlier connection is closed before being replaced.
        if (connection != null) {
            connection.close();
        }
        connection = createProtocol().create(version, protocol, eventHandler);
        if (connection == null) {
            throw ExceptionWrapper.wrap(
                    ErrorMessages3.format("The {0} protocol is not supported in this version of {1}.", protocol, version));
        }
        connection.setListener(eventHandler);
    }
}
