package LorbeVel;

/**
 * Base of the message, transfer and logging components built on ConfigurableProcessor: it keeps
 * the object the component was made for (its context), passes settings through the handler
 * each component overrides, and tracks whether the component was closed.
 */
public class MimeBase extends ConfigurableProcessor {
    /** Feature flag of what only desktop platforms have (registry, proxy auto-detection). */
    public static final int desktopFeatures = 1;
    /** Feature flag of automatic proxy detection. */
    public static final int AUTO_DETECT_FEATURE = desktopFeatures;

    /** The object the component is attached to; null when it is attached to itself. */
    protected final Object context;
    private boolean closed = false;

    /**
     * @param context the object the component is attached to (a listener, a logger or its
     *            settings); null to attach it to itself
     */
    public MimeBase(Object context) {
        this.context = context;
    }

    /**
     * Whether the operating system's name contains the given name, e.g. "windows".
     */
    public static boolean isPlatform(String name) {
        String os = System.getProperty("os.name", "");
        return os.toLowerCase(java.util.Locale.ROOT).contains(name.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    protected Object getContext() {
        return context != null ? context : this;
    }

    // The setting handlers: components override the one they use and pass the settings they do
    // not know on to super; each handler passes on to the next, the last to ConfigurableProcessor.

    @Override
    protected String configure(ParameterToken token) throws SshException {
        return handleProperty(token);
    }

    protected String handleProperty(ParameterToken token) throws SshException {
        return handleParameter(token);
    }

    protected String handleParameter(ParameterToken token) throws SshException {
        return processProperty(token);
    }

    protected String processProperty(ParameterToken token) throws SshException {
        return getOrSetOption(token);
    }

    protected String getOrSetOption(ParameterToken token) throws SshException {
        return getSetting(token);
    }

    protected String getSetting(ParameterToken token) throws SshException {
        return super.configure(token);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Records that the component was closed (or opened again) and wakes threads waiting for it.
     */
    public void setClosed(boolean closed) {
        this.closed = closed;
        updateState();
    }

    /**
     * Ends the component's work. Components that write output close it when flush is set; others
     * have nothing to finish.
     */
    public void finish(boolean flush) {
    }

    /**
     * Releases the component: from now on it counts as closed.
     */
    void dispose() {
        setClosed(true);
    }
}
